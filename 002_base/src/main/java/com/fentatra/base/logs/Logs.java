package com.fentatra.base.logs;

/**
 * A stream of log lines, delivered to a listener.
 */
public interface Logs {
    /**
     * Starts delivering lines to the listener, without blocking.
     *
     * @param tail Whether to keep following new lines until stopped, instead of stopping after the current ones.
     */
    void start(boolean tail, LogsListener listener);

    /**
     * Asks the stream to stop. May be called repeatedly and from inside listener callbacks.
     */
    void stop();

    /**
     * Blocks until the stream has ended.
     */
    void waitForStop();
}
