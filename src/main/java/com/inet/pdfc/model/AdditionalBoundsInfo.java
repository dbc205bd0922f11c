/*
 * Pairs an extra rectangle covered by an element with the text offset where that part begins. move
 * replaces the rectangle instead of changing it, so a Rectangle2D.Double obtained earlier from
 * getBounds keeps its old position.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * One additional area of an element and the offset in its text where the area starts.
 */
@InternalApi
public class AdditionalBoundsInfo implements Serializable {

    private Rectangle2D.Double bounds;

    /**
     * For a word broken after its third character, the second area would start at offset 3.
     */
    private int breakOffset;

    /**
     * Create a new info.
     * @param bounds the area
     * @param breakOffset the offset in the text of the element where this area starts
     */
    public AdditionalBoundsInfo( Rectangle2D.Double bounds, int breakOffset ) {
        this.bounds = bounds;
        this.breakOffset = breakOffset;
    }

    /**
     * The area.
     * @return the bounds
     */
    public Rectangle2D.Double getBounds() {
        return bounds;
    }

    /**
     * The offset in the text of the element where this area starts.
     * @return the offset
     */
    public int getBreakOffset() {
        return breakOffset;
    }

    /**
     * Move the area.
     * @param deltaX the distance in x direction
     * @param deltaY the distance in y direction
     */
    public void move( double deltaX, double deltaY ) {
        // Width and height stay the same; only the origin shifts by the deltas.
        bounds = new Rectangle2D.Double( bounds.x + deltaX, bounds.y + deltaY, bounds.width, bounds.height );
    }
}
