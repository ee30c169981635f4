package spry.ui.pro;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes table models into an Excel (.xls) workbook, a sheet per table: the column names, then
 * the rows. Cells that the format source marks are filled red.
 */
public class XlsOutput {

	/**
	 * Says which cells of a table to mark.
	 */
	public interface FormatSource {
		public boolean isMarked(int row, int col);
	}

	private final HSSFWorkbook workbook = new HSSFWorkbook();
	private final CellStyle markedStyle;
	private OutputStream outputStream = null;
	private FormatSource formatSource = null;

	public XlsOutput() {
		markedStyle = workbook.createCellStyle();
		markedStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		markedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * @param formatSource marks the cells of the tables output after this call; null marks none
	 */
	public void setFormatSource(FormatSource formatSource) {
		this.formatSource = formatSource;
	}

	public void outputData(TableModel model, String sheetName) {
		Sheet sheet = workbook.createSheet(sheetName);
		Row names = sheet.createRow(0);
		for (int col = 0; col < model.getColumnCount(); col++)
			names.createCell(col).setCellValue(model.getColumnName(col));
		for (int row = 0; row < model.getRowCount(); row++) {
			Row sheetRow = sheet.createRow(row + 1);
			for (int col = 0; col < model.getColumnCount(); col++) {
				Object value = model.getValueAt(row, col);
				Cell cell = sheetRow.createCell(col);
				if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue()))
					cell.setCellValue(((Number) value).doubleValue());
				else if (value != null && !(value instanceof Number))
					cell.setCellValue(value.toString());
				if (formatSource != null && formatSource.isMarked(row, col))
					cell.setCellStyle(markedStyle);
			}
		}
	}

	/**
	 * Writes the workbook to the output stream and closes the stream.
	 * @param file the file the stream writes, for the message of a failure
	 */
	public void finish(File file) throws IOException {
		try {
			workbook.write(outputStream);
		} catch (IOException io) {
			throw new IOException("Could not write " + file + ": " + io.getMessage(), io);
		} finally {
			outputStream.close();
			workbook.close();
		}
	}
}
