package com.inet.pdfc.plugin.docxparser.document.elements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.layout.LayoutFactory;

/**
 * Interface for all document elements that can be rendered on a page of the document.
 */
public interface DocumentElement
{
    /**
     * @return true if this element is empty
     */
    public boolean isEmpty();

    /**
     * @return the parent of this element. If this element has no parent, return value is not defined (could also be null).
     */
    public DocumentElement getParent();

    /**
     * @return the {@link com.inet.pdfc.plugin.docxparser.layout.LayoutFactory LayoutFactory} implementation that renders this element
     */
    public LayoutFactory getLayout();

    /**
     * @return the Style of the element
     */
    public ParagraphSpacing getStyle();

    /**
     * @return whether this element should be rendered
     */
    public boolean isVisible();

    /**
     * @return a copy of this element
     */
    public DocumentElement copy();
}
