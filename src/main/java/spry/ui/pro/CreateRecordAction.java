/*
 * An action named after a record type; each time it fires, it inserts a new record of that type
 * after the view's selection.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import spry.input.DataRecordType;
import spry.ui.DataFileView;

/**
 * Adds a new record of a type after the view's selection.
 */
public class CreateRecordAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final DataRecordType type;
    private final DataFileView view;

    public CreateRecordAction(DataRecordType type, DataFileView view) {
        super(type.getName());
        this.type = type;
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With no view, or a view without a data store, the action does nothing and creates no
        // record.
        if (view != null && view.getDataStore() != null)
            view.insertAfterSelection(type.newRecord());
    }
}
