/*
 * Declares the STDF master results record, 1/20: finish time, disposition code and two
 * descriptions.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF MRR record (1/20).
 */
public class MRR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("MRR", 1, 20, MRR.class, true, "finish_t U4", "disp_cod C1", "usr_desc Cn", "exc_desc Cn");

	public MRR(DataRecordType type) {
		super(type);
	}
}
