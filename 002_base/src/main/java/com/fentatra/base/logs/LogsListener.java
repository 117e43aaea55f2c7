package com.fentatra.base.logs;

/**
 * Receives the lines of a Logs stream, by level, and its failures.
 */
public interface LogsListener {
    void onTraceLine(String line);

    void onDebugLine(String line);

    void onInfoLine(String line);

    void onWarnLine(String line);

    void onErrorLine(String line);

    void onException(Exception e);
}
