package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.error.PdfcException;

/**
 * Enumeration over the pages of a document that also tells how far it has come.
 *
 * @param <T> the type of the pages
 */
@InternalApi
public interface EnumerationProgress<T extends Page> {

    /**
     * Whether there is a further page.
     * @return true if {@link #nextElement()} returns a page
     */
    public boolean hasMoreElements();

    /**
     * Reads the next page.
     * @return the page
     * @throws PdfcException if the page can not be read
     */
    public T nextElement() throws PdfcException;

    /**
     * The progress of the enumeration.
     * @return a value between 0 (nothing read) and 1 (all pages read)
     */
    public double getProgress();
}
