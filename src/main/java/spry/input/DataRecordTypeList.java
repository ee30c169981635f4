/*
 * Builds, on the first getInstance call, one shared index of the record types listed in the
 * constructor, by name and by REC_TYP and REC_SUB packed into one int; getTypes walks them in the
 * listed order.
 */
package spry.input;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import spry.reader.stdf.ATR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * The registered record types, found by name or by REC_TYP and REC_SUB.
 */
public class DataRecordTypeList {
	/**
	 * Built once, under the lock that getInstance holds.
	 */
	private static DataRecordTypeList instance = null;
	private final Map<String, DataRecordType> byName = new LinkedHashMap<String, DataRecordType>();
	private final Map<Integer, DataRecordType> byKey = new LinkedHashMap<Integer, DataRecordType>();

	private DataRecordTypeList() {
		for (DataRecordType type : new DataRecordType[] { FAR.TYPE, ATR.TYPE, MIR.TYPE, MRR.TYPE, HBR.TYPE, SBR.TYPE, SDR.TYPE,
				WIR.TYPE, WRR.TYPE, PIR.TYPE, PRR.TYPE, PTR.TYPE, FTR.TYPE, MPR.TYPE }) {
			byName.put(type.getName(), type);
			// A later type with the same name or the same numbers replaces the earlier one in that
			// map.
			byKey.put(key(type.getRecTyp(), type.getRecSub()), type);
		}
	}

	public static synchronized DataRecordTypeList getInstance() {
		if (instance == null)
			instance = new DataRecordTypeList();
		return instance;
	}

	private static int key(int recTyp, int recSub) {
		// REC_TYP fills the bits above the low eight: REC_TYP 15 and REC_SUB 10 give 15 × 256 + 10
		// = 3850, and pairs stay distinct while REC_SUB is below 256.
		return (recTyp << 8) | recSub;
	}

	/**
	 * @return an Iterator over the DataRecordTypes
	 */
	public Iterator<DataRecordType> getTypes() {
		return byName.values().iterator();
	}

	/**
	 * @return the type, or null when none is registered for the two numbers
	 */
	public DataRecordType getType(int recTyp, int recSub) {
		return byKey.get(key(recTyp, recSub));
	}
}
