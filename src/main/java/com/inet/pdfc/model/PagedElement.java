package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * An element that is located on a page of a document.
 */
@InternalApi
public interface PagedElement extends HasBounds {

    /**
     * The index of the page on which this element is located.
     * @return the 0-based page index
     */
    public int getPageIndex();

    /**
     * The type of the element.
     * @return the type
     */
    public ElementType getType();

    /**
     * A short human readable description of the element, e.g. the text.
     * @return the label, can be <code>null</code>
     */
    public String getLabel();
}
