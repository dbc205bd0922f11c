package com.inet.pdfc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.beans.ConstructorProperties;

import javax.swing.border.LineBorder;

/**
 * A variant of {@link LineBorder} that fills the border area as a shape, optionally with rounded corners.
 * 
 */
final class RoundedBorder2 extends LineBorder {

    /**
     * Creates a line border with the specified {@code color}, {@code thickness}, and corner shape.
     * 
     * @param color
     *            the color of the border
     * @param thickness
     *            the thickness of the border
     * @param roundedCorners
     *            pass True for rounded corners.
     */
    @ConstructorProperties( { "lineColor", "thickness", "roundedCorners" } )
    RoundedBorder2( final Color color, final int thickness, final boolean roundedCorners ) {
        super( color, thickness, roundedCorners );
    }

    @Override
    public void paintBorder( final Component component, final Graphics g, final int x, final int y, final int width,
            final int height ) {
        // Nothing is painted for a zero or negative thickness or for a non-2D Graphics.
        if( thickness <= 0 || !( g instanceof Graphics2D ) ) {
            return;
        }
        Graphics2D g2d = (Graphics2D)g;
        Color oldColor = g2d.getColor();
        g2d.setColor( this.lineColor );

        // The inner shape is inset by the thickness on every side, so it is 2×thickness smaller in
        // width and height.
        int offs = thickness;
        int size = offs + offs;
        RectangularShape outer;
        RectangularShape inner;
        if( roundedCorners ) {
            // For thickness 1: size 2, arc 1+2+3 = 6. Outer and inner shapes use the same arc.
            int arc = thickness + size + 3;
            outer = new RoundRectangle2D.Float( x, y, width, height, arc, arc );
            inner = new RoundRectangle2D.Float( x + offs, y + offs, width - size, height - size, arc, arc );
        } else {
            outer = new Rectangle2D.Float( x, y, width, height );
            inner = new Rectangle2D.Float( x + offs, y + offs, width - size, height - size );
        }
        // Even-odd winding turns the inner shape into a hole, so only the ring between the two
        // shapes is filled.
        Path2D path = new Path2D.Float( Path2D.WIND_EVEN_ODD );
        path.append( outer, false );
        path.append( inner, false );
        g2d.fill( path );

        // Restores the caller's colour so later painting on the same Graphics is unaffected.
        g2d.setColor( oldColor );
    }

}
