package com.inet.report.font;

import com.inet.lib.collections.IntStack;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;

/**
 * Renderer of an element
 */
public abstract class ElementRenderer {

    /**
     * Write a text.
     * 
     * @param text The text to write
     * @param alignment The alignment
     * @param size The size
     * @param style The style
     * @param color The color
     * @param flags Additional flags
     */
    public abstract void writeText( String text, String alignment, int size, int style, int color, int flags );

    /**
     * Write an element on the print device.
     * 
     * @param element The element to write.
     * @param addinfo Context info
     * @throws LayoutOverflowException if an element doesn't fit on the page
     * @throws ReportException2 if executing logic or an error in the formula
     */
    public abstract void writeElement( LineBreaker element, ReportEngine2 addinfo )
            throws LayoutOverflowException,
            ReportException2;

    /**
     * Returns true, if the output is finished.
     * 
     * @return true, if the output is finished.
     */
    public abstract boolean isFinished();

    /**
     * Write an element on the print device. And add a title with the content.
     * 
     * @param element the element to write.
     * @param addinfo context info
     * @param title the title to add
     * @throws LayoutOverflowException if an element doesn't fit on the page
     * @throws ReportException2 if executing logic or an error in the formula
     */
    public abstract void writeElementTitled( LineBreaker element, ReportEngine2 addinfo, String title )
            throws LayoutOverflowException,
            ReportException2;

    /**
     * Return for section header paragraphs the corresponding paragraph, line and style.
     * 
     * @return the paragraph, line and style as IntStack or null if this is not supported.
     */
    public IntStack getHeaderInfo() {
        // This is the default for renderers without section header support. Callers must treat
        // null as unsupported rather than as an empty result; renderers that track headers
        // override this.
        return null;
    }

    /**
     * Return for section footer paragraphs the corresponding a paragraph, line and style.
     * 
     * @return the paragraph, line and style as IntStack or null if this is not supported.
     */
    public IntStack getFooterInfo() {
        // Same contract as getHeaderInfo: null means this renderer does not report footer
        // paragraphs. The bookmark, flush and close2 hooks likewise do nothing unless a subclass
        // overrides them.
        return null;
    }

    /**
     * Event for a bookmark.
     * 
     * @param bookmarkinfo The bookmark information.
     */
    @SuppressWarnings("unused")
    public void addBookmark( IntStack bookmarkinfo ) {
        // do nothing by default
    }

    /**
     * Event for a missing bookmark.
     * 
     * @param bookmarkinfo The bookmark information.
     */
    @SuppressWarnings("unused")
    public void removeBookmark( IntStack bookmarkinfo ) {
        // by default do nothing
    }

    /**
     * Flushes the stream of the current output
     */
    public void flush() {
        // by default do nothing
    }

    /**
     * Close the output
     */
    public void close2() {
        // by default do nothing
    }
}
