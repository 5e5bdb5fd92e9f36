/*
 * Stand-in for the host platform's LogFactory (not the real one), written from this project's callers.
 * Gives a Log that writes to java.util.logging under the class's name.
 */
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
            }

            @Override
            public void error(String message, Object... args) {
                String text = args == null || args.length == 0 ? message : message + " " + Arrays.toString(args);
                logger.severe(text);
            }
        };
    }
}
