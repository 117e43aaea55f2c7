package com.fentatra.base.logs;

/**
 * Logs read on their own daemon thread: init, then poll as long as the stream runs, then finish; cleanup always
 * comes last. An exception from init, poll or finish ends the stream and goes to the listener's onException.
 */
public abstract class AsyncLogs implements Logs {
    private final String threadName;
    private volatile boolean running;
    private volatile Thread thread;

    protected AsyncLogs(String threadName) {
        this.threadName = threadName;
    }

    protected abstract void init(boolean tail, LogsListener logsListener) throws Exception;

    /**
     * Reads what is new. Called again while isRunning(); it calls stop() itself when there is nothing more to read.
     */
    protected abstract void poll(boolean tail, LogsListener logsListener) throws Exception;

    protected abstract void finish(boolean tail, LogsListener logsListener) throws Exception;

    protected abstract void cleanup(boolean tail, LogsListener logsListener);

    protected boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void start(final boolean tail, final LogsListener logsListener) {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    init(tail, logsListener);
                    while (running) {
                        poll(tail, logsListener);
                    }
                    finish(tail, logsListener);
                } catch (Exception e) {
                    running = false;
                    logsListener.onException(e);
                } finally {
                    running = false;
                    cleanup(tail, logsListener);
                }
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        running = false;
    }

    /**
     * Returns at once if the stream was never started, or when called on the stream's own thread.
     */
    @Override
    public void waitForStop() {
        Thread t = thread;
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
