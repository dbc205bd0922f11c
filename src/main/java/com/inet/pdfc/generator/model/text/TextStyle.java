package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.model.TextElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A class for handling style definitions.
 */
@InternalApi
public class TextStyle implements Serializable {

    private double slope;

    private double rotation;

    private float fontSize;

    private FontInfo font;

    private transient Paint strokePaint;

    private transient Paint fillPaint;

    /**
     * Field initializers do not run when a Serializable object is read back, and readObject
     * restores only the stroke and fill paints, so this is null after deserialization. The
     * TextElement constructor also leaves it at this default instead of copying it.
     */
    private transient Paint backgroundPaint = new Color( 0, 0, 0, 0 );

    /**
     * Bit set of Font.BOLD 1 and Font.ITALIC 2, plus 4 underline, 8 strikethrough, 0x10 subscript
     * and 0x20 superscript. The setters below only add bits; nothing in this class clears them.
     */
    private int style;

    private double textHeight;

    private double wsWidth;

    private double wsWidthScaled;

    /**
     * NaN marks an unset value; only the TextElement and copy constructors or the setters replace
     * it.
     */
    private double averageKerning = Double.NaN;

    private double actualSpaceWidth = Double.NaN;

    /**
     * Creates a new style.
     *
     * @param rotation the rotation.
     * @param fontSize the size.
     * @param font     the font.
     */
    public TextStyle( double rotation, float fontSize, FontInfo font ) {
        this.rotation = rotation;
        this.fontSize = fontSize;
        this.font = font;
        strokePaint = null;
        fillPaint = Color.BLACK;
        style = font != null ? font.getStyle() : Font.PLAIN;
        // Example: size 12 gives a height of 16.
        textHeight = fontSize * 4f / 3f; // if not well defined, we take font size * 4/3 (pt to px)
        // The division by 20 is integer division, so the fraction is dropped before widening.
        // Example: a width of 250.4 rounds to 250 and gives 12.0. Without a font, size 12 gives
        // 4.0.
        wsWidth = font != null ? (int)Math.round( font.getWSWidth( fontSize ) ) / 20 : fontSize / 3;
        wsWidthScaled = wsWidth;
    }

    /**
     * Creates a new style.
     *
     * @param pdfText         the text to get the style info from.
     * @param wsWidthFactor the factor to scale the whitespace width.
     */
    public TextStyle( TextElement pdfText, double wsWidthFactor ) {
        TextStyle style = pdfText.getStyle(); // cache style as it is not final
        // The height is scaled by the absolute sum of matrix entries 1 and 3. Example: entries 0
        // and 2 turn a height of 16 into 32.
        this.textHeight = pdfText.getStyle().getTextHeight() * Math.abs(pdfText.getTransformMatrix()[1] + pdfText.getTransformMatrix()[3]);
        this.font = style.getFont();
        this.fontSize = style.getFontSize();
        this.strokePaint = style.getStrokePaint();
        this.fillPaint = style.getFillPaint();
        this.style = style.getStyle();
        this.slope = style.getSlope();
        this.rotation = style.getRotation();
        this.wsWidth = style.getWsWidth() * wsWidthFactor;
        this.wsWidthScaled = style.getWsWidthScaled() * wsWidthFactor;
        this.actualSpaceWidth = style.getActualSpaceWidth();
        this.averageKerning = style.getAverageKerning();
    }

    /**
     * Copy constructor
     *
     * @param source the style instance to copy.
     */
    public TextStyle( @Nonnull TextStyle source ) {
        this.slope = source.slope;
        this.rotation = source.rotation;
        this.fontSize = source.fontSize;
        this.font = source.font;
        // The font and the paints are shared references between both styles.
        this.strokePaint = source.strokePaint;
        this.fillPaint = source.fillPaint;
        this.backgroundPaint = source.backgroundPaint;
        this.style = source.style;
        this.textHeight = source.textHeight;
        this.wsWidth = source.wsWidth;
        this.wsWidthScaled = source.wsWidthScaled;
        this.averageKerning = source.averageKerning;
        this.actualSpaceWidth = source.actualSpaceWidth;
        this.actualSpaceWidth = source.getActualSpaceWidth();
        this.averageKerning = source.getAverageKerning();
    }

    /**
     * Creates a new style.
     *
     * @param font   the font.
     * @param size   the size.
     * @param fill   the fill style.
     * @param stroke the stroke style.
     */
    public TextStyle( FontInfo font, float size, Paint fill, Paint stroke ) {
        this.font = font;
        this.fontSize = size;
        this.strokePaint = stroke;
        this.fillPaint = fill;
        // Here the division is done in double, so 250 gives 12.5. Style, rotation, slope and
        // textHeight stay 0, and font must not be null.
        wsWidth = (int)Math.round( font.getWSWidth( size ) ) / 20.0D;
        wsWidthScaled = wsWidth;
    }

    /**
     * Gets the paint for the background.
     *
     * @return the paint used to draw background areas.
     */
    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    /**
     * Sets the paint for the background.
     *
     * @param backgroundPaint the paint to use for the background.
     */
    public void setBackgroundPaint( Paint backgroundPaint ) {
        this.backgroundPaint = backgroundPaint;
    }

    /**
     * Gets if the text is underlined.
     *
     * @return true, if the text should be drawn underlined - false otherwise.
     */
    public boolean hasUnderline() {
        return ( this.style & 4 ) > 0;
    }

    /**
     * Gets if the text is striked through.
     *
     * @return true, if the text should be drawn striked through - false otherwise.
     */
    public boolean hasStrikethrough() {
        return ( this.style & 8 ) > 0;
    }

    /**
     * Gets if the text is superscripted.
     *
     * @return true, if the text should be drawn superscripted - false otherwise.
     */
    public boolean isSuperscript() {
        return ( this.style & 0x20 ) > 0;
    }

    /**
     * Gets if the text is subscripted.
     *
     * @return true, if the text should be drawn subscripted - false otherwise.
     */
    public boolean isSubscript() {
        return ( this.style & 0x10 ) > 0;
    }

    /**
     * Makes the text bold.
     */
    public void setBold() {
        this.style |= Font.BOLD;
    }

    /**
     * Makes the text italic.
     */
    public void setItalic() {
        this.style |= Font.ITALIC;
    }

    /**
     * Makes the text underlined.
     */
    public void setUnderlined() {
        this.style |= 4;
    }

    /**
     * Makes the text striked through.
     */
    public void setStrikethrough() {
        this.style |= 8;
    }

    /**
     * Makes the text superscripted.
     */
    public void setSuperscript() {
        this.style |= 0x20;
    }

    /**
     * Makes the text subscripted.
     */
    public void setSubscript() {
        this.style |= 0x10;
    }

    /**
     * Gets the width of an white space in this font.
     *
     * @return the length returned by {@link FontInfo#getWSWidth(float)}, adjusted for smears.
     */
    public double getWsWidth() {
        return wsWidth;
    }

    /**
     * Sets the width of a white space in this font.
     *
     * @param wsWidth the new value.
     */
    public void setWsWidth( double wsWidth ) {
        this.wsWidth = wsWidth;
    }

    /**
     * Gets the width of a default white space character in this font, but the smear matrix not yet applied.
     *
     * @return the length returned by {@link FontInfo#getWSWidth(float)}, the not yet adjusted for smear.
     */
    public double getWsWidthScaled() {
        return wsWidthScaled;
    }

    /**
     * @see #getWsWidthScaled() 
     */
    public void setWsWidthScaled( double wsWidthScaledValue ) {
        wsWidthScaled = wsWidthScaledValue;
    }

    /**
     * The minimum size of a space before a space should be inserted. Punctuation marks (' ', ',', '-') are treated
     * special.
     *
     * @return the minimum size as a factor of the document resolution (usually 72), the same as {@link #getWsWidthScaled()}
     */
    public double getMinimumScaledWhiteSpaceSize() {
        return wsWidthScaled;
    }

    /**
     * Gets the paint for the fill part.
     *
     * @return the fill paint.
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Gets the font of this paint.
     *
     * @return the font.
     */
    public FontInfo getFont() {
        return font;
    }

    /**
     * Gets the font size.
     *
     * @return the font size.
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * Sets the height of the font. This is always the size as if horizontal.
     *
     * @param fontSize of the font as if horizontal.
     */
    public void setFontSize( float fontSize ) {
        this.fontSize = fontSize;
    }

    /**
     * Gets the slope of the text.
     *
     * @return the slope of the text.
     * @see AffineTransform#getShearX()
     * @see AffineTransform#getShearY()
     */
    public double getSlope() {
        return slope;
    }

    /**
     * Sets the slope of the font.
     *
     * @param slope of the font
     */
    public void setSlope( double slope ) {
        this.slope = slope;
    }

    /**
     * Gets the rotation.
     *
     * @return the rotation in rad.
     * @see AffineTransform#getShearX()
     * @see AffineTransform#getShearY()
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Sets the rotation.
     *
     * @param rotation the rotation in rad.
     * @see AffineTransform#getShearX()
     * @see AffineTransform#getShearY()
     */
    public void setRotation( double rotation ) {
        this.rotation = rotation;
    }

    /**
     * Gets the paint for the stroke part.
     *
     * @return the stroke paint.
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Gets the style to be applied.
     *
     * @return the {@link Font} style.
     */
    public int getStyle() {
        return style;
    }

    /**
     * Gets the height that is used to measure spaces between text. This value is independent of the direction.
     *
     * @return the height in pt * 72/96.
     * @see #setTextHeight(double)
     */
    public double getTextHeight() {
        return this.textHeight;
    }

    /**
     * Sets the height of the text space. This value is used on getTextHeight()
     *
     * @param textHeight the value for the height to be set in pt * 72/96.
     * @see #getTextHeight()
     */
    public void setTextHeight( double textHeight ) {
        this.textHeight = textHeight;
    }

    /**
     * Gets the actual space width.
     *
     * @return the actual space width
     */
    public double getActualSpaceWidth() {
        return actualSpaceWidth;
    }

    /**
     * Gets the average kerning size for this text width.
     *
     * @return the average kerning size for this text width.
     */
    public double getAverageKerning() {
        return averageKerning;
    }

    /**
     * Sets the actual space width.
     *
     * @param actualSpaceWidth the actual space width
     */
    public void setActualSpaceWidth( double actualSpaceWidth ) {
        this.actualSpaceWidth = actualSpaceWidth;
    }

    /**
     * Sets the average kerning size for this text width.
     *
     * @param averageKerning the average kerning size for this text width.
     */
    public void setAverageKerning( double averageKerning ) {
        this.averageKerning = averageKerning;
    }

    /**
     * Checks if two TextStyle instances are equal.
     *
     * @param atts a TextStyle object for comparison.
     * @return true if equal, otherwise false.
     */
    @Override
    public boolean equals( Object atts ) {

        // Rotation, paints, whitespace widths and kerning are not compared, and both fonts must be
        // non-null. Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if( !( atts instanceof TextStyle ) ) {
            return false;
        }

        if( atts == this ) {
            return true;
        }

        TextStyle oTextStyle = (TextStyle)atts;
        if( Double.compare( fontSize, oTextStyle.fontSize ) != 0 ) {
            return false;
        }

        if( Double.compare( textHeight, oTextStyle.textHeight ) != 0 ) {
            return false;
        }

        if( Double.compare( slope, oTextStyle.slope ) != 0 ) {
            return false;
        }

        if( style != oTextStyle.style ) {
            return false;
        }

        if( !font.getActualFontName().equals( oTextStyle.font.getActualFontName() )
                || !font.getFamilyName().equals( oTextStyle.font.getFamilyName() ) ) {
            return false;
        }

        if( font.getStyle() != oTextStyle.font.getStyle() ) {
            return false;
        }

        if( font.hasWhiteSpace() != oTextStyle.font.hasWhiteSpace() ) {
            return false;
        }

        return true;
    }

    /**
     * Same as {@link #equals(Object)} with added test for color and outline.
     *
     * @param oTextStyle the style to compare with.
     * @return true if all attributes are equal, including color - false otherwise.
     * @see #equals(Object)
     * @see #getStrokePaint()
     * @see #getFillPaint()
     */
    public boolean equalsWithColors( TextStyle oTextStyle ) {
        if( !equals( oTextStyle ) ) {
            return false;
        }

        // The paints are compared only after equals has passed, with 0.01 as the comparator
        // argument.
        PaintComparator paintComparator = new PaintComparator( 0.01 );
        if( !paintComparator.isEqual( fillPaint, oTextStyle.fillPaint ) ) {
            return false;
        }
        if( !paintComparator.isEqual( strokePaint, oTextStyle.strokePaint ) ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "TextStyle{" + "slope=" + slope + ", rotation=" + rotation + ", fontSize=" + fontSize + ", font=" + font
                + ", strokePaint=" + strokePaint + ", fillPaint=" + fillPaint + ", style=" + style + ", textHeight=" + textHeight
                + ", wsWidth=" + wsWidth + ", wsWidthScaled=" + wsWidthScaled + ", hasUnderline=" + hasUnderline() + ", hasStrikethrough=" + hasStrikethrough()
                + ", isSuperscript=" + isSuperscript() + ", isSubscript=" + isSubscript() + '}';
    }

    /**
     * Gets if the text may be considered as similar.
     *
     * @param other the other.
     * @return true if both have the same font and the font size is almost the same.
     */
    public boolean isSimilar( TextStyle other ) {
        // A size difference of exactly 0.05 still counts as similar; style, height and paints are
        // ignored.
        if( Math.abs( fontSize - other.fontSize ) > 0.05 ) {
            return false;
        }
        if( !font.getActualFontName().equals( other.font.getActualFontName() ) || !font.getFamilyName().equals( other.font.getFamilyName() ) ) {
            return false;
        }
        return true;
    }

    /**
     * @return the hash code. This is based on some of the values, but not all.
     */
    @Override
    public int hashCode() {
        // Every value used here is also compared in equals, so equal styles always hash alike;
        // keep it that way when changing either method. A slope of 0 is skipped because
        // Double.hashCode(0.0) is 0 and would zero the whole product.
        int hash = font.getActualFontName().hashCode() * Double.hashCode( fontSize ) * Double.hashCode( textHeight ) + style;
        if( slope != 0 ) {
            hash *= Double.hashCode( slope );
        }
        return hash;
    }

    /**
     * Write the serializable object
     *
     * @param out the ObjectOutputStream
     * @throws IOException if there is an I/O error
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        // This replaces the font of the live object, so it stays a SerializableFontInfo after
        // writing. It must run before defaultWriteObject so the replacement is what gets written.
        if( !( font instanceof Serializable ) ) {
            // just replace font info with a serializable version
            font = new SerializableFontInfo( font );
        }
        out.defaultWriteObject();
        // Paints that are not Serializable are written as null and come back null. Stroke is
        // written before fill, and readObject must read them in that same order.
        if( strokePaint == null || strokePaint instanceof Serializable ) {
            out.writeObject( strokePaint );
        } else {
            out.writeObject( null );
        }
        if( fillPaint == null || fillPaint instanceof Serializable ) {
            out.writeObject( fillPaint );
        } else {
            out.writeObject( null );
        }
    }

    /**
     * read the object
     *
     * @param in the ObjectInputStream
     * @throws ClassNotFoundException if there is an error
     * @throws IOException            if there is an I/O error
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        strokePaint = (Paint)in.readObject();
        fillPaint = (Paint)in.readObject();
    }

    /**
     * A serializable replacement for a font info, used for serialization.
     */
    private static class SerializableFontInfo implements FontInfo, Serializable {

        private float ascend;

        private String familyName;

        private String fontName;

        private FontMetrics metrics;

        private int style;

        private double wsWidth;

        /**
         * @param info      to be replaced
         */
        public SerializableFontInfo( FontInfo info ) {
            // Values are captured at size 100 and scaled linearly by the getters. Example: a
            // whitespace width of 25 at size 100 gives 3.0 at size 12.
            this.ascend = info.getAscend( 100 );
            this.familyName = info.getFamilyName();
            this.fontName = info.getFontName();
            this.metrics = info.getMetrics( 100 );
            this.style = info.getStyle();
            this.wsWidth = info.getWSWidth( 100 );
        }

        @Override
        public double getWSWidth( float size ) {
            return wsWidth * size / 100;
        }

        @Override
        public FontMetrics getMetrics( int size ) {
            // The stored metrics only supply a font, which is derived at the requested size on
            // each call.
            return Toolkit.getDefaultToolkit().getFontMetrics( metrics.getFont().deriveFont( (float)size ) );
        }

        @Override
        public float getAscend( int size ) {
            return ascend * size / 100;
        }

        @Override
        public String getFamilyName() {
            return familyName;
        }

        @Override
        public int getStyle() {
            return style;
        }

        @Override
        public String getFontName() {
            return fontName;
        }
    }
}
