/*
 * Declares the STDF parametric test record, 15/10, and serves it as a test result. The data store
 * attaches the Test and the owning part after decoding, so both are null until then. The result
 * and flags come from the decoded fields, with a missing result given as NaN or an empty string.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTestResult;
import spry.model.test.TestResult;

/**
 * The STDF PTR record (15/10): one result of a parametric test.
 */
public class PTR extends DataRecord implements TestResult, ParametricTestResult {
	public static final DataRecordType TYPE = new DataRecordType("PTR", 15, 10, PTR.class, true, "test_num U4", "head_num U1",
			"site_num U1", "test_flg B1", "parm_flg B1", "result R4", "test_txt Cn", "alarm_id Cn", "opt_flag B1", "res_scal I1",
			"llm_scal I1", "hlm_scal I1", "lo_limit R4", "hi_limit R4", "units Cn", "c_resfmt Cn", "c_llmfmt Cn", "c_hlmfmt Cn",
			"lo_spec R4", "hi_spec R4");

	private Test test = null;
	private PartInsertion part = null;

	public PTR(DataRecordType type) {
		super(type);
	}

	/**
	 * TEST_NUM is U4, read as a long; the data store passes it with the test text to find or
	 * create the program's test.
	 */
	public long getTest_num() {
		return getLong("test_num");
	}

	public short getHead_num() {
		return getShort("head_num");
	}

	public short getSite_num() {
		return getShort("site_num");
	}

	public String getTest_txt() {
		return getString("test_txt");
	}

	public int getOpt_flag() {
		// OPT_FLAG is B1; the mask keeps the value in 0..255, e.g. -1 becomes 255.
		return getInt("opt_flag") & 0xff;
	}

	/**
	 * A Float rather than a float, so an absent limit can come back as null.
	 */
	public Float getLo_limit() {
		return getFloat("lo_limit");
	}

	public Float getHi_limit() {
		return getFloat("hi_limit");
	}

	public String getUnits() {
		return getString("units");
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public void setPart(PartInsertion part) {
		this.part = part;
	}

	@Override
	public Test getTest() {
		return test;
	}

	@Override
	public PartInsertion getPart() {
		return part;
	}

	/**
	 * @return the result, or NaN when the record holds none
	 */
	@Override
	public float getResultValue() {
		Float result = getFloat("result");
		return (result == null) ? Float.NaN : result;
	}

	@Override
	public String getResultString() {
		Float result = getFloat("result");
		// A missing result gives an empty string rather than "null"; otherwise Float.toString,
		// e.g. 1.5 gives "1.5".
		return (result == null) ? "" : result.toString();
	}

	/**
	 * @return bit 7 of TEST_FLG: the test failed
	 */
	@Override
	public boolean isTestFailed() {
		return (getInt("test_flg") & 0x80) != 0;
	}

	/**
	 * @return bit 6 of TEST_FLG: the result has no pass/fail indication
	 */
	@Override
	public boolean isTestFailedInvalid() {
		return (getInt("test_flg") & 0x40) != 0;
	}

	/**
	 * STDF results have no test conditions.
	 */
	@Override
	public DataRecord getTestConditionN(int n) {
		return null;
	}
}
