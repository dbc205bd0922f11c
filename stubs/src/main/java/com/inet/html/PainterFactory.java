// Stand-in for the HTML engine of the maker's platform (no registry serves it): the source of the painters of the HTML views.
package com.inet.html;

/**
 * Creates the painter of each view.
 */
public interface PainterFactory {

    /**
     * @return a new painter
     */
    ViewPainter createInstance();
}
