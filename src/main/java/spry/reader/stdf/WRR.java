/*
 * Declares the STDF wafer results record, 2/20, with finish time, part counts and wafer ids; the
 * fixer sets its fields by name when a wafer has none.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF WRR record (2/20).
 */
public class WRR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("WRR", 2, 20, WRR.class, true, "head_num U1", "site_grp U1", "finish_t U4", "part_cnt U4", "rtst_cnt U4", "abrt_cnt U4", "good_cnt U4", "func_cnt U4", "wafer_id Cn", "fabwf_id Cn", "frame_id Cn", "mask_id Cn", "usr_desc Cn", "exc_desc Cn");

	public WRR(DataRecordType type) {
		super(type);
	}
}
