package spry.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of record: its name, its STDF REC_TYP and REC_SUB, its fields in file order and the class
 * that holds it.
 */
public class DataRecordType implements Comparable<DataRecordType> {
	private final String name;
	private final int recTyp;
	private final int recSub;
	private final Class<? extends DataRecord> recordClass;
	private final boolean userCreatable;
	private final List<Field> fields = new ArrayList<Field>();

	/**
	 * One field of the record.
	 */
	public static class Field {
		public final String name;
		public final FieldType type;
		/** For kU1: the earlier field that holds the count. */
		public final String countField;

		Field(String name, FieldType type, String countField) {
			this.name = name;
			this.type = type;
			this.countField = countField;
		}
	}

	/**
	 * @param fieldSpecs one per field, "name TYPE", or "name kU1 countField"
	 */
	public DataRecordType(String name, int recTyp, int recSub, Class<? extends DataRecord> recordClass, boolean userCreatable,
			String... fieldSpecs) {
		this.name = name;
		this.recTyp = recTyp;
		this.recSub = recSub;
		this.recordClass = recordClass;
		this.userCreatable = userCreatable;
		for (String spec : fieldSpecs) {
			String[] parts = spec.split(" ");
			fields.add(new Field(parts[0], FieldType.valueOf(parts[1]), parts.length > 2 ? parts[2] : null));
		}
	}

	public String getName() {
		return name;
	}

	public int getRecTyp() {
		return recTyp;
	}

	public int getRecSub() {
		return recSub;
	}

	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/**
	 * @return the field's position, or -1 when the type has no such field
	 */
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).name.equals(fieldName))
				return i;
		}
		return -1;
	}

	public boolean isUserCreatable() {
		return userCreatable;
	}

	/**
	 * @return a new, empty record of this type
	 */
	public DataRecord newRecord() {
		try {
			return recordClass.getConstructor(DataRecordType.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a " + name, e);
		}
	}

	@Override
	public int compareTo(DataRecordType other) {
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
