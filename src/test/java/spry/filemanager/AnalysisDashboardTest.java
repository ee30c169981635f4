/*
 * Starts the dashboard through its main method on two generated STDF lot files and a database file
 * kept in the temporary folder, then drives it from the test thread. Setup writes both lots,
 * points the database property at that folder and finds the shown window, whose first table lists
 * files and whose second summarises lots. Button clicks are queued on the event thread so that any
 * dialog they open can be answered from here, and table state is read through onEdt. The window is
 * disposed after each test.
 */
package spry.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static spry.StdfTestData.far;
import static spry.StdfTestData.mir;
import static spry.StdfTestData.prr;
import static spry.StdfTestData.ptr;
import static spry.StdfTestData.read;
import static spry.StdfTestData.record;
import static spry.StdfTestData.write;
import static spry.SwingDialogs.all;
import static spry.SwingDialogs.answerDialog;
import static spry.SwingDialogs.find;
import static spry.SwingDialogs.onEdt;
import static spry.SwingDialogs.optionPane;

import java.awt.Window;
import java.io.File;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataRecord;
import spry.model.tables.LotInsertionTableModel;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.ATR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Runs AnalysisDashboard from its main, in a real window (under Xvfb in CI), on files written
 * here and a database of its own.
 */
public class AnalysisDashboardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File first;
	private File second;
	private JFrame frame;
	private JTable files;
	private JTable dashboard;

	/**
	 * Each lot has one passing and one failing result for test 100, and four parts of which P2 is
	 * the failing one, so three of the four parts pass.
	 */
	private File lotFile(String name, String lot) throws Exception {
		DataRecord failing = ptr(100, 1, 9f, "vdd", 1f, 2f);
		// In STDF, bit 7 of test_flg marks a result as failed, so this PTR becomes the lot's one
		// failing test.
		failing.setValue("test_flg", 0x80);
		return write(tmp.newFile(name), ByteOrder.LITTLE_ENDIAN, far(2), mir(lot, "FMPROG", "DEV"),
				record(SDR.TYPE, "head_num", 1, "site_grp", 1, "site_cnt", 1, "site_num", "1", "hand_typ", "", "hand_id", "HANDLER1"),
				record(WIR.TYPE, "head_num", 1, "site_grp", 255, "start_t", 1L, "wafer_id", "W1"), ptr(100, 1, 1.5f, "vdd", 1f, 2f),
				prr(1, 0, 1, 1, 1, "P1"), failing, prr(1, 8, 5, 2, 2, "P2"), prr(1, 0, 1, 3, 3, "P3"), prr(1, 0, 1, 4, 4, "P4"));
	}

	@Before
	public void startOnTwoFiles() throws Exception {
		// Each test gets its own database file; closing the shared connection makes the next use
		// open the path just set rather than one kept from an earlier test.
		System.setProperty(DatabaseConnectionManager.DATABASE_PROPERTY, new File(tmp.getRoot(), "files.db").getPath());
		DatabaseConnectionManager.getInstance().close();
		first = lotFile("first.stdf", "LOT1");
		second = lotFile("second.stdf", "LOT2");
		start(first.getPath(), second.getPath());
	}

	private void start(String... args) throws Exception {
		AnalysisDashboard.main(args);
		frame = onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JFrame && window.isShowing() && ((JFrame) window).getTitle().equals("Analysis Dashboard"))
					return (JFrame) window;
			}
			return null;
		});
		// The first JTable found is the file list and the second the lot dashboard; the column
		// indexes the tests read depend on this order.
		List<JTable> tables = all(frame, JTable.class);
		files = tables.get(0);
		dashboard = tables.get(1);
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	/**
	 * The click is queued with invokeLater instead of being waited for, because the button may
	 * open a modal dialog that the test thread answers only after this returns.
	 */
	private void click(String button) throws Exception {
		SwingUtilities.invokeLater(() -> all(frame, AbstractButton.class).stream().filter(b -> b.getText().equals(button)).findFirst()
				.get().doClick());
	}

	/**
	 * A negative row clears the selection, which the edit action reports as an error.
	 */
	private void select(int row) throws Exception {
		onEdt(() -> {
			if (row < 0)
				files.clearSelection();
			else
				files.setRowSelectionInterval(row, row);
			return null;
		});
	}

	@Test
	public void scansTheFilesIntoTheFileTableAndTheLotDashboard() throws Exception {
		assertEquals(2, files.getRowCount());
		// With three of four parts passing, the yield column reads 75; column 14 lists failing
		// tests as number, name and failure count.
		assertEquals(Arrays.asList("LOT1", "FMPROG", 4, 3, 75f, "HANDLER1"), Arrays.asList(dashboard.getValueAt(0, 4),
				dashboard.getValueAt(0, 2), dashboard.getValueAt(0, 11), dashboard.getValueAt(0, 12), dashboard.getValueAt(0, 13),
				dashboard.getValueAt(0, 9)));
		assertEquals("100 vdd (1)", ((String[]) dashboard.getValueAt(0, 14))[0]);
		assertEquals(250f, dashboard.getValueAt(0, 15));
	}

	@Test
	public void editsTheLotAttributesOfTheSelectedFilesIntoTheFile() throws Exception {
		select(-1);
		// The answer is registered before the click so the message box is closed as soon as it
		// appears; the future yields the box's message.
		java.util.concurrent.CompletableFuture<String> none = answerDialog(optionPane(null));
		click("Edit Lot Attributes");
		assertEquals("Select some files before editing attributes", none.get(10, TimeUnit.SECONDS));

		select(0);
		click("Edit Lot Attributes");
		// Text fields 0, 3 and 9 take the lot id, wafer id and temperature, as the MIR, WIR and
		// WRR checks below show, and ticking the check box asks for a WRR to be appended.
		answerDialog(dialog -> {
			List<JTextField> fields = all(dialog, JTextField.class);
			fields.get(0).setText("NEWLOT");
			fields.get(3).setText("W9");
			fields.get(9).setText("85C");
			find(dialog, JCheckBox.class).setSelected(true);
			all(dialog, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
			return null;
		}).get(30, TimeUnit.SECONDS);

		// The rewritten file has an ATR at index 1 ahead of the MIR, so the MIR sits at 2 and the
		// WIR at 4; the appended WRR comes last and counts all four parts.
		List<DataRecord> records = read(first).getRecords();
		MIR mir = (MIR) records.get(2);
		assertEquals("NEWLOT", mir.getLot_id());
		assertEquals("85C", mir.getValue("tst_temp"));
		// The blank fields changed nothing.
		assertEquals("S1", mir.getSblot_id());
		assertEquals("W9", records.get(4).getValue("wafer_id"));
		WRR wrr = (WRR) records.get(records.size() - 1);
		assertEquals("W9", wrr.getValue("wafer_id"));
		assertEquals(4L, wrr.getValue("part_cnt"));
		assertTrue(((ATR) records.get(1)).getValue("cmd_line").toString().endsWith("Append WRR if missing"));

		// Both tables refresh from the rewritten file: column 1 of the file table holds the lot id
		// and column 32 the temperature.
		assertEquals("NEWLOT", files.getValueAt(0, 1));
		assertEquals("85C", files.getValueAt(0, 32));
		assertEquals("NEWLOT", dashboard.getValueAt(0, 4));
	}

	@Test
	public void addsAFileCommentThatStaysInTheDatabase() throws Exception {
		select(1);
		click("Add File Comment");
		answerDialog(optionPane("checked by QA")).get(10, TimeUnit.SECONDS);
		// The comment is stored on the event thread once its dialog has closed.
		onEdt(() -> null);
		assertEquals("checked by QA", files.getModel().getValueAt(1, 19));
		assertNull(files.getModel().getValueAt(0, 19));
		// Cancel keeps the description.
		select(1);
		click("Add File Comment");
		answerDialog(optionPane(null)).get(10, TimeUnit.SECONDS);
		onEdt(() -> null);
		assertEquals("checked by QA", files.getModel().getValueAt(1, 19));

		// Restarting with no arguments shows that the comment and both file rows come back from
		// the database alone.
		close();
		start();
		assertEquals("checked by QA", new LotInsertionTableModel().getValue(1, 19));
		assertEquals(2, files.getRowCount());
	}
}
