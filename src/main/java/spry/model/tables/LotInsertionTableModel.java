/*
 * Shows and keeps the rows of the lot_insertion table, one per scanned data file. COLUMNS ties
 * each shown column to its database column and value class. createTable, insertInDb and the static
 * deleteInDb work on a given connection, while reload, updateInDb and the one-argument deleteInDb
 * use the current connection of DatabaseConnectionManager. reload reads every row in file path
 * order and turns each value into its column class with fromDb, and writes go through toDb. The
 * file path is the row's key: insertion deletes the old row first, and update and delete match on
 * it.
 */
package spry.model.tables;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.output.DatabaseConnectionManager;

/**
 * The scanned data files: a row per file of the table lot_insertion of the current database.
 * Column 0 (Use File) can be changed.
 */
public class LotInsertionTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;
    /**
     * Name used both in the metadata lookup of createTable and in every SQL statement built here.
     */
    public static final String TABLE = "lot_insertion";
    /** Per column: its name, its database column and the class of its values. */
    private static final Object[][] COLUMNS = { { "Use File", "use_file", Boolean.class }, { "Lot ID", "lot_id", String.class },
            { "Sublot ID", "sblot_id", String.class }, { "Start", "start_t", Date.class }, { "Finish", "finish_t", Date.class },
            { "Wafer ID", "wafer_id", String.class }, { "File", "file_path", File.class }, { "Program", "job_nam", String.class },
            { "Program Rev", "job_rev", String.class }, { "Part Type", "part_typ", String.class }, { "Yield", "yield", Float.class },
            { "Parts", "parts", Integer.class }, { "Good Parts", "good_parts", Integer.class }, { "Retest Code", "rtst_cod", String.class },
            { "Tester", "node_nam", String.class }, { "Test Code", "test_cod", String.class }, { "Mode Code", "mode_cod", String.class },
            { "Proc ID", "proc_id", String.class }, { "User Text", "user_txt", String.class },
            { "Description", "description", String.class }, { "Handler", "hand_id", String.class },
            { "Top Fail Test 1", "top_fail_1", String.class }, { "Top Fail Test 2", "top_fail_2", String.class },
            { "Top Fail Test 3", "top_fail_3", String.class }, { "Avg Test Time", "avg_test_t", Float.class },
            { "Card", "card_id", String.class }, { "Load Board", "load_id", String.class }, { "Facility", "facil_id", String.class },
            { "Exec Type", "exec_typ", String.class }, { "Test Step", "flow_id", String.class }, { "Scanned", "scan_t", Date.class },
            { "Operator", "oper_nam", String.class }, { "Temperature", "tst_temp", String.class } };
    /**
     * Position of the File entry in COLUMNS; updateInDb reads the row's key from it, so this must
     * change if that entry moves.
     */
    public static final int FILE_COLUMN = 6;

    private final Logger logger = Logger.getLogger("spry.model.tables");
    /**
     * One array per row, indexed like COLUMNS, holding values already turned into the column
     * classes by fromDb.
     */
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public LotInsertionTableModel()
    {
        reload();
    }

    /**
     * Makes the table when it is missing.
     */
    public static void createTable(Connection conn) throws SQLException
    {
        // Any row the metadata returns for the name counts as the table being present, and nothing
        // is created.
        try (ResultSet tables = conn.getMetaData().getTables(null, null, TABLE, null))
        {
            if (tables.next())
                return;
        }
        StringBuilder create = new StringBuilder("create table ").append(TABLE).append(" (");
        for (int col = 0; col < COLUMNS.length; col++)
        {
            Class<?> type = (Class<?>) COLUMNS[col][2];
            // Float columns become real, String and File columns varchar(255), and Boolean, Date
            // and Integer columns bigint, which suits toDb storing 1 or 0 and epoch milliseconds;
            // the statement starts "create table lot_insertion (use_file bigint, lot_id
            // varchar(255), ...".
            create.append((col == 0) ? "" : ", ").append(COLUMNS[col][1]).append(
                    (type == Float.class) ? " real" : (type == String.class || type == File.class) ? " varchar(255)" : " bigint");
        }
        try (Statement st = conn.createStatement())
        {
            st.executeUpdate(create.append(")").toString());
        }
    }

    /**
     * Stores the row of a file in place of the one it had.
     * @param values by database column; the values of the classes getValue gives
     */
    public static void insertInDb(Connection conn, File file, Map<String, Object> values) throws SQLException
    {
        // Removing the file's row first makes this a replace, as long as values holds the same
        // path under file_path.
        deleteInDb(conn, file);
        // The placeholders are positional, one per COLUMNS entry, so the table's columns must be
        // in COLUMNS order, as createTable makes them.
        StringBuilder insert = new StringBuilder("insert into ").append(TABLE).append(" values (?");
        for (int col = 1; col < COLUMNS.length; col++)
            insert.append(", ?");
        try (PreparedStatement ins = conn.prepareStatement(insert.append(")").toString()))
        {
            for (int col = 0; col < COLUMNS.length; col++)
                ins.setObject(col + 1, toDb(values.get(COLUMNS[col][1])));
            ins.executeUpdate();
        }
    }

    private static void deleteInDb(Connection conn, File file) throws SQLException
    {
        try (PreparedStatement st = conn.prepareStatement("delete from " + TABLE + " where file_path = ?"))
        {
            st.setString(1, file.getPath());
            st.executeUpdate();
        }
    }

    /**
     * Turns a value into what the table stores: Boolean to 1 or 0, Date to epoch milliseconds and
     * File to its path, while Strings and numbers pass as they are.
     */
    private static Object toDb(Object value)
    {
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof Date)
            return ((Date) value).getTime();
        if (value instanceof File)
            return ((File) value).getPath();
        return value;
    }

    /**
     * Undoes toDb by the column's class, taking any numeric column as a Number, so a stored 1
     * under Use File comes back as true; null stays null, and any other class is read as text.
     */
    private static Object fromDb(Object value, Class<?> type)
    {
        if (value == null)
            return null;
        if (type == Boolean.class)
            return ((Number) value).intValue() != 0;
        if (type == Date.class)
            return new Date(((Number) value).longValue());
        if (type == File.class)
            return new File(value.toString());
        if (type == Float.class)
            return ((Number) value).floatValue();
        if (type == Integer.class)
            return ((Number) value).intValue();
        return value.toString();
    }

    /**
     * Reads the rows from the database again.
     */
    public void reload()
    {
        // Cleared first, so a failed read leaves only the rows read before the failure, not the
        // old ones.
        rows.clear();
        Connection conn = DatabaseConnectionManager.getInstance().getCurrentConnection();
        try (Statement st = conn.createStatement())
        {
            // Making the table here lets a new, empty database be queried without an error.
            createTable(conn);
            try (ResultSet rs = st.executeQuery("select * from " + TABLE + " order by file_path"))
            {
                while (rs.next())
                {
                    Object[] row = new Object[COLUMNS.length];
                    for (int col = 0; col < COLUMNS.length; col++)
                        row[col] = fromDb(rs.getObject((String) COLUMNS[col][1]), (Class<?>) COLUMNS[col][2]);
                    rows.add(row);
                }
            }
        }
        catch (SQLException se)
        {
            // SQL failures are logged and not thrown, so they do not reach the constructor.
            logger.warning("Could not read " + TABLE + ": " + se);
        }
        // Fired on success and on failure alike, so views redraw from the current rows.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col)
    {
        return (String) COLUMNS[col][0];
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
        return (Class<?>) COLUMNS[col][2];
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        return col == 0;
    }

    public Object getValue(int row, int col)
    {
        return rows.get(row)[col];
    }

    public void setValue(Object value, int row, int col)
    {
        // Changes only the in-memory row; the database keeps its value until updateInDb is called
        // for the cell.
        rows.get(row)[col] = value;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        return getValue(row, col);
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        setValue(value, row, col);
        fireTableCellUpdated(row, col);
    }

    /**
     * Removes the file's row from the database.
     */
    public void deleteInDb(File file)
    {
        try
        {
            // Unlike the static form, this logs a failure instead of throwing it.
            deleteInDb(DatabaseConnectionManager.getInstance().getCurrentConnection(), file);
        }
        catch (SQLException se)
        {
            logger.warning("Could not delete the row of " + file + ": " + se);
        }
    }

    /**
     * Writes the row's value of the column to the database.
     */
    public void updateInDb(int row, int col)
    {
        // The column name goes from COLUMNS into the SQL text, while the value and the key are
        // bound; the row is found by the path in FILE_COLUMN, which must hold a File.
        try (PreparedStatement st = DatabaseConnectionManager.getInstance().getCurrentConnection()
                .prepareStatement("update " + TABLE + " set " + COLUMNS[col][1] + " = ? where file_path = ?"))
        {
            st.setObject(1, toDb(getValue(row, col)));
            st.setString(2, ((File) getValue(row, FILE_COLUMN)).getPath());
            st.executeUpdate();
        }
        catch (SQLException se)
        {
            logger.warning("Could not update " + COLUMNS[col][1] + ": " + se);
        }
    }
}
