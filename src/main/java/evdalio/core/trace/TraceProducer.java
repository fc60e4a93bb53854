/*
 * Sends messages at SEVERE or WARNING to a single logger named after this class. Any handler
 * attached to that logger, such as the test's, receives them.
 */
package evdalio.core.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes trace messages through java.util.logging.
 */
public class TraceProducer {

    private static final Logger logger = Logger.getLogger(TraceProducer.class.getName());

    public void logError(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void logWarning(String message) {
        logger.log(Level.WARNING, message);
    }

}
