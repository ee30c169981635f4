/*
 * Declares the STDF audit trail record type, 0/20, holding a U4 modification time and a Cn command
 * line.
 */
package spry.reader.stdf;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * The STDF ATR record (0/20).
 */
public class ATR extends DataRecord {
	public static final DataRecordType TYPE = new DataRecordType("ATR", 0, 20, ATR.class, true, "mod_tim U4", "cmd_line Cn");

	public ATR(DataRecordType type) {
		super(type);
	}
}
