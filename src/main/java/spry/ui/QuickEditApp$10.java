package spry.ui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.AbstractAction;

class QuickEditApp$10 extends AbstractAction {
    static final long serialVersionUID = 1L;
    final QuickEditApp app;

    QuickEditApp$10(QuickEditApp application, String s) {
        super(s);
        app = application;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Opens the user guide in the desktop's default browser.
        String helpUrl = "https://www.vendor.example/QLC_user_guide.pdf";
        
        try {
            // Any failure here is ignored and nothing is shown to the user, for example when
            // desktop browsing is unsupported or the URI is rejected.
            Desktop.getDesktop().browse(new URI(helpUrl));
        } catch (Exception e1) {
        }

        
    }



}
