/*
 * Finds runs of suspected double units in STDF test data by comparing each bin-1 part's parametric
 * results with the previous part's results for the same test on the same site. processFile loads
 * thresholds and include/exclude test lists from a config file or database tables, then feeds the
 * STDF records to processRecord, which holds PTRs per head and site until the part's PRR arrives.
 * Bin-1 parts become back-to-back differences stored in SiteResults. finish scales each difference
 * by that test's spread on the site, flags small ones, and fails the file when enough consecutive
 * parts have too many flagged tests. Run processFile and then finish before writeDbEntry or
 * writeFailureLotFile, which report the outcome.
 */
package spry.ext.carsem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.Program;
import spry.model.Test;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.FTR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MPR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfReader;
import spry.ui.pro.XlsOutput;
import spry.util.ConfigFileReader;
import spry.util.ConfigRule;
import spry.util.Counter;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * "double unit" testing
 *
 */
public class TadsStdfProcessor implements RecordUser {
	Logger logger = Logger.getLogger("spry.ext.carsem");
	/**
	 * Holds the test results of the part now being tested, keyed by head and site number, until
	 * that part's PRR consumes and clears them.
	 */
	private Table<Short, Short, List<TestResult>> pendingResults = HashBasedTable.create();
	/**
	 * A tree map, so finish and writeFailureLotFile visit sites in ascending site number.
	 */
	Map<Short, SiteResults> allSiteResults = Maps.newTreeMap();
	
	/**
	 * Default number of consecutive over-flagged parts needed to fail a file; config can replace
	 * it through consecutivePartNum.
	 */
	private final static int DOUBLE_UNIT_STREAK = 5;

	private Program program = null;
	/**
	 * Starts as Passed; notifyDoubleUnit turns it to Failed and writeDbEntry may turn a Passed
	 * file with fewer than two bin-1 parts into NotApplicable.
	 */
	private FileOutcome fileOutcome = FileOutcome.Passed;
	/**
	 * Handler applied to each bin-1 PRR and its pending results; processFile resets it to
	 * processResults before reading.
	 */
	private BiConsumer<List<TestResult>, PRR> prrProcessor = this::processResults;
	/**
	 * Filled from the MIR and SDR under the keys LOTID, SUBLOTID, PROGRAM, PROGREV, TESTER,
	 * OPERATOR and LOAD_BOARD; read by the database row and the spreadsheet model.
	 */
	private Map<String,String> headerValues = Maps.newTreeMap();
	private Timestamp setupTime;
	DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
	private File configFile = null;
	private Map<String,Multimap<Long,String>> programExcludedTests = null;  //explictly includee or exclude tests
	private Map<String,Multimap<Long,String>> programIncludedTests = null;
	private Multimap<Long,String> includedTests = null;
	private Multimap<Long,String> excludedTests = null;
	/**
	 * Rules for the current file keyed by test number and test name, filled by copyRules or
	 * database reads and shared by reference with every SiteResults and BtBTableModel.
	 */
	private Table<Long,String,TestFilterRule> currentTestRules = TreeBasedTable.create();
	private Multimap<String,TestFilterRule> allKeyRules = TreeMultimap.create(); //rules organized by keys, which can include device names and part names and program names -- used to build currentTestRules based on program or part
	/**
	 * Fraction of a part's tests that must be flagged before the part counts toward a double-unit
	 * streak; the comparison is strictly greater than.
	 */
	private double partExcessiveFlaggedPct = 0.60;
	/**
	 * Default reject level handed to each new SiteResults, so it must be set before the first site
	 * is created.
	 */
	private double btbRejectLevel = 0.05;
	private int consecutivePartNum = TadsStdfProcessor.DOUBLE_UNIT_STREAK;
	/**
	 * Lets the first database rule carrying a part count replace the default even if smaller;
	 * later rules can only raise it.
	 */
	private boolean programConsecutivePartNumSet = false;
	private File input;
	private Timestamp processStart;
	private int bin1Count = 0;
	private int partsSeen = 0; // used as part id when a PRR has none
	private boolean useSqlite = false;
	private String dbStr;
	/**
	 * Multi-option parts from "part" config lines keyed by device; processResults records nothing
	 * unless the MIR selects one into usePart.
	 */
	private Map<String,MultiOptionPart> multiOptionParts = null;
	private MultiOptionPart usePart = null;
	
	public static final String DEFAULT_CONFIG_TABLE="tbl_defaultconfig";
	public static final String TEST_PROGRAM_TABLE="tbl_testprogram";
	public static final String PART_TYPE_TABLE="tbl_parttype";
	
	/**
	 * A null dbStr makes processFile read its configuration from configFile; otherwise the
	 * configuration comes from database tables.
	 */
	public TadsStdfProcessor(File configFile, String dbStr) {
		this.configFile = configFile;
		this.dbStr = dbStr;
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(dbStr);
	}

	/**
	 * Configuration is loaded before the reader starts so that thresholds and test filters are in
	 * place when the first MIR and PTR arrive.
	 */
	public void processFile(DataFile df, InputStream is) throws IOException, TooManyErrorsException, InvalidKeyException {
		processStart = new Timestamp(System.currentTimeMillis());
		// The transient option lasts only for this read; the finally block restores the earlier
		// options even when reading throws.
		NewOptionsManager.getInstance().setTransientOption("Allow Multiple Tests Per Number");
		input = df.getSourceFile();

		if (dbStr == null) {
			logger.info("Read config from file");
			ConfigFileReader.read(configFile, df.getSourceFile(), this::ruleReader);
			getConnection(); //make sure table and tads created
		} else {
			readConfigFromDb(getConnection());	
			
		}
		StdfReader reader = new StdfReader();
		reader.addRecordUser(this);
		prrProcessor = this::processResults;
		try {
			reader.readFile(is, df);
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}
	
	/**
	 * Tries the SQL Server connection first; a null result or any exception sets useSqlite, which
	 * later connection choices and the timestamp column type in createTableIfNotExists depend on,
	 * and then falls back to the manager's current connection.
	 */
	private Connection getConnection() {
		
		Connection conn = null;
		try {
			conn = DatabaseConnectionManager.getInstance().getSqlServerConnection();
			if (conn==null) {
				useSqlite = true;
			}
		} catch (Exception e) {
			logger.warning("Could not find Sql Server, use sqLite");
			useSqlite = true;
		}
		
		if (conn == null) {
			conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
		}
		try {
			createTableIfNotExists(conn);		
		} catch (SQLException se) {
			se.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * Inserts one summary row into tads from header values, counts and the outcome, so it belongs
	 * after finish; the manager's connection is closed afterwards whether or not the insert
	 * succeeds.
	 */
	public void writeDbEntry(String outputName)
	{
		Connection conn = useSqlite ? 
				DatabaseConnectionManager.getInstance().getCurrentConnection() :
				DatabaseConnectionManager.getInstance().getSqlServerConnection();
		try (Statement stmt = conn.createStatement()) {

			if (!useSqlite) {
				conn.setAutoCommit(true);
			}
			String insert = "insert into tads (lot_id,sub_lot,program_name, revision, tester, file_start_time,test_condition, remark, file_name, bin1_count, btb_range_config, part_pct_config,btb_failed, process_time, output_file_name, cust) values(?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?)";
			try (PreparedStatement ins = conn.prepareStatement(insert)) {
				
				ins.setString(1, headerValues.get("LOTID"));
				ins.setString(2, headerValues.get("SUBLOTID"));
				ins.setString(3,headerValues.get("PROGRAM"));
				ins.setString(4, headerValues.get("PROGREV"));
				ins.setString(5, headerValues.get("TESTER"));
				ins.setTimestamp(6,setupTime);
				ins.setString(7,"");
				ins.setString(8, "");
				ins.setString(9,input.getName());
				ins.setInt(10,bin1Count);
				ins.setDouble(11,btbRejectLevel);
				ins.setDouble(12, partExcessiveFlaggedPct);
				// Downgrades the outcome itself, so getFileOutcome also returns NotApplicable
				// afterwards; e.g. one bin-1 part with no failure gives NotApplicable, while a
				// Failed file stays Failed.
				if (fileOutcome == FileOutcome.Passed) {
					if (bin1Count < 2) { //return NA in this case
						fileOutcome = FileOutcome.NotApplicable;
					}
				}
				ins.setString(13,fileOutcome.getDesc());
				ins.setTimestamp(14, processStart);
				ins.setString(15, outputName);
				ins.setString(16, "");
				ins.executeUpdate();
			}
		} catch (SQLException sql) {
			logger.warning(sql.toString());
			sql.printStackTrace();
		} finally {
			DatabaseConnectionManager.getInstance().close();
		}
	}
	
	/**
	 * Issues all four create statements on every run; runCreate swallows the error raised when a
	 * table already exists.
	 */
	private void createTableIfNotExists(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement();) {
			String createTads = new StringBuilder()
					.append("create table tads(lot_id varchar(255),\r\n")
					.append("sub_lot varchar(50),\r\n")
					.append("program_name varchar(100),\r\n")
					.append("revision varchar(100),\r\n")
					.append("part_type varchar(100),\r\n")
					.append("tester varchar(100),\r\n")
					.append("file_start_time ").append(useSqlite ? "timestamp without time zone" : "datetime").append(",\r\n")							
					.append("test_condition varchar(100),\r\n")
					.append("remark varchar(100),\r\n")
					.append("file_name varchar(255),\r\n")
					.append("bin1_count int,\r\n")
					.append("btb_range_config numeric,\r\n")
					.append("part_pct_config numeric,\r\n")
					.append("btb_failed varchar(20),--1 == fail, 0==pass\r\n")
					.append("process_time ").append(useSqlite ? "timestamp without time zone" : "datetime").append(",\r\n")
					.append("output_file_name varchar(255),\r\n")
					.append("cust varchar(20),\r\n")
					.append("Buyoff_Remark varchar(8000),\r\n")
					.append("Buyoff_Status varchar(8000),\r\n")
					.append("TADSFlag varchar(30)\r\n)").toString();
					
			// check primary key as well?
			runCreate(st, createTads);
			// The default config table holds the file-wide thresholds that readConfigFromDb reads.
			runCreate(st, new StringBuilder().append("create table ")
					.append(DEFAULT_CONFIG_TABLE)
					.append(" (part_pct float,")
					.append("btb_reject_level float,")
					.append("consecutive_part_num integer)").toString());
			runCreate(st, new StringBuilder().append("create table ")
					.append(TEST_PROGRAM_TABLE)
					.append("(program_name varchar(50),test_number bigint, test_name varchar(255), btb_reject_level float, consecutive_part_num integer, is_exclude integer)").toString());
			runCreate(st, new StringBuilder().append("create table ")
					.append(PART_TYPE_TABLE)
					.append("(part_type varchar(50),test_number bigint, test_name varchar(255), btb_reject_level float, consecutive_part_num integer, is_exclude integer)").toString());
				
			}
		
	}
	
	/**
	 * Failures with error code 2714 or 0 are ignored silently; any other failure is logged and
	 * creation goes on with the next statement.
	 */
	private void runCreate(Statement st, String create) {
		try {
			st.executeUpdate(create);
		} catch (SQLException se) {
			if (se.getErrorCode() != 2714 && se.getErrorCode() != 0)// object exists
				logger.info(se.toString() + " " + Integer.toString(se.getErrorCode()));
		}

	}

	/**
	 * Creates and stores an empty list on first use, so later PTRs for the same head and site
	 * append to the same list.
	 */
	private List<TestResult> getPendingResultsList(short head, short site) {
		List<TestResult> results = pendingResults.get(head, site);
		if (results == null) { 
			results = Lists.newArrayList();
			pendingResults.put(head, site, results);
		}
		return results;
	}

	/**
	 * Uses a program with empty name and revision when no MIR has been seen yet, so PTRs before
	 * any MIR still resolve tests.
	 */
	private Test getTest(long testNumber, String testName, Class<?> expectedTestClass) {
		if (program == null) {
			program = Program.getProgram("", ""); // may not have MIR
		}
		return program.getTestList().getTest(testNumber, testName, expectedTestClass, null);
	}

	public FileOutcome getFileOutcome() {
		return fileOutcome;
	}

	/**
	 * A non-empty include list acts as a whitelist and overrides the exclude list: with includes
	 * holding only (100,"A"), test (101,"B") is excluded even if absent from the excludes; with no
	 * includes, only listed excludes are dropped.
	 */
	private boolean exclude(Test test) {
		if (includedTests != null && !includedTests.isEmpty()) {
			if (includedTests.containsEntry(test.getNumber(), test.getName())) {
				return false;
			} else {
				return true;
			}
		} else if (excludedTests != null && excludedTests.containsEntry(test.getNumber(), test.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Record order matters: the MIR sets filters and rules used by later PTRs, and each PRR closes
	 * the results gathered for its head and site.
	 */
	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record instanceof PTR) {
			PTR ptr = (PTR) record;
			Test test = getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class);
			// Registers a test the program has not seen so later PTRs with the same number and
			// name find it.
			if (test == null) {
				test = new ParametricTest(ptr);
				program.getTestList().addTest(test);
			}
			if (!exclude(test)) {
				ptr.setTest(test);
				getPendingResultsList(ptr.getHead_num(), ptr.getSite_num()).add(ptr);
			}
		} else if (record instanceof FTR || record instanceof MPR) {

		} else if (record instanceof PRR) {
			PRR prr = (PRR) record;
			// Counted for every part whatever its bin, so a generated part id is the part's
			// position in the file, e.g. "7" for the seventh PRR.
			++partsSeen;
			List<TestResult> results = getPendingResultsList(prr.getHead_num(), prr.getSite_num());
			if (prr.getPart_id() == null)  {
				prr.setPart_id(Integer.toString(partsSeen)); //no partID, just assign from number seen
			}
			// Only hard bin 1 parts feed the comparison and bin1Count; other parts just make sure
			// their site has a SiteResults.
			if (prr.getHard_bin() == 1 && prr.getPart_id() != null) {
				prrProcessor.accept(results, prr);
				++bin1Count;
			} else {
				getOrMakeSiteResults(prr.getSite_num()); // to record parts
			}
			// Empties the list in place so the next part on this head and site starts with no
			// results.
			results.clear();
		} else if (record instanceof MIR) {
			MIR mir = (MIR) record;
			headerValues.put("LOTID",mir.getLot_id());
			headerValues.put("SUBLOTID", mir.getSblot_id());
		
			program = Program.getProgram(mir.getJob_nam(), mir.getJob_rev());
			headerValues.put("PROGRAM",mir.getJob_nam());
			headerValues.put("PROGREV",mir.getJob_rev());
			headerValues.put("TESTER",mir.getNode_nam());
			setupTime = new Timestamp(mir.getSetupDate().getTime());
			headerValues.put("OPERATOR", mir.getOper_nam());
			// With a database, filters are rebuilt for each MIR and filled first from the
			// program's rows, then from the part type's rows.
			if (dbStr != null) {
				includedTests = TreeMultimap.create();
				excludedTests = TreeMultimap.create();
				readProgramConfigFromDb(mir.getJob_nam());
				readPartConfigFromDb(mir.getPart_typ());
			} else {
				// Without a database, the per-key lists read from the config file are merged into
				// the file-wide lists for the job name and then the part type.
				if (programIncludedTests != null) {
					if (includedTests == null)
						includedTests = TreeMultimap.create();
					Multimap<Long, String> progT = mir.getJob_nam() == null ? null : programIncludedTests.get(mir.getJob_nam());
					if (progT != null) {
						includedTests.putAll(progT);
					}
					Multimap<Long, String> partT = mir.getPart_typ() == null ? null : programIncludedTests.get(mir.getPart_typ());
					if (partT != null) {
						includedTests.putAll(partT);
					}
				}
	
				if (programExcludedTests != null) {
					if (excludedTests == null)
						excludedTests = TreeMultimap.create();
	
					if (mir.getJob_nam() != null) {
						Multimap<Long, String> entries = programExcludedTests.get(mir.getJob_nam());
						if (entries != null) {
							excludedTests.putAll(entries);
						}
					}
					if (mir.getPart_typ() != null) {
						Multimap<Long, String> entries = programExcludedTests.get(mir.getPart_typ());
						if (entries != null) {
							excludedTests.putAll(entries);
						}
					}
				}
				// The part type is tried first; if unknown, the file name is split on underscores
				// and each token starting with AD in any case is looked up as written, the first
				// match winning.
				if (multiOptionParts != null) {
					String partStr = mir.getPart_typ();
					usePart = multiOptionParts.get(partStr);
					
					if (usePart == null) { // didn't find it in part type, look in file name
						String[] nameParts = input.getName().split("_");
						for (int i=0; i < nameParts.length; ++i) {
							if (nameParts[i].toUpperCase().startsWith("AD")) {
								usePart = multiOptionParts.get(nameParts[i]);
								if (usePart != null) {
									break;
								}
							}
						}
					}
				}
				// Rules filed under the job name go in first, so a part-type rule for the same
				// number and name replaces it.
				copyRules(mir.getJob_nam());
				copyRules(mir.getPart_typ());
			}
		} else if (record instanceof SDR) {
			SDR sdr = (SDR) record;
			headerValues.put("LOAD_BOARD", sdr.getLoad_id());
		}

	}

	/**
	 * Null or empty keys add nothing; otherwise every rule filed under the key is put into
	 * currentTestRules, replacing any with the same number and name.
	 */
	private void copyRules(String key) {
		if (key == null || key.isEmpty()) {
			return;
		}
		for (TestFilterRule rule : allKeyRules.get(key)) {
			currentTestRules.put(rule.getTestNumber(), rule.getTestName(), rule);
		}
	}

	/**
	 * Skips every result while no multi-option part is selected, and skips non-parametric tests;
	 * the part is added to the site only when at least one result was recorded.
	 */
	private void processResults(List<TestResult> results, PRR prr) {
		String partId = prr.getId();
		Short site = prr.getSite_num();
		SiteResults sr = null;
		for (TestResult tr : results) {
			if (usePart == null || !useTest(tr.getTest())) {
				continue;
			}
			if (sr == null) {
				sr = getOrMakeSiteResults(site);
			}		
			sr.addTestIfNew(tr.getTest());		
			// Must run for every recorded result, since it both fetches the previous part's result
			// and stores this one for the next part.
			TestResult prevResult = getPrevResult(site, tr);
			sr.addB2bValue(tr.getTest(), partId, 
					new B2bResult(makeBtB(tr,prevResult), tr.getResultValue()));
		}
		if (sr != null) {
			sr.addSitePart(partId);
		} else {
			System.out.println("Do not add part " + partId);
		}
	}
	
	/**
	 * Only parametric tests produce back-to-back values.
	 */
	private boolean useTest(Test test) {
		if (test.isParametric()) {
			return true;
		} 
		return false;
	}

	/**
	 * Each site is finished on its own; an IOException on one site is printed and the next site is
	 * still processed.
	 */
	@Override
	public void finish() {
		for (Short site : allSiteResults.keySet()) {
			try {
				SiteResults sr = allSiteResults.get(site);
				if (sr != null) {
					finishSite(sr);
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * Works in two passes: per test it finds the spread of back-to-back values and flags parts
	 * whose difference is small relative to it, then it walks the site's parts in order looking
	 * for a streak of parts with too many flagged tests.
	 */
	private void finishSite(SiteResults sr) throws IOException {
		for (Test test : sr.getTests()) {
			// Starting low at the largest float and high at its negative makes the first real
			// value set both.
			float[] lowHigh = new float[2];
			lowHigh[1] = -Float.MAX_VALUE;
			lowHigh[0] = Float.MAX_VALUE;

			Map<String, B2bResult> row = sr.getTestResults(test);
			if (row == null)
				continue;

			// NaN marks a first result with nothing before it, so it takes no part in the spread.
			row.values().stream().forEach(d -> {
				if (Float.isNaN(d.b2b)) {
					return; // skip first one
				}
				if (lowHigh[1] < d.b2b) {
					lowHigh[1] = d.b2b;
				}
				if (lowHigh[0] > d.b2b) {
					lowHigh[0] = d.b2b;
				}

			});
			// Example: differences 0.1, 0.5 and 2.1 give low 0.1, high 2.1 and range 2.0, kept
			// with low and high in testRanges.
			float range = lowHigh[1] - lowHigh[0];

			float[] ranges = new float[3];
			ranges[0] = range;
			ranges[1] = lowHigh[0];
			ranges[2] = lowHigh[1];
			sr.testRanges.put(test, ranges);
			row.entrySet().stream().forEach(entry -> {
				B2bResult b2br = entry.getValue();
				// A NaN first difference gives NaN here, and NaN compares false, so that part is
				// counted but never flagged for this test.
				double pct = b2br.b2b / range;

				// With range 2.0 and reject level 0.05, a difference of 0.06 gives 0.03 and is
				// flagged while 0.5 gives 0.25 and is not.
				b2br.flagged = pct < sr.getRejectLevel(test);
				sr.setTestHasDoubleUnit(test);

				// Per part, the first counter counts tests compared and the second counts tests
				// flagged.
				Pair<Counter, Counter> totalFlagged = sr.partResultsTotalFlagged.get(entry.getKey());
				if (totalFlagged == null) {
					totalFlagged = new Pair<>(new Counter(), new Counter());
					sr.partResultsTotalFlagged.put(entry.getKey(), totalFlagged);
				}
				totalFlagged.first.increment();
				if (b2br.flagged)
					totalFlagged.second.increment();

			});
		}
		// look for a streak of consecutive double units
		List<String> doubleUnitStreak = Lists.newArrayList();
		logger.info("Using consecutive part num " + consecutivePartNum);
		// Parts with no counters leave the current streak as it is; only a part at or under the
		// flagged fraction clears it.
		for (String part : sr.getSiteParts()) {
			Pair<Counter, Counter> totalFlagged = sr.partResultsTotalFlagged.get(part);
			if (totalFlagged != null) {
				// Example: 7 of 10 tests flagged gives 0.7, above the default 0.60, so the part
				// joins the streak.
				double flaggedPct = (1.0 * totalFlagged.second.getCount()) / totalFlagged.first.getCount();

				if (flaggedPct > getPartExcessiveFlaggedPct()) {
					doubleUnitStreak.add(part);
					// With a streak length of 5, the fifth part fails the file and marks all five
					// parts; each later part in the same run marks only itself.
					if (doubleUnitStreak.size() >= consecutivePartNum) {
						notifyDoubleUnit(doubleUnitStreak);
						sr.setDoubleUnit(part);
						if (doubleUnitStreak.size() == consecutivePartNum) {
							for (String p : doubleUnitStreak) {
								sr.setDoubleUnit(p);
							}
						}
					}
				} else
					doubleUnitStreak.clear();
			}
		}
	}

	/**
	 * Any streak fails the whole file; the streak contents are not used here.
	 */
	private void notifyDoubleUnit(List<String> streak) {
		fileOutcome = FileOutcome.Failed;
	}

	private double getPartExcessiveFlaggedPct() {
		return partExcessiveFlaggedPct;
	}

	/**
	 * A null value leaves the current fraction unchanged.
	 */
	private void setPartExcessiveFlaggedPct(Double value) {
		if (value != null) {
			partExcessiveFlaggedPct = value;
		}
	}

	/**
	 * Returns NaN when the test has no earlier result on this site, which finishSite treats as no
	 * comparison.
	 */
	private double makeBtB(TestResult result, TestResult prevResult) {
		// symmetric limits: compare magnitudes
		if (prevResult == null)
			return Double.NaN;
		// Limits that sum to zero are symmetric around zero, so magnitudes are compared: limits -1
		// and 1 with results 0.9 and -0.95 give 0.05 instead of 1.85.
		if (result.getTest().getHighLimit() != null && result.getTest().getLowLimit() != null &&
				result.getTest().getHighLimit().floatValue() + result.getTest().getLowLimit().floatValue() == 0.0F) {
			return Math.abs(Math.abs(result.getResultValue()) - Math.abs(prevResult.getResultValue()));
		}
		return Math.abs(result.getResultValue() - prevResult.getResultValue());
	}

	/**
	 * Keyed by site number only; stores the new result as this test's latest, so each call moves
	 * the comparison forward by one part.
	 */
	private TestResult getPrevResult(Short site, TestResult newResult) {
		TestResult prevResult = null;
		SiteResults siteResults = getOrMakeSiteResults(site);
		prevResult = siteResults.prevResult.get(newResult.getTest());
		siteResults.prevResult.put(newResult.getTest(), newResult);
		return prevResult;
	}

	/**
	 * New sites take the btbRejectLevel and currentTestRules in force at the moment of creation.
	 */
	public SiteResults getOrMakeSiteResults(Short site) {
		SiteResults sr = allSiteResults.get(site);
		if (sr == null) {
			sr = new SiteResults(site, btbRejectLevel, currentTestRules);
			allSiteResults.put(site, sr);
		}
		return sr;
	}

	/**
	 * Replaces any existing file and writes one sheet per site named "Site n", each told whether
	 * the file failed.
	 */
	public void writeFailureLotFile(File name) throws IOException {
		if (name.exists()) {
			name.delete();
		}
		BufferedOutputStream outputStr = new BufferedOutputStream(new FileOutputStream(name));
		XlsOutput xls = new XlsOutput();

		xls.setOutputStream(outputStr);

		for (Map.Entry<Short, SiteResults> entry : allSiteResults.entrySet()) {
			BtBTableModel model = new BtBTableModel(entry.getValue(), headerValues, fileOutcome == FileOutcome.Failed,
					currentTestRules);

			xls.setFormatSource(model);
			xls.outputData(model, "Site " + entry.getKey().toString());
		}
		xls.finish(name);
	}
	
	
	/**
	 * Part-type rows add to the same include, exclude and rule collections as the program rows;
	 * SQL errors are printed and leave earlier rules in place.
	 */
	private void readPartConfigFromDb(String part) {
		if (part != null && !part.isEmpty()) {
			Connection conn = useSqlite ? 
					DatabaseConnectionManager.getInstance().getCurrentConnection() :
					DatabaseConnectionManager.getInstance().getSqlServerConnection();
			String query = new StringBuilder()
					.append("select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude ")
					.append(" from ").append(PART_TYPE_TABLE).append(" where part_type = ?").toString();
			try (PreparedStatement st = conn.prepareStatement(query)) {
				st.setString(1, part);
				try (ResultSet rs = st.executeQuery()) {
					readTestRulesFromResultSet(rs);
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
			
		}
		
	}
	
	private void readProgramConfigFromDb(String program) {
		if (program != null && !program.isEmpty()) {
			Connection conn = useSqlite ? 
					DatabaseConnectionManager.getInstance().getCurrentConnection() :
					DatabaseConnectionManager.getInstance().getSqlServerConnection();
			String query = new StringBuilder()
					.append("select test_number,test_name, btb_reject_level, consecutive_part_num, is_exclude ")
					.append(" from ").append(TEST_PROGRAM_TABLE).append(" where program_name = ?").toString();
			try (PreparedStatement st = conn.prepareStatement(query)) {
				st.setString(1, program);
				try (ResultSet rs = st.executeQuery()) {
					readTestRulesFromResultSet(rs);
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Needs includedTests and excludedTests to exist, which the MIR handling ensures before
	 * calling; getDouble and getInt return 0 for SQL NULL, hence the wasNull checks.
	 */
	private void readTestRulesFromResultSet(ResultSet rs) throws SQLException {
		while (rs.next()) {
			BtbTestFilterRule rule  = new BtbTestFilterRule();
			rule.setTestNumber(rs.getLong(1));
			rule.setTestName(rs.getString(2));
			rule.actualBtbRejectLevel = rs.getDouble(3);
			if (rs.wasNull()) {
				rule.actualBtbRejectLevel = null;
			}
			rule.actualConsecutivePartNum = rs.getInt(4);
			if (rs.wasNull()) {
				rule.actualConsecutivePartNum = null;
			} else {
				// Example: default 5 with rows giving 3 then 4 ends at 4, since 3 replaces the
				// default and 4 is larger than 3.
				if (rule.actualConsecutivePartNum > consecutivePartNum || !programConsecutivePartNumSet) {
					consecutivePartNum = rule.actualConsecutivePartNum;
					programConsecutivePartNumSet = true;
				}
			}
			// A non-null, non-zero is_exclude gives an exclude rule. A null or 0 gives an include
			// rule.
			int exclude = rs.getInt(5);
			if (!rs.wasNull() && exclude != 0) {
				rule.isExclude = true;
			} else {
				rule.isExclude = false;
			}
			// Each row lands in exactly one list; with any include row present, exclude decides by
			// the include list alone.
			if (rule.isExclude) {
				excludedTests.put(rule.getTestNumber(), rule.getTestName());
			} else {
				includedTests.put(rule.getTestNumber(), rule.getTestName());
			}
			currentTestRules.put(rule.getTestNumber(), rule.getTestName(), rule);
		}
	}
	
	/**
	 * Fields are only changed for non-null columns; with several rows each overrides the previous,
	 * so the last row wins.
	 */
	private void readConfigFromDb(Connection conn) {
		logger.info("Read config from db");
		try (Statement st = conn.createStatement()) {
			String query = "select part_pct, btb_reject_level, consecutive_part_num from " + DEFAULT_CONFIG_TABLE;
			try (ResultSet rs = st.executeQuery(query);) {
				while (rs.next()) {
					double partPct = rs.getDouble(1);
					if (!rs.wasNull()) {
						setPartExcessiveFlaggedPct(partPct);
					}
					double btbRejectLevel = rs.getDouble(2);
					if (!rs.wasNull()) {
						this.btbRejectLevel = btbRejectLevel;
					}
					int consecutivePartNum = rs.getInt(3);
					if (!rs.wasNull()) {
						this.consecutivePartNum = consecutivePartNum;
						logger.info("Read from db consecutive part num " + consecutivePartNum);
					}
					
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Handles one config line of the form key===JSON and always returns null, acting only through
	 * side effects on this processor.
	 */
	private ConfigRule ruleReader(String line, File df) {
		if (line.startsWith("--") || line.isEmpty()) {
			return null;
		}
		// A line with no separator or more than one is ignored.
		String parts[] = line.split("===");
		if (parts.length != 2)
			return null;
		// Removes CSV-style quoting: a leading quote on the key, a trailing quote on the value,
		// and doubled quotes inside the value, so ""x"" becomes "x".
		if (parts[0].startsWith("\""))
			parts[0] = parts[0].substring(1);
		if (parts[1].endsWith("\""))
			parts[1] = parts[1].substring(0, parts[1].length() - 1);
		parts[1] = parts[1].replaceAll("\"\"", "\"");
		Gson gson = new Gson();
		BtbTestFilterRule rule = null;
		if (parts[0].equals("IncludeTest")) {
			rule = gson.fromJson(parts[1], BtbTestFilterRule.class);
			rule.isExclude = false;
			rule.compile();
			// The program name takes priority over the device as the key; a rule with neither
			// applies to every file, otherwise it applies only when copyRules or the MIR lists
			// match that key.
			String key = rule.getProgram() == null ? rule.getDevice() : rule.getProgram();
			if (key == null) {
				if (includedTests == null)
					includedTests = TreeMultimap.create();
				includedTests.put(rule.getTestNumber(), rule.getTestName());

			} else {
				if (programIncludedTests == null) {
					programIncludedTests = new TreeMap<>();
				}
				Multimap<Long, String> programIncludes 
					= programIncludedTests.computeIfAbsent(key, r -> TreeMultimap.create());
				programIncludes.put(rule.getTestNumber(), rule.getTestName());
				allKeyRules.put(key, rule);
			}
			// The last rule read that carries a part count sets the streak length for the whole
			// file.
			if (rule.actualConsecutivePartNum != null) {
				consecutivePartNum = rule.actualConsecutivePartNum;
				logger.info("Read from file consecutive part num " + consecutivePartNum);
			}
		} else if (parts[0].equals("ExcludeTest")) {
			try {
				rule = gson.fromJson(parts[1], BtbTestFilterRule.class);
				rule.isExclude = true;
				rule.compile();
				String key = rule.getProgram() == null ? rule.getDevice() : rule.getProgram();
				if (key == null) {
					if (excludedTests == null)
						excludedTests = TreeMultimap.create();
					excludedTests.put(rule.getTestNumber(), rule.getTestName());
				} else {
					if (programExcludedTests == null) {
						programExcludedTests = new TreeMap<>();
					}
					Multimap<Long, String> programExcludes = 
							programExcludedTests.computeIfAbsent(key, r -> TreeMultimap.create());
					programExcludes.put(rule.getTestNumber(), rule.getTestName());
					allKeyRules.put(key, rule);
				}
				if (rule.actualConsecutivePartNum != null) {
					consecutivePartNum = rule.actualConsecutivePartNum;
				}
			} catch (JsonSyntaxException jse) {
				System.err.format("Could not parse rule %s\n", parts[1]);
			}

		} else if (parts[0].equals("FailureFlags")) {
			// specify failure flag values
			FailureFlags ff = gson.fromJson(parts[1], FailureFlags.class);
			if (ff.partPct != null) {
				setPartExcessiveFlaggedPct(ff.partPct);
			}
			if (ff.btbRejectLevel != null) {
				btbRejectLevel = ff.btbRejectLevel;
			}
			if (ff.consecutivePartNum != null) {
				consecutivePartNum = ff.consecutivePartNum;
			}
		} else if (parts[0].equals("Database")) {
			// Points the connection manager at the given connect string, which getConnection then
			// uses.
			DatabaseConnectionManager.getInstance().setSqlServerConnectString(parts[1]);
		} else if (parts[0].equals("part")) { // AD Deviations
			// Each multi-option part replaces any earlier one with the same device, and its
			// compiled test rules are filed under that device for copyRules.
			MultiOptionPart mop = gson.fromJson(parts[1], MultiOptionPart.class);
			if (multiOptionParts == null) {
				multiOptionParts = new TreeMap<>();
			}
			multiOptionParts.put(mop.device, mop);
			for (BtbTestFilterRule nextTest : mop.tests) {
				nextTest.compile();
				allKeyRules.put(mop.device, nextTest);
			}
		}
		return null;
	}

	/**
	 * Filled by Gson from a FailureFlags line; fields left out stay null and leave the matching
	 * setting unchanged.
	 */
	@SuppressWarnings("unused")
	private static class FailureFlags implements ConfigRule {
		Double partPct;
		Double btbRejectLevel;
		Integer consecutivePartNum;
	}

}
