/*
 * Appends each loggable record, formatted by a SimpleFormatter, to a Swing text area.
 */
package spry.ui;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the log in a text area.
 */
public class TextAreaLogHandler extends Handler {
    private final JTextArea textArea;

    public TextAreaLogHandler(JTextArea textArea) {
        this.textArea = textArea;
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            String text = getFormatter().format(record);
            // Formatting runs on the logging thread; only the append is queued to the event
            // thread, because Swing components must be changed there.
            SwingUtilities.invokeLater(() -> textArea.append(text));
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
