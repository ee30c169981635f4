package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.util.Date;

import javax.swing.JOptionPane;

import spry.model.util.license.LicenseChecker;
import spry.util.StringUtils;

class QuickEditApp$11 implements ActionListener {
    final QuickEditApp app;

    QuickEditApp$11(QuickEditApp application) {
        app = application;
    }

    /**
     * Builds the About dialog text from version, build date, JVM, operating system and license
     * details.
     */
    public void actionPerformed(ActionEvent e) {
        // The dialog shows the specification version first, with this implementation version in
        // brackets after it.
        String vmImpVersion = System.getProperty("java.vm.version");
        String vmVersion = System.getProperty("java.vm.specification.version");
        String osVersion = System.getProperty("os.name");
        String title = QuickEditApp._access$600().getProperty("QuickEdit");
        // The serial number comes from the "base" property of the same properties object that
        // supplies the title.
        BigInteger num = LicenseChecker.findSerialNumber(QuickEditApp._access$600().getProperty("base"));
        String lineSep = System.getProperty("line.separator");
        StringBuffer message = new StringBuffer();
        message.append(title);
        message.append(" version ");
        message.append(app.getVersion());
        message.append(lineSep);
        message.append("Copyright Contoso Ltd, 2005-2026");
        message.append(lineSep);
        message.append("Built ");
        message.append(app.getBuildDate());
        message.append(lineSep);
        message.append("Java VM version ");
        message.append(vmVersion);
        message.append(" (").append(vmImpVersion).append(")");
        message.append(lineSep);
        message.append("License ").append(num);
        Date expiration = LicenseChecker.getExpiration(num);
        // The expiry date is added only when LicenseChecker returns one; with no expiry the
        // license line ends at the number.
        message.append((expiration == null) ? "" : " expires on " + StringUtils.dateOnly.format(expiration));
        message.append(lineSep).append("OS version ").append(osVersion).append(lineSep);
        // JOptionPane breaks a string message at newline characters, so each appended "\n" line
        // shows as its own row.
        message
                .append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
        message
                .append("All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
        message
                .append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
        message
                .append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
        message
                .append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
        message
        .append("See http://commons.apache.org/ for information about the Apache Commons project\n");
        message
        .append("The Google Guava libary is used under the Apache license. \n");
        message
        .append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
        message
        .append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n");
        message
        .append("published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
        message
        .append("Custom modifications to certain JFreeChart classes are published at https://git.vendor.example/jfreechart-quickeditmods\n");
        // The dialog is modal and is placed relative to the component returned by _access$700.
        JOptionPane.showMessageDialog(QuickEditApp._access$700(app), message.toString());

    }

}
