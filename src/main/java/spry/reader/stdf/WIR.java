/*
 * Declares the STDF wafer information record, 2/10; each one starts a new wafer, whose id the
 * fixer copies into any WRR it adds.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF WIR record (2/10).
 */
public class WIR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("WIR", 2, 10, WIR.class, true, "head_num U1", "site_grp U1",
			"start_t U4", "wafer_id Cn");

	public WIR(DataRecordType type) {
		super(type);
	}

	public String getWafer_id() {
		return getString("wafer_id");
	}
}
