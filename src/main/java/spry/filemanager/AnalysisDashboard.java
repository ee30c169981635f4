package spry.filemanager;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

import spry.input.DataFile;
import spry.model.tables.LotInsertionTableModel;

/**
 * The file manager: the table of the STDF files scanned into the database and, below it, the lot
 * dashboard. Edit Lot Attributes and Add File Comment act on the selected files.
 *
 * <pre>java -cp spry-all.jar spry.filemanager.AnalysisDashboard [files to scan...]</pre>
 */
public class AnalysisDashboard
{
    private final DataStoreList storeList = new DataStoreList();
    private final JFrame frame = new JFrame("Analysis Dashboard");
    private final JTable fileTable = new JTable(storeList.getFileTableModel());
    private final JTable dashboardTable = new JTable();

    public static void main(String[] args) throws Exception
    {
        if (args.length > 0)
            StdfScanClient.readInSubProcess(Arrays.stream(args).map(File::new).collect(Collectors.toList()));
        SwingUtilities.invokeLater(AnalysisDashboard::new);
    }

    public AnalysisDashboard()
    {
        fileTable.setAutoCreateRowSorter(true);
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        dashboardTable.setDefaultRenderer(String[].class, new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected void setValue(Object value)
            {
                super.setValue((value instanceof String[]) ? String.join(" / ", (String[]) value) : value);
            }
        });
        recreateReports();

        JButton editAttributes = new JButton("Edit Lot Attributes");
        editAttributes.addActionListener(e -> new LotAttributeEditor(getSelectedFiles(), storeList, this).run());
        JButton addComment = new JButton("Add File Comment");
        addComment.addActionListener(e -> LotAttributeEditor.addFileComment(this));
        JPanel buttons = new JPanel();
        buttons.add(editAttributes);
        buttons.add(addComment);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(fileTable), new JScrollPane(dashboardTable));
        split.setResizeWeight(0.5);
        frame.getContentPane().add(buttons, BorderLayout.NORTH);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(1200, 700);
        frame.setVisible(true);
    }

    public DataStoreList getStoreList()
    {
        return storeList;
    }

    /**
     * @return the files of the selected rows
     */
    public List<DataFile> getSelectedFiles()
    {
        List<DataFile> files = new ArrayList<DataFile>();
        changeSelectedFiles(row -> files.add(new DataFile(
                (File) storeList.getFileTableModel().getValue(row, LotInsertionTableModel.FILE_COLUMN))), false);
        return files;
    }

    /**
     * Builds the lot dashboard again from the file table's rows.
     */
    public void recreateReports()
    {
        dashboardTable.setModel(new LotDashboardTableModel(storeList.getFileTableModel()));
    }

    /**
     * Runs the action on the model index of each selected row of the file table.
     * @param reload then read the rows again and rebuild the dashboard
     */
    public void changeSelectedFiles(IntConsumer rowAction, boolean reload)
    {
        for (int viewRow : fileTable.getSelectedRows())
            rowAction.accept(fileTable.convertRowIndexToModel(viewRow));
        if (reload)
        {
            storeList.reload();
            recreateReports();
        }
    }
}
