package com.inet.pdfc.textselection;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A text element on a page with its position, height, rotation and the widths of its characters.
 */
@JsonData
@InternalApi
public class TextInfoImpl extends DrawableElement implements Serializable, TextInfo {

    private String text;

    private float scale = 1f;

    private float x;

    private float y;

    private float height;

    private float[] charWidth;

    private float rotation;

    /**
     * The stored y is page-local. getY and getShape add this offset to place the text on the whole
     * view.
     */
    private int pageOffset;

    private boolean left;

    private short wswidth;

    protected TextInfoImpl( String text, boolean left, int pageIndex, ElementID id ) {
        super( pageIndex, id );
        this.text = text;
        this.left = left;
    }

    protected TextInfoImpl() {
        super( 0, ElementID.DUMMY );
    }

    /**
     * copy constructor
     * 
     * @param other the instance to copy from
     */
    protected TextInfoImpl( TextInfoImpl other ) {
        this( other.text, other.left, other.getPageIndex(), other.getElementID() );
        this.scale = other.scale;
        this.x = other.x;
        this.y = other.y;
        this.height = other.height;
        // The array is shared with the source instance, not copied, so later changes to its
        // contents show in both.
        this.charWidth = other.charWidth;
        this.rotation = other.rotation;
        this.pageOffset = other.pageOffset;
        this.wswidth = other.wswidth;
    }

    /**
     * Set the pageOffset.
     * 
     * @param pageOffset the pageOffset
     */
    public void setPageOffset( int pageOffset ) {
        this.pageOffset = pageOffset;
    }

    /**
     * @return the shapes (of each char)
     */
    @Override
    public List<Rectangle2D> getAreas() {
        List<Rectangle2D> shapes = new ArrayList<>();
        // This needs charWidth to be set. It yields one rectangle per character.
        for( int i = 0; i < charWidth.length; i++ ) {
            shapes.add( getShape( i, i ) );
        }
        return shapes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText() {
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getX() {
        return x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getY() {
        return y + pageOffset;
    }

    @Override
    public double getHeight() {
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeft() {
        return left;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return text;
    }

    /**
     * Set the X value.
     * 
     * @param x new x value
     */
    @Override
    public void setX( double x ) {
        this.x = (float)x;
    }

    /**
     * Set the Y value.
     * 
     * @param y new y value
     */
    @Override
    public void setY( double y ) {
        // A y above pageOffset is stored page-local. For example, with offset 800, setY(850)
        // stores 50 and getY returns 850. A y at or below the offset is stored unchanged, so getY
        // then returns it plus the offset.
        if( y > pageOffset ) {
            y -= pageOffset;
        }
        this.y = (float)y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash() {
        return text.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getRotation() {
        return rotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWhiteSpaceWidth() {
        // Zero marks "not yet computed", so a height of 0 recomputes on every call. The cached
        // value is unscaled; scale is applied only on return.
        if( wswidth == 0 ) { // computed lazily from the height
            // This is height * 5, truncated to a short. For example, height 12 gives 60.
            wswidth = (short)(height / 4f * 20);
        }
        return (int)(wswidth * getScale());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getBounds() {
        // With an empty charWidth, the end index is -1, so this returns null.
        return getShape( 0, charWidth.length - 1 );
    }

    /**
     * Returns the shape that includes the given indizes.
     * 
     * @param indexSelectionStart first index to mark
     * @param indexSelectionEnd last index to mark
     * @return shape
     */
    protected Rectangle2D getShape( int indexSelectionStart, int indexSelectionEnd ) {
        // Both indices are inclusive. Indices past the end of charWidth are not checked here and
        // fail on the array access.
        if( indexSelectionStart < 0 || indexSelectionEnd < indexSelectionStart ) {
            return null;
        }
        // prev is the width of the characters before the start. For example, with widths [5, 6,
        // 7], getShape(1, 2) gives prev 5 and width 13.
        float prev = 0;
        if( indexSelectionStart > 0 ) {
            for( int i = 0; i < indexSelectionStart; i++ ) {
                prev += charWidth[i];
            }
        }
        float width;
        if( indexSelectionEnd > indexSelectionStart ) {
            width = 0;
            for( int i = indexSelectionStart; i <= indexSelectionEnd; i++ ) {
                width += charWidth[i];
            }
        } else {
            width = charWidth[indexSelectionStart];
        }
        // The rotation is in radians. The box is rotated by -rotation around its own origin, then
        // moved to the scaled position. getBounds returns the enclosing integer rectangle.
        if( rotation != 0D ) { // more complex form
            Rectangle2D.Float tb = new Rectangle2D.Float( 0, 0, width * getScale(), height * getScale() );
            AffineTransform iat = AffineTransform.getRotateInstance( -rotation );
            AffineTransform at = AffineTransform.getTranslateInstance( (x + prev) * getScale(), (y + pageOffset) * getScale() );
            Shape reverseTransform = at.createTransformedShape( iat.createTransformedShape( tb ) );
            return reverseTransform.getBounds();
        }
        return new Rectangle2D.Float( (x + prev) * getScale(), (y + pageOffset) * getScale(), width * getScale(), height * getScale() );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScale( double scale ) {
        this.scale = (float)scale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public ElementType getType() {
        return ElementType.TextInfo;
    }

    /**
     * Set the height of the text block.
     * 
     * @param height the height
     */
    protected void setHeight( float height ) {
        this.height = height;
    }

    /**
     * Set the widths of the characters.
     * 
     * @param charWidth widths list as float array
     */
    protected void setCharWidth( float[] charWidth ) {
        this.charWidth = charWidth;
    }

    /**
     * Get the widths of the characters
     * 
     * @return the widths of the characters
     */
    @Override
    public float[] getCharWidth() {
        return charWidth;
    }

    /**
     * @return the color
     */
    public Color getColor() {
        return Color.BLACK;
    }

    /**
     * @return the font
     */
    public Font getFont() {
        return new Font( "Arial", Font.PLAIN, 12 );
    }

    /**
     * @return the size of the font
     */
    public float getFontSize() {
        return getFont().getSize2D();
    }

    /**
     * @return the name of the font
     */
    public String getFontname() {
        return getFont().getName();
    }

    /**
     * Set a new font.
     */
    public void setFont( Font font ) {
        // on PDFs the font cannot be set
    }

    /**
     * Set a new color.
     */
    public void setColor( Color color ) {
        // on PDFs the color cannot be set
    }

    /**
     * Set the white space width.
     * 
     * @param wswidth the width
     */
    protected void setWswidth( short wswidth ) {
        this.wswidth = wswidth;
    }

    /**
     * Set the rotation.
     * 
     * @param rotation the rotation
     */
    protected void setRotation( float rotation ) {
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat( "0.00" );
        String x = df.format( getBounds().getX() );
        String y = df.format( getBounds().getY() );
        String height = df.format( getBounds().getHeight() );
        String width = df.format( getBounds().getWidth() );
        return "T \"" + getLabel() + "\" (" + x + " , " + y + " , " + width + " , " + height + ")";
    }

    //CHECKSTYLE:OFF
    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        TextInfoImpl textInfo = (TextInfoImpl)o;
        // Only x, the page-local y and height are compared. The text, widths and pageOffset are
        // ignored, and hashCode uses the same three fields.
        return Float.compare( textInfo.x, x ) == 0 && Float.compare( textInfo.y, y ) == 0 && Float.compare( textInfo.height, height ) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash( x, y, height );
    }

    //CHECKSTYLE:ON

}
