/*
 * Passes every column and cell call of the Swing table model to the subclass, after making sure
 * its column lists exist; setValueAt also tells listeners about the changed cell.
 */
package spry.model.tables;

import javax.swing.table.AbstractTableModel;

import spry.model.RecordBasedDataStore;

/**
 * A table over a data store whose rows are units of type T. The columns are made on first use,
 * after the subclass is fully built.
 */
public abstract class AbstractDataStoreBasedTableModel<T> extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null when the no-argument constructor is used.
     */
    protected RecordBasedDataStore dataStore = null;
    protected String[] columnNames = null;
    protected Class<?>[] columnTypes = null;

    public AbstractDataStoreBasedTableModel() {
    }

    public AbstractDataStoreBasedTableModel(RecordBasedDataStore ds) {
        dataStore = ds;
    }

    /**
     * Fills columnNames and columnTypes.
     */
    protected abstract void makeColumnLists();

    public abstract T getRowUnit(int row);

    protected abstract Object getValue(int row, int col);

    protected abstract void setValue(Object newValue, int row, int col);

    /**
     * makeColumnLists must leave columnNames not null, or it runs again on every call, and must
     * fill columnTypes with the same length, since getColumnClass indexes it by the same column.
     */
    private void makeColumnsOnFirstUse() {
        if (columnNames == null)
            makeColumnLists();
    }

    @Override
    public int getColumnCount() {
        makeColumnsOnFirstUse();
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        makeColumnsOnFirstUse();
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        makeColumnsOnFirstUse();
        return columnTypes[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        makeColumnsOnFirstUse();
        return getValue(row, col);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        makeColumnsOnFirstUse();
        // The value is stored before the event, so listeners that read the cell see the new value.
        setValue(value, row, col);
        fireTableCellUpdated(row, col);
    }
}
