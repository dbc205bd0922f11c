/*
 * Paints a border of equal thickness on every side as a ring, filled with the component's
 * background color. The outer corners are rounded, and the inner edge is a square rectangle.
 */
package com.inet.pdfc.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A {@link Border} with rounded corners.
 * 
 */
public class RoundedBorder implements Border {

    /**
     * Holds the same thickness on all four sides. The same object is returned from getBorderInsets
     * and also sets the corner arc.
     */
    private Insets insets;

    public RoundedBorder( int thickness ) {
        super();
        insets = new Insets( thickness, thickness, thickness, thickness );
    }

    @Override
    public Insets getBorderInsets( Component c ) {
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        // Returns true because the ring is filled with a solid color.
        return true;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        Graphics2D g2 = ( Graphics2D ) g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // The corner arc equals the thickness. The ring always covers the area from 0,0 to
        // width,height.
        Area border = new Area( new RoundRectangle2D.Double( 0, 0, width, height, insets.left, insets.top ) );
        // With a thickness of 4 and a 50x20 component, the inner rectangle is at 4,4 and measures
        // 42x12, which leaves a 4-pixel ring once it is subtracted.
        Area inner = new Area( new Rectangle( insets.left, insets.top, width - insets.left - insets.right,
                height - insets.top - insets.bottom ) );
        border.subtract( inner );
        g2.setColor( c.getBackground() );
        g2.fill( border );
    }

}
