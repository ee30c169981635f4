package spry.model;

/**
 * A lot, known by its id.
 */
public class Lot {
	private final String lotid;

	public Lot(String lotid) {
		this.lotid = lotid;
	}

	public String getLotid() {
		return lotid;
	}
}
