package com.inet.lib.widget.shape;

import java.awt.Polygon;

/**
 * This Polygon class is for drawing a simple polygon shaped as arrow. The
 * direction of the arrow, its size and its offset are changeable at any time.
 */

public class ArrowPolygon extends Polygon {

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_LEFT = 1;

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_RIGHT = 2;

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_DOWN = 3;

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_UP = 4;

    /**
     * Corner coordinates of the triangle, three each. After computePoints they already include the
     * offset.
     */
    private int[] arrowX;

    private int[] arrowY;

    private int width;

    private int height;

    private int offsetX;

    private int offsetY;

    private int direction;

    /**
     * Default constructor creates a ArrowPolygon with direction of ARROW_UP.
     * Width and height are set to 16, the offset is 0.
     */
    public ArrowPolygon() {

        this( ARROW_UP, 16, 16 );
    }

    /**
     * Default constructor creates a ArrowPolygon with given direction. Width
     * and height are set to 16, the offset is 0.
     * 
     * @param arrowDirection the direction the arrow points to
     */
    public ArrowPolygon( int arrowDirection ) {

        this( arrowDirection, 16, 16 );
    }

    /**
     * Default constructor creates a ArrowPolygon with given direction and size.
     * The offset is 0.
     * 
     * @param arrowDirection the direction the arrow points to
     * @param arrowSize the size in pixels for the height and width of the arrow
     */
    public ArrowPolygon( int arrowDirection, int arrowSize ) {

        this( arrowDirection, arrowSize, arrowSize );
    }

    /**
     * Default constructor creates a ArrowPolygon with given direction, width
     * and height.
     * 
     * @param arrowDirection the direction the arrow points to
     * @param arrowWidth the width in pixels of the arrow
     * @param arrowHeight the height in pixels of the arrow
     */
    public ArrowPolygon( int arrowDirection, int arrowWidth, int arrowHeight ) {

        // define size of array / number of polygon corner points:
        arrowX = new int[3];
        arrowY = new int[3];
        width = arrowWidth;
        height = arrowHeight;
        offsetX = 0;
        offsetY = 0;
        direction = arrowDirection;

        computePoints();
    }

    /**
     * Sets the x-offset for drawing the arrow.
     * 
     * @param x
     */
    public void setOffsetX( int x ) {

        offsetX = x;
    }

    /**
     * @return Returns the arrows x-offset for drawing.
     */
    public int getOffsetX() {

        return offsetX;
    }

    /**
     * Sets the y-offset for drawing the arrow.
     * 
     * @param y
     */
    public void setOffsetY( int y ) {

        offsetY = y;
    }

    /**
     * @return Returns the arrows y-offset for drawing.
     */
    public int getOffsetY() {

        return offsetY;
    }

    /**
     * @return The width of the arrow.
     */
    public int getWidth() {

        return width;
    }

    /**
     * @param size The width for the arrow.
     */
    public void setWidth( int size ) {

        // Only stored. The corners use the width at the next computePoints call.
        width = size;
    }

    /**
     * @return The height of the arrow.
     */
    public int getHeight() {

        return height;
    }

    /**
     * @param size The height for the arrow.
     */
    public void setHeight( int size ) {

        // Only stored. The corners use the height at the next computePoints call.
        height = size;
    }

    /**
     * Sets how the arrow points.
     * 
     * @param newDirection
     */
    public void setDirection( int newDirection ) {

        // Only stored, with no recomputation. The new direction is used at the next computePoints
        // call.
        if( direction != newDirection ) {
            direction = newDirection;
        }
    }

    /**
     * @return Returns the direction the arrow points to.
     */
    public int getDirection() {

        return direction;
    }

    /**
     * Computes the polygon points according to size, direction and offset and
     * replaces the points of this polygon with them.
     */
    public void computePoints() {

        int d1;
        int d2;
        int h;
        int s;

        reset();

        // h is the last pixel column, so the arrow spans 0..width-1. d1 and d2 center a span of s
        // pixels on width/2. For the 16x16 default: h = 15, d1 = 0, d2 = 16, so ARROW_UP yields
        // (0,16), (15,16), (7,0).
        h = getWidth() - 1;
        s = getHeight();
        d1 = getWidth() / 2 - s / 2;
        d2 = getWidth() / 2 + s / 2;

        switch( direction ) {
            case ( ARROW_LEFT ):
                // Arrow pointing left:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = 0;
                // The tip sits on the left edge at half height, and the base runs along column h.
                arrowY[0] = s / 2;
                arrowX[1] = h;
                arrowY[1] = d1;
                arrowX[2] = h;
                arrowY[2] = d2;
                break;
            case ( ARROW_RIGHT ):
                // Arrow pointing right:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = 0;
                arrowY[0] = d1;
                arrowX[1] = 0;
                arrowY[1] = d2;
                arrowX[2] = h;
                arrowY[2] = s / 2;
                break;
            case ( ARROW_DOWN ):
                // Arrow pointing down:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = 0;
                arrowY[0] = d1;
                arrowX[1] = h;
                arrowY[1] = d1;
                arrowX[2] = h / 2;
                arrowY[2] = d2;
                break;
            case ( ARROW_UP ):
                // Arrow pointing up:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = 0;
                arrowY[0] = d2;
                arrowX[1] = h;
                arrowY[1] = d2;
                arrowX[2] = h / 2;
                arrowY[2] = d1;
                break;
            // Any other direction, such as 0, leaves the arrays unchanged. On a new polygon they
            // are all zero, so the three points coincide at the offset and nothing is filled.
            default:
                break;
        }

        // Adding points to polygon
        for( int i = 0; i < arrowX.length; i++ ) {
            // The offset is written into the arrays, so the stored corners are absolute. Width,
            // height and direction stay relative.
            arrowX[i] = arrowX[i] + offsetX;
            arrowY[i] = arrowY[i] + offsetY;
            super.addPoint( arrowX[i], arrowY[i] );
        }
    }
}
