/*
 * Declares the STDF software bin record, 1/50, and exposes the bin number and name that the data
 * store copies onto its software Bin objects.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF SBR record (1/50).
 */
public class SBR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("SBR", 1, 50, SBR.class, true, "head_num U1", "site_num U1",
			"sbin_num U2", "sbin_cnt U4", "sbin_pf C1", "sbin_nam Cn");

	public SBR(DataRecordType type) {
		super(type);
	}

	public int getSbin_num() {
		return getInt("sbin_num");
	}

	public String getSbin_nam() {
		return getString("sbin_nam");
	}
}
