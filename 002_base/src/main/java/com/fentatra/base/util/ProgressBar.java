package com.fentatra.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A console progress bar over a total number of bytes. Several jobs may share one bar: each reports its own
 * cumulative count and the bar shows their sum.
 */
public class ProgressBar {
    private static final int WIDTH = 50;

    private final long total;
    private final Map<Object, Long> doneByJob = new HashMap<Object, Long>();
    private int shownPercent = -1;

    public ProgressBar(long total) {
        this.total = total;
    }

    /**
     * @param done  The bytes this job has transferred so far.
     * @param jobId The job (null for a bar used by a single stream).
     */
    public synchronized void update(long done, Object jobId) {
        doneByJob.put(jobId, done);
        long sum = 0;
        for (long d : doneByJob.values()) {
            sum += d;
        }
        int percent = total <= 0 ? 100 : (int) Math.min(100, sum * 100 / total);
        if (percent != shownPercent) {
            shownPercent = percent;
            int filled = percent * WIDTH / 100;
            System.out.print("\r[" + StringUtils.trimOrPad("", filled, '=') + StringUtils.trimOrPad("", WIDTH - filled, ' ') + "] " + percent + "%");
            System.out.flush();
        }
    }

    /**
     * Erases the bar. Calling it again does nothing.
     */
    public synchronized void clear() {
        if (shownPercent >= 0) {
            System.out.print("\r" + StringUtils.trimOrPad("", WIDTH + 8, ' ') + "\r");
            System.out.flush();
            shownPercent = -1;
        }
    }
}
