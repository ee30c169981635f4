package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuickEditApp$4 implements ActionListener {
    final QuickEditApp app;

    QuickEditApp$4(QuickEditApp application) {
        app = application;
    }

    public void actionPerformed(ActionEvent e) {
        // Exits the JVM at once with status 0; this handler gives no prompt to save.
        System.exit(0);
    }
}
