package spry.ui;

import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.ui.pro.chart.CreateChartAction;

class QuickEditApp$5 implements MenuListener {
    final JMenu chartMenu;
    final Set chartNames;
    final QuickEditApp app;

    QuickEditApp$5(QuickEditApp application, JMenu jmenu, Set set) {
        app = application;
        chartMenu = jmenu;
        chartNames = set;
    }

    public void menuCanceled(MenuEvent m) {}

    public void menuDeselected(MenuEvent m) {}

    /**
     * The chart menu is rebuilt each time it opens, so it always reflects the current view.
     */
    public void menuSelected(MenuEvent e) {
        chartMenu.removeAll();
        DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
        // With no current view or no chart names, the menu is left empty.
        if (currentView != null) {
            if (chartNames != null) {
                Iterator iter = chartNames.iterator();
                Action action = null;
                while (iter.hasNext()) {
                    // The set must hold only Strings, or this cast throws.
                    String currentName = (String) iter.next();
                    action = CreateChartAction.getChartAction(currentName);
                    // Names with no registered chart action are skipped.
                    if (action != null) {
                        chartMenu.add(action);
                    }
                }
            }
        }
    }
}
