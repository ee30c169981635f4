package spry.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.ui.pro.CreateRecordAction;

class QuickEditApp$8 implements MenuListener {
    final JMenu createRecord;
    final QuickEditApp app;

    QuickEditApp$8(QuickEditApp application, JMenu jmenu) {
        app = application;
        createRecord = jmenu;
    }

    /**
     * The submenu is rebuilt on each open, so it always reflects the registered types.
     */
    public void menuSelected(MenuEvent e) {
        createRecord.removeAll();
        Iterator typeIter = DataRecordTypeList.getInstance().getTypes();
        @SuppressWarnings("unchecked")
        ArrayList<DataRecordType> types = new ArrayList<DataRecordType>();
        while (typeIter.hasNext()) {
            types.add((DataRecordType) typeIter.next());
        }
        // Sorted by DataRecordType's natural ordering, so types must be mutually comparable.
        Collections.sort(types);
        Class[] createConstructorArgs = new Class[1];
        createConstructorArgs[0] = DataRecordType.class;
        DataRecordType recordType = null;
        for (int index = 0; index < types.size(); index++) {
            recordType = types.get(index);
            // Only types marked user-creatable get an entry.
            if (recordType.isUserCreatable()) {
                CreateRecordAction createAction;
                // Each action is bound to the view that is current when the menu opens, not when
                // the item is clicked.
                createAction = new CreateRecordAction(recordType, QuickEditApp.getInstance().getCurrentView());
                createRecord.add(createAction);
            }
        }
    }

    public void menuCanceled(MenuEvent e) {}

    public void menuDeselected(MenuEvent e) {}
}
