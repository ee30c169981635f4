/*
 * Supplies the Charts menu's single chart, a histogram of one test's results. getChartAction hands
 * out an action only for the name "Histogram". When that action fires, it checks that the current
 * view's selected record is a PTR with a test, then passes the view's store and that test to
 * showHistogram. showHistogram walks the store's part insertions, collects that test's numeric
 * results and plots them in a new JFreeChart frame. showHistogram can also be called directly, and
 * it returns the frame it shows.
 */
package spry.ui.pro.chart;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;

import spry.input.DataRecord;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.TestResult;
import spry.reader.stdf.PTR;
import spry.ui.DataFileView;
import spry.ui.QuickEditApp;

/**
 * The chart actions of the Charts menu. There is one chart: a histogram of the results of the
 * selected PTR's test over the current view's parts.
 */
public class CreateChartAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    /**
     * Serves as the action name, the title of the information dialog and the prefix of the frame
     * title.
     */
    public static final String HISTOGRAM = "Histogram";

    /**
     * Private, so each instance comes from getChartAction with a name it accepts.
     */
    private CreateChartAction(String name) {
        super(name);
    }

    /**
     * @return the action of the chart, or null when there is no chart of that name
     */
    public static Action getChartAction(String name) {
        // Calling equals on the constant lets a null name give null instead of throwing.
        return HISTOGRAM.equals(name) ? new CreateChartAction(name) : null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DataFileView view = QuickEditApp.getInstance().getCurrentView();
        // A missing view leaves selected null, which the instanceof check below treats as no PTR
        // selected.
        DataRecord selected = (view == null) ? null : view.getSelectedRecord();
        // The PTR also needs a test, because results are picked out by that test object.
        if (!(selected instanceof PTR) || ((PTR) selected).getTest() == null) {
            JOptionPane.showMessageDialog(null, "Select a PTR to chart the results of its test", HISTOGRAM, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // view cannot be null here, since a null view leaves selected null and returns above.
        showHistogram(view.getDataStore(), ((PTR) selected).getTest());
    }

    /**
     * @return the frame showing the histogram
     */
    public static JFrame showHistogram(RecordBasedDataStore store, Test test) {
        List<Float> values = new ArrayList<Float>();
        for (PartInsertion part : store.getPartResultHolder().getParts()) {
            for (TestResult result : part.getPartResultList().getResults(part).getResults()) {
                // Results are matched with == on the test, so the test must be the very object the
                // store's results hold; NaN results are left out.
                if (result.getTest() == test && !Float.isNaN(result.getResultValue()))
                    values.add(result.getResultValue());
            }
        }
        // Copied into a primitive array because HistogramDataset.addSeries takes a double[].
        double[] data = new double[values.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = values.get(i);
        String title = test.getNumber() + " " + test.getName();
        HistogramDataset dataset = new HistogramDataset();
        // With no values, no series is added and the frame opens on an empty dataset. Otherwise
        // there is one bin per value up to 20: 7 values give 7 bins, 50 give 20.
        if (data.length > 0)
            dataset.addSeries(title, data, Math.max(1, Math.min(20, data.length)));
        // The x axis is labelled with the test's unit and the y axis "Parts", with no legend,
        // tooltips on and no URLs.
        JFreeChart chart = ChartFactory.createHistogram(title, test.getUnit(), "Parts", dataset, PlotOrientation.VERTICAL, false,
                true, false);
        // For a test numbered 100 and named vdd, the frame title is "Histogram of 100 vdd".
        JFrame frame = new JFrame(HISTOGRAM + " of " + title);
        frame.setContentPane(new ChartPanel(chart));
        // pack sizes the frame to the chart panel's preferred size before it is shown.
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
