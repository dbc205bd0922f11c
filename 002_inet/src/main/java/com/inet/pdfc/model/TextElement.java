package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.text.TextStyle;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The text element represents the lowest level in the document hierarchy. A TextElement is the
 * smallest element in the document. It is always equivalent to the smallest block of text that is painted
 * with the same text style onto the document in one run. If two adjacent text elements share the same origin
 * within the document reading from left to right (an offset exactly equal to 0), they should be joined
 * into one new TextElement.
 *
 *
 */
@InternalApi
public class TextElement extends DrawableElement implements Visitable {

    static final long serialVersionUID = 999238012010077L;

    /**
     * A constant that defines how many values fit in one point. TODO: This should be globally accessible when a page
     * is generated from file, we do not know the twips count
     */
    private final double TWIPS = 20;

    /**
     * The actual content of this text block.
     */
    private String text;

    /**
     * Returned as is by getRotationAndShearAngle for every unrotated matrix, so all callers share
     * it. It must only be read, since a write would change the angles of every later element.
     */
    private static double[] DEFAULT_ROTATION = new double[2];

    /**
     * The text matrix associated with this TextElement Why text here? Because of referencing
     */
    private double[] m = null;

    /**
     * The individual width of each character in the text. These values are before the kerning array.
     * kerned width = charWidths[i] - kerning[i]
     */
    private double[] charWidths;

    /**
     * The individual kerning widths. These are the differences between a font's default character widths and the
     * actual character widths.
     */
    private double[] kerning;

    /**
     * The optional clip region of this TextElement in text space.
     */
    private Rectangle2D clip;

    /**
     * width of the whol string
     */
    private double textWidth = -1;

    /**
     * The texts bounding box using x,y as textorigin in page space.
     */
    private Rectangle2D.Double bounds; // TODO: we need to keep this as a double instance

    /**
     * indicates if the (failed) lookup of this character was successful i.e. if there has no valid unicode mapping could
     * be applied. PDF uses invalid values inside the textstream this will not be visible in the output but will have
     * side effects when this text was composed of multiple characters we wont be able to extract the values for each
     * character
     */
    private boolean hasUnicodeMapping = true;

    /**
     * The border mask of this TextElement. 0 = no border, 1 = top, 2 = right, 4 = bottom, 8 = left, 15 = border all
     * around.
     */
    private int border = 0;

    // indicates if this character could be interpreted as an index for
    // listing, outlining etc. e.g. "1." , "2.2.3"
    private boolean isIndex = false;

    /**
     * indicates if the whitespace width was calculated on the font or if this was guessed. This whitespace is not
     * really present but used for positioning
     */
    private boolean wsWidthArtificial;

    // we expect textheights to be smaller so only for large textelements we want to perform this
    // time consuming control mechanism
    private final int CHECKTEXTHEIGHT = 100;

    /**
     * the style of the text, contains shared properties. In its own object to keep TextElements lightweight
     */
    private TextStyle style;

    private TextElement( int pageNr, ElementID id ) {
        super( pageNr, id );
    }

    /**
     * Create a new TextBlock using a few properties. The properties are a text, renderingmode, a fontinfo, a matrix,
     * clip region, etc. Additional values are calculated on request in lazy abstraction.
     */

    public TextElement( FontInfo fontInfo, float fontSize, AffineTransform transform, String text,
            Paint fillPaint, Paint strokePaint, double[] charWidths, double[] kerning,
            boolean replaceZeroChar, ElementID id ) {
        this( fontInfo, fontSize, transform, text, fillPaint, strokePaint, charWidths, kerning, replaceZeroChar, true,
                id );
    }

    /**
     * Create a new TextBlock using a few properties. The properties are a text, renderingmode, a fontinfo, a matrix,
     * clip region, etc. Additional values are calculated on request in lazy abstraction.
     */

    public TextElement( FontInfo fontInfo, float fontSize, AffineTransform transform, String text,
            Paint fillPaint, Paint strokePaint, double[] charWidths, double[] kerning, boolean replaceZeroChar,
            boolean hasUnicodeMapping, ElementID id ) {
        // Elements built here always report page index 0; subText copies the index of its source
        // instead.
        super( 0, id );
        this.hasUnicodeMapping = hasUnicodeMapping;
        this.text = text;
        // Cloning keeps later changes by the caller out of this element. Null widths become an
        // empty array; null kerning stays null, which subText treats as no kerning.
        this.charWidths = charWidths == null ? new double[0] : charWidths.clone();
        this.kerning = kerning != null ? kerning.clone() : null;
        this.m = new double[6];

        this.style = new TextStyle( fontInfo, fontSize, fillPaint, strokePaint );

        // Height is the ascent at fontSize, rounded up to a twentieth of a point, with fontSize*20
        // truncated to int first. Example: ascent 0.718 at size 12 gives 0.718*240 = 172.32,
        // ceiled to 173, so 8.65.
        this.style.setTextHeight( Math.ceil( fontInfo.getAscend( 1 ) * (int)( fontSize * TWIPS ) ) / TWIPS );
        // Fills m as scaleX, shearY, shearX, scaleY, translateX, translateY, so m[4] and m[5] are
        // the origin that setX and setY shift.
        transform.getMatrix( this.m );

        double[] rs = getRotationAndShearAngle( transform );
        this.style.setRotation( rs[0] );
        this.style.setSlope( rs[1] );

        // ensure that there exists a textheight
        if( Math.abs( this.style.getTextHeight() ) > CHECKTEXTHEIGHT ) { // use metrics
            // Heights above CHECKTEXTHEIGHT are replaced by the measured string height at the
            // integer font size.
            this.style.setTextHeight( fontInfo.getMetrics( (int)fontSize ).getStringBounds( text, null )
                    .getBounds2D().getHeight() );
        }
        // Measuring at twenty times the size and dividing back keeps twentieth-of-a-point
        // resolution in the integer charWidth. Example: size 12 is measured at 240, and a
        // charWidth of 60 gives 3.0.
        this.style.setWsWidth( fontInfo.getMetrics( (int)( fontSize * TWIPS ) ).charWidth( ' ' ) / TWIPS );
        // Set when the font at twenty times the size cannot display a space, even though a width
        // was measured.
        this.wsWidthArtificial = !fontInfo.getMetrics( (int)( fontSize * TWIPS ) ).getFont().canDisplay( ' ' );

        // if the font and the matrix have not been able to construct a valid width for the whitespace
        // we make the width artificial
        if( this.style.getWsWidth() <= 0 ) {
            // The fallback is a quarter of the text height: 8.65 gives about 2.16. A negative
            // height is made positive below; a zero height leaves zero.
            this.style.setWsWidth( this.style.getTextHeight() * 0.25 );
            if( this.style.getWsWidth() <= 0 ) {
                // Ensure positiv values
                this.style.setWsWidth( Math.abs( this.style.getWsWidth() ) );
            }
        }
        if( transform.isIdentity() ) {
            this.style.setWsWidthScaled( this.style.getWsWidth() );
            this.style.setFontSize( fontSize );
        } else { // honor impact of scaling
            // The factor is the length of the transformed x unit vector (scaleX, shearY), the same
            // value getScale reads from m. Scale 2 unrotated and scale 2 rotated by 90° both give
            // 2.
            double factor =
                    Math.sqrt( transform.getScaleX() * transform.getScaleX() + transform.getShearY()
                            * transform.getShearY() );
            // Unlike the identity branch, this rounds to a whole unit: 2.16 * 2 = 4.32 becomes 4.
            this.style.setWsWidthScaled( (int)Math.round( this.style.getWsWidth() * factor ) );
            this.style.setFontSize( (float)( fontSize * factor ) );
        }
        // getTextWidth sums charWidths, so this must come after they are assigned.
        calculateBounds( transform, getTextWidth(), getTextHeight() );

        // now we calculate the styleoverride which is used for comparing styles.
        // this is done here to ensure that the comparator of TextElement stays lightweight
        int styleOverride = 0;

        double estimatedSlope = this.style.getSlope();
        if( estimatedSlope != 0 && estimatedSlope != Math.PI ) {
            // Slopes above π/2 come from y-flipped matrices and are folded back by π. With the
            // example from getRotationAndShearAngle, 3.042 becomes about 0.100.
            double slope =
                    Math.abs( estimatedSlope > Math.PI / 2 ? estimatedSlope - Math.PI : estimatedSlope );
            // when slope is exactly 45 deg we might be better off using x-axis
            if( slope > 0.05 && slope < Math.PI / 4 ) {
                // Only a slope strictly between 0.05 rad (about 2.9°) and π/4 sets bit 2. A slope
                // of 0.100 qualifies; 0.03 does not.
                styleOverride |= 2;
            }
        }
        this.style.setStyleOverride( styleOverride );
    }

    /**
     * Returns the scale of the text matrix.
     * 
     * @return the scale of the text matrix.
     */
    public double getScale() {
        return Math.sqrt( this.m[0] * this.m[0] + this.m[1] * this.m[1] );
    }

    /**
     * creates a subtext
     * 
     * @param beginIndex the begin index, inclusive.
     * @param endIndex the end index, exclusive.
     * @return the specified substring.
     */
    public TextElement subText( int beginIndex, int endIndex ) {

        double[] subWidths;
        double[] subKerning = null;

        // Indices must lie within the text length, because getCharacterWidths trims the widths to
        // it. When a kerning array exists, an empty range fails at subWidths[0].
        subWidths = new double[endIndex - beginIndex];
        System.arraycopy( getCharacterWidths(), beginIndex, subWidths, 0, endIndex - beginIndex );

        // initialize the x-offset of the transformation matrix
        // this is just the block above but without the extra array
        double offset = 0;
        if( this.getKerningArray() != null ) {
            subKerning = new double[endIndex - beginIndex];
            System.arraycopy( getKerningArray(), beginIndex, subKerning, 0, endIndex - beginIndex );
            // The trick is to set the first kerning to 0 and remove the kerning from the first character.
            // So the whole kerning is in the x-offset of the matrix.
            subWidths[0] -= subKerning[0];
            offset += subKerning[0];
            subKerning[0] = 0;
        }

        // set the x-offset of the transformation matrix
        for( int i = 0; i < beginIndex; i++ ) {
            // Preceding characters add their raw widths without subtracting their kerning.
            offset += this.charWidths[i];
        }
        AffineTransform transform = new AffineTransform( this.getTransformMatrix() );
        // translate concatenates, so the offset runs along the baseline in text space. For text
        // rotated by 90° it moves the origin vertically on the page.
        transform.translate( offset, 0 );

        // The private constructor skips all font measuring; every field it leaves unset is filled
        // below.
        TextElement part = new TextElement( this.getPageIndex(), this.getElementID().getDescendant( beginIndex ) );
        part.charWidths = subWidths;
        part.kerning = subKerning;
        part.text = this.getText().substring( beginIndex, endIndex );
        // The part shares the TextStyle instance, so setUnderlined, setTextHeight or
        // overrideWhiteSpaceWidth on either element affects both. The clip is shared too, but setX
        // and setY replace it rather than changing it.
        part.style = this.getStyle();
        part.clip = this.getClip();
        part.hasUnicodeMapping = this.hasUnicodeMapping;

        part.border = this.getBorder();
        part.isIndex = this.isIndex();

        part.m = new double[6];
        transform.getMatrix( part.m );
        // The part's textWidth is still -1 here, so its width is summed from subWidths.
        part.calculateBounds( transform, part.getTextWidth(), part.getTextHeight() );

        return part;
    }

    /**
     * Get corrected rotation and shear angle. In some documents the rotation value is wrong. This routine tries to find
     * out the real values.
     * 
     * @param t the matrix
     * @return the double[2] with rotation[0] and shear angle[1]
     */
    private static double[] getRotationAndShearAngle( AffineTransform t ) {
        // Rotation with uniform scale and no skew has shearX equal to minus shearY and equal
        // absolute scales, so one atan2 suffices and shear is zero. Because 0 == -0.0 in Java, the
        // plain y-flip (1,0,0,-1) also lands here.
        if( ( t.getShearX() == -t.getShearY() && Math.abs( t.getScaleX() ) == Math.abs( t.getScaleY() ) ) ) {
            // typical value try by Atan2
            // if shear sin slope = 0 are 0 the atan2 will lead to results 0, 90, 180, 270
            if( t.getShearX() == 0 && t.getScaleX() > 0 ) {
                // default case
                return DEFAULT_ROTATION;
            }

            // Examples: scaleX 0 with shearY 1 gives π/2, and scaleX -1 with shearY 0 gives π. A
            // positive scaleX with shearX 0 returns the shared DEFAULT_ROTATION array {0, 0}
            // instead.
            return new double[] { Math.atan2( t.getShearY(), t.getScaleX() ), 0.0d };
        }

        // Copying only four entries drops the translation, so the unit vectors below become pure
        // directions rather than points offset by the text origin.
        double[] m = new double[4];
        t.getMatrix( m );
        t = new AffineTransform( m );

        Point2D.Double p = new Point2D.Double( 1, 0 );
        t.transform( p, p );
        double rotation = Math.atan2( p.getY(), p.getX() );
        // Shear
        p = new Point2D.Double( 0, 1 );
        t.transform( p, p );
        // Shear is how far the image of the y axis falls short of being 90° ahead of the x axis.
        // Example: scaleX 1, shearY 0, shearX 0.1, scaleY -1 maps (0,1) to (0.1,-1). Its atan2 is
        // about -1.471, so shear is about 3.042, near π because of the y-flip.
        double shear = Math.PI / 2 + rotation - Math.atan2( p.getY(), p.getX() );
        return new double[] { rotation, shear };
    }

    /**
     * Calculate the bounds of the text block.
     */
    public void calculateBounds( AffineTransform transform, double textWidth, double textHeight ) {
        // (1,0,0,-1) is the unscaled y-flip. The bounds keep y at the baseline and use a negative
        // height.
        if( transform.getScaleX() == 1 && transform.getShearX() == 0 && transform.getScaleY() == -1
                && transform.getShearY() == 0 ) {

            // text doesn't use any rotation or scaling we take the quick way
            this.bounds = new Rectangle2D.Double( transform.getTranslateX(), transform.getTranslateY(), textWidth,
                            -textHeight );

            return;
        }

        // calculate glyph bounds
        Rectangle2D.Double textBounds = new Rectangle2D.Double( 0, textHeight, textWidth, -textHeight );

        // now we move point per point to artifialluy
        // shearAngle looks at the shearing we might necessarily skip this if angle is 0

        // there exist Shearings as well as scaling that need oly one calculation.
        // so in the usual case we do not need to optimize anything more here.

        Point2D.Double p = new Point2D.Double();
        transform.transform( new Point2D.Double( textBounds.x, textBounds.y ), p );
        this.bounds = new Rectangle2D.Double( p.x, p.y, 0, 0 );
        // Rectangle2D.add keeps the rectangle normalized. Reusing p as the destination works
        // because add copies the coordinates.
        this.bounds.add( transform.transform( new Point2D.Double( textBounds.x + textBounds.width, textBounds.y ), p ) );
        this.bounds.add( transform.transform( new Point2D.Double( textBounds.x + textBounds.width,
                textBounds.y + textBounds.height ), p ) );
        this.bounds
                .add( transform.transform( new Point2D.Double( textBounds.x, textBounds.y + textBounds.height ), p ) );

        // After the union, y is the smallest edge. If it lies more than half a unit from the
        // origin's y, the rectangle is flipped so y sits at the other edge with negative height,
        // as in the fast path. Example: matrix (2,0,0,-2) at y 700 with height 10 unites to y 680,
        // height 20, which becomes y 700, height -20.
        if( Math.abs( transform.getTranslateY() - this.bounds.getY() ) > 0.5 ) {
            this.bounds = new Rectangle2D.Double( this.bounds.getX(), this.bounds.getY() + this.bounds.getHeight(),
                            this.bounds.getWidth(), -this.bounds.getHeight() );
        }
    }

    /**
     * Gets a transformed rectangle.
     * 
     * @param rect The rectangle to be transformed
     * @param at The transformation that needs to be applied.
     * @return The resulting rectangle
     */
    public static Rectangle2D.Double createTransformedBounds( AffineTransform at, Rectangle2D.Double rect ) {

        Point2D.Double p = new Point2D.Double();
        at.transform( new Point2D.Double( rect.x, rect.y ), p );
        // Unlike calculateBounds, the result is never flipped, so width and height are never
        // negative.
        Rectangle2D.Double bounds = new Rectangle2D.Double( p.x, p.y, 0, 0 );
        bounds.add( at.transform( new Point2D.Double( rect.x + rect.width, rect.y ), p ) );
        bounds.add( at.transform( new Point2D.Double( rect.x + rect.width, rect.y + rect.height ), p ) );
        bounds.add( at.transform( new Point2D.Double( rect.x, rect.y + rect.height ), p ) );
        return bounds;
    }

    /**
     * Returns the shared style of this text block.
     * 
     * @return the text style
     */
    public TextStyle getStyle() {
        return this.style;
    }

    /**
     * Detects if this TextElement has a valid Unicode mapping or was unable to identify a mapping.
     * 
     * @return true when this textelement was receiving a proper unicode mapping, false otherwise.
     */
    public boolean hasUnicodeMapping() {
        return this.hasUnicodeMapping;
    }

    /**
     * Method only public due to cached restauration. We should expect that restoring page does not fail due to font
     * missing or structure changes.
     * 
     * @param hasUnicodeMapping
     */
    public void setUnicodeMapping( boolean hasUnicodeMapping ) {
        this.hasUnicodeMapping = hasUnicodeMapping;
    }

    /**
     * Returns the width of a whitespace character within the font of this TextElement.
     * 
     * @return the width of a whitespace character
     */
    public int getWhitespaceWidth() {
        return (int)this.style.getWsWidth();
    }

    /**
     * Returns the scaled width of a whitespace character within the font of this TextElement. The scaled width
     * represents the width of a whitespace character in document space.
     * 
     * @return the scaled width of a whitespace character
     */
    public int getWhitespaceWidthScaled() {
        return (int)this.style.getWsWidthScaled();
    }

    /**
     * Returns the unparsed string constructed from the raw data inside the PDF, reencoded by the appropriate font
     * encoding
     * 
     * @return a unicode represenation of the underlying data as stated inside the PDF-File
     */
    public String getText() {
        return this.text;
    }

    /**
     * Method only public due to cached restauration. We should expect that restoring page does not fail due to font
     * missing or structure changes.
     * 
     * @param text the new text content.
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * Returns the slope of the text block in radian.
     * 
     * @return the slope of the text block in radian.
     */
    public double getTextSlope() {
        // again this is the angle between axis and shear factor as well as rotation in relation to axis
        // both the shear and the rotation may differ and lead to the same axisAngle
        return this.style.getSlope();
    }

    /**
     * Returns the font info of this text block.
     *
     * @return the font info of this text block.
     */
    public FontInfo getFontInfo() {
        return this.style.getFont();
    }

    /**
     * height of the textelemnt, basically the distance from textorigin to top without respect to lowerwing characters
     * and overwing characters
     */
    public double getTextHeight() {
        return this.style.getTextHeight();
    }

    /**
     * Returns the single character width array of this text block. If a properly mapped character represents a
     * combined character we encode this by setting the width of the characters to zero, altering the width of the
     * exceeding one.
     * 
     * @return the single character width array.
     */
    public double[] getCharacterWidths() {
        int length = getText().length();
        // Longer width arrays are trimmed to the text length and replace the field; shorter ones
        // are returned unchanged. The cached textWidth is not reset here.
        if( this.charWidths.length > length ) {
            // TODO: This is not the perfekt length calculation, sometimes we need the length of the char array
            // with merged to separate characters. Hard to tell from here, think of something...
            double[] tmp = new double[length];
            System.arraycopy( this.charWidths, 0, tmp, 0, length );
            this.charWidths = tmp;
        }
        return this.charWidths;
    }

    /**
     * Returns the total text width of this text block.
     * 
     * @return the total text width of this text block.
     */
    public double getTextWidth() {
        // -1 marks an uncomputed width. The sum uses raw widths without kerning, and a sum of
        // exactly -1 is recomputed on each call.
        if( this.textWidth == -1 ) {
            // if a width was not calculated do it now
            this.textWidth = 0;
            for( int i = 0; i < this.charWidths.length; i++ ) {
                this.textWidth += this.charWidths[i];
            }
        }
        return this.textWidth;
    }

    /**
     * Returns the array containing kerning adjustments, only present when one or more characters have been kerned. The
     * array indicates which characters have been kerned (non-zero entry) and calculates x-offset adjustments. These
     * adjustments can be applied with kernedWidth = charWidths[i] - kerning[i].
     * 
     * @return array containing kerning adjustments.
     */
    public double[] getKerningArray() {
        return this.kerning;
    }

    /**
     * Method only public due to cached restauration. We should expect that restoring page does not fail due to font
     * missing or structure changes.
     * 
     * @param kerning array containing kerning adjustments.
     */
    public void setKerning( double[] kerning ) {
        // Stored by reference, unlike the constructor, which clones.
        this.kerning = kerning;
    }

    /**
     * Method only public due to cached restauration. We should expect that restoring page does not fail due to font
     * missing or structure changes.
     * 
     * @param charWidths the single character width array.
     */
    public void setCharWidths( double[] charWidths ) {
        this.charWidths = charWidths;
        // Resetting the cache makes getTextWidth sum again. The bounds are not recomputed.
        this.textWidth = -1;
    }

    /**
     * Returns the optional clip region of this TextElement in text space.
     * 
     * @return the optional clip region of this TextElement in text space.
     */
    public Rectangle2D getClip() {
        return this.clip;
    }

    public void setClip( Rectangle2D clip ) {
        this.clip = clip;
    }

    /**
     * Returns the text matrix associated with this TextElement. The matrix transforms the text from text space to user
     * space.
     * 
     * @return the text matrix associated with this TextElement.
     */
    public double[] getTransformMatrix() {
        return this.m;
    }

    /**
     * Returns if this text block is underlined.
     * 
     * @return if this text block is underlined
     */
    public boolean isUnderlined() {
        return this.style.hasUnderline();
    }

    /**
     * Method publicly exposed to allow restauration process.
     * 
     * @param isUnderlined true if underlined
     */
    public void setUnderlined( boolean isUnderlined ) {
        this.style.setHasUnderline( isUnderlined );
    }

    /**
     * Method publicly exposed to allow restauration process.
     * 
     * @param strikethrough
     */
    public void setStrikethrough( boolean strikethrough ) {
        this.style.setHasStrikethrough( strikethrough );
    }

    /**
     * @return the hasStrikethrough
     */
    public boolean isStrikethrough() {
        return this.style.hasStrikethrough();
    }

    /**
     * Method publicly exposed to allow restauration process. Values outside 0 to 15 are ignored.
     * 
     * @param border the border mask
     */
    public void setBorder( int border ) {
        if( border >= 0 && border <= 15 ) {
            this.border = border;
            return;
        }
    }

    public int getBorder() {
        return this.border;
    }

    public boolean hasBorder() {
        return this.border > 0;
    }

    @Override
    public Rectangle2D getBounds() {
        // Returns the live instance; changing it moves neither m nor the clip.
        return this.bounds;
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
    public void setX( double x ) {
        // The matrix translation and the clip move by the same delta, so bounds, m and clip stay
        // aligned. The clip is replaced rather than changed, since it may be shared with parts
        // from subText.
        double diff = x - this.bounds.getX();
        this.bounds.setRect( x, this.bounds.getY(), this.bounds.getWidth(), this.bounds.getHeight() );
        this.m[4] += diff;
        if( this.clip != null ) {
            this.clip =
                    new Rectangle2D.Double( this.clip.getX() + diff, this.clip.getY(), this.clip.getWidth(),
                            this.clip.getHeight() );
        }
    }

    @Override
    public void setY( double y ) {
        // With a negative height, y is the baseline edge.
        double diff = y - this.bounds.getY();
        this.bounds.setRect( this.bounds.getX(), y, this.bounds.getWidth(), this.bounds.getHeight() );
        this.m[5] += diff;
        if( this.clip != null ) {
            this.clip =
                    new Rectangle2D.Double( this.clip.getX(), this.clip.getY() + diff, this.clip.getWidth(),
                            this.clip.getHeight() );
        }
    }

    @Override
    public String toString() {
        return "\"" + this.text + "\" (" + this.bounds.getX() + "," + this.bounds.getY() + ","
               + this.bounds.getWidth() + "," + this.bounds.getHeight() + ")";
    }

    /**
     * Returns the fontsize of this TextElement.
     *
     * @return the fontsize of this TextElement
     */
    public float getFontSize() {
        return this.style.getFontSize();
    }

    /**
     * Equal text elements share the same hashcode, so it is easy to reason, if textelements share the same content.
     * Comparing texts only based on contentes is not the best idea when one of the texts is a low-quality ocr text. On
     * the other hand a list of words not comparable to a text, so not affected by lucent matters.
     * 
     * @see com.inet.pdfc.model.Element#getCompareHash()
     */
    @Override
    public int getCompareHash() {
        // Only the text counts, so elements with equal text but different position or style share
        // a hash.
        return this.text.hashCode();
    }

    /**
     * @see com.inet.pdfc.model.Element#getRotation()
     */
    @Override
    public double getRotation() {
        return this.style.getRotation();
    }

    /**
     * @return the styleOverride
     */
    public int getStyleOverride() {
        return this.style.getStyleOverride();
    }

    /**
     * @see com.inet.pdfc.model.Element#getType()
     */
    @Override
    public ElementType getType() {
        return ElementType.Text;
    }

    @Override
    public Paint getStrokePaint() {
        return this.style.getStrokePaint();
    }

    @Override
    public Paint getFillPaint() {
        return this.style.getFillPaint();
    }

    /**
     * Sets the isIndex of the TextElement.
     * 
     * @param isIndex isIndex of the TextElement
     */
    public void setIndex( boolean isIndex ) {
        this.isIndex = isIndex;
    }

    /**
     * Returns if this text block is an index mark (something like 1.1.2.). This is valid without respect to the position
     * in the document.
     */
    public boolean isIndex() {
        return this.isIndex;
    }

    /**
     * set textheight
     * 
     * @param textHeight the new height
     */
    public void setTextHeight( double textHeight ) {
        this.style.setTextHeight( textHeight );
    }

    /** Method is here to allow XML handler to restore elements */
    public void setBounds( Rectangle2D bounds ) {
        if( bounds instanceof Rectangle2D.Double ) {
            // A Rectangle2D.Double is kept by reference, so later changes to it by the caller move
            // this element; other types are copied.
            this.bounds = (Rectangle2D.Double)bounds;
        } else {
            this.bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
        }
    }

    @Override
    public String getLabel() {
        return this.text;
    }

    /**
     * @see com.inet.pdfc.model.Visitable#accept(com.inet.pdfc.model.Visitor)
     */
    @Override
    public void accept( Visitor visitor ) {
        visitor.visit( this );
    }

    /**
     * @return the wsWidthArtificial
     */
    public boolean hasArtificialWhiteSpace() {
        return this.wsWidthArtificial;
    }

    public void setTransformMatrix( double[] newMatrix ) {
        this.m = newMatrix;
    }

    /**
     * Allows to detect the need for distinction between usage of TextElements as value or as text. The question is if
     * it would make sense to save up to 4 textbytes... Allows to use a slightly altered white space width so that
     * whitespace derived from pdf data works fine for pdf as well as for ocr.
     *
     * @param newValue
     */
    public void overrideWhiteSpaceWidth( double newValue ) {
        // The new value is truncated to int: 3.7 becomes 3.
        this.style.setWsWidth( (int)newValue );
        if( this.m[0] == 1 && this.m[1] == 1 ) {
            this.style.setWsWidthScaled( this.style.getWsWidth() );
        } else {
            // Same factor as getScale. Example: m[0] 2 and m[1] 0 with width 3 give 6.
            double factor = Math.sqrt( this.m[0] * this.m[0] + this.m[1] * this.m[1] );
            this.style.setWsWidthScaled( (int)Math.round( this.style.getWsWidth() * factor ) );
        }

    }

}
