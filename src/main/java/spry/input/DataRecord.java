package spry.input;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A record of a data file. Its values are kept per field of its type; a field that a short
 * record left out is null, and is not written back.
 */
public class DataRecord {
	private final DataRecordType type;
	private final Object[] values;
	private int recordNumber = -1;

	public DataRecord(DataRecordType type) {
		this.type = type;
		values = new Object[type.getFields().size()];
	}

	public DataRecordType getType() {
		return type;
	}

	/**
	 * @return the field's value, or null when the record does not hold it
	 */
	public Object getValue(String field) {
		int index = type.getFieldIndex(field);
		return (index < 0) ? null : values[index];
	}

	/**
	 * @param value converted to the field's type: text is parsed, numbers are cast
	 * @throws NumberFormatException when text is not a value of the field's type
	 */
	public void setValue(String field, Object value) {
		int index = type.getFieldIndex(field);
		if (index < 0)
			throw new IllegalArgumentException(type.getName() + " has no field " + field);
		values[index] = type.getFields().get(index).type.convert(value);
	}

	/**
	 * @return the record's position in the order read, or -1 for a record that was not read
	 */
	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	/**
	 * @return a new record of the same type holding the same values
	 */
	public DataRecord copy() {
		DataRecord copy = type.newRecord();
		System.arraycopy(values, 0, copy.values, 0, values.length);
		return copy;
	}

	/**
	 * Reads the fields from the record's payload. Fields after the end of the payload stay null.
	 * @throws IllegalArgumentException when the payload ends inside a field or has bytes left over
	 */
	public void decode(ByteBuffer payload) {
		try {
			for (int i = 0; i < values.length && payload.hasRemaining(); i++) {
				DataRecordType.Field field = type.getFields().get(i);
				int count = (field.countField == null) ? 0 : getInt(field.countField);
				values[i] = field.type.read(payload, count);
			}
		} catch (BufferUnderflowException bue) {
			throw new IllegalArgumentException(type.getName() + " ends inside a field");
		}
		if (payload.hasRemaining())
			throw new IllegalArgumentException(type.getName() + " has " + payload.remaining() + " bytes past its last field");
	}

	/**
	 * @return the payload: the fields up to the last one that has a value
	 */
	public byte[] encode(ByteOrder order) {
		int last = values.length - 1;
		while (last >= 0 && values[last] == null)
			last--;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i <= last; i++)
			type.getFields().get(i).type.write(out, values[i], order);
		return out.toByteArray();
	}

	protected short getShort(String field) {
		Object value = getValue(field);
		return (value == null) ? 0 : ((Number) value).shortValue();
	}

	protected int getInt(String field) {
		Object value = getValue(field);
		return (value == null) ? 0 : ((Number) value).intValue();
	}

	protected long getLong(String field) {
		Object value = getValue(field);
		return (value == null) ? 0 : ((Number) value).longValue();
	}

	protected Float getFloat(String field) {
		return (Float) getValue(field);
	}

	protected String getString(String field) {
		return (String) getValue(field);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(type.getName());
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null)
				text.append(' ').append(type.getFields().get(i).name).append('=').append(valueText(values[i]));
		}
		return text.toString();
	}

	/**
	 * @return the value as shown to a user: arrays as their elements
	 */
	public static String valueText(Object value) {
		if (value instanceof byte[])
			return java.util.Arrays.toString((byte[]) value);
		if (value instanceof short[])
			return java.util.Arrays.toString((short[]) value);
		return String.valueOf(value);
	}
}
