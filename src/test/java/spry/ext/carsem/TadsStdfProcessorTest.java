/*
 * Runs TadsStdfProcessor end to end on STDF lot files built with StdfTestData. Each site 1 part
 * carries a vdd result (test 100) and an idd result (test 200), and site 2 holds one failing part.
 * Each check writes the config lines to a file, processes the lot, writes the database entry and
 * returns the FileOutcome. The tests also read the failure-lot workbook and the tads table of a
 * SQLite database. Before each test the database property points at a new file and the manager is
 * closed, so rows from earlier tests are not seen.
 */
package spry.ext.carsem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static spry.StdfTestData.far;
import static spry.StdfTestData.mir;
import static spry.StdfTestData.prr;
import static spry.StdfTestData.ptr;
import static spry.StdfTestData.write;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.output.DatabaseConnectionManager;

public class TadsStdfProcessorTest {
	/** Site 1 repeats its vdd value for five parts in a row; its idd values all differ. */
	private static final float[] STREAK = { 1, 2, 2, 2, 2, 2, 2, 4 };
	/**
	 * Its part-to-part steps are 2, 1, 3, 2, 3, 4 and 5 in size, never equal twice in a row,
	 * whereas STREAK's steps are 1, then 0 five times, then 2.
	 */
	private static final float[] VARYING = { 1, 3, 2, 5, 3, 6, 2, 7 };
	/**
	 * Names device DEV1, which matches the part type written to the MIR, and test 100 vdd; one
	 * test adds btbRejectLevel to it by string replacement.
	 */
	private static final String PART = "part==={\"device\":\"DEV1\",\"tests\":[{\"testNumber\":100,\"testName\":\"vdd\"}]}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File stdf;
	private TadsStdfProcessor tads;

	@Before
	public void useTemporaryDatabase() throws Exception {
		System.setProperty(DatabaseConnectionManager.DATABASE_PROPERTY, tmp.newFile("tads.db").getPath());
		DatabaseConnectionManager.getInstance().close();
	}

	/**
	 * Part i of site 1 gets a vdd PTR, an idd PTR and a PRR with hard bin 1 at x = i. Every call
	 * writes to lot1.stdf, so a second call in a test replaces the first file.
	 */
	private File stdf(float[] vdd, float[] idd) throws Exception {
		List<DataRecord> records = new ArrayList<DataRecord>(Arrays.asList(far(2), mir("LOT1", "TADSPROG", "DEV1")));
		for (int i = 0; i < vdd.length; i++) {
			records.add(ptr(100, 1, vdd[i], "vdd", 0f, 10f));
			records.add(ptr(200, 1, idd[i], "idd", -10f, 10f));
			records.add(prr(1, 0, 1, i, 0, null));
		}
		// Site 2 has one failing part: its site counts no test.
		records.add(prr(2, 8, 5, 0, 1, null));
		return stdf = write(new File(tmp.getRoot(), "lot1.stdf"), ByteOrder.LITTLE_ENDIAN, records.toArray(new DataRecord[0]));
	}

	/**
	 * Each call makes a new processor from a new config file, so outcomes depend only on the lines
	 * given and the database. The processor is kept in tads for later calls such as
	 * writeFailureLotFile.
	 */
	private FileOutcome check(String connectString, String... configLines) throws Exception {
		File config = tmp.newFile();
		Files.write(config.toPath(), Arrays.asList(configLines));
		tads = new TadsStdfProcessor(config, connectString);
		try (InputStream is = new FileInputStream(stdf)) {
			tads.processFile(new DataFile(stdf), is);
		}
		tads.writeDbEntry("lot1.xls");
		return tads.getFileOutcome();
	}

	/**
	 * Gives the first column of the first row as text.
	 */
	private static String query(Connection conn, String sql) throws Exception {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void failsAFileWhoseSiteRepeatsItsValuesAndWritesTheFailureLotFileAndTadsRow() throws Exception {
		stdf(STREAK, STREAK);
		assertEquals(FileOutcome.Failed, check(null, PART));

		File xls = new File(tmp.getRoot(), "lot1.xls");
		tads.writeFailureLotFile(xls);
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
			Sheet sheet = workbook.getSheet("Site 1");
			assertEquals("100 vdd", sheet.getRow(0).getCell(1).getStringCellValue());
			// After the column names come the header values, the outcome, then the parts 1 to 8.
			assertEquals("Failed", sheet.getRow(7).getCell(1).getStringCellValue());
			// Row 10 is part 3, the first whose vdd step is 0, so its cell is filled. Part 2 on
			// row 9 stepped 1 from part 1 and is not filled.
			assertEquals("3", sheet.getRow(10).getCell(0).getStringCellValue());
			assertEquals(FillPatternType.SOLID_FOREGROUND, sheet.getRow(10).getCell(1).getCellStyle().getFillPattern());
			assertEquals(FillPatternType.NO_FILL, sheet.getRow(9).getCell(1).getCellStyle().getFillPattern());
			// Site 2's only part failed, so that site's outcome is Failed too.
			assertEquals("Failed", workbook.getSheet("Site 2").getRow(7).getCell(1).getStringCellValue());
		}
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty(DatabaseConnectionManager.DATABASE_PROPERTY))) {
			// bin1_count is 8 because only site 1's parts have hard bin 1; site 2's part has hard
			// bin 5.
			assertEquals("LOT1 lot1.stdf 8 1", query(conn, "select lot_id || ' ' || file_name || ' ' || bin1_count || ' ' || btb_failed from tads"));
		}
	}

	@Test
	public void passesVaryingValuesAndIsNotApplicableWithFewerThanTwoBinOneParts() throws Exception {
		stdf(VARYING, VARYING);
		assertEquals(FileOutcome.Passed, check(null, PART));
		stdf(new float[] { 2 }, new float[] { 2 });
		// A single part on site 1 leaves fewer than two bin-one parts, so no outcome can be
		// judged.
		assertEquals(FileOutcome.NotApplicable, check(null, PART));
	}

	@Test
	public void countsOnlyTheIncludedOrNotExcludedTests() throws Exception {
		stdf(STREAK, VARYING);
		// With both tests, half of each streak part's values are flagged: not more than 60%.
		assertEquals(FileOutcome.Passed, check(null, PART));
		// Excluding idd leaves only vdd, whose streak alone decides, so the file fails.
		assertEquals(FileOutcome.Failed, check(null, PART, "ExcludeTest==={\"testNumber\":200,\"testName\":\"idd\"}"));
		assertEquals(FileOutcome.Passed, check(null, PART, "IncludeTest==={\"testNumber\":200,\"testName\":\"idd\"}"));
	}

	@Test
	public void takesTheStreakLengthAndEachTestsRejectLevelFromTheConfig() throws Exception {
		stdf(STREAK, STREAK);
		// STREAK flags five parts in a row, parts 3 to 7, fewer than the six this config asks for.
		assertEquals(FileOutcome.Passed, check(null, PART, "FailureFlags==={\"consecutivePartNum\":6}"));
		// b2b values 1.5, then 0.5 five times, then 2: 0.5 is a third of the range.
		stdf(new float[] { 1, 2.5f, 3, 3.5f, 4, 4.5f, 5, 7 }, VARYING);
		// With the default reject level these 0.5 steps are not flagged, while a vdd level of 0.4,
		// above one third, flags them.
		assertEquals(FileOutcome.Passed, check(null, PART, "ExcludeTest==={\"testNumber\":200,\"testName\":\"idd\"}"));
		assertEquals(FileOutcome.Failed, check(null, PART.replace("\"vdd\"", "\"vdd\",\"btbRejectLevel\":0.4"),
				"ExcludeTest==={\"testNumber\":200,\"testName\":\"idd\"}"));
	}

	@Test
	public void readsItsConfigFromTheDatabaseOfTheConnectString() throws Exception {
		stdf(STREAK, STREAK);
		String url = "jdbc:sqlite:" + tmp.newFile("server.db").getPath();
		// This first run against the new database creates tbl_defaultconfig, which the insert
		// below needs.
		check(url);
		try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
			st.executeUpdate("insert into tbl_defaultconfig values (0.3, 0.2, 4)");
		}
		check(url);
		try (Connection conn = DriverManager.getConnection(url)) {
			// Newest row first, so this is the second run. Judging by the result, the inserted
			// row's first value became the part percentage and its second the b2b range.
			assertEquals("0.2 0.3", query(conn, "select btb_range_config || ' ' || part_pct_config from tads order by process_time desc"));
		}
		// The property's database stays empty, so the rows went to the connect string's database.
		assertTrue(new File(tmp.getRoot(), "tads.db").length() == 0);
	}
}
