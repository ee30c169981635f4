/*
 * An immutable head and site pair used as a value: equals and hashCode use both numbers, and
 * toString prints head/site, so head 1, site 3 shows as 1/3.
 */
package spry.model.equipment;

import java.util.Objects;

/**
 * A test head and site of a tester.
 */
public class TesterHeadSite {
	private final short headNumber;
	private final short siteNumber;

	public TesterHeadSite(short headNumber, short siteNumber) {
		this.headNumber = headNumber;
		this.siteNumber = siteNumber;
	}

	public short getSiteNumber() {
		return siteNumber;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TesterHeadSite) && ((TesterHeadSite) o).headNumber == headNumber
				&& ((TesterHeadSite) o).siteNumber == siteNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(headNumber, siteNumber);
	}

	@Override
	public String toString() {
		return headNumber + "/" + siteNumber;
	}
}
