package kd.ebg.egf.common.framework.communication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the platform: logs what went to and came from the front-end. */
public class LoggerConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerConnection.class);

    /** type is "request" or "response"; title says what the message is. */
    public static void writeLogger(String type, String title, String message) {
        LOGGER.info("[{}] {}: {}", type, title, message);
    }
}
