package com.inet.lib.ui.progress;

/**
 * Callback for progress information. See {@link AbstractProgressTask} for using a listener within a task.
 */
public interface ProgressListener {

    /**
     * Message text.
     * @param msg 
     */
    void onMessage( String msg );

    /**
     * Percentage 0-100.
     * @param per 
     */
    void onProgress( int per );

}
