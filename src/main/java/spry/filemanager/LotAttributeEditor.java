/*
 * Lets the user set lot attributes on several selected data files at once, rewrites each file,
 * then refreshes the stored file list and the reports. run builds a dialog with one labelled text
 * field per attribute and registers each field in a map under its label. OK passes that map to
 * editValues, which turns each non-empty field into a replacement filter for a record type and
 * field name and runs the filters over every file. Each rewritten file then has its database entry
 * deleted, is rescanned in a sub-process, and the store list is reloaded, before the dashboard
 * rebuilds its reports once. The static addFileComment is a separate entry point that prompts for
 * a new description for each selected row.
 */
package spry.filemanager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import spry.input.DataFile;
import spry.input.ReplaceFilter;
import spry.model.tables.LotInsertionTableModel;
import spry.stdf.converter.StdfFixer;

public class LotAttributeEditor 
{
    /**
     * Its file table model is used after each rewrite to drop the file's old database entry, and
     * the whole list is reloaded afterwards.
     */
    private DataStoreList storeList;
    private List<DataFile> fileList;    
    private AnalysisDashboard dashboard; 
    
    public LotAttributeEditor (List <DataFile> fileList, DataStoreList storeList, AnalysisDashboard dashboard)
    {
        this.storeList = storeList;        
        this.fileList = fileList;
        this.dashboard = dashboard;
    }
    
    public void run ()
    {
        // A null or empty selection only shows a message and never opens the dialog.
        if (fileList == null || fileList.size() == 0)
        {
            JOptionPane.showMessageDialog (null, "Select some files before editing attributes");
            return;
        }
        // Prepare the edit fields dialog to edit multiple files
        JDialog dialog = new JDialog ();
        dialog.setTitle ("Edit Lot Attributes");
        
        // Fields are keyed by their exact label text, and editValues looks them up by the same
        // strings; a label with no matching lookup gives null there, and that attribute is
        // skipped.
        Map <String, JTextField> editFields = new TreeMap <String, JTextField> ();
                       
        JPanel panel = new JPanel ();
        Box vbox = Box.createVerticalBox ();
        Box hbox = Box.createHorizontalBox ();
        panel.add (vbox);
        vbox.add (hbox);
        
        JLabel header = new JLabel ("Values Set Here Will Be Applied To All Selected Files");
        hbox.add (header);        
        
        // Each call both builds the row and registers its text field in editFields under the
        // label.
        vbox.add (makeEditField ("Lot ID", editFields));
        vbox.add (makeEditField ("Sublot ID", editFields));
        vbox.add (makeEditField ("Testcode", editFields));
        vbox.add (makeEditField ("Wafer ID", editFields));
        vbox.add (makeEditField ("User Text", editFields));
        vbox.add (makeEditField ("Flow ID", editFields));
        vbox.add (makeEditField ("Proc ID", editFields));
        vbox.add (makeEditField ("Mode Code", editFields));
        vbox.add (makeEditField ("Retest Code", editFields));
        vbox.add (makeEditField ("Temperature", editFields));
        
        Box wrrBox = Box.createHorizontalBox();
        vbox.add (wrrBox);
        // The box's state is only read when OK is pressed, where it both steers filterFile and
        // adds a note to the filter description.
        JCheckBox wrrCheckBox = new JCheckBox ("Insert WRR If Missing");
        wrrBox.add (wrrCheckBox);
        
        Box buttonBox = Box.createHorizontalBox();
        vbox.add (buttonBox);        
        
        JButton ok = new JButton (new AbstractAction("OK")
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {                    
                // editValues returns before dispose is called, so the dialog stays up while the
                // files are processed.
                editValues (fileList, editFields, wrrCheckBox);
                dialog.dispose ();
            }            
        });
        buttonBox.add (ok);
        
        JButton cancel = new JButton (new AbstractAction ("Cancel")
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                // Cancel discards whatever was typed, and no file is touched.
                dialog.dispose ();
            }
        });        
        buttonBox.add(cancel);
        
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.show ();      
    
    }              
    
    /**
     * Builds one row: a 40 px indent, a right-aligned 140x20 label, 40 px of gap from two struts,
     * a 30-column text field and trailing glue.
     */
    private Box makeEditField  (String labelText, Map <String, JTextField> editFields)
    {
        Box hb = Box.createHorizontalBox ();  
        
        hb.add (Box.createHorizontalStrut (40));
        
        JLabel txt = new JLabel ();
        txt.setText (labelText);
        txt.setPreferredSize (new Dimension (140, 20));
        txt.setHorizontalAlignment (JLabel.RIGHT);
        hb.add (txt);
        
        hb.add (Box.createHorizontalStrut (20));
        hb.add (Box.createHorizontalStrut (20));
        
        JTextField tf = new JTextField ();
        tf.setColumns (30);      
        hb.add (tf);
        hb.add (Box.createHorizontalGlue ());
        
        editFields.put (labelText, tf);
        // Capping the maximum at the preferred size stops the vertical box from stretching the
        // field to fill spare space.
        tf.setMaximumSize (tf.getPreferredSize ());
        return hb;
    }
    
    /**
     * A missing field or empty text gives null, so a blank field means leave that value unchanged,
     * not set it to empty.
     */
    private ReplaceFilter makeOneEditField  (JTextField value, String recordType, String recordField)
    {
        if (value == null || value.getText().isEmpty())
            return null;
        
        return new ReplaceFilter (recordType, recordField, value.getText());
    }
    
    private void editValues  (List <DataFile> fileList, Map <String, JTextField> editFields, JCheckBox wrrBox)
    {
        List <ReplaceFilter> filters = new ArrayList <ReplaceFilter> ();
 
        filters.add (makeOneEditField  (editFields.get("Lot ID"), "MIR", "lot_id"));
        filters.add (makeOneEditField  (editFields.get("Sublot ID"), "MIR", "sblot_id"));
        filters.add (makeOneEditField  (editFields.get("Testcode"), "MIR", "test_cod"));
        // The one Wafer ID entry feeds two filters, WIR here and WRR below, so both records get
        // the same value.
        filters.add (makeOneEditField  (editFields.get("Wafer ID"), "WIR", "wafer_id"));
        filters.add (makeOneEditField  (editFields.get("Wafer ID"), "WRR", "wafer_id"));
        filters.add (makeOneEditField  (editFields.get("User Text"), "MIR", "user_txt"));
        filters.add (makeOneEditField  (editFields.get("Flow ID"), "MIR", "flow_id"));
        filters.add (makeOneEditField  (editFields.get("Proc ID"), "MIR", "proc_id"));
        filters.add (makeOneEditField  (editFields.get("Mode Code"), "MIR", "mode_cod"));
        filters.add (makeOneEditField  (editFields.get("Retest Code"), "MIR", "rtst_cod"));
        filters.add (makeOneEditField  (editFields.get("Temperature"), "MIR", "tst_temp"));
        
        List <ReplaceFilter> finalFilterList = new ArrayList <ReplaceFilter> ();
        StringBuilder filterStr = new StringBuilder ();
        
        // Null filters are dropped, and the description joins the remaining filters' toString
        // values with single spaces; filters A and B give "A B".
        for (ReplaceFilter filter: filters)
        {
            if (filter != null)
            {
                if (filterStr.length() > 0)
                    filterStr.append(" ");
                finalFilterList.add(filter);
                filterStr.append (filter.toString());

            }
        }
      
        
        if (wrrBox.isSelected())
            filterStr.append (" ").append ("Append WRR if missing");
        
        // For each file, the rewrite runs first, then the old database entry for that source file
        // is deleted, then only that one file is read back in, and then the list is reloaded.
        for (DataFile file: fileList)
        {
            StdfFixer.filterFile (finalFilterList, file.getSourceFile(), filterStr.toString(), wrrBox.isSelected(), false);
            storeList.getFileTableModel().deleteInDb (file.getSourceFile());
            List <File> files = new ArrayList <> (1);
            files.add (file.getSourceFile());
            StdfScanClient.readInSubProcess (files);                                
            storeList.reload ();     
        }
        // Reports are rebuilt once, after all files are done, not once per file.
        dashboard.recreateReports ();
    }
    
    /**
     * The callback runs once per selected row and takes the file from the file column; the prompt
     * is prefilled with the file name.
     */
    public static void addFileComment (AnalysisDashboard dashboard)
    {
        dashboard.changeSelectedFiles  (row->
            {
               DataStoreList storeList = dashboard.getStoreList();
               File file = (File)storeList.getFileTableModel().getValueAt(row, LotInsertionTableModel.FILE_COLUMN);
                 
               // Cancel returns null and leaves the description as it is.
               String comment = JOptionPane.showInputDialog (null,  "New file description:",  file.getName(),  JOptionPane.QUESTION_MESSAGE);
               if (comment == null)
                   return;
               // The new text is written to column 19 of the file table model, then that same cell
               // is saved to the database.
               storeList.getFileTableModel().setValueAt (comment, row, 19);
               storeList.getFileTableModel().updateInDb  (row, 19);
            }, true);   
    }
    

}
