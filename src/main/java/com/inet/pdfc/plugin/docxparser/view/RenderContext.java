/*
 * Declares what rendering code can query while laying out elements: fresh element ids, the owning
 * document, page properties, the three page numbers and a scope. The nested scope enum records
 * whether content in that scope may be split across pages.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;

/**
 * Context object that holds information necessary to properly render elements
 * in a document.
 */
public interface RenderContext {

    /**
     * Retrieve the next element id.
     *
     * @return new, unused element id
     */
    public ElementID nextElementId();

    /**
     * Get a link the parent document.
     *
     * @return document
     */
    public DocumentContext getDocument();

    /**
     * Return the basic page properties.
     *
     * @return page properties as {@link PageProperties}
     */
    public PageProperties getPageProperties();

    /**
     * Get the current overall page number.
     *
     * @return the page number in the document
     */
    public int getDisplayPageNumber();

    /**
     * Get the current section page number.
     *
     * @return the relative page number
     */
    public int getInSectionPageNumber();

    /**
     * Get the total number of pages in the document.
     *
     * @return the page number
     */
    public int getTotalPageNumber();

    /**
     * @return the current scope of this context
     */
    public RenderScope getScope();
    
    /**
     * page and keepTogetherCheck allow page breaks; tableCell, textBox and headerFooter do not.
     */
    public enum RenderScope{
        page(true), 
        tableCell(false),
        textBox(false),
        headerFooter(false),
        keepTogetherCheck(true);
        
        private boolean pageBreakable;

        private RenderScope(boolean isPageBreakable) {
            this.pageBreakable = isPageBreakable;
        }

        public boolean isPageBreakable() {
            return pageBreakable;
        }
    }
}
