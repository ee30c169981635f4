package spry.reader.stdf;

import spry.input.DataRecordType;

/**
 * The STDF FTR record (15/20), kept as the bytes read.
 */
public class FTR extends RawRecord {
	public static final DataRecordType TYPE = new DataRecordType("FTR", 15, 20, FTR.class, false);

	public FTR(DataRecordType type) {
		super(type);
	}
}
