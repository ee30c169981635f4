package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuickEditApp$9 implements ActionListener {
    final QuickEditApp app;

    QuickEditApp$9(QuickEditApp application) {
        app = application;
    }

    public void actionPerformed(ActionEvent e) {
        // Acts on whichever view is current when the action fires.
        app.getCurrentView().find();
    }
}
