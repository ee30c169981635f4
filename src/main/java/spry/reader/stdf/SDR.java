/*
 * Declares the STDF site description record, 1/80. SITE_NUM is an array of U1 whose length is
 * given by SITE_CNT, and only the load board id has an accessor.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF SDR record (1/80).
 */
public class SDR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("SDR", 1, 80, SDR.class, true, "head_num U1", "site_grp U1",
			"site_cnt U1", "site_num kU1 site_cnt", "hand_typ Cn", "hand_id Cn", "card_typ Cn", "card_id Cn", "load_typ Cn",
			"load_id Cn", "dib_typ Cn", "dib_id Cn", "cabl_typ Cn", "cabl_id Cn", "cont_typ Cn", "cont_id Cn", "lasr_typ Cn",
			"lasr_id Cn", "extr_typ Cn", "extr_id Cn");

	public SDR(DataRecordType type) {
		super(type);
	}

	public String getLoad_id() {
		return getString("load_id");
	}
}
