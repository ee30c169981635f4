package spry.ui;

import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class QuickEditApp$6 implements MenuListener {
    final JMenu windowMenu;
    final QuickEditApp app;

    QuickEditApp$6(QuickEditApp application, JMenu jmenu) {
        app = application;
        windowMenu = jmenu;
    }

    public void menuSelected(MenuEvent e) {
        // The Window menu is rebuilt on every open, so closed frames drop out and new ones appear.
        windowMenu.removeAll();
        // The messages frame always comes first, followed by one item per frame key, in the map's
        // iteration order.
        JMenuItem messagesWindow = new JMenuItem(QuickEditApp._access$300(app).getTitle());
        windowMenu.add(messagesWindow);
        messagesWindow.addActionListener(new QuickEditApp$6$1(this));

        for (Iterator i = QuickEditApp._access$500(app).keySet().iterator(); i
                .hasNext();) {
            JFrame viewFrame = (JFrame) i.next();
            JMenuItem nextWindow = new JMenuItem(viewFrame.getTitle());
            windowMenu.add(nextWindow);
            // Each item is given its own frame, so a later rebuild does not change what an
            // existing item selects.
            nextWindow.addActionListener(new QuickEditApp$6$2(this, viewFrame));
        }
    }

    public void menuDeselected(MenuEvent e) {}

    public void menuCanceled(MenuEvent e) {}

}
