/*
 * Presents a 16-column lot summary view over a LotInsertionTableModel by mapping each display
 * column to one or more of that model's column indices. Several display cells pack two or three
 * underlying values into a String array. The row count is taken directly from the insertion model,
 * so both always have the same rows. Only "Use File" is editable, and edits go back to the
 * insertion model's column 0. Any failure while reading a cell is logged as a warning with its
 * stack trace, and that cell shows null.
 */
package spry.filemanager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.model.tables.LotInsertionTableModel;

public class LotDashboardTableModel extends AbstractTableModel
{
    /**
     * The index of each heading must match the case numbers in getColumnClass and getValueAt.
     */
    private String [] columns = new String [] {"Use File", "Part Type", "Program", "Program Rev",
        "Lotid", "Sublotid", "TC/Temp", "TestStep", "Tester/Oper", "Handler/Card", "Start/Finish", "Parts",
        "Good Parts", "Yield", "Top Fail Tests", "Avg Test Time"};
    private LotInsertionTableModel insertionModel = null;    
    public LotDashboardTableModel (LotInsertionTableModel lt)
    {
        insertionModel = lt;
    }   
    // Return the number of rows for current lot query results
    @Override
    public int getRowCount()
    {
        return insertionModel.getRowCount();
    }                
    @Override
    public int getColumnCount()
    {
        return columns.length;
    }
    @Override
    public String getColumnName (int columnIndex)
    {
        return columns[columnIndex];
    }
    
    
    @Override
    public Class <?> getColumnClass (int columnIndex)
    {
        // Paired or tripled cells report String[], part counts report Integer, and yield and
        // average test time report Float.
        switch (columnIndex)
        {
            case 0:
                return Boolean.class;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
                return String.class;
            case 6:
            case 8:
            case 10:
            case 14:
                return String[].class;
            case 11:
            case 12:
                return Integer.class;
            case 13:
                return Float.class;
            case 15:
                return Float.class;
            default:
                return Object.class;
        }
 
    }
    @Override
    public boolean isCellEditable (int rowIndex, int columnIndex)
    {
        if (columnIndex == 0)
            return true;
        else
            return false;
        
    }
    
    @Override
    public Object getValueAt (int row, int columnIndex)
    {
        try
        {
            // Display and underlying indices differ; for example, display 1 (Part Type) reads
            // column 9 and display 4 (Lotid) reads column 1.
            switch (columnIndex)
            {
                case 0:
                    return insertionModel.getValue(row, 0);
                case 1:
                    return insertionModel.getValue(row, 9);
                case 2:
                    return insertionModel.getValue(row, 7);
                case 3:
                    return insertionModel.getValue(row, 8);
                case 4:
                    return insertionModel.getValue(row, 1);
                case 5:
                    return insertionModel.getValue(row, 2);

                case 6:
                    // TC and Temp come from columns 15 and 32; a value that is not a String throws
                    // on the cast, and the catch below turns that into null.
                    return new String[] {(String) insertionModel.getValue(row, 15), (String) insertionModel.getValue(row, 32)};
                case 7:
                    return insertionModel.getValue (row, 29);
                case 8:
                    return new String[] {(String) insertionModel.getValue(row, 14), (String) insertionModel.getValue(row, 31)};
                case 9:
                    Object handler = insertionModel.getValue(row, 20);
                    // Handler/Card falls back to column 25 when column 20 is null or its text is
                    // empty.
                    return (handler == null || handler.toString().isEmpty()) ? insertionModel.getValue(row, 25): handler;
                case 10:
                    // Either date being null gives "" for its half, so a row with a start and no
                    // end gives {formatted start, ""}.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date start = (Date) insertionModel.getValue (row, 3);
                    Date end = (Date) insertionModel.getValue (row, 4);;
                    return new String [] {start == null ? "" : df.format(start), end == null? "": df.format(end)};
                case 11:
                    return insertionModel.getValue (row, 11);
                case 12:
                    return insertionModel.getValue(row, 12);
                case 13:
                    return insertionModel.getValue (row, 10);
                case 14:
                    // The three top failing tests are read from columns 21, 22 and 23, in that
                    // order.
                    return new String [] {(String) insertionModel.getValue(row, 21), (String) insertionModel.getValue(row, 22), (String) insertionModel.getValue(row, 23)};
                case 15:
                    return insertionModel.getValue (row, 24);

                default:
                    return null;
 
            }
        }        
        catch (Throwable t)
        {
            Logger logger = Logger.getLogger("spry.filemanager");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            String sStackTrace = sw.toString();    
            logger.warning(sStackTrace);
            return null;
        }
    }          
    @Override
    public void setValueAt (Object aValue, int rowIndex, int colIndex)
    { 
        // Writes to any other column are ignored, which matches isCellEditable.
        if (colIndex == 0)
            insertionModel.setValue(aValue, rowIndex, colIndex);
    }    

}
