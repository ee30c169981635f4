/*
 * Runs one of four demonstrations chosen by the first argument: a tab-separated dump of the
 * part/test table of an STDF file, the parts that a filter built from text accepts, the fields
 * parsed from a limit string, and a double-unit check of one STDF file. The table and filter
 * commands read the file into an StdfDataStore first. The tads command processes the file, writes
 * the failure-lot file and its database row, then reads that row back and prints it.
 */
package spry.ext.aehr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import spry.ext.carsem.TadsStdfProcessor;
import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartFilter;
import spry.model.tables.PartTestTableModel;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.StdfDataStore;

/**
 * Shows the library parts at work on an STDF file. It sits in LimitEntry's package because
 * LimitEntry keeps what it parses in package fields.
 *
 * <pre>
 * table  &lt;stdf file&gt;                 the part and test result rows
 * filter &lt;stdf file&gt; &lt;filter&gt;        the parts a filter accepts; filters joined by '+' combine:
 *        site=H/S xsite=H/S hardbin=N xhardbin=N softbin=N xsoftbin=N failed passed latest
 *        superseded first ids=ID,ID random=FRACTION options
 * limit  &lt;limit string&gt;              the step, sequence, vset, pin and limits of a limit string
 * tads   &lt;config file&gt; &lt;stdf file&gt; [JDBC URL]   the double-unit check: its outcome, the failure-lot
 *        .xls beside the STDF file and the row in the tads table
 * </pre>
 */
public class LibraryExample {

	public static void main(String[] args) throws Exception {
		// Every command needs at least one argument after it, and filter and tads need two.
		// matches tests the whole string, so only the exact words filter and tads get the stricter
		// check: 'tads cfg.txt' has length 2, so usage is printed and the run exits with status 1.
		if (args.length < 2 || (args[0].matches("filter|tads") && args.length < 3)) {
			System.err.println("LibraryExample table <stdf file> | filter <stdf file> <filter> | limit <limit string>"
					+ " | tads <config file> <stdf file> [JDBC URL]");
			System.exit(1);
		}
		switch (args[0]) {
			case "table":
				printTable(read(args[1]));
				break;
			case "filter":
				printParts(read(args[1]), args[2]);
				break;
			case "limit":
				LimitEntry entry = LimitEntry.fromLimitString(args[1]);
				System.out.format("step %s, sequence %s, vset %s, pin %s, limits %s%n", entry.step, entry.sequence, entry.vset,
						entry.pin, entry.tests);
				break;
			case "tads":
				// Without a fourth argument the processor gets a null JDBC URL.
				runTads(new File(args[1]), new File(args[2]), (args.length > 3) ? args[3] : null);
				break;
			default:
				System.err.println("Unknown command " + args[0]);
				System.exit(1);
		}
	}

	private static StdfDataStore read(String fileName) throws Exception {
		return DataStoreFactory.readDataFile(new DataFile(new File(fileName)), null, null);
	}

	private static void runTads(File config, File stdf, String connectString) throws Exception {
		TadsStdfProcessor tads = new TadsStdfProcessor(config, connectString);
		try (InputStream is = new FileInputStream(stdf)) {
			tads.processFile(new DataFile(stdf), is);
		}
		// The failure-lot file sits beside the STDF file and is named after it: lot7.stdf gives
		// lot7.stdf_tads.xls. getAbsoluteFile comes first so that a bare file name still has a
		// parent folder.
		File xls = new File(stdf.getAbsoluteFile().getParentFile(), stdf.getName() + "_tads.xls");
		tads.writeFailureLotFile(xls);
		// The row is written under the xls file's name, which the query below uses to find it
		// again.
		tads.writeDbEntry(xls.getName());
		System.out.println("Outcome " + tads.getFileOutcome() + " (" + tads.getFileOutcome().getDesc() + ")");
		System.out.println("Failure-lot file " + xls.getAbsolutePath());

		DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
		// A null SQL Server connection means the row went to the local database file, so that path
		// is reported and the current connection is queried instead.
		Connection conn = dbManager.getSqlServerConnection();
		System.out.println("tads row in " + ((conn == null) ? dbManager.getDatabaseFile().getAbsolutePath() : "the SQL Server database"));
		if (conn == null)
			conn = dbManager.getCurrentConnection();
		// Newest first by process_time, so when the same file was processed more than once only
		// its latest row is printed.
		try (PreparedStatement st = conn.prepareStatement("select * from tads where output_file_name = ? order by process_time desc")) {
			st.setString(1, xls.getName());
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
						System.out.println("  " + rs.getMetaData().getColumnName(col) + " = " + rs.getString(col));
				}
			}
		} finally {
			dbManager.close();
		}
	}

	/**
	 * Prints the column names, then each row, with the cells joined by tabs; String.valueOf prints
	 * a null cell as the text null.
	 */
	private static void printTable(StdfDataStore store) {
		PartTestTableModel model = new PartTestTableModel(store);
		List<String> cells = new ArrayList<String>();
		for (int col = 0; col < model.getColumnCount(); col++)
			cells.add(model.getColumnName(col));
		System.out.println(String.join("\t", cells));
		for (int row = 0; row < model.getRowCount(); row++) {
			// One list is reused for every row, so it must be emptied first.
			cells.clear();
			for (int col = 0; col < model.getColumnCount(); col++)
				cells.add(String.valueOf(model.getValueAt(row, col)));
			System.out.println(String.join("\t", cells));
		}
	}

	private static void printParts(StdfDataStore store, String spec) {
		List<PartFilter> filters = new ArrayList<PartFilter>();
		// '+' is escaped because split takes a regular expression: 'failed+site=1/2' gives two
		// filters, which getCombinedFilter merges.
		for (String one : spec.split("\\+"))
			filters.add(makeFilter(one));
		PartFilter filter = (filters.size() == 1) ? filters.get(0) : PartFilter.getCombinedFilter(filters);
		System.out.println("Part\tX\tY\tSite\tHard bin\tSoft bin\tFailed\tSuperseded\tRetest");
		PartFilter.includeFromPartResultHolder(filter, store.getPartResultHolder())
				.forEach(p -> System.out.println(Arrays.asList(p.getId(), p.getXLocation(), p.getYLocation(), p.getHeadSite(),
						p.getHardwareBin(), p.getSoftwareBin(), p.isFailed(), p.isSuperseded(), p.isRetestedPart()).stream()
						.map(String::valueOf).collect(Collectors.joining("\t"))));
	}

	private static PartFilter makeFilter(String spec) {
		// The limit of 2 keeps any later '=' in the value, so 'ids=a=b' gives 'a=b'. A piece
		// without '=' gets an empty value, which the numeric filters reject with
		// NumberFormatException.
		String[] nameValue = spec.split("=", 2);
		String value = (nameValue.length > 1) ? nameValue[1] : "";
		switch (nameValue[0]) {
			case "site":
				return PartFilter.getPartFilterBySite(headSite(value));
			case "xsite":
				return PartFilter.getPartFilterExcludeBySite(headSite(value));
			case "hardbin":
				// The second Bin argument is true for hard bins and false for the soft bins below.
				return PartFilter.getPartFilterByHardBin(new Bin(Integer.parseInt(value), true));
			case "xhardbin":
				return PartFilter.getPartFilterExcludeByHardBin(new Bin(Integer.parseInt(value), true));
			case "softbin":
				return PartFilter.getPartFilterBySoftBin(new Bin(Integer.parseInt(value), false));
			case "xsoftbin":
				return PartFilter.getPartFilterExcludeBySoftBin(new Bin(Integer.parseInt(value), false));
			case "failed":
				return PartFilter.failedPartsFilter;
			case "passed":
				return PartFilter.passedPartsFilter;
			case "latest":
				return PartFilter.getPartFilterIncludeLatest();
			case "superseded":
				return PartFilter.getPartFilterIncludeSuperseded();
			case "first":
				return PartFilter.getPartFilterIncludeFirst();
			case "ids":
				// Ids are split on commas with no trimming: 'ids=12,15' gives 12 and 15.
				return PartFilter.getPartFilterFromIdList(Arrays.asList(value.split(",")));
			case "random":
				return PartFilter.getRandomSampler(Double.parseDouble(value));
			case "options":
				// Null when neither superseding option is set: every part is taken.
				PartFilter fromOptions = PartFilter.getPartFilterFromOptions();
				return (fromOptions == null) ? p -> true : fromOptions;
			default:
				throw new IllegalArgumentException("Unknown filter " + spec);
		}
	}

	/**
	 * Parses 'H/S' as two shorts, so '1/3' gives head 1 and site 3. A value without '/' throws
	 * ArrayIndexOutOfBoundsException, and a part that is not a number throws
	 * NumberFormatException.
	 */
	private static TesterHeadSite headSite(String value) {
		String[] headSite = value.split("/");
		return new TesterHeadSite(Short.parseShort(headSite[0]), Short.parseShort(headSite[1]));
	}
}
