package com.inet.pdfc.gui;

import com.inet.annotations.InternalApi;

/**
 * Something is able to show any kind of progress.
 */
@InternalApi
public interface ProgressDisplayer {

    /**
     * State of the progress bar.
     *
     * @see java.awt.Taskbar.State
     */
    @InternalApi
    public static enum State {
        /**
         * error status.
         */
        ERROR,
        /**
         * indeterminate status.
         */
        INDETERMINATE,
        /**
         * normal status.
         */
        NORMAL,
        /**
         * status off.
         */
        OFF,
    }

    /**
     * Set the value for the current progress.
     *
     * @param percentage the value for the bar filling
     * @param state the value for the bar status
     */
    void setCurrentProgress(float percentage, State state);
}
