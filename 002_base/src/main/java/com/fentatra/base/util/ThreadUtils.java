package com.fentatra.base.util;

/**
 * Thread-related utilities.
 */
public class ThreadUtils {
    /**
     * Prevents instantiation.
     */
    private ThreadUtils() {
    }

    /**
     * Sleeps the current thread for the specified amount of time. Interruptions are ignored.
     *
     * @param amount The amount of time to sleep.
     */
    public static void sleep(long amount) {
        try {
            // Thread.sleep clears the interrupt flag when it throws, and it is not restored, so
            // callers can't see the interruption. A negative amount still throws
            // IllegalArgumentException.
            Thread.sleep(amount);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Runs the specified runnable in a separate daemon thread, without waiting for it to finish.
     *
     * @param runnable The runnable
     */
    public static void runAsync(Runnable runnable) {
        runAsyncDelayed(0, runnable);
    }

    /**
     * Runs the specified runnable in a separate daemon thread, without waiting for it to finish. The specified delay
     * (in milliseconds) will pass before execution of the thread actually starts.
     *
     * @param delayMillis The number of milliseconds to wait before actually executing.
     * @param runnable    The runnable to execute.
     */
    public static void runAsyncDelayed(final long delayMillis, final Runnable runnable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(delayMillis);
                runnable.run();
            }
        });
        // A daemon thread doesn't keep the JVM alive, so work still pending at exit is dropped.
        thread.setDaemon(true);
        thread.start();
    }
}
