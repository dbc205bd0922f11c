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

final class RoundedLineBorder extends LineBorder {

    /**
     * Names the constructor arguments for bean persistence, matching the LineBorder properties.
     */
    @ConstructorProperties({ "lineColor", "thickness", "roundedCorners" })
    RoundedLineBorder( Color color, int thickness, boolean roundedCorners ) {
        super( color, thickness, roundedCorners );
    }

    /**
     * Paints the border for the specified component with the specified position
     * and size.
     * 
     * @param c the component for which this border is being painted
     * @param g the paint graphics
     * @param x the x position of the painted border
     * @param y the y position of the painted border
     * @param width the width of the painted border
     * @param height the height of the painted border
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        // Paints nothing when the thickness is 0 or less, or when the graphics is not a
        // Graphics2D.
        if( this.thickness > 0 && g instanceof Graphics2D ) {
            Graphics2D g2d = ( Graphics2D ) g;
            // The caller's color is restored afterwards.
            Color oldColor = g2d.getColor();
            g2d.setColor( this.lineColor );
            int td = 2 * this.thickness;
            RectangularShape outer;
            RectangularShape inner;
            if( this.roundedCorners ) {
                // Corner diameter is 3 × thickness + 3, so thickness 1 gives 6. The inner shape
                // uses the same arc.
                int od = this.thickness + td + 3;
                outer = new RoundRectangle2D.Float( x, y, width, height, od, od );
                inner = new RoundRectangle2D.Float( x + this.thickness, y + this.thickness, width - td, height - td, od, od );
            } else {
                outer = new Rectangle2D.Float( x, y, width, height );
                inner = new Rectangle2D.Float( x + this.thickness, y + this.thickness, width - td, height - td );
            }

            // Even-odd winding fills only the band between outer and inner and leaves the inside
            // unpainted. The inner shape is inset by the thickness on every side, hence the 2 ×
            // thickness reduction.
            Path2D path = new Path2D.Float( Path2D.WIND_EVEN_ODD );
            path.append( outer, false );
            path.append( inner, false );
            g2d.fill( path );
            g2d.setColor( oldColor );
        }
    }
}
