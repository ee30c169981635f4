/*
 * Declares the STDF FAR type, 0/10, and reads its U1 CPU type back as a short.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF FAR record (0/10).
 */
public class FAR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("FAR", 0, 10, FAR.class, false, "cpu_type U1", "stdf_ver U1");

	public FAR(DataRecordType type) {
		super(type);
	}

	/**
	 * The data store reads this when saving to choose the byte order: 1 means big-endian, any
	 * other value little-endian.
	 */
	public short getCpu_type() {
		return getShort("cpu_type");
	}
}
