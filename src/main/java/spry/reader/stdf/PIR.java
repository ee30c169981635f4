/*
 * Declares the STDF part information record, 5/10; the data store keeps it without acting on it.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF PIR record (5/10).
 */
public class PIR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("PIR", 5, 10, PIR.class, true, "head_num U1", "site_num U1");

	public PIR(DataRecordType type) {
		super(type);
	}
}
