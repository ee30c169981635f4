/*
 * Turns each STDF file named on the command line into one lot_insertion row: scan builds the row
 * from header fields of the file's records and from counts over its parts, and insertInDb writes
 * it on the current connection. readInSubProcess runs this same main in a child JVM with the same
 * class path and database file.
 */
package spry.filemanager;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStoreFactory;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.test.TestResult;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfDataStore;
import spry.util.NewOptionsManager;

/**
 * Scans STDF files into the lot_insertion table of the current database, a row per file.
 *
 * <pre>java -cp spry-all.jar spry.filemanager.StdfScanClient files...</pre>
 */
public class StdfScanClient
{
    private static final Logger logger = Logger.getLogger("spry.filemanager");
    /** The record fields a row takes: record type, field and database column. */
    private static final String[][] FIELDS = { { "MIR", "lot_id", "lot_id" }, { "MIR", "sblot_id", "sblot_id" },
            { "MIR", "job_nam", "job_nam" }, { "MIR", "job_rev", "job_rev" }, { "MIR", "part_typ", "part_typ" },
            { "MIR", "rtst_cod", "rtst_cod" }, { "MIR", "node_nam", "node_nam" }, { "MIR", "test_cod", "test_cod" },
            { "MIR", "mode_cod", "mode_cod" }, { "MIR", "proc_id", "proc_id" }, { "MIR", "user_txt", "user_txt" },
            { "MIR", "facil_id", "facil_id" }, { "MIR", "exec_typ", "exec_typ" }, { "MIR", "flow_id", "flow_id" },
            { "MIR", "oper_nam", "oper_nam" }, { "MIR", "tst_temp", "tst_temp" }, { "MIR", "start_t", "start_t" },
            { "MRR", "finish_t", "finish_t" }, { "SDR", "hand_id", "hand_id" }, { "SDR", "card_id", "card_id" },
            { "SDR", "load_id", "load_id" }, { "WIR", "wafer_id", "wafer_id" } };

    public static void main(String[] args) throws Exception
    {
        Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
        LotInsertionTableModel.createTable(conn);
        for (String name : args)
        {
            File file = new File(name).getAbsoluteFile();
            // A file that fails to read or insert is logged and skipped, and the remaining files
            // are still scanned.
            try
            {
                LotInsertionTableModel.insertInDb(conn, file, scan(file));
                logger.info("Scanned " + file);
            }
            catch (Exception e)
            {
                logger.warning("Could not scan " + file + ": " + e);
            }
        }
        DatabaseConnectionManager.getInstance().close();
    }

    /**
     * @return the file's row by database column
     */
    static Map<String, Object> scan(File file) throws Exception
    {
        StdfDataStore store = DataStoreFactory.readDataFile(new DataFile(file), null, null);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("use_file", true);
        row.put("file_path", file);
        row.put("scan_t", new Date());
        for (DataRecord record : store.getRecords())
        {
            for (String[] field : FIELDS)
            {
                // Every record is checked against every FIELDS entry, and an entry for another
                // record type gives null and is skipped.
                Object value = record.getType().getName().equals(field[0]) ? record.getValue(field[1]) : null;
                // The first value found wins, so with several SDR or WIR records only the first
                // hand_id or wafer_id is kept. Columns ending in _t hold seconds and become Dates
                // (1000 becomes 1,000,000 ms after the epoch); the other values are kept as text.
                if (value != null && !row.containsKey(field[2]))
                    row.put(field[2], field[2].endsWith("_t") ? new Date(((Number) value).longValue() * 1000) : value.toString());
            }
        }

        int parts = 0;
        int good = 0;
        long testTime = 0;
        Map<Test, Integer> failures = new HashMap<Test, Integer>();
        for (PartInsertion part : store.getPartResultHolder().getParts())
        {
            parts++;
            good += part.isFailed() ? 0 : 1;
            // A part with no test_t adds nothing to the total but still counts in the average.
            Object partTime = ((PRR) part).getValue("test_t");
            testTime += (partTime == null) ? 0 : ((Number) partTime).longValue();
            for (TestResult result : part.getPartResultList().getResults(part).getResults())
            {
                if (result.isTestFailed())
                    failures.merge(result.getTest(), 1, Integer::sum);
            }
        }
        row.put("parts", parts);
        row.put("good_parts", good);
        // 47 good out of 50 parts gives 94.0. With no parts, yield and average test time are null
        // rather than the NaN of 0/0.
        row.put("yield", (parts == 0) ? null : 100f * good / parts);
        row.put("avg_test_t", (parts == 0) ? null : (float) testTime / parts);
        // Highest failure count first, with at most three kept, e.g. '1200 vdd_leak (7)'; tied
        // counts come in HashMap order.
        List<String> topFails = failures.entrySet().stream().sorted(Map.Entry.<Test, Integer>comparingByValue().reversed())
                .limit(3).map(e -> e.getKey().getNumber() + " " + e.getKey().getName() + " (" + e.getValue() + ")")
                .collect(Collectors.toList());
        // Only as many top_fail columns are set as there are failing tests.
        for (int i = 0; i < topFails.size(); i++)
            row.put("top_fail_" + (i + 1), topFails.get(i));
        return row;
    }

    /**
     * Runs the scan of the files in a child JVM on the same class path and database, and waits
     * for it.
     */
    public static void readInSubProcess(List<File> files)
    {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // The database path goes to the child as a system property, so it writes to the same
        // database as this process.
        command.add("-D" + DatabaseConnectionManager.DATABASE_PROPERTY + "="
                + DatabaseConnectionManager.getInstance().getDatabaseFile().getAbsolutePath());
        if (System.getProperty(NewOptionsManager.OPTIONS_FILE_PROPERTY) != null)
            command.add("-D" + NewOptionsManager.OPTIONS_FILE_PROPERTY + "=" + System.getProperty(NewOptionsManager.OPTIONS_FILE_PROPERTY));
        command.add(StdfScanClient.class.getName());
        for (File file : files)
            command.add(file.getAbsolutePath());
        try
        {
            // inheritIO sends the child's output to this console, and waitFor blocks until the
            // child ends; its exit status is ignored.
            new ProcessBuilder(command).inheritIO().start().waitFor();
        }
        catch (Exception e)
        {
            logger.warning("Could not scan " + files + ": " + e);
        }
    }
}
