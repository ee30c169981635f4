/*
 * Keeps one shared instance that logs each throwable at SEVERE to the "spry" logger, with its text
 * as the message and its stack trace attached.
 */
package spry.model.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports exceptions to the program's log.
 */
public class ExceptionHandlerManager {
    private static final ExceptionHandlerManager instance = new ExceptionHandlerManager();

    public static ExceptionHandlerManager getInstance() {
        return instance;
    }

    public void handleException(Throwable t) {
        Logger.getLogger("spry").log(Level.SEVERE, String.valueOf(t), t);
    }
}
