package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * Receives the progress of reading the pages of a {@link Document}.
 */
@InternalApi
public interface DocumentProgressListener {

    /**
     * Called while the pages are read.
     * @param progress the current progress
     */
    public void progress( double progress );
}
