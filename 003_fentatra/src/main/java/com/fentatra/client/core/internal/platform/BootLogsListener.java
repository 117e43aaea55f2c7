/*
 * Forwards each boot-log line of one instance to the SLF4J logger at the matching level, prefixed
 * with the instance id. It is built with the id once, and every callback uses it.
 */
package com.fentatra.client.core.internal.platform;

import com.fentatra.base.logs.LogsListener;
import com.fentatra.generator.config.InstanceId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that prints the logs using slf4j
 */
public class BootLogsListener implements LogsListener {
    private static final Logger LOGGER= LoggerFactory.getLogger(BootLogsListener.class);
    private final InstanceId id;

    public BootLogsListener(InstanceId id) {
        this.id = id;
    }

    @Override
    public void onTraceLine(String line) {
        LOGGER.trace(id + " -> " + line);
    }

    @Override
    public void onDebugLine(String line) {
        LOGGER.debug(id + " -> " + line);
    }

    @Override
    public void onInfoLine(String line) {
        LOGGER.info(id + " -> " + line);
    }

    @Override
    public void onWarnLine(String line) {
        LOGGER.warn(id + " -> " + line);
    }

    @Override
    public void onErrorLine(String line) {
        LOGGER.error(id + " -> " + line);
    }

    @Override
    public void onException(Exception e) {
        // Exceptions are logged at debug level with only their message, not the stack trace, under
        // an "ERROR" marker.
        LOGGER.debug(id + " ERROR -> " + e.getMessage());
    }
}
