package com.inet.lib.ui.progress;

import javax.swing.BoundedRangeModel;

/**
 * Basic interface a progress data model.
 */

public interface ProgressModel extends BoundedRangeModel {

    /**
     * Get the message
     * 
     * @return the current message
     */
    public String getMessage();

    /**
     * Set the message
     * 
     * @param msg the message
     */
    public void setMessage( String msg );
}
