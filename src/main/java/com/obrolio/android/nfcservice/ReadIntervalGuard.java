/*
 * passed is volatile because run() sets it on its own thread while other threads poll isPassed(),
 * and getRemainingTime works from the start time that run() records.
 */
package com.obrolio.android.nfcservice;

/**
 * Blocks tag reads for an interval: run() (on its own thread) waits the interval and then marks
 * the guard passed. A new guard has passed, so the first tag is read at once.
 */
public class ReadIntervalGuard implements Runnable {

    volatile boolean passed = true;
    private int interval;
    /**
     * Stays 0 until run() first starts, which getRemainingTime treats as not started.
     */
    private long startTime;

    /**
     * @param interval milliseconds
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    /**
     * Milliseconds until the guard passes; 0 once it has passed or before it was started.
     */
    public long getRemainingTime() {
        if (passed || startTime == 0) {
            return 0;
        }
        // For example, started at 10000 with an interval of 3000, a call at 11500 gives 1500; max
        // keeps the result at 0 if the thread wakes late.
        return Math.max(0, startTime + interval - System.currentTimeMillis());
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and still passes the guard; the interrupt flag is
            // restored for the thread's owner.
            Thread.currentThread().interrupt();
        }
        passed = true;
    }
}
