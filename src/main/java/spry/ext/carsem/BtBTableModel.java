package spry.ext.carsem;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import spry.model.Test;
import spry.ui.pro.XlsOutput;

/**
 * One site's sheet of the failure-lot file: the header values and the outcome, then a row per
 * part of the site with its b2b value for each test. Flagged values and the parts of a
 * double-unit streak are marked.
 */
public class BtBTableModel extends AbstractTableModel implements XlsOutput.FormatSource {
	private static final long serialVersionUID = 1L;
	private final SiteResults siteResults;
	private final List<Test> tests;
	private final List<String[]> headerRows = new ArrayList<String[]>();

	public BtBTableModel(SiteResults siteResults, Map<String, String> header, boolean failed,
			Table<Long, String, TestFilterRule> rules) {
		this.siteResults = siteResults;
		tests = new ArrayList<Test>(siteResults.getTests());
		for (Map.Entry<String, String> entry : header.entrySet())
			headerRows.add(new String[] { entry.getKey(), entry.getValue() });
		headerRows.add(new String[] { "OUTCOME", failed ? FileOutcome.Failed.name() : FileOutcome.Passed.name() });
	}

	@Override
	public int getRowCount() {
		return headerRows.size() + siteResults.getSiteParts().size();
	}

	@Override
	public int getColumnCount() {
		// The header values and the outcome take two columns, also on a site with no test.
		return Math.max(tests.size(), 1) + 1;
	}

	@Override
	public String getColumnName(int col) {
		if (col > tests.size())
			return "";
		return (col == 0) ? "Site " + siteResults.getSite() : tests.get(col - 1).getNumber() + " " + tests.get(col - 1).getName();
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (row < headerRows.size())
			return (col < 2) ? headerRows.get(row)[col] : null;
		String part = siteResults.getSiteParts().get(row - headerRows.size());
		if (col == 0)
			return part;
		Map<String, B2bResult> results = siteResults.getTestResults(tests.get(col - 1));
		B2bResult result = (results == null) ? null : results.get(part);
		return (result == null) ? null : result.b2b;
	}

	@Override
	public boolean isMarked(int row, int col) {
		if (row < headerRows.size())
			return false;
		String part = siteResults.getSiteParts().get(row - headerRows.size());
		if (col == 0)
			return siteResults.isDoubleUnit(part);
		Map<String, B2bResult> results = siteResults.getTestResults(tests.get(col - 1));
		B2bResult result = (results == null) ? null : results.get(part);
		return result != null && result.flagged;
	}
}
