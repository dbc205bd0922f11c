// Stand-in for the HTML engine of the maker's platform (no registry serves it): a view that paints through a ViewPainter.
package com.inet.html.views;

import com.inet.html.ViewPainter;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * A view whose painter decides whether it paints.
 */
public abstract class BoxView extends View {

    private final ViewPainter painter;

    /**
     * @param elem the element of the view
     * @param painter the painter or null to paint always
     */
    protected BoxView( Element elem, ViewPainter painter ) {
        super( elem );
        this.painter = painter;
    }

    /**
     * @return the painter or null
     */
    public ViewPainter getPainter() {
        return painter;
    }
}
