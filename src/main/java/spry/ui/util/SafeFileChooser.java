package spry.ui.util;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Makes file choosers.
 */
public class SafeFileChooser {

    public static JFileChooser create() {
        return new JFileChooser();
    }

    /**
     * @param dir null leaves the chooser's default folder
     */
    public static void setCurrentDirectory(JFileChooser chooser, File dir) {
        if (dir != null)
            chooser.setCurrentDirectory(dir);
    }
}
