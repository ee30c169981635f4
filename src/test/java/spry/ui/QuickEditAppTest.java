/*
 * Starts QuickEditApp once for the whole class and drives its views, menus and actions on the
 * event thread, answering its dialogs from a helper thread. Each test writes its own lot files
 * into the temporary folder and opens them through openFiles, waiting on the progress tracker it
 * returns. After each test every open view is closed, so the next test starts with none current.
 * Menu tests hand fresh JMenu objects to the app's listener classes and click their items
 * directly.
 */
package spry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static spry.SwingDialogs.answerDialog;
import static spry.SwingDialogs.find;
import static spry.SwingDialogs.onEdt;
import static spry.SwingDialogs.optionPane;
import static spry.StdfTestData.far;
import static spry.StdfTestData.mir;
import static spry.StdfTestData.prr;
import static spry.StdfTestData.ptr;
import static spry.StdfTestData.record;
import static spry.StdfTestData.write;

import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.IntervalXYDataset;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.StdfTestData;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.reader.stdf.ATR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.RawRecord;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.WIR;
import spry.util.NewOptionsManager;

/**
 * Drives QuickEditApp in a real window (under Xvfb in CI); its dialogs are answered by a helper
 * thread.
 */
public class QuickEditAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every test because main runs only once, in start; closeViews keeps one test's
	 * views from reaching the next.
	 */
	private static QuickEditApp app;

	@BeforeClass
	public static void start() throws Exception {
		QuickEditApp.main(new String[0]);
		app = QuickEditApp.getInstance();
	}

	@After
	public void closeViews() throws Exception {
		onEdt(() -> {
			// Closing the current file makes another view current, so the loop ends only once none
			// remain.
			while (app.getCurrentView() != null)
				app.closeCurrentFile();
			return null;
		});
	}

	/**
	 * Answers a file chooser dialog by selecting and approving the given file; the dialog's future
	 * then yields that path.
	 */
	private static Function<JDialog, String> chooseFile(File file) {
		return dialog -> {
			JFileChooser chooser = find(dialog, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return file.getPath();
		};
	}

	private File lotFile(String name, String lot) throws Exception {
		// Both PTRs are test 100; the second has no name or limits, and parts P1 and P2 lie at X/Y
		// 3,4 and 5,6 on wafer W1.
		return write(new File(tmp.getRoot(), name), ByteOrder.LITTLE_ENDIAN, far(2), mir(lot, "UIPROG", "DEV"),
				record(WIR.TYPE, "head_num", 1, "site_grp", 255, "start_t", 1L, "wafer_id", "W1"), ptr(100, 1, 1.5f, "vdd", 1f, 2f),
				prr(1, 0, 1, 3, 4, "P1"), ptr(100, 1, 2.5f, "", null, null), prr(1, 0, 1, 5, 6, "P2"));
	}

	private DataFileView open(File... files) throws Exception {
		// openFiles is called on the event thread and returns a tracker that the test thread waits
		// on, so reading has finished before the current view is fetched.
		StdfReadProgressTracker tracker = onEdt(() -> app.openFiles(files));
		tracker.get(30, TimeUnit.SECONDS);
		Thread.sleep(200);
		return onEdt(() -> app.getCurrentView());
	}

	@Test
	public void opensFilesIntoOneViewMergingTheirWafersAndSkippingAMissingFile() throws Exception {
		NewOptionsManager.getInstance().setTransientOption("Merge Wafers When Merging Files");
		DataFileView view;
		try {
			// The middle path does not exist; the read goes on with the other two files.
			view = open(lotFile("lot1.stdf", "LOT1"), new File(tmp.getRoot(), "missing.stdf"), lotFile("lot2.stdf", "LOT2"));
		} finally {
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
		StdfDataStore store = view.getDataStore();
		assertEquals(2, store.getDataFileCount());
		assertEquals("lot2.stdf", store.getDataFile(1).getName());
		assertTrue(app.getViewFrames().containsValue(view));
		// The parts of the first file lie at the X/Y of the second file's parts on the same wafer.
		List<Boolean> superseded = new ArrayList<Boolean>();
		store.getPartResultHolder().getParts().forEach(p -> superseded.add(p.isSuperseded()));
		assertEquals(Arrays.asList(true, true, false, false), superseded);
	}

	@Test
	public void editingAFieldParsesItAndMarksTheRecordEdited() throws Exception {
		DataFileView view = open(lotFile("lot1.stdf", "LOT1"));
		JTable fields = onEdt(() -> {
			view.selectRecord(1);
			return find(view, JTable.class);
		});
		MIR mir = (MIR) view.getSelectedRecord();
		onEdt(() -> {
			// Column 2 of the field table takes the new value for the field at that row; text that
			// does not parse as a number leaves burn_tim at 0.
			fields.setValueAt("NEWLOT", MIR.TYPE.getFieldIndex("lot_id"), 2);
			fields.setValueAt("not a number", MIR.TYPE.getFieldIndex("burn_tim"), 2);
			return null;
		});
		assertEquals("NEWLOT", mir.getLot_id());
		assertEquals(0, mir.getValue("burn_tim"));
		assertEquals(Arrays.asList(mir), view.getEditedRecords());
	}

	@Test
	public void saveAsWritesEachFileWithTheAuditRecordOrSaysWhyItCannot() throws Exception {
		// With no view open, SaveAction only reports that there is nothing to save.
		CompletableFuture<String> noStore = answerDialog(optionPane(null));
		onEdt(() -> {
			new SaveAction(app, null).actionPerformed(null);
			return null;
		});
		assertEquals("There is no current data store to save", noStore.get(10, TimeUnit.SECONDS));

		DataFileView view = open(lotFile("lot1.stdf", "LOT1"));
		onEdt(() -> {
			view.selectRecord(1);
			find(view, JTable.class).setValueAt("EDITED", MIR.TYPE.getFieldIndex("lot_id"), 2);
			return null;
		});
		File saved = new File(tmp.getRoot(), "saved.stdf.gz");
		CompletableFuture<String> chosen = answerDialog(chooseFile(saved));
		onEdt(() -> {
			new SaveAction(app, null).actionPerformed(null);
			return null;
		});
		chosen.get(10, TimeUnit.SECONDS);
		// The saved file gains an ATR at index 1 whose cmd_line names the edited MIR, which moves
		// the MIR from index 1 to 2.
		List<DataRecord> records = StdfTestData.read(saved).getRecords();
		assertEquals("EDITED", ((MIR) records.get(2)).getLot_id());
		assertTrue(records.get(1).getValue("cmd_line").toString().contains("MIR#"));
		assertTrue(records.get(1) instanceof ATR);

		DataRecord bad = new DataRecordType("BAD", 15, 10, RawRecord.class, false).newRecord();
		bad.decode(ByteBuffer.wrap(new byte[] { 1 }));
		// A file whose only PTR is too short to decode opens as the current view, and saving it is
		// refused with a message about the unread record.
		open(write(tmp.newFile("bad.stdf"), ByteOrder.LITTLE_ENDIAN, far(2), bad));
		CompletableFuture<String> refused = answerDialog(optionPane(null));
		onEdt(() -> {
			new SaveAction(app, null).actionPerformed(null);
			return null;
		});
		assertTrue(refused.get(10, TimeUnit.SECONDS).contains("could not be read"));
	}

	@Test
	public void closeShutsTheCurrentViewAndAnotherBecomesCurrent() throws Exception {
		DataFileView first = open(lotFile("lot1.stdf", "LOT1"));
		DataFileView second = open(lotFile("lot2.stdf", "LOT2"));
		assertSame(second, app.getCurrentView());
		onEdt(() -> {
			// Closing the second view makes the first, still open, the current one.
			new QuickEditApp.CloseListener(app).actionPerformed(null);
			return null;
		});
		assertSame(first, app.getCurrentView());
		assertFalse(app.getViewFrames().containsValue(second));
	}

	@Test
	public void windowMenuListsTheMessagesThenEachViewAndPicksOne() throws Exception {
		DataFileView first = open(lotFile("lot1.stdf", "LOT1"));
		open(lotFile("lot2.stdf", "LOT2"));
		JMenu menu = onEdt(() -> {
			JMenu windowMenu = new JMenu("Window");
			// menuSelected rebuilds the menu with Messages first and then one item per view;
			// clicking item 1 makes the lot1 view current.
			new QuickEditApp.WindowMenuListener(app, windowMenu).menuSelected(null);
			windowMenu.getItem(1).doClick();
			return windowMenu;
		});
		assertEquals(Arrays.asList("Messages", "lot1.stdf", "lot2.stdf"),
				Arrays.asList(menu.getItem(0).getText(), menu.getItem(1).getText(), menu.getItem(2).getText()));
		assertSame(first, app.getCurrentView());
		onEdt(() -> {
			// Item 0 brings the messages frame forward as the desktop's selected frame.
			menu.getItem(0).doClick();
			return null;
		});
		assertSame(app.getMessagesFrame(), app.getDesktop().getSelectedFrame());
	}

	@Test
	public void editMenuCreatesSearchesCutsCopiesAndPastesRecords() throws Exception {
		JMenu createRecord = new JMenu();
		QuickEditApp.EditMenuEnabler enabler = new QuickEditApp.EditMenuEnabler(app, createRecord, new JMenu(), new JMenu(), new JMenu(), new JMenu());
		onEdt(() -> {
			// With no view open, the create-record menu is disabled.
			enabler.menuSelected(null);
			return null;
		});
		assertFalse(createRecord.isEnabled());

		DataFileView view = open(lotFile("lot1.stdf", "LOT1"));
		List<DataRecord> records = view.getDataStore().getRecords();
		onEdt(() -> {
			enabler.menuSelected(null);
			new QuickEditApp.CreateRecordMenuListener(app, createRecord).menuSelected(null);
			// Records run FAR, MIR, WIR, PTR, PRR, PTR, PRR, so with the PTR at 3 selected, item 6
			// inserts a new PTR right after it at index 4 and lists it as edited.
			view.selectRecord(3);
			createRecord.getItem(6).doClick();
			return null;
		});
		assertTrue(createRecord.isEnabled());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < createRecord.getItemCount(); i++)
			names.add(createRecord.getItem(i).getText());
		assertEquals(Arrays.asList("ATR", "HBR", "MIR", "MRR", "PIR", "PRR", "PTR", "SBR", "SDR", "WIR", "WRR"), names);
		assertTrue(records.get(4) instanceof PTR);
		assertEquals(Arrays.asList(records.get(4)), view.getEditedRecords());

		// After the insertion, the PRR of P2 sits at index 7, and the lowercase search text still
		// finds it.
		assertTrue(onEdt(() -> view.find("p2")));
		assertEquals(7, records.indexOf(view.getSelectedRecord()));
		CompletableFuture<String> asked = answerDialog(optionPane("no such text"));
		// invokeLater is used instead of onEdt because the search opens an input dialog and then a
		// message dialog, and the second is answered only after this line, so waiting here would
		// block.
		SwingUtilities.invokeLater(() -> new QuickEditApp.SearchListener(app).actionPerformed(null));
		asked.get(10, TimeUnit.SECONDS);
		assertEquals("No record holds \"no such text\"", answerDialog(optionPane(null)).get(10, TimeUnit.SECONDS));
		assertEquals(7, records.indexOf(view.getSelectedRecord()));

		onEdt(() -> {
			// Copying the WIR at 2 and pasting puts an equal record at 3; cutting that record then
			// shortens the list by one.
			view.selectRecord(2);
			view.copy();
			view.paste();
			return null;
		});
		assertEquals(records.get(2).toString(), records.get(3).toString());
		int count = records.size();
		onEdt(() -> {
			view.selectRecord(3);
			view.cut();
			return null;
		});
		assertEquals(count - 1, records.size());
	}

	@Test
	public void chartsMenuShowsAHistogramOfTheSelectedPtrsTest() throws Exception {
		DataFileView view = open(lotFile("lot1.stdf", "LOT1"));
		JMenu charts = onEdt(() -> {
			JMenu chartMenu = new JMenu();
			// Only one of the two names given yields a menu item.
			new QuickEditApp.ChartMenuListener(app, chartMenu, Set.of("Histogram", "Nothing")).menuSelected(null);
			// Charting the selected PTR builds a histogram over both results for test 100, so the
			// bin heights sum to 2.
			view.selectRecord(3);
			chartMenu.getItem(0).doClick();
			return chartMenu;
		});
		assertEquals(1, charts.getItemCount());
		JFrame chart = onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JFrame && ((JFrame) window).getTitle().equals("Histogram of 100 vdd") && window.isShowing())
					return (JFrame) window;
			}
			return null;
		});
		IntervalXYDataset data = (IntervalXYDataset) find(chart, ChartPanel.class).getChart().getXYPlot().getDataset();
		double parts = 0;
		for (int bin = 0; bin < data.getItemCount(0); bin++)
			parts += data.getYValue(0, bin);
		assertEquals(2, parts, 0);
		onEdt(() -> {
			chart.dispose();
			return null;
		});
	}

	@Test
	public void aboutShowsTheVersionBuildDateAndThatThereIsNoLicence() throws Exception {
		CompletableFuture<String> about = answerDialog(optionPane(null));
		onEdt(() -> {
			new QuickEditApp.AboutListener(app).actionPerformed(null);
			return null;
		});
		String message = about.get(10, TimeUnit.SECONDS);
		String lineSep = System.lineSeparator();
		// The version comes from the project.version property, the build line must show a date and
		// a time to the minute, and the licence line reads null.
		assertTrue(message, message.startsWith("QuickEdit version " + System.getProperty("project.version") + lineSep));
		assertTrue(message, message.matches("(?s).*" + lineSep + "Built \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}" + lineSep + ".*"));
		assertTrue(message, message.contains("License null" + lineSep));
	}
}
