/*
 * Declares the STDF master information record, 1/10, listing its fields in file order with their
 * STDF types. Its lot, sublot, job name and job revision strings are what the data store uses to
 * pick the program and build the lot insertion.
 */
package spry.reader.stdf;

import java.util.Date;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF MIR record (1/10).
 */
public class MIR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("MIR", 1, 10, MIR.class, true, "setup_t U4", "start_t U4",
			"stat_num U1", "mode_cod C1", "rtst_cod C1", "prot_cod C1", "burn_tim U2", "cmod_cod C1", "lot_id Cn", "part_typ Cn",
			"node_nam Cn", "tstr_typ Cn", "job_nam Cn", "job_rev Cn", "sblot_id Cn", "oper_nam Cn", "exec_typ Cn", "exec_ver Cn",
			"test_cod Cn", "tst_temp Cn", "user_txt Cn", "aux_file Cn", "pkg_typ Cn", "famly_id Cn", "date_cod Cn", "facil_id Cn",
			"floor_id Cn", "proc_id Cn", "oper_frq Cn", "spec_nam Cn", "spec_ver Cn", "flow_id Cn", "setup_id Cn", "dsgn_rev Cn",
			"eng_id Cn", "rom_cod Cn", "serl_num Cn", "supr_nam Cn");

	public MIR(DataRecordType type) {
		super(type);
	}

	public String getLot_id() {
		return getString("lot_id");
	}

	public String getPart_typ() {
		return getString("part_typ");
	}

	public String getNode_nam() {
		return getString("node_nam");
	}

	public String getJob_nam() {
		return getString("job_nam");
	}

	public String getJob_rev() {
		return getString("job_rev");
	}

	public String getSblot_id() {
		return getString("sblot_id");
	}

	public String getOper_nam() {
		return getString("oper_nam");
	}

	/**
	 * @return SETUP_T, seconds since 1970, as a date
	 */
	public Date getSetupDate() {
		// Date counts milliseconds, so the seconds are multiplied by 1000: a SETUP_T of 1000000
		// becomes 1000000000 ms after the epoch.
		return new Date(getLong("setup_t") * 1000);
	}
}
