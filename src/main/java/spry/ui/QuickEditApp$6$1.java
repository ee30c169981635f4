package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuickEditApp$6$1 implements ActionListener {
    final QuickEditApp$6 parent;

    QuickEditApp$6$1(QuickEditApp$6 parentMenu) {
        super();
        parent = parentMenu;
    }

    public void actionPerformed(ActionEvent e) {
        // Shows the messages frame before maximising it.
        QuickEditApp._access$300(parent.app).show();
        try {
            QuickEditApp._access$300(parent.app).setMaximum(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        QuickEditApp._access$400(parent.app).setSelectedFrame(QuickEditApp._access$300(parent.app));
        QuickEditApp._access$400(parent.app).moveToFront(QuickEditApp._access$300(parent.app));
    }
}
