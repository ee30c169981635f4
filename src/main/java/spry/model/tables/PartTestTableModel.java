package spry.model.tables;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTestResult;
import spry.model.test.ResultsForTest;
import spry.model.test.TestResult;
import spry.reader.stdf.PRR;
import spry.stdf.RecordList;
import spry.util.IndexRange;
import spry.util.Pair;

/**
 * Table model for Part test results. This table shows the wafer locations of parts as well as their individual test results.
 * Each row represents a particular part AND test result (i.e. a test that is executed more than once will be in the list for each part several times).
 * The number of total rows thus depends on which tests were run, and how often a test was run for the parts.
 * limit information, etc. as well as the test result value.
 */
public class PartTestTableModel extends AbstractDataStoreBasedTableModel<TestResult> {

    /**
     * The order here must match coreColTypes and the column numbers handled in getValue.
     */
    static final String[] coreColNames = new String[] { "Data_File", "Lot id", "SubLotid", "Partid", "X_Location", "Y_Location",
        "Test_Site", "Hardware_Bin", "Hardware_Bin_Name",
        "Software_Bin", "Software_Bin_Name", "Test#", "Test_Name", "Result", "P/F", "Low_Limit", "High_Limit", "Unit"};

    /** The IndexRanges for the parts use their PRR to get a unique object. */
    private IndexRange<PartInsertion> partRanges = new IndexRange<PartInsertion>();

    /** Last part that made a request to this class. */
    private PartInsertion lastPart = null;
    /** All the test results associated with the part that was last asked for. Needed for when the row unit is asked for with the same part
     * as last time (iterating over rows resets the row and thus the need for making a new list every time). */
    private List<TestResult> resultsForLastPart = null;

    /** Flag that dictates whether condition information should be shown. */
    private boolean showConditions = true;

    /** Map containing the test conditions and their respective column numbers, but only if conditions should be shown. */
    private Map<Integer, String> colConditions = null;

    /** Logger. */
    Logger logger = Logger.getLogger("spry.model.tables");

    /**
     * Initialization for the part table model. Sets up the part index range to use the right comparator.
     */
    public PartTestTableModel() {
        init();
    }

    /**
     * Initialization with a RecordBasedDataStore. Sets up the part index range to use the right comparator.
     */
    public PartTestTableModel(RecordBasedDataStore ds) {
        super(ds);

        init();
    }

    /**
     * Initialization of the PartTableModel called from the different constructors.
     */
    private void init() {
        // Parts that compare equal are told apart by their record number when both are PRRs, so
        // two distinct PRRs with equal ordering still get separate index ranges instead of sharing
        // one.
        partRanges.setComparator(new Comparator<PartInsertion>() {
            @Override
            public int compare(PartInsertion a, PartInsertion b) {
                int cmp = a.compareTo(b);
                if (cmp == 0) {
                    if ((a instanceof PRR) && (b instanceof PRR)) {
                        if ((cmp = Integer.valueOf(((PRR)a).getRecordNumber()).compareTo(Integer.valueOf(((PRR)b).getRecordNumber()))) != 0)
                            return cmp;
                    }
                }

                return cmp;
            }
        });
    }

    public ParametricTestResult getRowUnit() {
        return null;
    }

    @Override
    public int getRowCount() {
        // Each part contributes one row per test result, so the row count is the total of all
        // appended result counts.
        return partRanges.getMaxValue();
    }

    @Override
    protected void makeColumnLists() {
        // Parallel to coreColNames: the entry at each index is the type of the column with the
        // same index.
        final Class<?>[] coreColTypes = new Class[] { String.class, String.class, String.class, String.class, Short.class, Short.class, Integer.class,
                                    Bin.class, String.class, Bin.class, String.class, Long.class, String.class, String.class, String.class, Float.class, Float.class, String.class};

        int columnCount = coreColNames.length;
        boolean addConditionCols = false;

        // See if we need to add columns for the Test Conditions.
        if (showConditions && (dataStore != null) && (dataStore.getAllConditionNames() != null)) {
            columnCount = columnCount + dataStore.getAllConditionNames().size();
            addConditionCols = true;
            colConditions = new LinkedHashMap<Integer, String>();

            // Condition columns are numbered directly after the core columns, and these numbers
            // are the keys getValue looks up.
            int index = coreColNames.length;
            for (String cond : dataStore.getAllConditionNames()) {
                // Condition names that are null or shorter than two characters get no column, and
                // no index is consumed for them.
                if ((cond == null) || (cond.length() < 2))
                    continue;

                if (cond != null)
                    colConditions.put(index, cond);

                index++;
            }

            // The column count is recomputed from the last index used, because skipped condition
            // names would otherwise leave unfilled columns at the end.
            columnCount = index;
        }

        columnNames = new String[columnCount];
        columnTypes = new Class<?>[columnCount];

        // Add the core columns first...
        for (int index = 0; index < coreColNames.length; index++) {
            columnNames[index] = coreColNames[index];
            columnTypes[index] = coreColTypes[index];
        }

        // Add the condition columns
        if (addConditionCols) {
            for (Map.Entry<Integer, String> condEntry : colConditions.entrySet()) {
                int index = condEntry.getKey();
                columnNames[index] = condEntry.getValue();
                columnTypes[index] = String.class;
            }
        }

        // Remember where each part starts and how many test results it has.
        Iterable<PartInsertion> partIter = null;
        // Without a data store or part holder, only the columns are set up and the table has no
        // rows.
        if ((dataStore == null) || (dataStore.getPartResultHolder() == null))
            return;
        partIter = dataStore.getPartResultHolder().getParts();

        if (partIter == null)
            return;

        // Null parts are skipped rather than given an empty range.
        for (PartInsertion part : partIter) {
            if (part == null)
                continue;

            int partResultCount = 0;
            RecordList recordList = part.getPartResultList();
            if (recordList != null) {
                ResultsForTest<PartInsertion, Test> results = recordList.getResults(part);
                if (results != null)
                    partResultCount = part.getPartResultList().getResults(part).getResults().size();
            }

            // Parts without results get no range and so produce no rows. A part already holding a
            // range is not appended again.
            if (partResultCount > 0) {
                Pair<Integer, Integer> existing = partRanges.get(part);
                if (existing == null)
                    partRanges.append(part, partResultCount);
            }
        }

    }

    @Override
    public TestResult getRowUnit(int index) {
        PartInsertion part = partRanges.find(index);
        Integer firstValue = null;

        // Have we been asked for a different part than last time?
        if ((part != null) && ((lastPart == null) || (!lastPart.equals(part)))) {
            // The copied list is kept until a row from a different part is requested, so
            // consecutive rows of the same part reuse one copy.
            lastPart = part;

            // Make a list copy of all test results for this part...
            ResultsForTest<PartInsertion, Test> partResults = part.getPartResultList().getResults(part);
            resultsForLastPart = new ArrayList<TestResult>(partResults.getResults());
        }

        if (resultsForLastPart != null) {
            // Get the start value for this part...
            firstValue = partRanges.getValueStart(part);

            // Converts the table row into a position within this part's results. For example, a
            // part whose range starts at row 40 with 5 results serves rows 40 to 44, so row 42
            // maps to its third result (index 2).
            int relativeIndex = index - firstValue;

            if (relativeIndex < resultsForLastPart.size())
                return resultsForLastPart.get(relativeIndex);
        }

        return null;
    }

    @Override
    protected void setValue(Object newValue, int origRow, int origCol) {
    }

    @Override
    protected Object getValue(int origRow, int col) {
        TestResult tr = getRowUnit(origRow);

        if (tr == null)
            return null;

        PartInsertion part = tr.getPart();

        if (part == null)
            return null;

        // If the column is less than the core columns, then we should just use the
        // normal lookup, otherwise get the values from the conditions.
        if (col < coreColNames.length) {
            switch(col) {
                case 0:
                case 1: // Lot ID
                case 2: // SubLot ID

                    LotInsertion li = part.getInsertion();

                    if (li == null)
                        return "";

                    // The data file column always shows the name of the data store's first data
                    // file.
                    if (col == 2)
                        return li.getSubLotLabel();
                    else if (col == 0)
                        return li.getDataStore().getDataFile(0).getName();

                    // Now it can only be the LotId column...
                    Lot lot = li.getLot();
                    return (lot == null) ? "" : lot.getLotid();

                case 3: // PartId
                    return part.getId();

                case 4: // X Location
                    return part.getXLocation();

                case 5: // Y Location
                    return part.getYLocation();

                case 6: // Test Site
                    return (part.getHeadSite() == null) ? null : part.getHeadSite().getSiteNumber();

                case 7: // Hardware_Bin
                    return part.getHardwareBin();

                case 8: // Hardware_Bin_Name
                    return (part.getHardwareBin() == null) ? null : part.getHardwareBin().getName();

                case 9: // Software_Bin
                    return part.getSoftwareBin();

                case 10: // Software_Bin_Name
                    return (part.getSoftwareBin() == null) ? null : part.getSoftwareBin().getName();

                case 11: //"Test#"
                    return tr.getTest().getNumber();

                case 12: // Test_Name
                    return tr.getTest().toString();

                case 13: // Result
                    return tr.getResultString();

                case 14: // P/F
                    if (!tr.isTestFailedInvalid()) {
                        return tr.isTestFailed() ? "F" : "P";
                    }
                    return null;
                case 15: // Low_Limit
                    return (tr.getTest().getLowLimit() == null) ? null : tr.getTest().getLowLimit();

                case 16: // High_Limit
                    return (tr.getTest().getHighLimit() == null) ? null : tr.getTest().getHighLimit();

                case 17: // Unit
                    return tr.getTest().getUnit();
            }
        } else {
            // Any column at or beyond the core columns is a condition column. Its value comes from
            // the first condition set of the test result.
            String cond = colConditions.get(col);
            if (cond != null)
                return tr.getTestConditionN(0).getValue(cond);
        }

        return null;
    }

}
