/*
 * Drives AsyncLogs with a subclass that records each lifecycle call and the thread it ran on,
 * checking the init, poll, finish, cleanup order with and without tailing, what happens when poll
 * throws, and that waitForStop returns when never started.
 */
package com.fentatra.base.logs;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AsyncLogsTest {
    /**
     * Records the lifecycle calls; like SerialPortFileLogs, poll stops by itself when not tailing.
     */
    static class RecordingLogs extends AsyncLogs {
        /**
         * Synchronized because the logs thread appends while the test thread later reads.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        private final String failIn;

        RecordingLogs(String failIn) {
            super("test Logs");
            this.failIn = failIn;
        }

        /**
         * The thread name shows each step runs on the thread named by the constructor, not on the
         * test thread.
         */
        private void call(String name) throws Exception {
            calls.add(name + ":" + Thread.currentThread().getName());
            if (name.equals(failIn)) {
                throw new Exception("broken " + name);
            }
        }

        @Override
        protected void init(boolean tail, LogsListener listener) throws Exception {
            call("init");
        }

        @Override
        protected void poll(boolean tail, LogsListener listener) throws Exception {
            call("poll");
            // Without tail, poll stops after one call; with tail, init plus three polls makes four
            // entries, the first count above 3, and stops.
            if (!tail || calls.size() > 3) {
                stop();
            }
        }

        @Override
        protected void finish(boolean tail, LogsListener listener) throws Exception {
            call("finish");
        }

        @Override
        protected void cleanup(boolean tail, LogsListener listener) {
            // Recorded without the thread name and never failing.
            calls.add("cleanup");
        }
    }

    static class Listener implements LogsListener {
        final List<Exception> exceptions = new ArrayList<>();
        private final Logs logs;

        Listener(Logs logs) {
            this.logs = logs;
        }

        public void onTraceLine(String line) {
        }

        public void onDebugLine(String line) {
        }

        public void onInfoLine(String line) {
        }

        public void onWarnLine(String line) {
        }

        public void onErrorLine(String line) {
        }

        /**
         * Stops the logs, then keeps the exception for the test to inspect.
         */
        public void onException(Exception e) {
            // as LogsUtils does
            logs.stop();
            exceptions.add(e);
        }
    }

    @Test
    void runsInitPollFinishCleanupOnItsOwnThread() {
        RecordingLogs once = new RecordingLogs(null);
        once.start(false, new Listener(once));
        once.waitForStop();
        // Without tail there is one of each, in this order, each recorded call made on the logs
        // thread.
        assertEquals(java.util.Arrays.asList("init:test Logs", "poll:test Logs", "finish:test Logs", "cleanup"), once.calls);

        RecordingLogs tail = new RecordingLogs(null);
        tail.start(true, new Listener(tail));
        tail.waitForStop();
        assertEquals(java.util.Arrays.asList("init:test Logs", "poll:test Logs", "poll:test Logs", "poll:test Logs", "finish:test Logs", "cleanup"), tail.calls);
    }

    @Test
    void exceptionEndsTheStreamAndReachesTheListener() {
        RecordingLogs logs = new RecordingLogs("poll");
        Listener listener = new Listener(logs);
        logs.start(true, listener);
        logs.waitForStop();
        // A failing poll skips finish but cleanup still runs, and the exception reaches the
        // listener.
        assertEquals(java.util.Arrays.asList("init:test Logs", "poll:test Logs", "cleanup"), logs.calls);
        assertEquals("broken poll", listener.exceptions.get(0).getMessage());
    }

    @Test
    void waitForStopReturnsWhenNeverStarted() {
        // Must return at once rather than wait for a thread that never started.
        new RecordingLogs(null).waitForStop();
    }
}
