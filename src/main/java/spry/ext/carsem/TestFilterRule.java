package spry.ext.carsem;

import java.util.Comparator;

import spry.util.ConfigRule;

/**
 * A rule for one test, by number and name, for a program or a device (or for every file when it
 * names neither).
 */
public class TestFilterRule implements ConfigRule, Comparable<TestFilterRule> {
	private static final Comparator<TestFilterRule> ORDER = Comparator
			.comparing(TestFilterRule::getTestNumber, Comparator.nullsFirst(Comparator.<Long>naturalOrder()))
			.thenComparing(TestFilterRule::getTestName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

	String program;
	String device;
	Long testNumber;
	String testName;
	transient boolean isExclude = false;

	public Long getTestNumber() {
		return testNumber;
	}

	public void setTestNumber(Long testNumber) {
		this.testNumber = testNumber;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public String getProgram() {
		return program;
	}

	public String getDevice() {
		return device;
	}

	@Override
	public int compareTo(TestFilterRule other) {
		return ORDER.compare(this, other);
	}
}
