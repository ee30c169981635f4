/*
 * Runs the STDF quick editor's main window: a desktop holding a Messages frame that shows log
 * output, a progress bar along the bottom, and the menus, with each opened group of files shown in
 * a top-level window of its own. main builds the single instance on the event thread, then queues
 * the opening of any files named on the command line. Open view windows are kept in opening order
 * in viewFrames, and currentView marks the one that the Edit, Charts and Create Record menus act
 * on; window callbacks and the Window menu move it. The nested listeners rebuild or re-enable
 * their menus each time a menu opens, so those menus follow whichever view is current at that
 * moment.
 */
package spry.ui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.input.DataFile;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.DataStore;
import spry.model.util.license.LicenseChecker;
import spry.ui.pro.CreateRecordAction;
import spry.ui.pro.chart.CreateChartAction;
import spry.ui.util.SafeFileChooser;
import spry.util.StringUtils;

/**
 * The STDF quick editor: opens STDF files into views, one window each, where their records can be
 * edited and saved. Its menus' listeners are the classes nested at its end.
 *
 * <pre>java -cp spry-all.jar spry.ui.QuickEditApp [files...]</pre>
 */
public class QuickEditApp {
    /**
     * Named "spry.ui", a child of the "spry" logger that the constructor attaches the Messages
     * handler to, so records logged here show in the Messages frame.
     */
    private static final Logger logger = Logger.getLogger("spry.ui");
    /**
     * Filled once by the static initializer; if the file is missing or unreadable it stays empty,
     * and lookups then return null or their given default.
     */
    private static final Properties resources = new Properties();
    /**
     * Set by the constructor; main and the menu listeners reach the app through it, so it is
     * meaningful only after construction.
     */
    private static QuickEditApp instance = null;

    private final JFrame mainFrame;
    private final JDesktopPane desktop = new JDesktopPane();
    private final JInternalFrame messagesFrame = new JInternalFrame("Messages", true, true, true, true);
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Maps each view window to its view; LinkedHashMap keeps opening order, which sets both the
     * Window menu order and which view becomes current after a close.
     */
    private final Map<JFrame, DataFileView> viewFrames = new LinkedHashMap<JFrame, DataFileView>();
    private final AuditRecordMaker auditRecordMaker = new AuditRecordMaker();
    /**
     * The view that Edit, Charts and Create Record act on; null while no view is open.
     */
    private DataFileView currentView = null;

    static {
        // getResourceAsStream returns null when the file is absent, and Properties.load then
        // throws NullPointerException, which is why that exception is caught along with
        // IOException.
        try (InputStream is = QuickEditApp.class.getResourceAsStream("QuickEdit.properties")) {
            resources.load(is);
        } catch (IOException | NullPointerException e) {
            logger.warning("Could not read QuickEdit.properties: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        // invokeAndWait returns only after the constructor has finished on the event thread, so
        // instance is already set when the queued open runs.
        SwingUtilities.invokeAndWait(QuickEditApp::new);
        File[] files = Arrays.stream(args).map(File::new).toArray(File[]::new);
        // With no arguments nothing is queued; otherwise all the named files are opened together
        // once the event thread is free.
        if (files.length > 0)
            SwingUtilities.invokeLater(() -> instance.openFiles(files));
    }

    private QuickEditApp() {
        // main depends on this assignment having happened by the time invokeAndWait returns.
        instance = this;
        mainFrame = new JFrame(resources.getProperty("QuickEdit", "QuickEdit"));
        // Closing the main window ends the program, while view windows only dispose themselves.
        mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        JTextArea messages = new JTextArea();
        messages.setEditable(false);
        // Handlers on "spry" also receive records from loggers beneath it, such as "spry.ui", so
        // those records reach the text area.
        Logger.getLogger("spry").addHandler(new TextAreaLogHandler(messages));
        // Hiding rather than disposing lets the Window menu show this same frame again later.
        messagesFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        messagesFrame.setContentPane(new JScrollPane(messages));
        messagesFrame.setBounds(10, 10, 700, 300);
        messagesFrame.setVisible(true);
        desktop.add(messagesFrame);

        mainFrame.setJMenuBar(makeMenuBar());
        mainFrame.getContentPane().add(desktop, BorderLayout.CENTER);
        progressBar.setStringPainted(true);
        mainFrame.getContentPane().add(progressBar, BorderLayout.SOUTH);
        mainFrame.setSize(900, 600);
        mainFrame.setVisible(true);
        // getVersion reads the loaded properties, so this logs null when no version key was found.
        logger.info("QuickEdit " + getVersion() + " started");
    }

    private JMenuBar makeMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        JMenuItem open = fileMenu.add("Open...");
        open.addActionListener(e -> chooseFilesToOpen());
        fileMenu.add("Close").addActionListener(new CloseListener(this));
        fileMenu.add(new SaveAction(this, null));
        fileMenu.addSeparator();
        fileMenu.add("Exit").addActionListener(new ExitListener(this));
        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu("Edit");
        JMenu createRecord = new JMenu("Create Record");
        // The listener empties and refills this submenu with record types each time it opens.
        createRecord.addMenuListener(new CreateRecordMenuListener(this, createRecord));
        editMenu.add(createRecord);
        JMenuItem search = editMenu.add("Search");
        search.addActionListener(new SearchListener(this));
        JMenuItem cut = editMenu.add("Cut");
        // Cut, Copy and Paste call getCurrentView without a null check; they depend on the Edit
        // menu enabling them only while a data store is current.
        cut.addActionListener(e -> getCurrentView().cut());
        JMenuItem copy = editMenu.add("Copy");
        copy.addActionListener(e -> getCurrentView().copy());
        JMenuItem paste = editMenu.add("Paste");
        paste.addActionListener(e -> getCurrentView().paste());
        // Registered on the Edit menu itself, so enabling is recomputed every time that menu
        // opens.
        editMenu.addMenuListener(new EditMenuEnabler(this, createRecord, search, cut, copy, paste));
        menuBar.add(editMenu);

        JMenu chartMenu = new JMenu("Charts");
        // Only the histogram chart name is offered; the listener turns names into actions when the
        // menu opens.
        chartMenu.addMenuListener(new ChartMenuListener(this, chartMenu, Set.of(CreateChartAction.HISTOGRAM)));
        menuBar.add(chartMenu);

        JMenu windowMenu = new JMenu("Window");
        windowMenu.addMenuListener(new WindowMenuListener(this, windowMenu));
        menuBar.add(windowMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new UserGuideAction(this, "User Guide"));
        helpMenu.add("About").addActionListener(new AboutListener(this));
        menuBar.add(helpMenu);
        return menuBar;
    }

    private void chooseFilesToOpen() {
        // Multi-selection lets several files be opened into one view in a single step.
        JFileChooser chooser = SafeFileChooser.create();
        chooser.setMultiSelectionEnabled(true);
        // Cancelling or closing the dialog opens nothing.
        if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
            openFiles(chooser.getSelectedFiles());
    }

    /**
     * Reads the files in the background into one new view; the progress bar follows the reading.
     */
    StdfReadProgressTracker openFiles(File[] files) {
        DataFile[] dataFiles = Arrays.stream(files).map(DataFile::new).toArray(DataFile[]::new);
        StdfReadProgressTracker tracker = new StdfReadProgressTracker(dataFiles, true, null, null);
        // Reset so that a second open does not start from where the last one stopped.
        progressBar.setValue(0);
        tracker.addPropertyChangeListener(e -> {
            // Only "progress" events move the bar; their new value is cast to Integer, and the
            // bar's model clamps it to the 0 to 100 range the bar was built with.
            if ("progress".equals(e.getPropertyName()))
                progressBar.setValue((Integer) e.getNewValue());
        });
        tracker.execute();
        return tracker;
    }

    public static QuickEditApp getInstance() {
        return instance;
    }

    public DataFileView getCurrentView() {
        return currentView;
    }

    public void setCurrentView(DataFileView view) {
        currentView = view;
    }

    public DataStore getCurrentDataStore() {
        // Null both when no view is current and when the current view has no data store; the Edit
        // menu enabling tests this.
        return (currentView == null) ? null : currentView.getDataStore();
    }

    /**
     * Closes the current view's window; another open view becomes current.
     */
    public void closeCurrentFile() {
        // Finds the window by comparing views by identity; with no current view, nothing closes.
        for (Map.Entry<JFrame, DataFileView> entry : viewFrames.entrySet()) {
            if (entry.getValue() == currentView) {
                JFrame frame = entry.getKey();
                // Forgetting before dispose updates currentView first; if disposing then fires the
                // close callback, forgetView finds the frame already gone and changes nothing.
                forgetView(frame);
                frame.dispose();
                // Returning at once is required: forgetView has just removed an entry, and
                // continuing the loop would throw ConcurrentModificationException.
                return;
            }
        }
    }

    private void forgetView(JFrame frame) {
        // remove returns null for a frame already forgotten, so repeated calls change nothing.
        DataFileView view = viewFrames.remove(frame);
        // Only closing the current view moves currentView, and the new one is the earliest-opened
        // remaining view. Example: with A, B and C opened in that order and B current, closing B
        // makes A current; closing the last view leaves null.
        if (view != null && view == currentView)
            currentView = viewFrames.isEmpty() ? null : viewFrames.values().iterator().next();
    }

    public String getVersion() {
        // Null when the properties file lacks the key or could not be read, and the same holds for
        // getBuildDate.
        return resources.getProperty("version");
    }

    public String getBuildDate() {
        return resources.getProperty("buildDate");
    }

    /** Makes a view on the event thread. */
    DataFileView makeView() throws Exception {
        // A one-element array lets the Runnable pass its result back out to this thread.
        DataFileView[] viewHolder = new DataFileView[1];
        // Blocks until the view is built on the event thread; invokeAndWait throws an Error if
        // called from that thread itself, so this is meant for background callers.
        SwingUtilities.invokeAndWait(new ViewMaker(this, viewHolder));
        return viewHolder[0];
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * Takes a loaded view: a new one gets a window of its own. Either way it becomes current.
     */
    void showView(DataFileView view, boolean isNew) {
        // A null view means the read produced nothing; only a warning is logged, and the current
        // view stays as it was.
        if (view == null) {
            logger.warning("No file could be read");
            return;
        }
        if (isNew) {
            StringBuilder names = new StringBuilder();
            // The window title lists the store's file names joined by ", "; for example, files
            // lot1.stdf and lot2.stdf give "lot1.stdf, lot2.stdf".
            for (int i = 0; i < view.getDataStore().getDataFileCount(); i++)
                names.append((i == 0) ? "" : ", ").append(view.getDataStore().getDataFile(i).getName());
            JFrame frame = new JFrame(names.toString());
            // Closing a view window frees it without ending the program.
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.setContentPane(view);
            // watchFrame gets two callbacks: one makes this view current, and the other drops the
            // frame from viewFrames through forgetView.
            view.watchFrame(frame, () -> setCurrentView(view), () -> forgetView(frame));
            // Registered before the window is shown, so the Window menu and closeCurrentFile can
            // find it from then on.
            viewFrames.put(frame, view);
            frame.setSize(1000, 600);
            frame.setVisible(true);
        }
        // Refreshed whether the view is new or reused, then made current, so the menus act on the
        // view just loaded.
        view.refresh();
        setCurrentView(view);
    }

    JInternalFrame getMessagesFrame() {
        return messagesFrame;
    }

    JDesktopPane getDesktop() {
        return desktop;
    }

    Map<JFrame, DataFileView> getViewFrames() {
        // Hands out the live map rather than a copy; the Window menu listeners read it directly.
        return viewFrames;
    }

    static Properties getResources() {
        return resources;
    }

    JFrame getMainFrame() {
        return mainFrame;
    }

    AuditRecordMaker getAuditRecordMaker() {
        return auditRecordMaker;
    }

    static class ViewMaker implements Runnable {
        final DataFileView[] viewHolder;
        final QuickEditApp app;

        ViewMaker(QuickEditApp application, DataFileView[] viewHolder) {
            super();
            app = application;
            this.viewHolder = viewHolder;
        }

        public void run() {
            // Runs on the event thread through makeView, since Swing components are built there.
            viewHolder[0] = new DataFileView();
        }
    }

    static class CloseListener implements ActionListener {
        final QuickEditApp app;

        CloseListener(QuickEditApp application) {
            app = application;
        }

        /**
         * Closes the window whose view is current; System.gc then only requests a collection,
         * which the JVM may act on or ignore.
         */
        public void actionPerformed(ActionEvent e) {
            app.closeCurrentFile();
            System.gc();
        }
    }

    static class ExitListener implements ActionListener {
        final QuickEditApp app;

        ExitListener(QuickEditApp application) {
            app = application;
        }

        public void actionPerformed(ActionEvent e) {
            // Ends the JVM at once with status 0, whatever view windows are still open.
            System.exit(0);
        }
    }

    static class ChartMenuListener implements MenuListener {
        final JMenu chartMenu;
        /**
         * A raw set whose elements are cast to String when the menu opens.
         */
        final Set chartNames;
        final QuickEditApp app;

        ChartMenuListener(QuickEditApp application, JMenu menu, Set names) {
            app = application;
            chartMenu = menu;
            chartNames = names;
        }

        public void menuCanceled(MenuEvent m) {}

        public void menuDeselected(MenuEvent m) {}

        public void menuSelected(MenuEvent e) {
            // Cleared on every opening, so the items follow whether a view is current at that
            // moment; with no view the menu stays empty.
            chartMenu.removeAll();
            DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
            if (currentView != null) {
                if (chartNames != null) {
                    Iterator iter = chartNames.iterator();
                    Action action = null;
                    while (iter.hasNext()) {
                        String currentName = (String) iter.next();
                        action = CreateChartAction.getChartAction(currentName);
                        // Names for which getChartAction returns null are left out of the menu.
                        if (action != null) {
                            chartMenu.add(action);
                        }
                    }
                }
            }
        }
    }

    static class WindowMenuListener implements MenuListener {
        final JMenu windowMenu;
        final QuickEditApp app;

        WindowMenuListener(QuickEditApp application, JMenu menu) {
            app = application;
            windowMenu = menu;
        }

        public void menuSelected(MenuEvent e) {
            // Rebuilt on every opening: the Messages item first, then one item per view window in
            // opening order, each titled with that window's file names.
            windowMenu.removeAll();
            JMenuItem messagesWindow = new JMenuItem(app.getMessagesFrame().getTitle());
            windowMenu.add(messagesWindow);
            // Each item's listener holds this menu listener and reaches the app through it.
            messagesWindow.addActionListener(new MessagesWindowListener(this));

            for (Iterator i = app.getViewFrames().keySet().iterator(); i
                    .hasNext();) {
                JFrame viewFrame = (JFrame) i.next();
                JMenuItem nextWindow = new JMenuItem(viewFrame.getTitle());
                windowMenu.add(nextWindow);
                nextWindow.addActionListener(new ViewWindowListener(this, viewFrame));
            }
        }

        public void menuDeselected(MenuEvent e) {}

        public void menuCanceled(MenuEvent e) {}

    }

    static class MessagesWindowListener implements ActionListener {
        final WindowMenuListener parent;

        MessagesWindowListener(WindowMenuListener parentMenu) {
            super();
            parent = parentMenu;
        }

        public void actionPerformed(ActionEvent e) {
            // show brings the frame back after a close has hidden it; setMaximum can throw
            // PropertyVetoException, which is only printed before the frame is selected and
            // raised.
            parent.app.getMessagesFrame().show();
            try {
                parent.app.getMessagesFrame().setMaximum(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            parent.app.getDesktop().setSelectedFrame(parent.app.getMessagesFrame());
            parent.app.getDesktop().moveToFront(parent.app.getMessagesFrame());
        }
    }

    static class ViewWindowListener implements ActionListener {
        final JFrame viewFrame;
        final WindowMenuListener parent;

        ViewWindowListener(WindowMenuListener parentMenu, JFrame frame) {
            super();
            parent = parentMenu;
            viewFrame = frame;
        }

        public void actionPerformed(ActionEvent ex) {
            // The view is made current before its window is raised, so the menus act on it
            // straight away.
            DataFileView selectedView = parent.app.getViewFrames().get(viewFrame);
            parent.app.setCurrentView(selectedView);
            viewFrame.setVisible(true);
            viewFrame.toFront();
            viewFrame.requestFocus();
        }
    }

    static class EditMenuEnabler implements MenuListener {
        final JMenu createRecord;
        final JMenuItem searchData;
        final JMenuItem cutData;
        final JMenuItem copyData;
        final JMenuItem pasteData;
        final QuickEditApp app;

        EditMenuEnabler(QuickEditApp application, JMenu createMenu, JMenuItem searchItem,
                JMenuItem cutItem, JMenuItem copyItem, JMenuItem pasteItem) {
            app = application;
            createRecord = createMenu;
            searchData = searchItem;
            cutData = cutItem;
            copyData = copyItem;
            pasteData = pasteItem;
        }

        public void menuSelected(MenuEvent e) {
            if (createRecord != null) {
                // All five items are recomputed at each opening from getCurrentDataStore; the null
                // check lets a caller leave out the Create Record submenu.
                createRecord.setEnabled(app.getCurrentDataStore() != null);
            }
            searchData.setEnabled(app.getCurrentDataStore() != null);
            cutData.setEnabled(app.getCurrentDataStore() != null);
            copyData.setEnabled(app.getCurrentDataStore() != null);
            pasteData.setEnabled(app.getCurrentDataStore() != null);
        }

        public void menuDeselected(MenuEvent e) {}

        public void menuCanceled(MenuEvent e) {}
    }

    static class CreateRecordMenuListener implements MenuListener {
        final JMenu createRecord;
        final QuickEditApp app;

        CreateRecordMenuListener(QuickEditApp application, JMenu menu) {
            app = application;
            createRecord = menu;
        }

        public void menuSelected(MenuEvent e) {
            // Cleared and refilled on each opening, so the list follows the registered types and
            // the view current at that moment.
            createRecord.removeAll();
            Iterator typeIter = DataRecordTypeList.getInstance().getTypes();
            @SuppressWarnings("unchecked")
            ArrayList<DataRecordType> types = new ArrayList<DataRecordType>();
            while (typeIter.hasNext()) {
                types.add((DataRecordType) typeIter.next());
            }
            Collections.sort(types);
            Class[] createConstructorArgs = new Class[1];
            createConstructorArgs[0] = DataRecordType.class;
            DataRecordType recordType = null;
            for (int index = 0; index < types.size(); index++) {
                recordType = types.get(index);
                // Only user-creatable types get an item; each action is bound to the view that was
                // current when the menu opened, so after a view switch the menu must be opened
                // again to pick up the new view.
                if (recordType.isUserCreatable()) {
                    CreateRecordAction createAction;
                    createAction = new CreateRecordAction(recordType, QuickEditApp.getInstance().getCurrentView());
                    createRecord.add(createAction);
                }
            }
        }

        public void menuCanceled(MenuEvent e) {}

        public void menuDeselected(MenuEvent e) {}
    }

    static class SearchListener implements ActionListener {
        final QuickEditApp app;

        SearchListener(QuickEditApp application) {
            app = application;
        }

        public void actionPerformed(ActionEvent e) {
            // Reached only through the Edit menu, which is disabled while no data store is
            // current.
            app.getCurrentView().find();
        }
    }

    static class UserGuideAction extends AbstractAction {
        static final long serialVersionUID = 1L;
        final QuickEditApp app;

        UserGuideAction(QuickEditApp application, String name) {
            super(name);
            app = application;
        }

        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            String helpUrl = "https://www.vendor.example/QLC_user_guide.pdf";

            try {
                // Desktop.browse hands the guide address to the system's default browser;
                // exceptions from building the URI or from browsing are caught here.
                Desktop.getDesktop().browse(new URI(helpUrl));
            } catch (Exception e1) {
            }


        }



    }

    static class AboutListener implements ActionListener {
        final QuickEditApp app;

        AboutListener(QuickEditApp application) {
            app = application;
        }

        public void actionPerformed(ActionEvent e) {
            // The VM and OS system properties are read fresh each time the dialog opens.
            String vmImpVersion = System.getProperty("java.vm.version");
            String vmVersion = System.getProperty("java.vm.specification.version");
            String osVersion = System.getProperty("os.name");
            String title = QuickEditApp.getResources().getProperty("QuickEdit");
            // The license serial comes from LicenseChecker, which is given the "base" property.
            BigInteger num = LicenseChecker.findSerialNumber(QuickEditApp.getResources().getProperty("base"));
            // Lines built here use the platform line separator, while the fixed notice lines end
            // with "\n".
            String lineSep = System.getProperty("line.separator");
            StringBuffer message = new StringBuffer();
            message.append(title);
            message.append(" version ");
            message.append(app.getVersion());
            message.append(lineSep);
            message.append("Copyright Contoso Ltd, 2005-2026");
            message.append(lineSep);
            message.append("Built ");
            message.append(app.getBuildDate());
            message.append(lineSep);
            message.append("Java VM version ");
            message.append(vmVersion);
            message.append(" (").append(vmImpVersion).append(")");
            message.append(lineSep);
            message.append("License ").append(num);
            // The expiry is appended only when LicenseChecker returns a date, formatted with
            // StringUtils.dateOnly; otherwise the license line ends with the serial number.
            Date expiration = LicenseChecker.getExpiration(num);
            message.append((expiration == null) ? "" : " expires on " + StringUtils.dateOnly.format(expiration));
            message.append(lineSep).append("OS version ").append(osVersion).append(lineSep);
            message
                    .append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
            message
                    .append("All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
            message
                    .append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
            message
                    .append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
            message
                    .append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
            message
            .append("See http://commons.apache.org/ for information about the Apache Commons project\n");
            message
            .append("The Google Guava libary is used under the Apache license. \n");
            message
            .append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
            message
            .append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n");
            message
            .append("published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
            message
            .append("Custom modifications to certain JFreeChart classes are published at https://git.vendor.example/jfreechart-quickeditmods\n");
            // The dialog is modal and is placed relative to the main frame.
            JOptionPane.showMessageDialog(app.getMainFrame(), message.toString());

        }

    }
}
