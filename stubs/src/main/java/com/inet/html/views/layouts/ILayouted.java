// Stand-in for the HTML engine of the maker's platform (no registry serves it): a view that places its children with a Layout.
package com.inet.html.views.layouts;

/**
 * A view that places its children with a {@link Layout}.
 */
public interface ILayouted {

    /**
     * @return the layout of the children
     */
    Layout getLayout();
}
