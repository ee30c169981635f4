/*
 * Writes STDF files with the test data helpers, reads them back into StdfDataStore and checks
 * decoding, byte-exact saving, compressed and remote input, the bad-record limit and retest
 * marking. The raw helper builds a record of any type and subtype from bare payload bytes, which
 * lets a test place unknown or truncated records in a file.
 */
package spry.reader.stdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static spry.StdfTestData.far;
import static spry.StdfTestData.mir;
import static spry.StdfTestData.prr;
import static spry.StdfTestData.ptr;
import static spry.StdfTestData.read;
import static spry.StdfTestData.record;
import static spry.StdfTestData.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.DataStoreFactory;
import spry.model.part.PartInsertion;
import spry.util.NewOptionsManager;
import spry.util.TooManyErrorsException;
import stubs.s3.S3StandInServer;

public class StdfDataStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static DataRecord raw(int recTyp, int recSub, byte... payload) {
		DataRecord record = new DataRecordType("RAW", recTyp, recSub, RawRecord.class, false).newRecord();
		record.decode(ByteBuffer.wrap(payload));
		return record;
	}

	@Test
	public void readsEitherByteOrderAndSavesByteForByte() throws Exception {
		for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
			// In STDF, FAR cpu_type 1 declares big-endian and 2 little-endian data, so each pass
			// reads the file in the byte order it was written in.
			File file = write(tmp.newFile(), order, far(order == ByteOrder.BIG_ENDIAN ? 1 : 2), mir("LOT1", "PROG", "DEV"),
					raw(50, 10, (byte) 1, (byte) 2, (byte) 3), ptr(70000, 1, 3.5f, "vdd", 1f, 5f), prr(1, 0, 1, 3, 4, "P1"),
					record(HBR.TYPE, "head_num", 255, "site_num", 0, "hbin_num", 1, "hbin_cnt", 1, "hbin_pf", 'P', "hbin_nam", "PASS"));
			StdfDataStore store = read(file);

			PRR part = (PRR) store.getPartResultHolder().getParts().get(0);
			PTR result = (PTR) part.getPartResultList().get(0);
			// 70000 does not fit in 16 bits, so a match shows TEST_NUM decoded at its full width.
			assertEquals(70000, result.getTest_num());
			assertEquals(3.5f, result.getResultValue(), 0);
			assertEquals("LOT1", part.getInsertion().getLot().getLotid());
			assertEquals(Short.valueOf((short) 4), part.getYLocation());
			assertEquals("PASS", part.getHardwareBin().getName());
			// The MIR was cut short: the fields after it are null.
			assertNull(((MIR) store.getRecords().get(1)).getValue("test_cod"));

			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			store.save(saved, store.getDataFile(0));
			// Saving must reproduce the input exactly, including the raw record and the cut-short
			// MIR.
			assertArrayEquals(Files.readAllBytes(file.toPath()), saved.toByteArray());
		}
	}

	@Test
	public void readsGzippedFilesAndEachStdfEntryOfAZip() throws Exception {
		byte[] stdf = Files.readAllBytes(write(tmp.newFile(), ByteOrder.LITTLE_ENDIAN, far(2), prr(1, 0, 1, 1, 1, "P1")).toPath());
		File gz = tmp.newFile("a.stdf.gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(stdf);
		}
		assertEquals(1, read(gz).getPartResultHolder().getParts().size());
		File zip = tmp.newFile("b.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "one.stdf", "notes.txt", "two.stdf" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith(".txt") ? "notes".getBytes() : stdf);
			}
		}
		StdfDataStore store = read(zip);
		// The text entry is skipped: only the two .stdf entries become data files, each adding one
		// part.
		assertEquals(2, store.getDataFileCount());
		assertEquals("two.stdf", store.getDataFile(1).getName());
		assertEquals(2, store.getPartResultHolder().getParts().size());

		// An s3:// path is read from the endpoint the setting names, here the stand-in server.
		Files.copy(gz.toPath(), new File(tmp.newFolder("bucket"), "c.stdf.gz").toPath());
		// Port 0 lets the system choose a free port, which the endpoint property then names.
		HttpServer server = S3StandInServer.start(tmp.getRoot(), 0);
		try {
			System.setProperty(DataStoreFactory.S3_ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
			assertTrue(DataStoreFactory.isS3Path(new File("s3://bucket/c.stdf.gz")));
			assertEquals(1, read(new File("s3://bucket/c.stdf.gz")).getPartResultHolder().getParts().size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusesAFileThatDoesNotStartWithFar() throws Exception {
		// The FAR comes after the MIR instead of first, so the read is expected to fail with
		// InvalidKeyException.
		File file = write(tmp.newFile(), ByteOrder.LITTLE_ENDIAN, mir("LOT1", "PROG", "DEV"), far(2));
		try {
			read(file);
			fail("read a file without a leading FAR");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void skipsBadRecordsUpToALimitAndThenRefusesToSave() throws Exception {
		List<DataRecord> records = new ArrayList<DataRecord>();
		records.add(far(2));
		// A PTR that ends inside TEST_NUM cannot be decoded.
		records.add(raw(15, 10, (byte) 1, (byte) 2, (byte) 3));
		records.add(prr(1, 0, 1, 1, 1, "P1"));
		StdfDataStore store = read(write(tmp.newFile(), ByteOrder.LITTLE_ENDIAN, records.toArray(new DataRecord[0])));
		assertEquals(1, store.getPartResultHolder().getParts().size());
		StringBuffer why = new StringBuffer();
		// The bad record is skipped and the part still read, but the store refuses to save and its
		// reason gives the count of unread records.
		assertFalse(store.isSaveAllowed(why));
		assertTrue(why.toString(), why.toString().contains("1 records"));

		// Adding MAX_ERRORS more bad PTRs makes MAX_ERRORS + 1 in all, one past the limit, so this
		// read fails.
		for (int i = 0; i < StdfReader.MAX_ERRORS; i++)
			records.add(raw(15, 10, (byte) 1));
		try {
			read(write(tmp.newFile(), ByteOrder.LITTLE_ENDIAN, records.toArray(new DataRecord[0])));
			fail("read past the error limit");
		} catch (TooManyErrorsException expected) {
		}
	}

	/**
	 * The second A sets part flag 1, a retest by part id, and C sets flag 2, a retest at the X/Y
	 * of B; both D parts and E and F have flag 0.
	 */
	private List<PartInsertion> readRetests() throws Exception {
		return read(write(tmp.newFile(), ByteOrder.LITTLE_ENDIAN, far(2), prr(1, 0, 1, 1, 1, "A"), prr(1, 1, 1, 9, 9, "A"),
				prr(1, 0, 1, 2, 2, "B"), prr(1, 2, 1, 2, 2, "C"), prr(1, 0, 1, 3, 3, "D"), prr(1, 0, 1, 4, 4, "D"),
				prr(1, 0, 1, 5, 5, "E"), prr(1, 0, 1, 5, 5, "F"))).getPartResultHolder().getParts();
	}

	/**
	 * Each part becomes S when superseded, R when it is a retest and - otherwise, so one string
	 * shows the marking of the whole file.
	 */
	private static String superseded(List<PartInsertion> parts) {
		StringBuilder flags = new StringBuilder();
		for (PartInsertion part : parts)
			flags.append(part.isSuperseded() ? 'S' : part.isRetestedPart() ? 'R' : '-');
		return flags.toString();
	}

	@Test
	public void supersedesByPartFlagAndByTheForceOptions() throws Exception {
		// A is retested by part id, B by X/Y; D and F repeat an id and a location without flags.
		assertEquals("SRSR----", superseded(readRetests()));
		NewOptionsManager options = NewOptionsManager.getInstance();
		try {
			// Forcing by part id also supersedes the first D; forcing by X/Y instead supersedes E,
			// which shares the location of F. Options are restored between reads so each read sees
			// only one of them.
			options.setTransientOption("Force Superseding of Duplicate Partids");
			assertEquals("SRSRSR--", superseded(readRetests()));
			options.restoreTransientOptions();
			options.setTransientOption("Force Superseding of Duplicate X/Y Parts");
			assertEquals("SRSR--SR", superseded(readRetests()));
		} finally {
			options.restoreTransientOptions();
		}
	}
}
