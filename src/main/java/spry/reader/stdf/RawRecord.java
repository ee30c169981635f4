package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import spry.input.DataRecord;
import spry.input.DataRecordType;

/**
 * A record that is kept as the bytes read: it is written back as it was.
 */
public class RawRecord extends DataRecord {
	private byte[] payload = new byte[0];

	public RawRecord(DataRecordType type) {
		super(type);
	}

	@Override
	public void decode(ByteBuffer buffer) {
		payload = new byte[buffer.remaining()];
		buffer.get(payload);
	}

	@Override
	public byte[] encode(ByteOrder order) {
		return payload;
	}

	@Override
	public DataRecord copy() {
		RawRecord copy = (RawRecord) super.copy();
		copy.payload = payload;
		return copy;
	}

	@Override
	public String toString() {
		return getType().getName() + " (" + payload.length + " bytes)";
	}
}
