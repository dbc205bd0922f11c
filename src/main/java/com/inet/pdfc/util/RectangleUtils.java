package com.inet.pdfc.util;

import com.inet.pdfc.generator.model.forms.LineElement;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Rectangle utility class
 */
public class RectangleUtils {

    /**
     * Scale the rectangle with factor
     *
     * @param factor the scaling factor
     * @param rect the rectangle
     */
    public static Rectangle scale( double factor, Rectangle rect ) {
        // getBounds() returns a new Rectangle, so the caller's rectangle is not changed. Each
        // field is rounded on its own, so edges can drift: x=1, width=1, factor 1.5 gives x=2,
        // width=2, a right edge of 4 instead of 3.
        Rectangle r = rect.getBounds();
        r.x = (int)Math.round( r.x * factor );
        r.y = (int)Math.round( r.y * factor );
        r.width = (int)Math.round( r.width * factor );
        r.height = (int)Math.round( r.height * factor );
        return r;
    }

    /**
     * Scale a rectangle with dedicated x and y scaling factors.
     *
     * @param fx the x scale factor
     * @param fy the y scale factor
     * @param rect the rectangle
     * @return the scaled rectangle
     */
    public static Rectangle scaleXY( double fx, double fy, Rectangle rect ) {
        Rectangle r = rect.getBounds();
        // Unlike scale(), this truncates toward zero: x=3 with fx=0.3 gives 0, not 1.
        r.x = (int)( r.x * fx );
        r.y = (int)( r.y * fy );
        r.width = (int)( r.width * fx );
        r.height = (int)( r.height * fy );
        return r;
    }

    /**
     * get the bounds of an element
     *
     * @param element the element
     * @return the bounds
     */
    public static Rectangle getElementBounds( PagedElement element ) {
        if( element == null ) {
            return null;
        }
        return RectangleUtils.toIntRectangle( element.getBounds() );
    }

    /**
     * Round a double rectangle to an integer rectangle.
     *
     * @param rect the input rectangle
     * @return the integer rectangle
     */
    public static Rectangle toIntRectangle( final Rectangle2D rect ) {
        // The cast truncates toward zero, so -2.5 becomes -2. The far edge is rounded up with
        // ceil. Example: x=1.2, width=3.5 gives x=1, width=ceil(4.7)-1=4.
        final int x = (int)getMinX( rect );
        final int y = (int)getMinY( rect );
        final int width = (int)Math.ceil( getMaxXOrX( rect ) );
        final int height = (int)Math.ceil( getMaxYOrY( rect ) );
        // A negative width or height is normalized first: x=10, width=-5 gives x=5, width=5.
        return new Rectangle( x, y, width - x, height - y );
    }

    /**
     * Get the MaxX point of the rectangle but only when the rectangle width is positiv.
     * <p>
     * In other cases the X position is return.
     *
     * @param rect the rectangle
     */
    public static double getMaxXOrX( Rectangle2D rect ) {
        // For a negative width getMaxX() is left of getX(), so this always returns the larger
        // edge.
        return rect.getWidth() > 0 ? rect.getMaxX() : rect.getX();
    }

    /**
     * Get the MaxY point of the rectangle but only when the rectangle height is positiv.
     * <p>
     * In other cases the Y position is return.
     *
     * @param rect the rectangle
     */
    public static double getMaxYOrY( Rectangle2D rect ) {
        return rect.getHeight() > 0 ? rect.getMaxY() : rect.getY();
    }

    /**
     * Get minimum X position of rectangle other than {@link Rectangle2D#getMinX()}.
     * <p>
     * It return the {@link Rectangle2D#getMaxX()} if the width is below zero.
     *
     * @param rect the rectangle
     */
    public static double getMinX( Rectangle2D rect ) {
        // For a negative width, getMaxX() is x+width, which is the left edge.
        return rect.getWidth() < 0 ? rect.getMaxX() : rect.getX();
    }

    /**
     * Get minimum Y position of rectangle other than {@link Rectangle2D#getMinY()}.
     * <p>
     * It return the {@link Rectangle2D#getMaxY()} if the height is below zero.
     *
     * @param rect the rectangle
     */
    public static double getMinY( Rectangle2D rect ) {
        return rect.getHeight() < 0 ? rect.getMaxY() : rect.getY();
    }

    /**
     * Union of 2 rectangles.
     * <p>
     * The width is always positive. If the height of the first rectangle is negative, the result has a negative height
     * and its y position is the bottom edge.
     *
     * @return the union rectangle
     * @see Rectangle#union(Rectangle)
     */
    public static Rectangle2D.Double union( Rectangle2D.Double r1, Rectangle2D.Double r2 ) {
        // The edges are normalized, so mixed signs still give the outer box: r1=(0,10,5,-10) and
        // r2=(2,0,5,3) give x 0..7, y 0..10.
        double x1 = Math.min( getMinX( r1 ), getMinX( r2 ) );
        double y1 = Math.min( getMinY( r1 ), getMinY( r2 ) );
        double x2 = Math.max( getMaxXOrX( r1 ), getMaxXOrX( r2 ) );
        double y2 = Math.max( getMaxYOrY( r1 ), getMaxYOrY( r2 ) );
        // Only r1 decides the sign of the result. With the example above it is (0,10,7,-10), so y
        // is the bottom edge.
        if( r1.getHeight() < 0 ) {
            return new Rectangle2D.Double( x1, y2, x2 - x1, y1 - y2 );
        }
        return new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
    }

    /**
     * Get the element bounds needed to draw the element.
     *
     * @param element the element
     * @return the element bounds
     */
    public static Rectangle getDrawBounds( PagedElement element ) {
        if( element == null ) {
            return null;
        }
        // The element is non-null here, so its getBounds() must not return null.
        Rectangle rect = getElementBounds( element );
        if( element instanceof LineElement ) {
            int strokeWidth = 1;
            if( ((LineElement)element).getStroke() != null ) {
                // treat width below 1 as 1
                strokeWidth = Math.max( 1, Math.round( ((LineElement)element).getStroke().getLineWidth() ) );
            }
            // The line is centered on its coordinate. Stroke 1 gives offset 0 and height 1, stroke
            // 2 gives offset 1 and height 2, stroke 3 gives offset 1 and height 2, stroke 4 gives
            // offset 2 and height 3.
            if( element.getType() == ElementType.LineHorizontal ) {
                rect.y -= strokeWidth / 2;
                rect.height = strokeWidth - (strokeWidth / 2) + (strokeWidth + 1) % 2;
            }
            if( element.getType() == ElementType.LineVertical ) {
                rect.x -= strokeWidth / 2;
                rect.width = strokeWidth - (strokeWidth / 2) + (strokeWidth + 1) % 2;
            }
        }
        // A zero width or height would be empty, so it is made at least one pixel.
        if( rect.width == 0 ) {
            rect.width = 1;
        }
        if( rect.height == 0 ) {
            rect.height = 1;
        }
        return rect;
    }

    /**
     * Converts a {@link Rectangle2D} to a {@link Rectangle2D.Float}
     *
     * @return the converted {@link java.awt.geom.Rectangle2D.Float}.
     */
    public static Rectangle2D.Float toFloatRectangle( Rectangle2D rectangle ) {
        // This returns the same instance, so changes to the result also change the argument.
        if( rectangle instanceof Rectangle2D.Float ) {
            return (Rectangle2D.Float)rectangle;
        }
        // Converting from double to float can lose precision for large coordinates.
        return new Rectangle2D.Float( (float)rectangle.getX(), (float)rectangle.getY(), (float)rectangle.getWidth(), (float)rectangle.getHeight() );
    }

    /**
     * Intersection test of two rectangles which also handles rectangles with a negative width or height.
     *
     * @param r1 first rectangle to check
     * @param r2 second rectangle to check
     * @return <code>true</code> if the rectangles intersect
     */
    public static boolean isDisjoint( Rectangle r1, Rectangle r2 ) {
        if( r1.width < 0 || r1.height < 0 ) {
            // Only the local reference is replaced, so the caller's rectangles are never changed.
            r1 = RectangleUtils.toIntRectangle( r1 );
        }
        if( r2.width < 0 || r2.height < 0 ) {
            r2 = RectangleUtils.toIntRectangle( r2 );
        }
        int tw = r1.width;
        int th = r1.height;
        int rw = r2.width;
        int rh = r2.height;
        int x = r1.x;
        int y = r1.y;
        int rx = r2.x;
        int ry = r2.y;
        // From here on, rw, rh, tw and th hold the far edges and no longer the sizes.
        rw += rx;
        rh += ry;
        tw += x;
        th += y;
        //      overflow || intersect
        return ((rw < rx || rw > x) && (rh < ry || rh > y) && (tw < x || tw > rx) && (th < y || th > ry));
    }

}
