package com.inet.pdfc.work;

/**
 * WorkController definition
 */
public interface WorkController {

    /**
     * start the worker
     */
    void start();

    /**
     * stop the worker
     */
    void stop();

    /**
     * @return true if the worker is running
     */
    boolean isRunning();

    /**
     * @return true if the worker canceled
     */
    boolean isCanceled();
}
