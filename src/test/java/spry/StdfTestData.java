/*
 * Builds STDF records field by field for tests, writes them in a chosen byte order through the
 * program's own StdfDataStore.writeRecord, and reads a file back through DataStoreFactory. far,
 * mir, ptr and prr set their remaining fields to fixed values, so a test varies only what it
 * checks.
 */
package spry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.DataStoreFactory;
import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfDataStore;

/**
 * Builds STDF records and writes them with the project's own record writer.
 */
public class StdfTestData {

	/**
	 * Arguments come as name, value pairs, so their count must be even: ("cpu_type", 2) sets one
	 * field.
	 */
	public static DataRecord record(DataRecordType type, Object... fieldsAndValues) {
		DataRecord record = type.newRecord();
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			record.setValue((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
		return record;
	}

	public static DataRecord far(int cpuType) {
		// Callers pick a CPU type matching the byte order given to write, as the TADS test pairs 2
		// with little endian.
		return record(FAR.TYPE, "cpu_type", cpuType, "stdf_ver", 4);
	}

	/** A MIR cut short after OPER_NAM. */
	public static DataRecord mir(String lot, String job, String partType) {
		// Fixed times and codes keep every MIR alike apart from lot, job and part type.
		return record(MIR.TYPE, "setup_t", 1700000000L, "start_t", 1700000100L, "stat_num", 1, "mode_cod", 'P', "rtst_cod", ' ',
				"prot_cod", ' ', "burn_tim", 0, "cmod_cod", ' ', "lot_id", lot, "part_typ", partType, "node_nam", "tester1",
				"tstr_typ", "T", "job_nam", job, "job_rev", "R1", "sblot_id", "S1", "oper_nam", "op1");
	}

	public static DataRecord ptr(long number, int site, float result, String name, Float low, Float high) {
		// Every PTR is on head 1 with zero flags and scales and unit V, so only number, site,
		// result, name and limits differ.
		return record(PTR.TYPE, "test_num", number, "head_num", 1, "site_num", site, "test_flg", 0, "parm_flg", 0, "result", result,
				"test_txt", name, "alarm_id", "", "opt_flag", 0, "res_scal", 0, "llm_scal", 0, "hlm_scal", 0, "lo_limit", low,
				"hi_limit", high, "units", "V");
	}

	public static DataRecord prr(int site, int partFlag, int hardBin, int x, int y, String id) {
		// The soft bin is always the hard bin plus 100, so hard bin 1 gives soft bin 101.
		return record(PRR.TYPE, "head_num", 1, "site_num", site, "part_flg", partFlag, "num_test", 1, "hard_bin", hardBin,
				"soft_bin", hardBin + 100, "x_coord", x, "y_coord", y, "test_t", 250, "part_id", id);
	}

	public static File write(File file, ByteOrder order, DataRecord... records) throws IOException {
		// The try block closes, and so flushes, the buffered stream before the file is returned,
		// so an immediate read sees every record.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			for (DataRecord record : records)
				StdfDataStore.writeRecord(out, record, order);
		}
		return file;
	}

	public static StdfDataStore read(File file) throws Exception {
		return DataStoreFactory.readDataFile(new DataFile(file), null, null);
	}
}
