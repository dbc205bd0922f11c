/*
 * Interface a reader implements to expose a document page by page. Pages come from a
 * progress-reporting enumeration that starts at a given index, setProfile can change how they are
 * read, and close releases what the reader holds. The default methods build a bounded enumeration,
 * single-page access and empty meta data on top of the one abstract getPages.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcException;

import java.util.Collections;
import java.util.Map;

/**
 * A document read by a {@link com.inet.pdfc.plugin.interfaces.DocumentFactory}, which gives its pages.
 */
@InternalApi
public interface Document extends AutoCloseable {

    /**
     * The direction in which the text of a document runs.
     */
    public static enum TextOrientation {
        /** left to right, e.g. latin */
        LEFTTORIGHT,
        /** right to left, e.g. arabic or hebrew */
        RIGHTTOLEFT
    }

    /**
     * The direction of the text of this document.
     * @return the orientation
     */
    public TextOrientation getTextOrientation();

    /**
     * Sets the profile of the comparison, which can change how the document is read.
     * @param profile the profile
     */
    public void setProfile( IProfile profile );

    /**
     * Enumerates the pages of the document.
     * @param listener receives the progress, can be null
     * @param startPage the index of the first page to return
     * @return the enumeration
     */
    public EnumerationProgress getPages( DocumentProgressListener listener, int startPage );

    /**
     * Enumerates a number of pages of the document.
     * @param listener receives the progress, can be null
     * @param startPage the index of the first page to return
     * @param pageCount the number of pages to return, a negative value for all
     * @return the enumeration
     */
    public default EnumerationProgress<Page> getPages( DocumentProgressListener listener, int startPage, int pageCount ) {
        // The unbounded enumeration is fetched first. A negative count returns it unchanged; any
        // other count wraps it so it stops after pageCount pages.
        EnumerationProgress<Page> pages = getPages( listener, startPage );
        if( pageCount < 0 ) {
            return pages;
        }
        return new EnumerationProgress<Page>() {
            // Counts the pages handed out. hasMoreElements turns false once this reaches
            // pageCount, even if the source has more.
            private int count;

            @Override
            public boolean hasMoreElements() {
                return count < pageCount && pages.hasMoreElements();
            }

            @Override
            public Page nextElement() throws PdfcException {
                // The count rises before the source is read, so a page whose reading throws still
                // counts toward the limit.
                count++;
                return pages.nextElement();
            }

            @Override
            public double getProgress() {
                // Reports the larger of the source progress and the share of the limit reached.
                // For example, 3 of 5 pages gives at least 0.6 even if the source, measured
                // against the whole document, says 0.3. A limit of 0 reports 1 at once.
                return pageCount == 0 ? 1 : Math.max( pages.getProgress(), (double)count / pageCount );
            }
        };
    }

    /**
     * Returns a single page.
     * @param pageIndex the 0-based index of the page
     * @return the page or null if there is no such page
     * @throws PdfcException if the page can not be read
     */
    public default Page getPage( int pageIndex ) throws PdfcException {
        // Starts an enumeration at the index and takes only its first page. If the source has no
        // page there, the result is null.
        EnumerationProgress<Page> pages = getPages( null, pageIndex );
        return pages.hasMoreElements() ? pages.nextElement() : null;
    }

    /**
     * The number of pages as far as known without reading them all.
     * @return the estimated number of pages
     */
    public int getEstimatedPageNum();

    /**
     * The meta data of the document, like "title", "author" and "producer".
     * @return the values by lower case name, empty if the reader knows none
     */
    public default Map<String, String> getMetaData() {
        return Collections.emptyMap();
    }

    /**
     * Releases all resources of the document.
     */
    @Override
    public void close();
}
