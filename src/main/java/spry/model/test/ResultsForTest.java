package spry.model.test;

import java.util.List;

/**
 * The results of a unit (a part) in file order.
 */
public class ResultsForTest<P, T> {
	private final List<TestResult> results;

	public ResultsForTest(List<TestResult> results) {
		this.results = results;
	}

	public List<TestResult> getResults() {
		return results;
	}
}
