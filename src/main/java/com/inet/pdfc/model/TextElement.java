package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.text.TextStyle;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * One text element represents a contiguous drawn text block. This should represent a contiguous block of characters.
 * <p>
 * Use the method subText to get a contiguous part of the text block.
 */
@InternalApi
public class TextElement extends DrawableElement implements Visitable {

    /**
     * Text heights are rounded up to multiples of 1/heightPrecision, that is 0.05.
     */
    private final double heightPrecision = 20;

    private String text;

    /**
     * Shared [0, 0] result for untransformed text. It is returned to every such caller, so it must
     * never be written to.
     */
    private static double[] noRotation = new double[2];

    private double[] transformMatrix = null;

    private double[] charWidths;

    private double[] kerning;

    /**
     * The clip at document level.
     */
    private Rectangle2D clip;

    /**
     * -1 marks the sum of the character widths as not yet computed. Any change to charWidths has
     * to reset it.
     */
    private double cachedTextWidth = -1;

    private Rectangle2D.Double bounds;

    private boolean unicodeMapping = true;

    private int border = 0;

    private boolean index = false;

    private boolean artificialWhiteSpace;

    /**
     * A text height whose magnitude exceeds this is replaced by the height from the font metrics.
     */
    private final int maxTextHeight = 100;

    private TextStyle style;

    /**
     * Creates an empty text element.
     *
     * @param pageNr the pageIndex position
     * @param elementID The ElementID of the new Element
     */
    private TextElement( int pageNr, ElementID elementID ) {
        super( pageNr, elementID );
    }

    /**
     * Create a new text element.
     *
     * @param fontInfo The font to use
     * @param fontSize the size of the font
     * @param transform The transformation matrix which should be applied to the text coordinates. Used to get the
     *            rotation also.
     * @param text The text for the element
     * @param fillPaint The color or pattern to fill the text with
     * @param strokePaint The color or pattern to stroke the text with
     * @param charWidths The widths of the single characters
     * @param kerning the kerning array, used to calculate kerning in strings
     * @param replaceZeroChar flag for replacing zero characters, not evaluated
     * @param elementID The ElementID of the new Element
     */
    public TextElement( FontInfo fontInfo, float fontSize, AffineTransform transform, String text, Paint fillPaint, Paint strokePaint, double[] charWidths,
                        double[] kerning, boolean replaceZeroChar, ElementID elementID ) {
        this( fontInfo, fontSize, transform, text, fillPaint, strokePaint, charWidths, kerning, replaceZeroChar, true, elementID );
    }

    /**
     * Create a new text element.
     *
     * @param fontInfo The font to use
     * @param fontSize the size of the font
     * @param transform The transformation matrix which should be applied to the text coordinates. Used to get the
     *            rotation also.
     * @param text The text for the element
     * @param fillPaint The color or pattern to fill the text with
     * @param strokePaint The color or pattern to stroke the text with
     * @param charWidths The widths of the single characters
     * @param kerning the kerning array, used to calculate kerning in strings
     * @param replaceZeroChar flag for replacing zero characters, not evaluated
     * @param hasUnicodeMapping true if this text has an unicode mapping
     * @param elementID The ElementID of the new Element
     */
    public TextElement( FontInfo fontInfo, float fontSize, AffineTransform transform, String text, Paint fillPaint, Paint strokePaint, double[] charWidths,
                        double[] kerning, boolean replaceZeroChar, boolean hasUnicodeMapping, ElementID elementID ) {
        super( 0, elementID );
        this.unicodeMapping = hasUnicodeMapping;

        this.text = text;

        // Copies are taken so the caller's arrays can change without affecting this element.
        // Missing widths become an empty array; missing kerning stays null.
        this.charWidths = charWidths == null ? new double[0] : charWidths.clone();

        this.kerning = kerning == null ? null : kerning.clone();
        this.transformMatrix = new double[6];

        // rotation is the angle between the direction of text and the x-axis
        this.style = new TextStyle( fontInfo, fontSize, fillPaint, strokePaint );

        // round the height up to one twentieth of a point
        style.setTextHeight( Math.ceil( fontInfo.getAscend( 1 ) * (int)( fontSize * heightPrecision ) ) / heightPrecision );

        // The height set above uses the font size truncated to twentieths. Example: ascent 0.7 at
        // size 11.03 gives 0.7 × 220 = 154, ceiled, divided by 20 = 7.7.
        transform.getMatrix( transformMatrix );

        double[] ra = computeRotationAndSlope( transform );
        style.setRotation( ra[0] );
        style.setSlope( ra[1] );

        // if the text height is out of range, change the text height to the one computed through font metrics.
        if( Math.abs( style.getTextHeight() ) > maxTextHeight ) {
            // This fallback measures the text with the font size truncated to an int.
            style.setTextHeight( fontInfo.getMetrics( (int)fontSize ).getStringBounds( text, null ).getBounds2D().getHeight() );
        }

        // A font without a white space character marks the text as using an artificial one.
        this.artificialWhiteSpace = !fontInfo.hasWhiteSpace();

        // The fallback width is a quarter of the text height, e.g. height 12 gives 3. A negative
        // height gives a negative width, which the next check turns positive; a zero height stays
        // zero.
        if( style.getWsWidth() <= 0 ) {
            // use the 0.25 factor for creating the whitespace
            style.setWsWidth( style.getTextHeight() * 0.25 );
            if( style.getWsWidth() <= 0 ) {
                style.setWsWidth( Math.abs( style.getWsWidth() ) );
            }
        }

        // adapt scale to font size
        if( transform.isIdentity() ) {
            style.setWsWidthScaled( style.getWsWidth() );
            style.setFontSize( fontSize );
        } else {
            // Length of the transformed x unit vector, e.g. scaleX 0.6 and shearY 0.8 give 1.
            double scale = Math.sqrt( transform.getScaleX() * transform.getScaleX() + transform.getShearY() * transform.getShearY() );
            style.setWsWidthScaled( (int)Math.round( style.getWsWidth() * scale ) );
            style.setFontSize( (float)( fontSize * scale ) );
            // Rounding loses widths below 0.5, e.g. 0.3, so the unrounded scaled value is used
            // instead.
            if( style.getWsWidthScaled() <= 0 ) {
                style.setWsWidthScaled( style.getWsWidth() * scale );
            }
        }

        // Bounds need the final text height and width, so they are computed only after the style
        // is set up.
        calculateBounds( transform, getTextWidth(), getTextHeight() );

        // guess if text is italic from the slope (only used for styles)
        final double slope = style.getSlope();
        if( slope != 0 && slope != Math.PI ) {
            // Slopes above 90 degrees are folded back by 180 degrees. Only a slant between 0.05
            // rad and 45 degrees marks italic; a slope of 0.464 does.
            double angle = ( slope > Math.PI / 2 ? slope - Math.PI : slope );
            if( Math.abs( angle ) > 0.05 && Math.abs( angle ) < Math.PI / 4 ) {
                style.setItalic();
            }
        }
    }

    /**
     * Get the scale of the text transformation matrix.
     *
     * @return the scale, 1 for no scale
     */
    public double getScale() {
        // Same formula as in the constructor: the length of the first matrix column.
        return Math.sqrt( transformMatrix[0] * transformMatrix[0] + transformMatrix[1] * transformMatrix[1] );
    }

    /**
     * Create a new text element from a part of this text.
     *
     * @param start the start index, inclusive
     * @param end the end index, exclusive
     * @return the new text element
     */
    public TextElement subText( int start, int end ) {
        // start and end index the character widths. With a kerning array, an empty range throws,
        // because the first entry is read.
        double[] newWidths = new double[end - start];
        System.arraycopy( getCharacterWidths(), start, newWidths, 0, end - start );

        double[] newKernings = null;
        double x = 0;
        if( getKerningArray() != null ) {
            // also create kerning array if needed
            newKernings = new double[end - start];
            System.arraycopy( getKerningArray(), start, newKernings, 0, end - start );
            // The first character's kerning becomes a shift of the origin. Its width shrinks by
            // the same amount, so the following characters keep their positions.
            newWidths[0] -= newKernings[0];
            x += newKernings[0];
            newKernings[0] = 0; // the kerning is just offset for the first char. No text manipulation needed.
        }
        // Advances past the preceding characters, using this element's stored widths.
        for( int i = 0; i < start; i++ ) {
            x += charWidths[i];
        }

        AffineTransform transform = new AffineTransform( getTransformMatrix() );
        // Translating in text space moves along the baseline, so rotated text stays on its line.
        transform.translate( x, 0 );

        TextElement newElement = new TextElement( getPageIndex(), getElementID().getDescendant( start ) );
        newElement.charWidths = newWidths;
        newElement.kerning = newKernings;
        newElement.text = getText().substring( start, end );
        // The style object is shared, not copied, so changing the text height of one element
        // changes the other too.
        newElement.style = getStyle();
        newElement.clip = getClip();
        newElement.unicodeMapping = unicodeMapping;
        newElement.border = getBorder();
        newElement.index = isIndex();
        newElement.transformMatrix = new double[6];
        transform.getMatrix( newElement.transformMatrix );
        newElement.calculateBounds( transform, newElement.getTextWidth(), newElement.getTextHeight() );
        return newElement;
    }

    /**
     * Join another text element into this text element. Merge text into this, but do not change the passed element.
     *
     * @param other the other text element to merge
     */
    public void append( @Nonnull TextElement other ) {
        // Modify this element
        text += other.text;

        int c1Length = charWidths.length;
        double[] newWidths = new double[c1Length + other.charWidths.length];
        System.arraycopy( charWidths, 0, newWidths, 0, c1Length );
        System.arraycopy( other.charWidths, 0, newWidths, c1Length, other.charWidths.length );
        charWidths = newWidths;

        if( kerning != null || other.kerning != null ) {
            double[] newKernings = new double[charWidths.length];
            // otherwise default to zero
            if( kerning != null ) {
                System.arraycopy( kerning, 0, newKernings, 0, kerning.length );
            }
            if( other.kerning != null ) {
                System.arraycopy( other.kerning, 0, newKernings, c1Length, other.kerning.length );
            }
            kerning = newKernings;
        }

        // The clips are united only when both sides have one, and the union becomes a new clip
        // rectangle of this element. If either side is unclipped, the result is unclipped.
        if( clip != null && other.clip != null )
            clip = clip.createUnion( other.clip );
        else
            clip = null;
        cachedTextWidth = -1;
        // Any unicode mapping keeps the flag true. Index and artificial white space need both
        // elements to have them, and the border is dropped.
        unicodeMapping |= other.unicodeMapping;
        border = 0;
        index &= other.index;
        artificialWhiteSpace &= other.artificialWhiteSpace;

        // The other element's position is not used. The bounds span the combined widths from this
        // element's own matrix.
        calculateBounds( new AffineTransform( transformMatrix ), getTextWidth(), getTextHeight() );
    }

    /**
     * @param transform the text transformation
     * @return [angle, slope]
     */
    private static double[] computeRotationAndSlope( AffineTransform transform ) {
        // Equal and opposite shears with scales of the same size mean rotation or mirroring
        // without slant.
        if( transform.getShearX() == -transform.getShearY() && Math.abs( transform.getScaleX() ) == Math.abs( transform.getScaleY() ) ) {
            // pure rotation or mirroring without slope
            if( transform.getShearX() == 0.0 && transform.getScaleX() > 0 ) {
                // no rotation or mirroring, no slope
                return noRotation;
            } else {
                // rotation or mirroring, still no slope
                double rotation = Math.atan2( transform.getShearY(), transform.getScaleX() );
                // Example: sx 0 and shy 1 is a quarter turn, giving pi/2. sx -1 with no shear
                // gives pi.
                return new double[] {rotation, 0};
            }
        }
        // calculate rotation for text from the transformation without translation
        double[] m = new double[4];
        // Four values drop the translation, so only direction is measured.
        transform.getMatrix( m );
        AffineTransform at2 = new AffineTransform( m );
        Point2D.Double baseline = new Point2D.Double( 1, 0 );
        at2.transform( baseline, baseline );
        double angle = Math.atan2( baseline.getY(), baseline.getX() );
        baseline = new Point2D.Double( 0, 1 );
        at2.transform( baseline, baseline );
        // the slope is the deviation of the transformed y-axis from the perpendicular of the baseline
        double slope = Math.PI / 2 + angle - Math.atan2( baseline.getY(), baseline.getX() );
        return new double[] {angle, slope};
    }

    /**
     * Calculates the bounding box for this text element from the text transformation, the text width and the text
     * height.
     *
     * @param transform the text transform matrix.
     * @param textWidth The text width calculated from the font.
     * @param textHeight The text height calculated from the font.
     */
    public void calculateBounds( AffineTransform transform, double textWidth, double textHeight ) {

        float offsetX = 0;

        // recalculate bounds from kerning, only used to fix the bounds
        if( kerning != null && kerning.length > 1 ) {
            double x = 0;
            offsetX = (float)kerning[0];
            int count = Math.min( kerning.length, 4 );
            for( int i = 0; i < count - 1; i++ ) {
                x += charWidths[i];
                // negative kerning means that the text does not fit into the estimated bounds
                offsetX = (float)Math.min( offsetX, x + kerning[i + 1] );
            }
            // Only a negative offset widens the bounds; positive kerning is ignored.
            if( offsetX >= 0 ) {
                offsetX = 0;
            } else {
                textWidth -= offsetX;
            }
        }

        // for a transformation that only flips the y-axis and translates, the bounds are a simple rectangle
        if( transform.getScaleX() == 1 && transform.getShearX() == 0.0 && transform.getScaleY() == -1 && transform.getShearY() == 0.0 ) {
            // The height is negated to match the flipped y axis.
            bounds = new Rectangle2D.Double( transform.getTranslateX() + offsetX, transform.getTranslateY(), textWidth, -textHeight );
        } else {
            // general case: transform the corners of the text rectangle and use their bounding box
            Rectangle2D.Double dimensions = new Rectangle2D.Double( offsetX, textHeight, textWidth, -textHeight );

            Point2D.Double dim = new Point2D.Double();
            transform.transform( new Point2D.Double( dimensions.x, dimensions.y ), dim );
            bounds = new Rectangle2D.Double( dim.x, dim.y, 0, 0 );

            bounds.add( transform.transform( new Point2D.Double( dimensions.x + dimensions.width, dimensions.y ), dim ) );
            bounds.add( transform.transform(
                                             new Point2D.Double( dimensions.x + dimensions.width, dimensions.y + dimensions.height ), dim ) );
            bounds.add( transform.transform( new Point2D.Double( dimensions.x, dimensions.y + dimensions.height ), dim ) );

            // If the top edge ends up more than half a unit away from the baseline origin, the
            // rectangle is re-expressed from its opposite edge with a negated height.
            if( Math.abs( transform.getTranslateY() - bounds.getY() ) > 0.5 ) {
                // some text start at top, some at the bottom, find out what is right
                bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY() + bounds.getHeight(), bounds.getWidth(), -bounds.getHeight() );
            }
        }
    }

    /**
     * Transforms the four corner points of the given rectangle and returns a rectangle created from these points.
     *
     * @param tf The transformation matrix
     * @param textBounds The rectangle bounds to transform.
     * @return a rectangle created from these points.
     */
    public static Rectangle2D.Double createTransformedBounds( AffineTransform tf, Rectangle2D.Double textBounds ) {
        // dim is reused for each corner; add only reads its coordinates.
        Point2D.Double dim = new Point2D.Double();

        tf.transform( new Point2D.Double( textBounds.x, textBounds.y ), dim );
        Rectangle2D.Double bounds = new Rectangle2D.Double( dim.x, dim.y, 0, 0 );

        bounds.add( tf.transform( new Point2D.Double( textBounds.x + textBounds.width, textBounds.y ), dim ) );
        bounds.add( tf.transform( new Point2D.Double( textBounds.x + textBounds.width, textBounds.y + textBounds.height ), dim ) );
        bounds.add( tf.transform( new Point2D.Double( textBounds.x, textBounds.y + textBounds.height ), dim ) );

        return bounds;
    }

    /**
     * @return the TextStyle
     */
    public TextStyle getStyle() {
        return style;
    }

    public boolean hasUnicodeMapping() {
        return unicodeMapping;
    }

    public void setUnicodeMapping( boolean hasUnicodeMapping ) {
        this.unicodeMapping = hasUnicodeMapping;
    }

    /**
     * Gets the white space width. That is the width of the white space character of the related font.
     *
     * @return the white space width
     */
    public int getWhitespaceWidth() {
        return (int)style.getWsWidth();
    }

    /**
     * Gets the white space width in the current text matrix. That is the width of the white space character of the
     * related font multiplied by the current matrix scale.
     *
     * @return the white space width
     */
    public int getWhitespaceWidthScaled() {
        return (int)style.getWsWidthScaled();
    }

    /**
     * Gets the text of this element.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of this element.
     *
     * @param text new text
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * @return the text slope in radians
     */
    public double getTextSlope() {
        return style.getSlope();
    }

    /**
     * @return the FontInfo.
     */
    public FontInfo getFontInfo() {
        return style.getFont();
    }

    /**
     * @return text (letter) height for use in detecting the height of a line
     */
    public double getTextHeight() {
        return style.getTextHeight();
    }

    /**
     * @return the original character widths
     */
    public double[] getCharacterWidths() {
        int length = getText().length();
        // Trimming replaces the stored array, so later reads see the shorter one. A width array
        // shorter than the text is not padded.
        if( charWidths.length > length ) {
            // Widths might be longer than the text, so trim the widths to the size of the text.
            double[] subWidths = new double[length];
            System.arraycopy( charWidths, 0, subWidths, 0, length );
            charWidths = subWidths;
            cachedTextWidth = -1;
        }
        return charWidths;
    }

    /**
     * @return Width of the text
     */
    public double getTextWidth() {
        if( cachedTextWidth == -1 ) {
            cachedTextWidth = 0;
            for( int i = 0; i < charWidths.length; i++ ) {
                cachedTextWidth += charWidths[i];
            }
        }
        return cachedTextWidth;
    }

    public double[] getKerningArray() {
        return kerning;
    }

    /**
     * Set the kerning array.
     *
     * @param kerning the kerning array
     */
    public void setKerning( double[] kerning ) {
        this.kerning = kerning;
    }

    /**
     * Set new character widths, this will reset the calculated text width.
     *
     * @param charWidths character widths.
     */
    public void setCharWidths( double[] charWidths ) {
        // The array is stored without copying.
        this.charWidths = charWidths;
        this.cachedTextWidth = -1;
    }

    /**
     * Gets the clip of this text element.
     *
     * @return the clip, or null.
     */
    public Rectangle2D getClip() {
        return clip;
    }

    @Override
    public Shape getRenderClip() {
        return getClip();
    }

    /**
     * Set the clip at document level.
     *
     * @param clip the clip rect
     */
    public void setClip( Rectangle2D clip ) {
        this.clip = clip;
    }

    /**
     * The text transformation matrix.
     *
     * @return the text matrix, length=6
     * @see #calculateBounds(AffineTransform, double, double)
     */
    public double[] getTransformMatrix() {
        return transformMatrix;
    }

    /**
     * Set the border value. The border value holds one bit for each of the four border lines. Values outside of 0 to
     * 0xF are ignored.
     *
     * @param border the border to set
     */
    public void setBorder( int border ) {
        // Four bits, one per border line. An out-of-range value leaves the previous border.
        if( border < 0 || border > 0xF ) {
            return;
        }
        this.border = border;
    }

    /**
     * Returns the border value, one bit for each of the four border lines.
     *
     * @return border value
     */
    public int getBorder() {
        return border;
    }

    /**
     * Returns true if this particular text element has some kind of border.
     *
     * @return true if this particular text element has some kind of border.
     */
    public boolean hasBorder() {
        return border > 0;
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

    @Override
    public double getX() {
        // bounds stays null until calculateBounds or setBounds has run.
        return bounds.getX();
    }

    @Override
    public double getY() {
        return bounds.getY();
    }

    @Override
    public void setX( double x ) {
        double difX = x - bounds.getX();
        bounds.setRect( x, bounds.getY(), bounds.getWidth(), bounds.getHeight() );
        // Index 4 is the x translation of the matrix. Bounds, matrix and clip all move by the same
        // distance.
        transformMatrix[4] += difX;
        if( clip != null ) {
            clip = new Rectangle2D.Double( clip.getX() + difX, clip.getY(), clip.getWidth(), clip.getHeight() );
        }
    }

    @Override
    public void setY( double y ) {
        double difY = y - bounds.getY();
        bounds.setRect( bounds.getX(), y, bounds.getWidth(), bounds.getHeight() );
        // Index 5 is the y translation of the matrix.
        transformMatrix[5] += difY;
        if( clip != null ) {
            clip = new Rectangle2D.Double( clip.getX(), clip.getY() + difY, clip.getWidth(), clip.getHeight() );
        }
    }

    @Override
    public String toString() {
        return "\"" + text + "\" (" + bounds.getX() + "," + bounds.getY() + "," + bounds.getWidth() + "," + bounds.getHeight() + ")";
    }

    public float getFontSize() {
        return style.getFontSize();
    }

    @Override
    public int getCompareHash() {
        // Equal texts give equal values regardless of position or style.
        return text.hashCode();
    }

    @Override
    public double getRotation() {
        return style.getRotation();
    }

    public int getStyleOverride() {
        return style.getStyle();
    }

    @Override
    public ElementType getType() {
        return ElementType.Text;
    }

    @Override
    public Paint getStrokePaint() {
        return style.getStrokePaint();
    }

    @Override
    public Paint getFillPaint() {
        return style.getFillPaint();
    }

    /**
     * Set to true if the text is used as index.
     *
     * @param isIndex true for index
     * @see #isIndex()
     */
    public void setIndex( boolean isIndex ) {
        this.index = isIndex;
    }

    /**
     * Check if the text is an index.
     *
     * @return true if the text is an index
     */
    public boolean isIndex() {
        return index;
    }

    /**
     * Set a new text height.
     *
     * @param height the new height
     */
    public void setTextHeight( double height ) {
        // The bounds are not recalculated, and every element sharing this style sees the new
        // height.
        style.setTextHeight( height );
    }

    /**
     * Sets the bounds of into the text element.
     *
     * @param bounds the bounds to set into the text element, never <code>null</code>.
     */
    public void setBounds( Rectangle2D bounds ) {
        if( bounds instanceof Rectangle2D.Double ) {
            // A Rectangle2D.Double is stored as is, so later changes by the caller move these
            // bounds.
            this.bounds = (Rectangle2D.Double)bounds;
        } else {
            this.bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
        }
    }

    /**
     * The label of a text element is its text.
     */
    @Override
    public String getLabel() {
        return text;
    }

    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }

    /**
     * Checks whether this element uses an artificial white space, that is when the font has no white space character.
     *
     * @return true if has artificial whiteSpace
     */
    public boolean hasArtificialWhiteSpace() {
        return artificialWhiteSpace;
    }

    /**
     * Set transform matrix.
     *
     * @param newMatrix the new matrix
     */
    public void setTransformMatrix( double[] newMatrix ) {
        // Stored without copying, and the bounds are not recalculated.
        transformMatrix = newMatrix;
    }

    /**
     * This method can override the white space width, sets unscaled and scaled white space widths.
     *
     * @param newValue the new width
     */
    public void overrideWhiteSpaceWidth( double newValue ) {
        // The new width is truncated to a whole number before use.
        style.setWsWidth( (int)newValue );
        if( transformMatrix[0] == 1 && transformMatrix[1] == 1 ) {
            style.setWsWidthScaled( style.getWsWidth() );
        } else {
            double scale = Math.sqrt( transformMatrix[0] * transformMatrix[0] + transformMatrix[1] * transformMatrix[1] );
            style.setWsWidthScaled( (int)Math.round( style.getWsWidth() * scale ) );
        }
    }
}
