package spry.ui;

import com.google.common.io.Files;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.util.ExceptionHandlerManager;
import spry.util.ApplicationSettings;
import spry.util.FileUtils;
import spry.util.StringUtils;

/**
 * This class aids the loading of STDF files by creating new DataFileViews as
 * necessary and tracking progress through the SwingWorker interface and the
 * PropertyChangeListener interface.
 */
class StdfReadProgressTracker extends SwingWorker<DataFileView, DataFile> implements PropertyChangeListener {

    // the application that creates the view and receives the result
    private QuickEditApp app;
    // list of files to load; must load in the order given
    private DataFile[] filesToRead;
    // the view in which to load the files; may be null
    DataFileView newView;
    // flag to indicate whether the view is a new object or already exists
    boolean viewIsNew = false;

    // the number of bytes we expect to read when loading all the files
    long expectedTotalBytes = 0;
    // the number of bytes we expect to read from each file, in the order of filesToRead
    long[] expectedFileBytes;

    // the number of bytes read by the prior files when loading the current
    // file
    long bytesReadFromPriorFiles = 0;
    // the most recent progress update reported to the listeners
    int priorProgress = 0;

    // do we try to merge the loaded files, if the option is set?
    boolean mergeIfMultiple;

    /**
     * May be null; when set, it runs on the event thread with the resulting view, which can be
     * null.
     */
    Consumer<DataFileView> finishedAction;

    /**
     * Create a new StdfReadProgressTracker
     * @param files the list of DataFiles to load
     * @param mergeIfMultiple whether we attempt to merge if requested
     * @param view the view in which to load the data; may be null
     * @param finished the action to call when finished processing
     */
    StdfReadProgressTracker(DataFile[] files, boolean mergeIfMultiple, DataFileView view, Consumer<DataFileView> finished) {

        // The application instance comes from the singleton, not from a caller argument.
        app = QuickEditApp.getInstance();

        finishedAction = finished;

        // set up list of files
        filesToRead = files;
        // whether we try to merge the files
        this.mergeIfMultiple = mergeIfMultiple;
        // the view into which to load the files; may be null
        newView = view;
        // determine the expected number of bytes we'll read by summing the
        // uncompressed lengths of the source files.
        if (files != null) {
            expectedFileBytes = new long[files.length];
            // Null entries, entries with no source file and paths that are not existing regular
            // files add nothing to the expected total.
            for (int i = 0; i < files.length; i++) {
                long expectedBefore = expectedTotalBytes;
                if (files[i] != null) {
                    File f = files[i].getSourceFile();
                    if (f != null) {
                        if (f.exists() && f.isFile()) {
                            if (FileUtils.isGzipped(f)) {
                                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                                    // uncompressed length is at the end of the
                                    // file
                                    raf.seek(raf.length() - 4);
                                    // Gzip stores the uncompressed length in its last four bytes,
                                    // least significant byte first; for example 10 27 00 00 (hex)
                                    // gives 10000.
                                    int b4 = raf.read();
                                    int b3 = raf.read();
                                    int b2 = raf.read();
                                    int b1 = raf.read();
                                    expectedTotalBytes += (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            } else if (Files.getFileExtension(f.getName()).equalsIgnoreCase("zip")) {
                                try {
                                    // For a zip archive, the sizes of its STDF entries are added
                                    // up.
                                    List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(new ZipFile(f));
                                    if (stdfEntries != null) {
                                        for (ZipEntry nextEntry : stdfEntries) {
                                            expectedTotalBytes += nextEntry.getSize();
                                    }
                                    }
                                } catch (IOException io) {
                                    io.printStackTrace();
                                }
                            } else {
                                // A plain file counts for its length on disk.
                                expectedTotalBytes += f.length();
                            }
                        }
                    }
                }
                expectedFileBytes[i] = expectedTotalBytes - expectedBefore;
            }
        }
    }

    /**
     * Runs on a worker thread, so any change to Swing components must wait until done().
     */
    @Override
    /**
     * Loads the files in the background thread, publishing each file before it is loaded.
     * @see javax.swing.SwingWorker#doInBackground()
     */
    public DataFileView doInBackground() {
        // Any Throwable is logged as a warning, and whatever view is held at that point is
        // returned.
        try {
            // current view to load files into; may be null initially
            if (newView == null) {
                try {
                    // The flag is set before the view is created, so it stays true even if
                    // creation throws.
                    viewIsNew = true;
                    newView = app.makeView();
                } catch (Throwable t) {
                    ExceptionHandlerManager.getInstance().handleException(t);
                }
            }

            // whether any of the files could be loaded
            boolean loadedFiles = false;

            // do we try to merge the wafers?
            boolean mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
            // are we merging FT retest files?
            boolean mergeFtRetest = false;
            // load each data file, publishing it first
            for (int i = 0; i < filesToRead.length; i++) {
                // Null entries and entries with no source file are skipped.
                if (filesToRead[i] != null && filesToRead[i].getSourceFile() != null) {
                    // S3 paths are not local files, so they bypass the existence check; missing
                    // local files are skipped.
                    if (!filesToRead[i].getSourceFile().exists() && !DataStoreFactory.isS3Path(filesToRead[i].getSourceFile())) {
                        continue;
                    }
                    try {
                        // Publishing before loading lets the event thread learn which file is in
                        // progress.
                        publish(new DataFile[] { filesToRead[i] });
                        // addDataFile comes before the ||, so every file is still loaded after an
                        // earlier one has succeeded.
                        loadedFiles = newView.addDataFile(filesToRead[i], true,   
                                mergeIfMultiple, this, null) || loadedFiles;
                    } catch (Throwable n) {
                        ExceptionHandlerManager.getInstance().handleException(n);
                    }
                    // Added even when loading this file threw, so progress for the next file
                    // starts after the bytes this file was expected to give.
                    bytesReadFromPriorFiles += expectedFileBytes[i];

                }
            }
            // do not merge wafers when merging FT retest files
            if (!mergeFtRetest && mergeWafers && mergeIfMultiple) {
                // mergeFtRetest is always false here, so wafers merge only when the setting is on
                // and merging was requested.
                newView.mergeWafers();
            }
            // Forces the progress bar to complete even when the byte estimate fell short.
            setProgress(100);
            // only return the view if we have actually loaded files
            if (!loadedFiles) {
                // When no file loaded, the view is discarded, including one passed in by the
                // caller, and done() receives null.
                newView = null;
            }
            return newView;
        } catch (Throwable t) {
            QuickEditApp.getLogger().warning(StringUtils.getStackTraceString(t));
        }
        return newView;
    }

    /**
     * In the event thread, hand the loaded view to the application and run the finished action.
     * @see javax.swing.SwingWorker#done()
     */
    protected void done() {
        // done() runs on the event thread, so the view can be handed to the application there.
        app.showView(newView, viewIsNew);
        if (finishedAction != null) {
            // Receives the same view, which is null when nothing loaded.
            finishedAction.accept(newView);
        }
    }

    /**
         * Called by the STDF reader to report the progress of file loading.  We compute the expected number of bytes to load by
         * summing the file sizes, and then compare it to how many bytes have been reported as loaded (which includes the prior files loaded).
         * setProgress() causes a notification event to be sent to all attached listeners to update their displays - progress bars, etc.
         * @param evt the Java PropertyChangeEvent.
         */
    public void propertyChange(PropertyChangeEvent evt) {
        // The reader reports a byte count for the current file only, so the prior files' bytes are
        // added to it.
        if (evt.getPropertyName().equals("bytesRead")) {
            // total number of bytes received by the reader so far
            long totalBytesRead = bytesReadFromPriorFiles + ((Long) evt.getNewValue()).longValue();
            // For example, 3,000,000 prior bytes plus 1,000,000 read, over 8,000,000 expected,
            // gives 50.
            int progress = (int) Math.round((100.0 * totalBytesRead) / expectedTotalBytes);
            // it is possible to exceed 100%, and in this case we max out the setting.
            if (progress > 100) {
                // SwingWorker.setProgress rejects values above 100, so the estimate is capped.
                progress = 100;
            }
            // only change if progress is greater than the prior update
            if (progress > priorProgress) {
                // Progress only moves forward, which avoids repeated or backward updates to
                // listeners.
                priorProgress = progress;
                QuickEditApp.getLogger().finer("Progress " + progress);
                // notify all the listeners
                setProgress(progress);
            }
        }
        if (evt.getPropertyName().equals("finished")) {
        }
    }
}
