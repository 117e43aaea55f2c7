package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for working with logs.
 */
public class LogsUtils {
    /**
     * The name of the Logger wired to the Logs output.
     */
    public static final String FENTATRA_LOGS_LOGGER_NAME = "fentatra.logs";

    /**
     * The Logger wired to the Logs output.
     */
    private static final Logger LOGS_LOGGER = LoggerFactory.getLogger(FENTATRA_LOGS_LOGGER_NAME);

    /**
     * Shows these Logs until they stop.
     *
     * @param logs      The Logs to show.
     * @param logTarget The target of the logs operation.
     * @param tail      Whether to tail the logs.
     */
    public static void showLogs(final Logs logs, final String logTarget, boolean tail) {
        // The anonymous listener cannot assign a local variable, so this final list carries a
        // failure out of it.
        final List<RuntimeException> holder = new ArrayList<>();
        // Each line goes to the logger at the level it was reported at, so the logger's
        // configuration decides which lines are shown.
        logs.start(tail, new LogsListener() {
            @Override
            public void onTraceLine(String line) {
                LOGS_LOGGER.trace(line);
            }

            @Override
            public void onDebugLine(String line) {
                LOGS_LOGGER.debug(line);
            }

            @Override
            public void onInfoLine(String line) {
                LOGS_LOGGER.info(line);
            }

            @Override
            public void onWarnLine(String line) {
                LOGS_LOGGER.warn(line);
            }

            @Override
            public void onErrorLine(String line) {
                LOGS_LOGGER.error(line);
            }

            @Override
            public void onException(Exception e) {
                // Reading stops at the first failure. Only the first recorded exception is
                // rethrown, after waitForStop returns.
                logs.stop();
                holder.add(new FentatraException("Unable to read from Logs for " + logTarget + ": " + e.getMessage(), e));
            }
        });
        logs.waitForStop();
        if (!holder.isEmpty()) {
            throw holder.get(0);
        }
    }
}
