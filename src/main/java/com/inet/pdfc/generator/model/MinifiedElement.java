package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Used to reduce the number of elements stored in the diff graphs.
 * <p>
 * This class contains ONLY the bounds, type and label of the element it represents.
 * <p>
 * <b>Warning</b>: Because the object is not synchronized, no identity with the original!
 *
 */
@JsonData
@InternalApi
public class MinifiedElement extends DrawableElement implements Serializable {

    private Rectangle2D.Float bounds;

    private ElementType type;

    private String label;

    /**
     * dummy constructor for deserialization
     */
    private MinifiedElement() {
        super(0, ElementID.DUMMY);
    }

    /**
     * Create a new minified element. NOT preserving the assignment to the original
     * element.
     *
     * @param diff the element to be preserved
     */
    private MinifiedElement( PagedElement diff ) {
        // A PagedElement that is not a DrawableElement has no element ID and gets DUMMY.
        super(diff.getPageIndex(), diff instanceof DrawableElement ? ( (DrawableElement)diff ).getElementID()
                                                                   : ElementID.DUMMY);
        this.type = diff.getType();
        this.label = diff.getLabel();
        // A Float rectangle from the source is shared, not copied, so setX and setY also move the
        // source's bounds.
        this.bounds = getBoundsFloat(diff.getBounds());
    }

    /**
     * Creates a MiniFied Element for a {@code PagedElement}, or returns it, iff {@code e} is already a
     * {@code MinifiedElement}
     *
     * @param e The element to be minified.
     * @return The {@code MinifiedElement} representing the input
     */
    public static MinifiedElement minify( PagedElement e ) {
        if( e == null ) {
            return null;
        }
        // Returns the same instance instead of a copy, so minifying twice is cheap.
        if( e instanceof MinifiedElement ) {
            return (MinifiedElement)e;
        }
        return new MinifiedElement(e);
    }

    /**
     * Generates a {@code Rectangle2D.Float} from an arbitrary {@link Rectangle2D}.
     *
     * @param rect the bounding rectangle
     * @return the result or a casted float rectangle
     */
    public static Rectangle2D.Float getBoundsFloat( Rectangle2D rect ) {
        // rect must not be null. A Float rectangle is returned as is. Any other rectangle is
        // narrowed to float, losing precision beyond about seven significant digits.
        if( rect instanceof Rectangle2D.Float ) {
            return (Rectangle2D.Float)rect;
        }
        return new Rectangle2D.Float((float)rect.getX(), (float)rect.getY(), (float)rect.getWidth(),
                                     (float)rect.getHeight());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return this.label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getBounds() {
        return this.bounds;
    }

    /** {@inheritDoc} */
    @Override
    public ElementType getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "Minified " + this.label;
    }

    /** {@inheritDoc} */
    @Override
    public void setX( double x ) {
        // Shifts by x rather than setting it: X 10 with setX(5) becomes 15. Y behaves the same.
        this.bounds.setFrame( this.bounds.getX()+x, this.bounds.getY(), this.bounds.getWidth(), this.bounds.getHeight() );
    }

    /** {@inheritDoc} */
    @Override
    public void setY( double y ) {
        this.bounds.setFrame( this.bounds.getX(), this.bounds.getY()+y, this.bounds.getWidth(), this.bounds.getHeight() );
    }

    /** {@inheritDoc} */
    @Override
    public double getX() {
        return this.bounds.getX();
    }

    /** {@inheritDoc} */
    @Override
    public double getY() {
        return this.bounds.getY();
    }

    /** {@inheritDoc} */
    @Override
    public int getCompareHash() {
        // label must not be null. For the type with ordinal 0 this is 0 for every label.
        return getType().ordinal() * label.hashCode();
    }

}
