package spry.ui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.model.DataStoreFactory;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.PRR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.WIR;
import spry.util.TooManyErrorsException;

/**
 * A view of a data store: the list of its records and, beside it, the fields of the selected
 * record, which can be edited.
 */
public class DataFileView extends JPanel {
    private static final long serialVersionUID = 1L;
    /** The records cut or copied, shared by all views. */
    private static final List<DataRecord> clipboard = new ArrayList<DataRecord>();
    private final Logger logger = Logger.getLogger("spry.ui");
    private StdfDataStore dataStore = null;
    private final Set<DataRecord> editedRecords = new LinkedHashSet<DataRecord>();
    private final DefaultListModel<DataRecord> listModel = new DefaultListModel<DataRecord>();
    private final JList<DataRecord> recordList = new JList<DataRecord>(listModel);
    private final FieldTableModel fieldModel = new FieldTableModel();

    public DataFileView() {
        super(new BorderLayout());
        recordList.addListSelectionListener(e -> fieldModel.setRecord(recordList.getSelectedValue()));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(recordList),
                new JScrollPane(new JTable(fieldModel)));
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);
    }

    /**
     * Reads a data file into the view.
     * @param refresh show the records when read
     * @param merge add the file to the view's store; otherwise it gets a store of its own
     * @param progress may be null; told of the reading progress
     * @param errors not used
     * @return true when the file was read
     */
    public boolean addDataFile(DataFile dataFile, boolean refresh, boolean merge, PropertyChangeListener progress,
            StringBuffer errors) {
        try {
            dataStore = DataStoreFactory.readDataFile(dataFile, merge ? dataStore : null, progress);
            return true;
        } catch (IOException | TooManyErrorsException | InvalidKeyException e) {
            logger.warning("Could not read " + dataFile.getSourceFile() + ": " + e.getMessage());
            return false;
        } finally {
            if (refresh)
                SwingUtilities.invokeLater(this::refresh);
        }
    }

    public StdfDataStore getDataStore() {
        return dataStore;
    }

    /**
     * @return the records edited, created or pasted, in that order
     */
    public List<DataRecord> getEditedRecords() {
        return new ArrayList<DataRecord>(editedRecords);
    }

    public DataRecord getSelectedRecord() {
        return recordList.getSelectedValue();
    }

    public void selectRecord(int index) {
        recordList.setSelectedIndex(index);
        recordList.ensureIndexIsVisible(index);
    }

    /**
     * Shows the store's records again.
     */
    public void refresh() {
        int selected = recordList.getSelectedIndex();
        listModel.clear();
        if (dataStore != null)
            listModel.addAll(dataStore.getRecords());
        if (selected >= 0 && selected < listModel.size())
            selectRecord(selected);
    }

    /**
     * With the option "Merge Wafers When Merging Files": a part at the X/Y of an earlier part of
     * the same wafer id, in any of the merged files, supersedes it.
     */
    public void mergeWafers() {
        Map<List<Object>, PRR> parts = new HashMap<List<Object>, PRR>();
        String waferId = null;
        for (DataRecord record : dataStore.getRecords()) {
            if (record instanceof WIR) {
                waferId = ((WIR) record).getWafer_id();
            } else if (record instanceof PRR) {
                PRR part = (PRR) record;
                if (part.getXLocation() == null || part.getYLocation() == null)
                    continue;
                PRR earlier = parts.put(Arrays.asList(waferId, part.getXLocation(), part.getYLocation()), part);
                if (earlier != null) {
                    earlier.setSuperseded(true);
                    part.setRetestedPart(true);
                }
            }
        }
    }

    /**
     * Asks for a text and selects the next record that holds it.
     */
    public void find() {
        String text = JOptionPane.showInputDialog(this, "Find the text", "Search", JOptionPane.QUESTION_MESSAGE);
        if (text != null && !text.isEmpty() && !find(text))
            JOptionPane.showMessageDialog(this, "No record holds \"" + text + "\"", "Search", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Selects the next record after the selection, going round to the first, whose text holds the
     * text (in any case).
     * @return false when no record holds it
     */
    public boolean find(String text) {
        String lowerText = text.toLowerCase();
        int size = listModel.size();
        for (int i = 1; i <= size; i++) {
            int index = (recordList.getSelectedIndex() + i) % size;
            if (listModel.get(index).toString().toLowerCase().contains(lowerText)) {
                selectRecord(index);
                return true;
            }
        }
        return false;
    }

    public void copy() {
        List<DataRecord> selected = recordList.getSelectedValuesList();
        if (selected.isEmpty())
            return;
        clipboard.clear();
        for (DataRecord record : selected)
            clipboard.add(record.copy());
    }

    public void cut() {
        List<DataRecord> selected = recordList.getSelectedValuesList();
        copy();
        for (DataRecord record : selected) {
            dataStore.getRecords().removeIf(r -> r == record);
            editedRecords.remove(record);
        }
        recordList.clearSelection();
        refresh();
    }

    public void paste() {
        for (DataRecord record : clipboard)
            insertAfterSelection(record.copy());
    }

    /**
     * Adds the record after the selected one (at the end when none is), and selects it.
     */
    public void insertAfterSelection(DataRecord record) {
        int selected = recordList.getMaxSelectionIndex();
        int index = (selected < 0) ? dataStore.getRecords().size() : selected + 1;
        dataStore.insertRecord(record, index);
        editedRecords.add(record);
        refresh();
        selectRecord(index);
    }

    /**
     * Makes the view current when its frame is activated, and forgets it when the frame closes.
     */
    void watchFrame(JFrame frame, Runnable onActivated, Runnable onClosed) {
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                onActivated.run();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                onClosed.run();
            }
        });
    }

    /**
     * The fields of the selected record: name, type and value; the values can be edited.
     */
    private class FieldTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] columns = { "Field", "Type", "Value" };
        private DataRecord record = null;

        void setRecord(DataRecord record) {
            this.record = record;
            fireTableDataChanged();
        }

        private List<DataRecordType.Field> fields() {
            return (record == null) ? new ArrayList<DataRecordType.Field>() : record.getType().getFields();
        }

        @Override
        public int getRowCount() {
            return fields().size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int col) {
            return columns[col];
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 2;
        }

        @Override
        public Object getValueAt(int row, int col) {
            DataRecordType.Field field = fields().get(row);
            if (col == 0)
                return field.name;
            if (col == 1)
                return field.type;
            Object value = record.getValue(field.name);
            return (value == null) ? "" : DataRecord.valueText(value);
        }

        /**
         * Parses the text to the field's type; text that is not of the type is refused.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            DataRecordType.Field field = fields().get(row);
            try {
                record.setValue(field.name, value);
                editedRecords.add(record);
                recordList.repaint();
                fireTableCellUpdated(row, col);
            } catch (NumberFormatException nfe) {
                logger.warning("\"" + value + "\" is not a value of " + field.name + " (" + field.type + ")");
            }
        }
    }
}
