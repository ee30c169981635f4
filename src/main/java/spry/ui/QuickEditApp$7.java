package spry.ui;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class QuickEditApp$7 implements MenuListener {
    final JMenu createRecord;
    final JMenuItem searchData;
    final JMenuItem cutData;
    final JMenuItem copyData;
    final JMenuItem pasteData;
    final QuickEditApp app;

    QuickEditApp$7(QuickEditApp application, JMenu jmenu, JMenuItem jmenuitem,
            JMenuItem jmenuitem1, JMenuItem jmenuitem2, JMenuItem jmenuitem3) {
        app = application;
        createRecord = jmenu;
        searchData = jmenuitem;
        cutData = jmenuitem1;
        copyData = jmenuitem2;
        pasteData = jmenuitem3;
    }

    /**
     * Enabled state is recomputed each time the menu opens; every item needs a current data store.
     */
    public void menuSelected(MenuEvent e) {
        // The create-record menu may be absent, but the four item fields must not be null.
        if (createRecord != null) {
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
