package spry.model;

/**
 * One test insertion of a (sub)lot: the parts a data file holds for it.
 */
public class LotInsertion {
	private final Lot lot;
	private final String subLotLabel;
	private final DataStore dataStore;

	public LotInsertion(Lot lot, String subLotLabel, DataStore dataStore) {
		this.lot = lot;
		this.subLotLabel = subLotLabel;
		this.dataStore = dataStore;
	}

	public Lot getLot() {
		return lot;
	}

	public String getSubLotLabel() {
		return subLotLabel;
	}

	public DataStore getDataStore() {
		return dataStore;
	}
}
