package spry.ext.carsem;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import spry.model.Test;
import spry.model.test.TestResult;
import spry.util.Counter;
import spry.util.Pair;

/**
 * The back-to-back values of one test site: per test, each part's b2b value, and which parts
 * are double units.
 */
public class SiteResults {
	private final Short site;
	private final double btbRejectLevel;
	private final Table<Long, String, TestFilterRule> rules;
	private final Set<Test> tests = new LinkedHashSet<Test>();
	private final Map<Test, Map<String, B2bResult>> testResults = new HashMap<Test, Map<String, B2bResult>>();
	private final List<String> siteParts = new ArrayList<String>();
	private final Set<String> doubleUnits = new HashSet<String>();
	private final Set<Test> testsWithDoubleUnit = new HashSet<Test>();
	/** Per test: the b2b range, its low and its high. */
	Map<Test, float[]> testRanges = new HashMap<Test, float[]>();
	/** Per part: the count of its b2b values and the count of those flagged. */
	Map<String, Pair<Counter, Counter>> partResultsTotalFlagged = new HashMap<String, Pair<Counter, Counter>>();
	/** Per test: the site's last result. */
	Map<Test, TestResult> prevResult = new HashMap<Test, TestResult>();

	public SiteResults(Short site, double btbRejectLevel, Table<Long, String, TestFilterRule> rules) {
		this.site = site;
		this.btbRejectLevel = btbRejectLevel;
		this.rules = rules;
	}

	public Short getSite() {
		return site;
	}

	public void addTestIfNew(Test test) {
		tests.add(test);
	}

	/**
	 * @return the tests in the order first seen
	 */
	public Set<Test> getTests() {
		return tests;
	}

	public void addB2bValue(Test test, String partId, B2bResult result) {
		testResults.computeIfAbsent(test, t -> new LinkedHashMap<String, B2bResult>()).put(partId, result);
	}

	/**
	 * @return part id to b2b value, or null when the test has none
	 */
	public Map<String, B2bResult> getTestResults(Test test) {
		return testResults.get(test);
	}

	public void addSitePart(String partId) {
		siteParts.add(partId);
	}

	/**
	 * @return the parts in the order added
	 */
	public List<String> getSiteParts() {
		return siteParts;
	}

	public void setDoubleUnit(String partId) {
		doubleUnits.add(partId);
	}

	public boolean isDoubleUnit(String partId) {
		return doubleUnits.contains(partId);
	}

	public void setTestHasDoubleUnit(Test test) {
		testsWithDoubleUnit.add(test);
	}

	/**
	 * @return the reject level of the test's rule when it has one, else the site's
	 */
	public double getRejectLevel(Test test) {
		TestFilterRule rule = (test.getName() == null) ? null : rules.get(test.getNumber(), test.getName());
		if (rule instanceof BtbTestFilterRule && ((BtbTestFilterRule) rule).actualBtbRejectLevel != null)
			return ((BtbTestFilterRule) rule).actualBtbRejectLevel;
		return btbRejectLevel;
	}
}
