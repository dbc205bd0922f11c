package com.inet.pdfc.work;

/**
 * A controller which controls a thread to run a comparison. It controls info if the comparison is running or if it is
 * canceled.
 */
public interface WorkController {

    /**
     * Checks if the comparison is running
     *
     * @return true if the thread is running. False if the future is completed or if there is no future anymore
     */
    boolean isRunning();

    /**
     * Starts the comparison.
     */
    void startComparison();

    /**
     * Cancels the running comparison.
     */
    void cancel();

    /**
     * Checks if the comparison was canceled
     *
     * @return true if the comparison was canceled
     */
    boolean isCancelled();
}
