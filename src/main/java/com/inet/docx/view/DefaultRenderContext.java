/*
 * Supplies document and page properties, the context type and page numbers to rendering. A counter
 * raised by addPages is added to all three page numbers, so one context can be advanced page by
 * page without being rebuilt.
 */
package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;

public class DefaultRenderContext implements RenderContext {

    private DocumentProperties documentProperties;

    private PageProperties defaultPageProperties;

    /**
     * Counts the pages added since construction. It is added by every page number getter.
     */
    private int counter;

    private int inSectionPageNumber ;

    private int displayPageNumber;

    private int totalPageNumber;

    private RenderContext.CONTEXT_TYPE contextType;

    /**
     *
     * @param documentProperties document properties
     * @param defaultPageProperties default page properties if none is explicit defined on page layout
     * @param sourceContext Parent {@link RenderContext}
     */
    public DefaultRenderContext( DocumentProperties documentProperties, PageProperties defaultPageProperties, RenderContext sourceContext, CONTEXT_TYPE contextType ) {
        // Copies the parent's page numbers as they are at this moment, including the parent's own
        // counter. Later changes to the parent do not reach this context.
        this( documentProperties, defaultPageProperties, sourceContext.getInSectionPageNumber(), sourceContext.getDisplayPageNumber(), sourceContext.getTotalPageNumber(), contextType );
    }

    public DefaultRenderContext( DocumentProperties documentProperties, PageProperties defaultPageProperties, int inSectionPageNumber, int displayPageNumber, int totalPageNumber, CONTEXT_TYPE contextType ) {
        this.documentProperties = documentProperties;
        this.defaultPageProperties = defaultPageProperties;
        this.inSectionPageNumber = inSectionPageNumber;
        this.displayPageNumber = displayPageNumber;
        this.totalPageNumber = totalPageNumber;
        this.contextType = contextType;
    }

    @Override
    public DocumentProperties getDocumentProperties() {
        return documentProperties;
    }

    /**
     * Always returns the default page properties given at construction.
     */
    @Override
    public PageProperties getPageLayout() {
        return defaultPageProperties;
    }

    @Override
    public int getDisplayPageNumber() {
        // For example, displayPageNumber 4 after addPages(2) reports 6. The base values never
        // change.
        return displayPageNumber + counter;
    }

    @Override
    public int getInSectionPageNumber() {
        return inSectionPageNumber + counter;
    }

    @Override
    public int getTotalPageNumber() {
        return totalPageNumber + counter;
    }


    /**
     * Negative counts move the numbers back, and no range is checked.
     */
    public void addPages( int pages ) {
        counter += pages;
    }

    @Override
    public String toString() {
        return "DefaultRenderContext{" +
                "documentProperties=" + documentProperties +
                ", defaultPageProperties=" + defaultPageProperties +
                ", counter=" + counter +
                ", inSectionPageNumber=" + inSectionPageNumber +
                ", displayPageNumber=" + displayPageNumber +
                ", totalPageNumber=" + totalPageNumber +
                '}';
    }

    @Override
    public CONTEXT_TYPE getContextType() {
        return contextType;
    }

}
