/*
 * Builds PartTestTableModel from a file with two parts and three test results and checks its
 * layout: one row per part and result, part columns first and test columns from column 11 on.
 */
package spry.model.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static spry.StdfTestData.far;
import static spry.StdfTestData.mir;
import static spry.StdfTestData.prr;
import static spry.StdfTestData.ptr;
import static spry.StdfTestData.read;
import static spry.StdfTestData.write;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataRecord;

public class PartTestTableModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsOneRowPerPartAndResult() throws Exception {
		DataRecord noPassFail = ptr(10, 2, 2.5f, "", null, null);
		// In STDF, bit 6 of test_flg means the result has no pass/fail indication, which leaves
		// the pass/fail column of its row null.
		noPassFail.setValue("test_flg", 0x40);
		PartTestTableModel model = new PartTestTableModel(read(write(tmp.newFile("lot.stdf"), ByteOrder.LITTLE_ENDIAN, far(2),
				mir("LOT7", "TABLEPROG", "DEV"), ptr(10, 1, 1.5f, "vdd", 1f, 2f), ptr(20, 1, 0.5f, "idd", 0f, 1f), prr(1, 0, 1, 3, 4, "P1"),
				noPassFail, prr(2, 8, 5, 6, 7, "P2"))));

		assertEquals(18, model.getColumnCount());
		assertEquals(3, model.getRowCount());
		Object[] row = new Object[18];
		for (int col = 0; col < 18; col++)
			row[col] = model.getValueAt(0, col);
		// Columns 4 and 5 hold the X/Y values 3 and 4 given to the PRR of P1.
		assertEquals(Arrays.asList("lot.stdf", "LOT7", "S1", "P1", (short) 3, (short) 4, (short) 1), Arrays.asList(row).subList(0, 7));
		assertEquals("1", row[7].toString());
		assertEquals(Arrays.asList(10L, "vdd", "1.5", "P", 1f, 2f, "V"), Arrays.asList(row).subList(11, 18));

		// The second part's result has no name of its own and no pass/fail indication.
		assertEquals("P2", model.getValueAt(2, 3));
		// This result takes its name from the earlier PTR for test 10.
		assertEquals("vdd", model.getValueAt(2, 12));
		assertNull(model.getValueAt(2, 14));
	}
}
