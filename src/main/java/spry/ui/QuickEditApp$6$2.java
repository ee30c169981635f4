package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class QuickEditApp$6$2 implements ActionListener {
    final JFrame viewFrame;
    final QuickEditApp$6 parent;

    QuickEditApp$6$2(QuickEditApp$6 parentMenu, javax.swing.JFrame jframe) {
        super();
        parent = parentMenu;
        viewFrame = jframe;
    }

    public void actionPerformed(ActionEvent ex) {
        // The frame is the lookup key for its view.
        DataFileView selectedView = (DataFileView) QuickEditApp._access$500(parent.app).get(viewFrame);
        // The view is made current before its frame is shown, so menu state follows the window the
        // user picked.
        parent.app.setCurrentView(selectedView);
        viewFrame.setVisible(true);
        viewFrame.toFront();
        viewFrame.requestFocus();
    }
}
