package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * An element that can be visited by a {@link Visitor}.
 */
@InternalApi
public interface Visitable {

    /**
     * Calls the visit method of the visitor that fits this element.
     * @param visitor the visitor
     */
    public void accept( Visitor visitor );
}
