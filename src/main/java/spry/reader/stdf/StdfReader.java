package spry.reader.stdf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.RecordUser;
import spry.util.TooManyErrorsException;

/**
 * Reads the records of an STDF V4 file and hands each one, in file order, to every record user.
 * Records of types that are not registered are kept raw. Progress is reported to the property
 * change listeners as "bytesRead" events holding a Long.
 */
public class StdfReader {
	/** Records that cannot be decoded are skipped; past this many the read stops. */
	public static final int MAX_ERRORS = 100;
	private static final long PROGRESS_STEP = 64 * 1024;

	private final Logger logger = Logger.getLogger("spry.reader.stdf");
	private final List<RecordUser> users = new ArrayList<RecordUser>();
	private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
	private final Map<Integer, DataRecordType> rawTypes = new HashMap<Integer, DataRecordType>();
	/** Numbers records across every file this reader reads. */
	private int recordCount = 0;
	private int errorCount = 0;

	public void addRecordUser(RecordUser user) {
		users.add(user);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the number of records of the last file read that could not be decoded
	 */
	public int getErrorCount() {
		return errorCount;
	}

	public void readFile(InputStream is, DataFile df) throws IOException, TooManyErrorsException, InvalidKeyException {
		InputStream in = new BufferedInputStream(is);
		ByteOrder order = ByteOrder.LITTLE_ENDIAN;
		byte[] header = new byte[4];
		long offset = 0;
		long reported = 0;
		errorCount = 0;
		while (true) {
			int headerLength = in.readNBytes(header, 0, 4);
			int recTyp = header[2] & 0xff;
			int recSub = header[3] & 0xff;
			if (offset == 0) {
				if (headerLength < 4 || recTyp != 0 || recSub != 10)
					throw new InvalidKeyException("The first record of " + df.getName() + " is not a FAR");
				// CPU_TYPE, the first byte of the FAR, gives the byte order of the file.
				in.mark(1);
				order = (in.read() == 1) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
				in.reset();
			}
			if (headerLength == 0)
				break;
			int length = ByteBuffer.wrap(header, 0, 2).order(order).getShort() & 0xffff;
			byte[] payload = in.readNBytes(length);
			if (headerLength < 4 || payload.length < length) {
				error(df.getName() + " ends inside a record at byte " + offset);
				break;
			}
			DataRecordType type = DataRecordTypeList.getInstance().getType(recTyp, recSub);
			if (type == null)
				type = rawTypes.computeIfAbsent((recTyp << 8) | recSub,
						k -> new DataRecordType("REC " + recTyp + "/" + recSub, recTyp, recSub, RawRecord.class, false));
			DataRecord record = type.newRecord();
			boolean decoded = true;
			try {
				record.decode(ByteBuffer.wrap(payload).order(order));
			} catch (IllegalArgumentException iae) {
				decoded = false;
				error(df.getName() + " at byte " + offset + ": " + iae.getMessage());
			}
			if (decoded) {
				record.setRecordNumber(recordCount++);
				for (RecordUser user : users)
					user.processRecord(record, offset);
			}
			offset += 4 + length;
			if (offset - reported >= PROGRESS_STEP) {
				reported = offset;
				reportProgress(offset);
			}
		}
		reportProgress(offset);
		for (RecordUser user : users)
			user.finish();
	}

	private void error(String message) throws TooManyErrorsException {
		logger.warning("Skipped a record: " + message);
		if (++errorCount > MAX_ERRORS)
			throw new TooManyErrorsException("More than " + MAX_ERRORS + " records could not be read; the last: " + message);
	}

	private void reportProgress(long bytesRead) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, "bytesRead", null, Long.valueOf(bytesRead));
		for (PropertyChangeListener listener : new ArrayList<PropertyChangeListener>(listeners))
			listener.propertyChange(event);
	}
}
