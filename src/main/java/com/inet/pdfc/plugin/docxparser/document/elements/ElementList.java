/*
 * Wraps a list of document elements anchored at the top or bottom of a page, with a vertical
 * offset fixed from the page properties at construction. isEmpty treats the list as empty when it
 * contains only empty paragraphs. copy duplicates the elements through
 * DocxConversionUtils.collectElementValues.
 */
package com.inet.pdfc.plugin.docxparser.document.elements;

import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;

import java.util.List;

public class ElementList {
    
    private int offset;
    private boolean atStart;
    private List<DocumentElement> elements;
    
    /**
     * The copying constructor for {@link ElementList#copy()}.
     */
    private ElementList() {
        
    }
    
    /**
     * Top lists start at the header margin. Bottom lists start at page height minus footer margin;
     * for example, height 842 and footer margin 36 give an offset of 806.
     */
    public ElementList(List<DocumentElement> elements, PageProperties view, boolean atStart) {
        this.elements = elements;
        this.atStart = atStart;
        if (atStart) {
            this.offset = view.getHeaderMargin();
        } else {
            this.offset = view.getPageHeight() - view.getFooterMargin();
        }
    }
    
    public List<DocumentElement> getElements() {
        return elements;
    }
    
    /**
     * A null list or one holding only empty Paragraphs counts as empty. Any element that is not a
     * Paragraph counts as content right away, without being inspected.
     */
    public boolean isEmpty() {
        if (elements == null) {
            return true;
        }
        for (DocumentElement element : elements) {
            if (element instanceof Paragraph) {
                if (!((Paragraph) element).isEmpty()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
    
    public ElementList copy() {
        ElementList result = new ElementList();
        result.atStart = this.atStart;
        result.offset = this.offset;
        // A null element list stays null in the copy.
        if (this.elements != null) {
            result.elements = DocxConversionUtils.collectElementValues(this.elements);
        }
        return result;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
