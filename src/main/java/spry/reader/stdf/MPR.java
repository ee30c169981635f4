package spry.reader.stdf;

import spry.input.DataRecordType;

/**
 * The STDF MPR record (15/15), kept as the bytes read.
 */
public class MPR extends RawRecord {
	public static final DataRecordType TYPE = new DataRecordType("MPR", 15, 15, MPR.class, false);

	public MPR(DataRecordType type) {
		super(type);
	}
}
