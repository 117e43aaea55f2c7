/*
 * Shared Logs implementation with no output, returned by getAppLogs for images that do not use
 * CloudWatch logs.
 */
package com.fentatra.client.core.internal.platform.local;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;

public enum NoOpLogs implements Logs {
    INSTANCE;

    @Override
    public void start(boolean tail, LogsListener logsListener) {
    }

    @Override
    public void waitForStop() {
    }

    @Override
    public void stop() {
    }
}
