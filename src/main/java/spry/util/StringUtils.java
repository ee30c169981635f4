/*
 * Holds text helpers: a shared yyyy-MM-dd date format, and a way to turn a throwable's stack trace
 * into a string.
 */
package spry.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Text helpers.
 */
public class StringUtils {
    /** Formats the date alone, as 2026-12-31. */
    public static final DateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");

    public static String getStackTraceString(Throwable t) {
        StringWriter text = new StringWriter();
        // printStackTrace writes into the StringWriter, so the text matches what would print on
        // the console.
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
