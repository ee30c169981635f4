/*
 * Saves each data file of the current store to a file the user picks, with one save dialog per
 * file. actionPerformed stops with an error dialog when there is no current store or the store
 * refuses to save. Otherwise it proposes a "copy_" name beside each source file and writes to the
 * chosen file, through gzip when FileUtils judges that file gzipped. For STDF stores, when an
 * audit record maker exists, an audit record is put in the store just for the write. I/O errors
 * are shown in a dialog, and other exceptions go to the shared exception handler.
 */
package spry.ui;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.reader.stdf.ATR;
import spry.reader.stdf.StdfDataStore;
import spry.ui.util.SafeFileChooser;
import spry.util.FileUtils;

/**
 * An Action to write out the current store to disk.
 */
class SaveAction extends AbstractAction {

    /**
     * Stays null until a usable directory comes from preferences, so the chooser opens at its
     * default location.
     */
    private File lastDirectory = null;
    private Preferences prefs = null;
    private QuickEditApp app;

    private static final long serialVersionUID = 1L;

    public SaveAction(QuickEditApp application, ImageIcon icon) {
        super("Save As", icon);
        app = application;
        prefs = Preferences.userNodeForPackage(SaveAction.class);
    }

    /**
     * Writes out the current data store.
     */
    public void actionPerformed(ActionEvent event) {
        try {
            if (app.getCurrentDataStore() == null) {
                JOptionPane.showMessageDialog(app.getMainFrame().getContentPane(),
                        "There is no current data store to save", "Error saving data", JOptionPane.ERROR_MESSAGE);
                return;
            }
            StringBuffer messageBuffer = new StringBuffer();
            if (!app.getCurrentDataStore().isSaveAllowed(messageBuffer)) {
                JOptionPane.showMessageDialog(app.getMainFrame().getContentPane(), messageBuffer.toString(),
                        "Error saving data", JOptionPane.ERROR_MESSAGE);
                return;
            }
            DataFileView view = app.getCurrentView();
            DataStore store = view.getDataStore();

            JFileChooser chooser;
            for (int i = 0; i < store.getDataFileCount(); i++) {
                chooser = SafeFileChooser.create();
                chooser.setMultiSelectionEnabled(false);
                // Preferences are read only while lastDirectory is null, so a directory found once
                // is reused for later files and later saves.
                if (lastDirectory == null) {
                    // An empty result means no stored directory, which leaves lastDirectory null.
                    String dirName = (prefs == null) ? System.getProperty("user.home") : prefs.get("SaveDirectory", "");
                    if (!dirName.equals("")) {
                        lastDirectory = new File(dirName);
                        // A risky or missing path is dropped rather than handed to the chooser.
                        if (FileUtils.isRiskyWindowsChooserPath(lastDirectory) || !lastDirectory.exists()) {
                            lastDirectory = null;
                        }
                    }
                }
                DataFile df = store.getDataFile(i);
                SafeFileChooser.setCurrentDirectory(chooser, lastDirectory);
                File sourceFile = df.getSourceFile();
                // For example, a source of /data/lot1.stdf proposes /data/copy_lot1.stdf.
                File newFile = new File(sourceFile.getParentFile(), "copy_" + sourceFile.getName());
                chooser.setSelectedFile(newFile);
                int saveOption = chooser.showSaveDialog(null);
                // Cancelling the dialog skips only this file, and the loop goes on to offer the
                // next one.
                if (saveOption == JFileChooser.APPROVE_OPTION) {
                    File saveFile = chooser.getSelectedFile();
                    OutputStream output = null;
                    ATR auditAtr = null;
                    try {
                        output = new BufferedOutputStream(new FileOutputStream(saveFile));
                        if (FileUtils.isGzipped(saveFile)) {
                            // The gzip stream wraps the buffered stream, so closing output closes
                            // the whole chain and writes the gzip trailer.
                            output = new GZIPOutputStream(output);
                        }
                        // An audit record is added only for STDF stores, and only when the
                        // application has an audit record maker.
                        if (QuickEditApp.getInstance().getAuditRecordMaker() != null && app.getCurrentDataStore() instanceof StdfDataStore) {
                            StdfDataStore ds = (StdfDataStore) app.getCurrentDataStore();
                            auditAtr = app.getAuditRecordMaker().createAuditRecord(view.getEditedRecords());
                            if (auditAtr != null) {
                                // The record is inserted at index 1, ahead of the save below, so
                                // it is written into the output; it leaves the store again once
                                // the file is written, so each save writes one.
                                ds.insertRecord(auditAtr, 1);
                            }
                        }
                        // Only the records belonging to df are written, so each chosen file
                        // receives one data file.
                        app.getCurrentDataStore().save(output, df);
                    } finally {
                        // Closing and removing the audit record happen in finally, so the store
                        // goes back to its prior records even when save throws.
                        if (output != null) {
                            output.close();
                        }
                        if (auditAtr != null) {
                            ((StdfDataStore) app.getCurrentDataStore()).getRecords().remove(auditAtr);
                        }
                    }
                    QuickEditApp.getLogger().info("Finished saving " + saveFile.getAbsolutePath());
                }
            }
            return;
        } catch (IOException i) {
            StringBuffer message = new StringBuffer("Error saving file: ");
            message.append(i.getMessage());
            JOptionPane.showMessageDialog(null, message.toString());
            System.out.println(message.toString());
        } catch (Exception e) {
            ExceptionHandlerManager.getInstance().handleException(e);
        }
    }

    /**
     * Always enabled; the missing-store and save-permission checks happen when the action runs
     * instead.
     */
    public boolean isEnabled() {
        return true;
    }

}
