package com.inet.lib.ui.progress;

import javax.swing.DefaultBoundedRangeModel;

/**
 * Base implementation of a {@link ProgressModel}.
 */
class DefaultProgressModel extends DefaultBoundedRangeModel implements ProgressModel {

    /**
     * Null until the first setMessage.
     */
    private String msg;

    /** Get the current message */
    @Override
    public String getMessage() {
        return msg;
    }
    /**
     * Unlike setValue, this fires no change event; callers must refresh the view themselves.
     */
    @Override
    public void setMessage( String msg ) {
        this.msg = msg;
    }
}
