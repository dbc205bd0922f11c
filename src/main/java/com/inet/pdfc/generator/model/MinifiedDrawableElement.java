package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * used to reduce the number of elements stored in the diff graphs.<br>
 * This class contains ONLY the bounds and the type of the element it represents.
 * <br>
 * these return only simple values:<br>
 * <ul>
 * <li>{@link #getLabel()}</li>
 * <li>{@link #getCompareHash()}</li>
 * </ul>
 *
 */
@JsonData
public class MinifiedDrawableElement extends DrawableElement {
    private ElementType type = null;
    private Rectangle2D.Float bounds = null;

    /**
     * dummy constructor for deserialization
     */
    private MinifiedDrawableElement() {
        // Deserialization only: page 0 and the DUMMY id are placeholders, and type and bounds stay
        // null until filled in, which toString and equals tolerate.
        super(0, ElementID.DUMMY);
    }

    /**
     * create a new minified element from the given data
     *
     * @param bounds the bounds of the element
     * @param type the type of the element
     * @param pageIndex the page index of the element
     * @param id the element id
     */
    public MinifiedDrawableElement( Rectangle2D.Float bounds, ElementType type, int pageIndex, ElementID id ) {
        // The rectangle is stored as given, so changes the caller makes to it later show up here.
        super(pageIndex, id);
        this.bounds = bounds;
        this.type = type;
    }

	/**
	 * create a new minified element. NOT preserving the assignment to the original
	 * element
	 *
	 * @param source the element to be preserved
	 */
    public MinifiedDrawableElement(DrawableElement source) {
        super(source.getPageIndex(), source.getElementID());
        this.type = source.getType();
        // A Rectangle2D.Float from the source is reused, not copied, so this element shares that
        // rectangle with the source.
        this.bounds = MinifiedElement.getBoundsFloat(source.getBounds());
    }

    @Override
    public ElementType getType() {
        return this.type;
    }

    @Override
    public void setX( double x ) {
        // this is a dummy element that cannot be moved
    }

    @Override
    public void setY( double y ) {
        // this is a dummy element that cannot be moved
    }

    @Override
    public double getX() {
        return this.bounds.getX();
    }

    @Override
    public double getY() {
        return this.bounds.getY();
    }

    @Override
    public Rectangle2D getBounds() {
        return this.bounds;
    }

    @Override
    public int getCompareHash() {
        // the same value for all minified elements
        return 0;
    }

    @Override
    public String getLabel() {
        // No text is kept, so the label is the name of the type constant.
        return getType().name();
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof MinifiedDrawableElement ) ) {
            return false;
        }
        MinifiedDrawableElement e = (MinifiedDrawableElement)obj;
        // Equality uses type, page index and bounds only; the element ID is ignored. Without
        // bounds on either side the result is always false.
        if( e.type != this.type || e.getPageIndex() != this.getPageIndex() ) {
            return false;
        } else if( e.bounds != null && this.bounds != null ) {
            return e.bounds.equals( this.bounds );
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Minified, Page " + this.getPageIndex() + ", " + this.getType() + ", "
            + ( this.bounds != null
                ? ( "[" + bounds.getX() + ", " + bounds.getY() + ", " + bounds.getWidth() + ", " + bounds.getHeight()
                    + "]" )
                : "nobounds" );
    }
}
