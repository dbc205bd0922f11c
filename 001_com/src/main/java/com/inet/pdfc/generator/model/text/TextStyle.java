/*
 * Holds the visual style of a run of text: font, size, text height, slope, fill and stroke paints,
 * style flags and whitespace widths. One constructor builds a default style from a slope, size and
 * font, with black fill, no stroke and no style flags. The other copies the values from a PDFText
 * word, scaling height and whitespace into page space. Equality and hashing use the same set of
 * fields, and compare fonts only by font name and family name, so two distinct FontInfo objects
 * with matching names give equal styles.
 */
package com.inet.pdfc.generator.model.text;

import inet.FontInfoCache;
import inet.elements.PDFText;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.util.Objects;

public class TextStyle {

    private final FontInfoCache.FontInfo fontInfo;

    private final float fontSize;

    private final double textHeight;

    private final double slope;

    private final Paint strokePaint;

    private final Paint fillPaint;

    private final int styleOverride;

    private final double whitespaceWidth;

    /**
     * Left out of equals and hashCode, so two styles differing only here compare equal.
     */
    private double whitespaceWidthScaled;

    public TextStyle( double textSlope, float fontSize, FontInfoCache.FontInfo fontInfo ) {
        this.slope = textSlope;
        this.fontSize = fontSize;
        this.fontInfo = fontInfo;
        this.strokePaint = null;
        this.fillPaint = Color.BLACK;
        this.styleOverride = 0;
        // Height is derived as four thirds of the font size, for example 12 gives 16.
        textHeight = fontSize * 4f / 3f;
        // Whitespace width defaults to half the font size, for example 12 gives 6; the scaled
        // width below gets the same value, so both are equal for styles built this way.
        whitespaceWidth = fontSize * 0.5;
        whitespaceWidthScaled = fontSize * 0.5;
    }

    public TextStyle( PDFText word, double pageScale ) {
        AffineTransform at = new AffineTransform( word.getTransformMatrix() );
        // The word's height is multiplied by the absolute sum of the transform's vertical scale
        // and vertical shear, for example height 10 with scaleY -2 and shearY 0 gives 20, so
        // mirrored text keeps a positive height.
        textHeight = word.getTextHeight() * Math.abs( at.getScaleY() + at.getShearY() );
        this.fontInfo = word.getFontInfo();
        this.fontSize = word.getFontSize();
        this.strokePaint = word.getStrokePaint();
        this.fillPaint = word.getFillPaint();
        this.styleOverride = word.getStyleOverride();
        this.slope = word.getTextSlope();
        // Both whitespace widths are multiplied by the same page scale, keeping them in the same
        // units as the text height.
        whitespaceWidth = word.getWhitespaceWidth() * pageScale;
        whitespaceWidthScaled = word.getWhitespaceWidthScaled() * pageScale;
    }

    /**
     * @return fill paint ({@link Color#BLACK} by default)
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * @return the font info
     */
    public FontInfoCache.FontInfo getFontInfo() {
        return fontInfo;
    }

    /**
     * @return the fontSize
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * @return text slope
     */
    public double getTextSlope() {
        return slope;
    }

    /**
     * @return stroke paint, maybe <code>null</code><br>
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * @return style flags
     */
    public int getStyleOverride() {
        return styleOverride;
    }

    /**
     * @return text height
     */
    public double getTextHeight() {
        return textHeight;
    }

    /**
     * @return width of a whitespace
     */
    public double getWhitespaceWidth() {
        return whitespaceWidth;
    }

    /**
     * @return the scaled width of a whitespace
     */
    public double getWhitespaceWidthScaled() {
        return whitespaceWidthScaled;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals( Object obj ) {
        // The instanceof test also returns false for a null argument.
        if( !(obj instanceof TextStyle) ) {
            return false;
        }
        TextStyle other = (TextStyle)obj;
        // Double.compare rather than == makes NaN equal to NaN and 0.0 differ from -0.0, which
        // keeps equals consistent with the boxed values hashed below.
        if( Double.compare( fontSize, other.fontSize ) != 0 ) {
            return false;
        }
        if( Double.compare( textHeight, other.textHeight ) != 0 ) {
            return false;
        }
        if( Double.compare( slope, other.slope ) != 0 ) {
            return false;
        }
        if( Double.compare( whitespaceWidth, other.whitespaceWidth ) != 0 ) {
            return false;
        }
        if( styleOverride != other.styleOverride ) {
            return false;
        }
        // Paints may be null on either side; two null paints count as equal.
        if( fillPaint != null ? !fillPaint.equals( other.fillPaint ) : other.fillPaint != null ) {
            return false;
        }
        if( strokePaint != null ? !strokePaint.equals( other.strokePaint ) : other.strokePaint != null ) {
            return false;
        }

        // Requires fontInfo to be non-null on both styles, while hashCode below accepts a null
        // fontInfo.
        if( !fontInfo.getFontName().equals( other.fontInfo.getFontName() )
            || !fontInfo.getFamilyName().equals( other.fontInfo.getFamilyName() ) ) {
            return false;
        }

        return true;

    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode() */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, including only the font's name and
        // family, so equal styles always get equal hash codes.
        return Objects.hash( Double.valueOf( fontSize ), Double.valueOf( textHeight ), Double.valueOf( slope ),
                             Double.valueOf( whitespaceWidth ), Integer.valueOf( styleOverride ), fillPaint, strokePaint,
                             fontInfo != null ? fontInfo.getFontName() : null,
                             fontInfo != null ? fontInfo.getFamilyName() : null );
    }
}
