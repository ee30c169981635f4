package spry.ext.carsem;

/**
 * The outcome of the double-unit check of a file, as the tads table's btb_failed column holds it.
 */
public enum FileOutcome {
	Passed("0"), Failed("1"), NotApplicable("NA");

	private final String desc;

	private FileOutcome(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
