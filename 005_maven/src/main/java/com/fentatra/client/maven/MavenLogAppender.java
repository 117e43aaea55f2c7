/*
 * Log4j appender that forwards events to the Maven Log of the running mojo.
 * AbstractFentatraMojo.execute() calls init before anything else, storing the log in a static
 * field shared by every appender instance, so output goes to whichever mojo last called init;
 * append reads that field, so init must have run first.
 */
package com.fentatra.client.maven;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.maven.plugin.logging.Log;

/**
 * Forwards logging messages to the Maven Logger.
 *
 */
public class MavenLogAppender extends AppenderSkeleton{
    private static Log log;

    /**
     * Configures the Maven Logger with forwarding to Maven Loggers
     *
     * @param log the Maven Log object
     */
    public static void init(Log log) {
        MavenLogAppender.log = log;
        // Lowers the root logger to DEBUG only when Maven has debug output enabled; otherwise the
        // root level is left as it was.
        if (log.isDebugEnabled()) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        Level level = event.getLevel();
        String message = event.getRenderedMessage();
        Throwable throwable = event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();

        // Skips events below the logger's effective level, for example a DEBUG event from a logger
        // set to INFO.
        if (level.isGreaterOrEqual(event.getLogger().getEffectiveLevel())) {
            // Maps DEBUG, INFO and WARN onto Maven's matching methods and FATAL onto error; any
            // other level, such as TRACE, is dropped.
            if (level == Level.DEBUG) {
                if (throwable == null) {
                    log.debug(message);
                }
                else {
                    log.debug(message, throwable);
                }
            }
            else if (level == Level.INFO) {
                if (throwable == null) {
                    log.info(message);
                }
                else {
                    log.info(message, throwable);
                }
            }
            else if (level == Level.WARN) {
                if (throwable == null) {
                    log.warn(message);
                }
                else {
                    log.warn(message, throwable);
                }
            }
            else if (level == Level.ERROR || level == Level.FATAL) {
                if (throwable == null) {
                    log.error(message);
                }
                else {
                    log.error(message, throwable);
                }
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // Messages are taken already rendered from the event, so no layout is used.
        return false;
    }
}
