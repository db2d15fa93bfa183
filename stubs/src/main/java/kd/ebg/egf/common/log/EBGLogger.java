package kd.ebg.egf.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the platform's logger, over slf4j; messages take slf4j's {} placeholders. */
public class EBGLogger {
    private static final EBGLogger INSTANCE = new EBGLogger(LoggerFactory.getLogger(EBGLogger.class));
    private static final Logger FILE_LOGGER = LoggerFactory.getLogger(EBGLogger.class.getName() + ".file");
    private static final Logger PRIVACY_LOGGER = LoggerFactory.getLogger(EBGLogger.class.getName() + ".privacy");
    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> type) {
        return new EBGLogger(LoggerFactory.getLogger(type));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable cause) {
        logger.error(message, cause);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }

    /** A message that would go to the file log (long messages such as whole requests). */
    public void infoFilerLog(String message) {
        FILE_LOGGER.info(message);
    }

    /** A message with private data, kept apart from the ordinary log. */
    public void infoPrivacy(String message) {
        PRIVACY_LOGGER.info(message);
    }
}
