/*
 * Keeps the pages of a document in the page cache while a writer makes them, and only once they
 * are finished writes them in page order to one stream, empties the cache and closes the stream if
 * asked to.
 */
package com.inet.report.output;

import com.inet.report.cache3.CachedPages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A document output that writes the finished document into a stream. The pages are kept until
 * {@link #finishPages()}, because a writer may still change them (for example to sign the document).
 */
public class DocumentOutputStream extends CachedPages implements DocumentOutput {

    private final OutputStream out;

    private final boolean close;

    /**
     * Creates an output on a stream.
     * @param out the stream
     * @param close whether the stream is closed when the pages are finished
     */
    public DocumentOutputStream( OutputStream out, boolean close ) {
        this.out = out;
        this.close = close;
    }

    @Override
    public void setGroupTree( byte[] data ) {
        // a written document holds no group tree
    }

    @Override
    public void finishPages() {
        super.finishPages();
        try {
            // Page numbers start at 1, so the loop runs up to the page count inclusive.
            for( int i = 1; i <= getPageCount(); i++ ) {
                out.write( getPageData( i ) );
            }
            out.flush();
            // The cache is emptied only after all pages are written and flushed; a failing write
            // leaves as an UncheckedIOException with the pages still cached and the stream open.
            clear();
            if( close ) {
                out.close();
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }
}
