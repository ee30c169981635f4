package spry.model;

/**
 * A test of a program, known by its number and name.
 */
public class Test {
	protected long number;
	protected String name;
	protected Float lowLimit = null;
	protected Float highLimit = null;
	protected String unit = null;

	public Test(long number, String name) {
		this.number = number;
		this.name = name;
	}

	public long getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public boolean isParametric() {
		return false;
	}

	/**
	 * @return the low limit, or null when the test has none
	 */
	public Float getLowLimit() {
		return lowLimit;
	}

	/**
	 * @return the high limit, or null when the test has none
	 */
	public Float getHighLimit() {
		return highLimit;
	}

	public String getUnit() {
		return unit;
	}

	@Override
	public String toString() {
		return name;
	}
}
