package spry.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.ui.pro.chart.CreateChartAction;
import spry.ui.util.SafeFileChooser;

/**
 * The STDF quick editor: opens STDF files into views, one window each, where their records can be
 * edited and saved. Its listeners are the QuickEditApp$N classes beside it, so this class holds no
 * anonymous or inner class of its own.
 *
 * <pre>java -cp spry-all.jar spry.ui.QuickEditApp [files...]</pre>
 */
public class QuickEditApp {
    private static final Logger logger = Logger.getLogger("spry.ui");
    private static final Properties resources = new Properties();
    private static QuickEditApp instance = null;

    private final JFrame mainFrame;
    private final JDesktopPane desktop = new JDesktopPane();
    private final JInternalFrame messagesFrame = new JInternalFrame("Messages", true, true, true, true);
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final Map<JFrame, DataFileView> viewFrames = new LinkedHashMap<JFrame, DataFileView>();
    private final AuditRecordMaker auditRecordMaker = new AuditRecordMaker();
    private DataFileView currentView = null;

    static {
        try (InputStream is = QuickEditApp.class.getResourceAsStream("QuickEdit.properties")) {
            resources.load(is);
        } catch (IOException | NullPointerException e) {
            logger.warning("Could not read QuickEdit.properties: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(QuickEditApp::new);
        File[] files = Arrays.stream(args).map(File::new).toArray(File[]::new);
        if (files.length > 0)
            SwingUtilities.invokeLater(() -> instance.openFiles(files));
    }

    private QuickEditApp() {
        instance = this;
        mainFrame = new JFrame(resources.getProperty("QuickEdit", "QuickEdit"));
        mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        JTextArea messages = new JTextArea();
        messages.setEditable(false);
        Logger.getLogger("spry").addHandler(new TextAreaLogHandler(messages));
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
        logger.info("QuickEdit " + getVersion() + " started");
    }

    private JMenuBar makeMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        JMenuItem open = fileMenu.add("Open...");
        open.addActionListener(e -> chooseFilesToOpen());
        fileMenu.add("Close").addActionListener(new QuickEditApp$2(this));
        fileMenu.add(new SaveAction(this, null));
        fileMenu.addSeparator();
        fileMenu.add("Exit").addActionListener(new QuickEditApp$4(this));
        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu("Edit");
        JMenu createRecord = new JMenu("Create Record");
        createRecord.addMenuListener(new QuickEditApp$8(this, createRecord));
        editMenu.add(createRecord);
        JMenuItem search = editMenu.add("Search");
        search.addActionListener(new QuickEditApp$9(this));
        JMenuItem cut = editMenu.add("Cut");
        cut.addActionListener(e -> getCurrentView().cut());
        JMenuItem copy = editMenu.add("Copy");
        copy.addActionListener(e -> getCurrentView().copy());
        JMenuItem paste = editMenu.add("Paste");
        paste.addActionListener(e -> getCurrentView().paste());
        editMenu.addMenuListener(new QuickEditApp$7(this, createRecord, search, cut, copy, paste));
        menuBar.add(editMenu);

        JMenu chartMenu = new JMenu("Charts");
        chartMenu.addMenuListener(new QuickEditApp$5(this, chartMenu, Set.of(CreateChartAction.HISTOGRAM)));
        menuBar.add(chartMenu);

        JMenu windowMenu = new JMenu("Window");
        windowMenu.addMenuListener(new QuickEditApp$6(this, windowMenu));
        menuBar.add(windowMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new QuickEditApp$10(this, "User Guide"));
        helpMenu.add("About").addActionListener(new QuickEditApp$11(this));
        menuBar.add(helpMenu);
        return menuBar;
    }

    private void chooseFilesToOpen() {
        JFileChooser chooser = SafeFileChooser.create();
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
            openFiles(chooser.getSelectedFiles());
    }

    /**
     * Reads the files in the background into one new view; the progress bar follows the reading.
     */
    StdfReadProgressTracker openFiles(File[] files) {
        DataFile[] dataFiles = Arrays.stream(files).map(DataFile::new).toArray(DataFile[]::new);
        StdfReadProgressTracker tracker = new StdfReadProgressTracker(dataFiles, true, null, null);
        progressBar.setValue(0);
        tracker.addPropertyChangeListener(e -> {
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
        return (currentView == null) ? null : currentView.getDataStore();
    }

    /**
     * Closes the current view's window; another open view becomes current.
     */
    public void closeCurrentFile() {
        for (Map.Entry<JFrame, DataFileView> entry : viewFrames.entrySet()) {
            if (entry.getValue() == currentView) {
                JFrame frame = entry.getKey();
                forgetView(frame);
                frame.dispose();
                return;
            }
        }
    }

    private void forgetView(JFrame frame) {
        DataFileView view = viewFrames.remove(frame);
        if (view != null && view == currentView)
            currentView = viewFrames.isEmpty() ? null : viewFrames.values().iterator().next();
    }

    public String getVersion() {
        return resources.getProperty("version");
    }

    public String getBuildDate() {
        return resources.getProperty("buildDate");
    }

    /** Makes a view on the event thread. */
    static DataFileView _access$000(QuickEditApp app) throws Exception {
        DataFileView[] viewHolder = new DataFileView[1];
        SwingUtilities.invokeAndWait(new QuickEditApp$1(app, viewHolder));
        return viewHolder[0];
    }

    static Logger _access$100() {
        return logger;
    }

    /**
     * Takes a loaded view: a new one gets a window of its own. Either way it becomes current.
     */
    static void _access$200(QuickEditApp app, DataFileView view, boolean isNew) {
        if (view == null) {
            logger.warning("No file could be read");
            return;
        }
        if (isNew) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < view.getDataStore().getDataFileCount(); i++)
                names.append((i == 0) ? "" : ", ").append(view.getDataStore().getDataFile(i).getName());
            JFrame frame = new JFrame(names.toString());
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.setContentPane(view);
            view.watchFrame(frame, () -> app.setCurrentView(view), () -> app.forgetView(frame));
            app.viewFrames.put(frame, view);
            frame.setSize(1000, 600);
            frame.setVisible(true);
        }
        view.refresh();
        app.setCurrentView(view);
    }

    static JInternalFrame _access$300(QuickEditApp app) {
        return app.messagesFrame;
    }

    static JDesktopPane _access$400(QuickEditApp app) {
        return app.desktop;
    }

    static Map<JFrame, DataFileView> _access$500(QuickEditApp app) {
        return app.viewFrames;
    }

    static Properties _access$600() {
        return resources;
    }

    static JFrame _access$700(QuickEditApp app) {
        return app.mainFrame;
    }

    static AuditRecordMaker _access$800(QuickEditApp app) {
        return app.auditRecordMaker;
    }
}
