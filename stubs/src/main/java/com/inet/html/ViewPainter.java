// Stand-in for the HTML engine of the maker's platform (no registry serves it): the painter that decides whether a view paints.
package com.inet.html;

import java.awt.Graphics;
import java.awt.Shape;

/**
 * Called before a view paints itself.
 */
public interface ViewPainter {

    /**
     * @param g the graphics
     * @param a the area of the view
     * @return true if the view is painted
     */
    boolean paint( Graphics g, Shape a );
}
