package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuickEditApp$2 implements ActionListener {
    final QuickEditApp app;

    QuickEditApp$2(QuickEditApp application) {
        app = application;
    }

    public void actionPerformed(ActionEvent e) {
        // The current file is closed first so its data is no longer referenced when garbage
        // collection is requested.
        app.closeCurrentFile();
        // This is only a hint to the JVM; it may not run a collection.
        System.gc();
    }
}
