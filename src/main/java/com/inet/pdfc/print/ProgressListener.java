package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;

/**
 * Listener for the progress of an export of a {@link PrintToX}.
 */
@InternalApi
public interface ProgressListener
{
    /**
     * A new page of the result document was started.
     *
     * @param pageNumber the physical page number, based to 0. This is the page number inside the result document.
     * @param pageCount the number of pages in the exported document.
     * @param documentPageNumber the number of the page inside the original document.
     * @param documentPageCount the number of the pages in the original document.
     */
    public void onNextPage( int pageNumber, int pageCount, int documentPageNumber, int documentPageCount );

    /**
     * The export is finished.
     */
    public void onFinish();
}
