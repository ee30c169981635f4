/*
 * Declares the STDF hardware bin record, 1/40, and exposes the bin number and name that the data
 * store copies onto its hardware Bin objects.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF HBR record (1/40).
 */
public class HBR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("HBR", 1, 40, HBR.class, true, "head_num U1", "site_num U1",
			"hbin_num U2", "hbin_cnt U4", "hbin_pf C1", "hbin_nam Cn");

	public HBR(DataRecordType type) {
		super(type);
	}

	public int getHbin_num() {
		return getInt("hbin_num");
	}

	public String getHbin_nam() {
		return getString("hbin_nam");
	}
}
