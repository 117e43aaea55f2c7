package com.fentatra.base.util;

/**
 * A spinner on the console, turned by a daemon thread between start() and stop().
 */
public class BusyIndicator {
    private static final String FRAMES = "|/-\\";

    private volatile Thread thread;

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; thread == Thread.currentThread(); i++) {
                    System.out.print("\r" + FRAMES.charAt(i % FRAMES.length()) + "\r");
                    System.out.flush();
                    ThreadUtils.sleep(250);
                }
            }
        }, "BusyIndicator");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the spinner and erases it. Calling it again, or without start(), does nothing.
     */
    public synchronized void stop() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.out.print("\r \r");
            System.out.flush();
        }
    }
}
