package spry.input;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The STDF V4 data types of record fields, with the Java type each one is held as: U1 Short,
 * U2 Integer, U4 Long, I1 Byte, I2 Short, R4 Float, C1 Character, Cn String, B1 Byte, Bn byte[]
 * and kU1 (a count of U1 given by an earlier field) short[].
 */
public enum FieldType {
	U1, U2, U4, I1, I2, R4, C1, Cn, B1, Bn, kU1;

	/**
	 * @return the value as this type holds it: numbers of another class are cast, text is parsed
	 *         (arrays as their numbers, "[1, 2]")
	 * @throws NumberFormatException when text is not a value of this type
	 */
	public Object convert(Object value) {
		if (value == null || value instanceof byte[] || value instanceof short[])
			return value;
		if (this == Cn)
			return value.toString();
		if (this == C1)
			return (value instanceof Character) ? value : (value.toString().isEmpty() ? ' ' : value.toString().charAt(0));
		if (this == Bn || this == kU1) {
			String[] numbers = value.toString().replaceAll("[^0-9-]+", " ").trim().split(" ");
			byte[] bytes = new byte[numbers[0].isEmpty() ? 0 : numbers.length];
			short[] shorts = new short[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) (shorts[i] = Short.parseShort(numbers[i]));
			return (this == Bn) ? bytes : shorts;
		}
		Number number = (value instanceof Number) ? (Number) value
				: (this == R4) ? Float.valueOf(value.toString().trim()) : Long.valueOf(value.toString().trim());
		switch (this) {
			case U1:
			case I2:
				return number.shortValue();
			case U2:
				return number.intValue();
			case U4:
				return number.longValue();
			case R4:
				return number.floatValue();
			default:
				return number.byteValue();
		}
	}

	/**
	 * Reads one value; a value cut off by the end of the buffer throws BufferUnderflowException.
	 */
	Object read(ByteBuffer buf, int count) {
		switch (this) {
			case U1:
				return (short) (buf.get() & 0xff);
			case U2:
				return buf.getShort() & 0xffff;
			case U4:
				return buf.getInt() & 0xffffffffL;
			case I1:
			case B1:
				return buf.get();
			case I2:
				return buf.getShort();
			case R4:
				return buf.getFloat();
			case C1:
				return (char) (buf.get() & 0xff);
			case Cn:
				byte[] chars = new byte[buf.get() & 0xff];
				buf.get(chars);
				return new String(chars, StandardCharsets.ISO_8859_1);
			case Bn:
				byte[] bytes = new byte[buf.get() & 0xff];
				buf.get(bytes);
				return bytes;
			default:
				short[] values = new short[count];
				for (int i = 0; i < count; i++)
					values[i] = (short) (buf.get() & 0xff);
				return values;
		}
	}

	/**
	 * Writes one value; null writes the type's empty value (zero, a blank, an empty string).
	 */
	void write(ByteArrayOutputStream out, Object value, ByteOrder order) {
		ByteBuffer buf = ByteBuffer.allocate(4).order(order);
		switch (this) {
			case U1:
			case I1:
			case B1:
				out.write(value == null ? 0 : ((Number) value).intValue());
				return;
			case U2:
			case I2:
				buf.putShort(value == null ? 0 : ((Number) value).shortValue());
				break;
			case U4:
				buf.putInt(value == null ? 0 : ((Number) value).intValue());
				break;
			case R4:
				buf.putFloat(value == null ? 0 : ((Number) value).floatValue());
				break;
			case C1:
				out.write(value == null ? ' ' : (Character) value);
				return;
			case Cn:
			case Bn:
				byte[] bytes = (value == null) ? new byte[0]
						: (value instanceof String) ? ((String) value).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) value;
				int length = Math.min(bytes.length, 255);
				out.write(length);
				out.write(bytes, 0, length);
				return;
			default:
				if (value != null)
					for (short s : (short[]) value)
						out.write(s);
				return;
		}
		out.write(buf.array(), 0, buf.position());
	}
}
