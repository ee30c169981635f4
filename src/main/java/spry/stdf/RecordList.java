package spry.stdf;

import java.util.ArrayList;
import java.util.List;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;

/**
 * The records that belong to a part, in file order.
 */
public class RecordList extends ArrayList<DataRecord> {
	private static final long serialVersionUID = 1L;

	/**
	 * @return the test results among the records
	 */
	public ResultsForTest<PartInsertion, Test> getResults(PartInsertion part) {
		List<TestResult> results = new ArrayList<TestResult>();
		for (DataRecord record : this) {
			if (record instanceof TestResult)
				results.add((TestResult) record);
		}
		return new ResultsForTest<PartInsertion, Test>(results);
	}
}
