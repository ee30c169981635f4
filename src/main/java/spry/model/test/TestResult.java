package spry.model.test;

import spry.input.DataRecord;
import spry.model.Test;
import spry.model.part.PartInsertion;

/**
 * One result of a test for a part.
 */
public interface TestResult {
	public Test getTest();

	public float getResultValue();

	public PartInsertion getPart();

	public String getResultString();

	public boolean isTestFailed();

	/**
	 * @return true when the result carries no valid pass/fail indication
	 */
	public boolean isTestFailedInvalid();

	/**
	 * @return the n-th set of test conditions, or null when the result has none
	 */
	public DataRecord getTestConditionN(int n);
}
