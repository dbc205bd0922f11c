package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.model.TextElement;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 *
 * The font and text size.
 *
 */
@InternalApi
public class TextStyle implements Serializable
{

    private double slope;

    private double rotation;

    /** font size in points. */
    private float fontSize;

    private FontInfo font;

    /**
     * Paint need not be Serializable, so both paints are written by hand in writeObject rather
     * than by default serialization.
     */
    private transient Paint strokePaint;

    private transient Paint fillPaint;

    /**
     * Transparent black by default. Being transient and not restored by readObject, it is null
     * after deserialization, since field initializers do not run then.
     */
    private transient Paint backgroundPaint = new Color( 0, 0, 0, 0 );

    /**
     * A style override. It uses the style bits from {@link Font#getStyle()}. This is used to remove a style from the original font.
     */
    private int styleOverride;

    /**
     * The height if the text.
     */
    private double textHeight;

    /**
     * the width of the space chars with this style on the given font.
     */
    private double wsWidth;

    /**
     * the width of the space chars with this style on the given font with scaling.
     */
    private double wsWidthScaled;

    /** A flag if this charactes has a under line */
    private boolean hasUnderline;

    /** a flag if this charcaters has a strikethrough */
    private boolean hasStrikethrough;

    /** null means no indication. */
    private Boolean isSuperscript_sub = null;

    /**
     * NaN until a setter or copy supplies a value; since NaN is never == to anything, test it with
     * Double.isNaN.
     */
    private double averageKerning = Double.NaN;

    private double actualSpaceWidth = Double.NaN;

    /**
     * @param rotationAt The rotation angle of the text.
     * @param fontSizeAt The size of normal text in points.
     * @param fontAt the font or null for bitmap fonts
     */
    public TextStyle( double rotationAt, float fontSizeAt, FontInfo fontAt )
    {
        rotation = rotationAt;
        fontSize = fontSizeAt;
        font = fontAt;
        strokePaint = null;
        fillPaint = Color.BLACK;
        styleOverride = 0;
        // Height is four thirds of the size: 12 pt gives 16.
        textHeight = fontSizeAt * 4f / 3f;
        // Metrics are taken at the size times 100 as an int and the width divided by 100, keeping
        // two decimals of the size: 10.5 pt reads the space at size 1050. Without a font the width
        // is a third of the size, 12 pt giving 4.
        wsWidth = fontAt != null ? fontAt.getMetrics( (int)( fontSizeAt * 100 ) ).charWidth( ' ' ) / 100d : fontSizeAt / 3f;
        wsWidthScaled = wsWidth;
    }

    /**
     * Constructs a TextStyle from an pdftext and the current charactterSpacing. <br>
     * Important the {@link #wsWidthScaled} and the {@link #wsWidth} are initialized with a factor of the CharacterSpacing.<br>
     * The produced {@link #textHeight} is multiplied by the scale of TransformMatrix.
     * 
     * @param pdfText the pdftext with textstyle
     * @param charaterSpacing used in TextElem which affects the appearance of text
     */
    public TextStyle( TextElement pdfText, double charaterSpacing )
    {
        // Every field is taken from the style of pdfText except backgroundPaint, which keeps its
        // transparent default, and textHeight and the space widths, which are rescaled here.
        TextStyle basis = pdfText.getStyle();
        // affected by scaling of the by the transform matrix
        this.textHeight = pdfText.getStyle().getTextHeight()
            * Math.abs( pdfText.getTransformMatrix()[1] + pdfText.getTransformMatrix()[3] );
        this.font = basis.getFont();
        this.fontSize = basis.getFontSize();
        this.strokePaint = basis.getStrokePaint();
        this.fillPaint = basis.getFillPaint();
        this.styleOverride = basis.getStyleOverride();
        this.slope = basis.getSlope();
        this.rotation = basis.getRotation();
        // affected by character spacing
        this.wsWidth = basis.getWsWidth() * charaterSpacing;
        this.wsWidthScaled = basis.getWsWidthScaled() * charaterSpacing;

        this.isSuperscript_sub = basis.getSuperscript_sub();
        this.hasUnderline = basis.hasUnderline();
        this.hasStrikethrough = basis.hasStrikethrough();

        this.actualSpaceWidth = basis.getActualSpaceWidth();
        this.averageKerning = basis.getAverageKerning();
    }

    /**
     * Copies the source to this copy.
     * 
     * @param source to copy from
     */
    public TextStyle( @Nonnull TextStyle source )
    {
        this.slope = source.slope;
        this.rotation = source.rotation;
        this.fontSize = source.fontSize;
        this.font = source.font;
        this.strokePaint = source.strokePaint;
        this.fillPaint = source.fillPaint;
        this.backgroundPaint = source.backgroundPaint;
        this.styleOverride = source.styleOverride;
        this.textHeight = source.textHeight;
        this.wsWidth = source.wsWidth;
        this.wsWidthScaled = source.wsWidthScaled;
        this.hasUnderline = source.hasUnderline;
        this.hasStrikethrough = source.hasStrikethrough;
        this.isSuperscript_sub = source.isSuperscript_sub;
        this.averageKerning = source.averageKerning;
        this.actualSpaceWidth = source.actualSpaceWidth;
        this.actualSpaceWidth = source.getActualSpaceWidth();
        this.averageKerning = source.getAverageKerning();
    }

    /**
     * Creates a style with the given font, size and paints.
     * 
     * @param font the font or null for bitmap fonts
     * @param fontSize the font size in press points.
     * @param fillPaint the paint to fill the glyphs or null.
     * @param strokePaint the paint to draw the glyphs or null.
     */
    public TextStyle( FontInfo font, float fontSize, Paint fillPaint, Paint strokePaint )
    {
        // Only font, size and paints are set: height, space widths, slope, rotation and
        // styleOverride stay 0, kerning and actual space width stay NaN, and the background stays
        // transparent.
        this.font = font;
        this.fontSize = fontSize;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
    }

    /**
     * the paint which hides the glyph in order to create a hole if eg FillPaint is not set or if FillPaint is
     * transparent.
     *
     * @return the backgroundPaint or null for bitmap paint or the last set
     */
    public Paint getBackgroundPaint()
    {
        return backgroundPaint;
    }

    /**
     * sets the paint which hides the glyph in order to create a hole if eg FillPaint is not set or if FillPaint is
     * transparent.
     *
     * @param backgroundPaint the backgroundPaint to set
     */
    public void setBackgroundPaint( Paint backgroundPaint )
    {
        this.backgroundPaint = backgroundPaint;
    }

    /**
     * @return the hasUnderline
     */
    public boolean hasUnderline()
    {
        return hasUnderline;
    }

    /**
     * @return the hasStrikethrough
     */
    public boolean hasStrikethrough()
    {
        return hasStrikethrough;
    }

    /**
     * @return the isSuperscript_sub
     */
    public Boolean getSuperscript_sub()
    {
        return isSuperscript_sub;
    }

    /**
     * @param isSuperscript_sub the isSuperscript_sub to set
     */
    public void setSuperscript_sub( Boolean isSuperscript_sub )
    {
        this.isSuperscript_sub = isSuperscript_sub;
    }

    /**
     * sets the hasUnderline
     *
     * @param hasUnderline the hasUnderline to set
     */
    public void setHasUnderline( boolean hasUnderline )
    {
        this.hasUnderline = hasUnderline;
    }

    /**
     * sets the hasStrikethrough
     *
     * @param hasStrikethrough the hasStrikethrough to set
     */
    public void setHasStrikethrough( boolean hasStrikethrough )
    {
        this.hasStrikethrough = hasStrikethrough;
    }

    /**
     * The width of the space chars with this style on the given font.
     * 
     * @return the wsWidth
     */
    public double getWsWidth()
    {
        return wsWidth;
    }

    /**
     * Sets the minimum word-space-width.
     * 
     * @param wsWidth the wsWidth to set
     */
    public void setWsWidth( double wsWidth )
    {
        this.wsWidth = wsWidth;
    }

    /**
     * @return the wsWidthScaled
     */
    public double getWsWidthScaled()
    {
        return wsWidthScaled;
    }

    /**
     * @param wsWidthScaled the wsWidthScaled to set
     */
    public void setWsWidthScaled( double wsWidthScaled )
    {
        this.wsWidthScaled = wsWidthScaled;
    }

    /**
     * @return the fillPaint
     */
    public Paint getFillPaint()
    {
        return fillPaint;
    }

    /**
     * Gets the font of this style.
     *
     * @return font the font of this style or null for bitmap fonts
     */
    public FontInfo getFont()
    {
        return font;
    }

    /**
     * @return the fontSize
     */
    public float getFontSize()
    {
        return fontSize;
    }

    /**
     * Sets the normal font size.
     * 
     * @param fontSize the fontSize to set
     */
    public void setFontSize( float fontSize )
    {
        this.fontSize = fontSize;
    }

    /**
     * @return the slope
     */
    public double getSlope()
    {
        return slope;
    }

    /**
     * Sets the slope of the text.
     * 
     * @param slope the slope to set
     */
    public void setSlope( double slope )
    {
        this.slope = slope;
    }

    /**
     * @return the rotation
     */
    public double getRotation()
    {
        return rotation;
    }

    /**
     * Sets the rotation of the text.
     * 
     * @param rotation the rotation to set
     */
    public void setRotation( double rotation )
    {
        this.rotation = rotation;
    }

    /**
     * @return the strokePaint
     */
    public Paint getStrokePaint()
    {
        return strokePaint;
    }

    /**
     * Gets a style override.
     * 
     * @return style override using {@link TextRenderingContext#BOLD}, {@link TextRenderingContext#ITALIC} and all other
     *         constants from {@link Font#getStyle()}.
     */
    public int getStyleOverride()
    {
        return styleOverride;
    }

    /**
     * Sets the style override. This can be used to remove a style in the original font using the
     * {@link TextRenderingContext#BOLD}, {@link TextRenderingContext#ITALIC} as {@link Font#getStyle()} and all other
     * constants from {@link Font#getStyle()}.
     * 
     * @param styleOverride the styleOverride to set
     */
    public void setStyleOverride( int styleOverride )
    {
        this.styleOverride = styleOverride;
    }

    /**
     * Gets the text height.
     * 
     * @return the textHeight
     */
    public double getTextHeight()
    {
        return textHeight;
    }

    /**
     * Sets the text height
     * 
     * @param textHeight the textHeight to set
     */
    public void setTextHeight( double textHeight )
    {
        this.textHeight = textHeight;
    }

    /**
     * The minimum size of a space before a space should be inserted. Punctuation marks (' ', ',', '-') are treated
     * special.
     * 
     * @return the minimum size
     */
    public double getMinimumWhiteSpaceSize()
    {
        return wsWidth;
    }

    /**
     * The minimum size of a space before a space should be inserted. Punctuation marks (' ', ',', '-') are treated
     * special.
     * 
     * @return the minimum size as a factor of the document resolution (usually 72)
     */
    public double getMinimumScaledWhiteSpaceSize()
    {
        return wsWidthScaled;
    }

    public double getActualSpaceWidth()
    {
        return actualSpaceWidth;
    }

    public double getAverageKerning()
    {
        return averageKerning;
    }

    public void setActualSpaceWidth( double actualSpaceWidth )
    {
        this.actualSpaceWidth = actualSpaceWidth;
    }

    public void setAverageKerning( double averageKerning )
    {
        this.averageKerning = averageKerning;
    }

    /**
     * Ignores rotation, wsWidthScaled, backgroundPaint, averageKerning and actualSpaceWidth; sizes
     * and widths must match exactly, while paints are matched with a tolerance.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof TextStyle ) )
        {
            return false;
        }
        TextStyle other = (TextStyle)obj;
        if( Double.compare( this.fontSize, other.fontSize ) != 0 )
        {
            return false;
        }
        if( Double.compare( this.textHeight, other.textHeight ) != 0 )
        {
            return false;
        }
        if( Double.compare( this.slope, other.slope ) != 0 )
        {
            return false;
        }
        if( Double.compare( this.wsWidth, other.wsWidth ) != 0 )
        {
            return false;
        }
        if( this.styleOverride != other.styleOverride )
        {
            return false;
        }
        if( this.hasStrikethrough != other.hasStrikethrough )
        {
            return false;
        }
        if( this.hasUnderline != other.hasUnderline )
        {
            return false;
        }
        // Three-state flag: two nulls match, null against a value does not, and two values must be
        // the same.
        if( isSuperscript_sub != null && other.isSuperscript_sub != null
            && Boolean.compare( this.isSuperscript_sub, other.isSuperscript_sub ) != 0 )
        {
            return false;
        }
        if( isSuperscript_sub != null && other.isSuperscript_sub == null
            || isSuperscript_sub == null && other.isSuperscript_sub != null )
        {
            return false;
        }
        // Two null fonts match; otherwise fonts match by name, family and style bits, not
        // by identity.
        if( font != other.font && ( font == null || other.font == null || !font.getFontName().equals( other.font.getFontName() )
            || !font.getFamilyName().equals( other.font.getFamilyName() ) ) )
        {
            return false;
        }

        if( this.font != null && this.font.getStyle() != other.font.getStyle() )
        {
            return false;
        }

        // Paints within a tolerance of 0.01 count as equal.
        PaintComparator paintComparator = new PaintComparator( 0.01 );
        if( !paintComparator.isEqual( this.fillPaint, other.fillPaint ) )
        {
            return false;
        }
        if( !paintComparator.isEqual( this.strokePaint, other.strokePaint ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "TextStyle{" + "slope=" + slope + ", rotation=" + rotation + ", fontSize=" + fontSize + ", font=" + font + ", strokePaint="
            + strokePaint + ", fillPaint=" + fillPaint + ", styleOverride=" + styleOverride + ", textHeight=" + textHeight + ", wsWidth=" + wsWidth
            + ", wsWidthScaled=" + wsWidthScaled + ", hasUnderline=" + hasUnderline + ", hasStrikethrough=" + hasStrikethrough + ", isSuperscript_sub="
            + isSuperscript_sub + '}';
    }

    /**
     * Returns true if the given style is similar but not totally equal to this one.
     *
     * @param textStyle
     * @return true if this text style is similar but not equal to the given one.
     */
    public boolean isSimilar( TextStyle textStyle )
    {
        // Sizes within 0.05 pt count as similar: 12.0 and 12.04 pass, 12.0 and 12.1 do not. Slope,
        // paints and decorations are not looked at.
        if( Math.abs( this.fontSize - textStyle.fontSize ) > 0.05 )
        {
            return false;
        }

        if( !font.getFontName().equals( textStyle.font.getFontName() )
            || !font.getFamilyName().equals( textStyle.font.getFamilyName() ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Only font name, size and slope feed the product; paints are left out because equals
        // matches them with a tolerance.
        int result = ( font != null ? font.getFontName().hashCode() : 0 ) * Double.hashCode( fontSize ) * Double.hashCode( slope );
        return result;
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        // A font that is not Serializable is swapped, in this object's own field, for a snapshot
        // before the default write, so the style keeps the snapshot afterwards.
        if( font != null && !( font instanceof Serializable ) )
        {
            font = new SerializableFontInfo( font );
        }
        out.defaultWriteObject();
        // Paints follow the default fields; one that is not Serializable is written as null and is
        // read back as null.
        if( strokePaint == null || strokePaint instanceof Serializable )
        {
            out.writeObject( strokePaint );
        }
        else
        {
            out.writeObject( null );
        }

        if( fillPaint == null || fillPaint instanceof Serializable )
        {
            out.writeObject( fillPaint );
        }
        else
        {
            out.writeObject( null );
        }
    }

    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        // Must read in the write order: default fields, then stroke paint, then fill paint.
        in.defaultReadObject();

        strokePaint = (Paint)in.readObject();
        fillPaint = (Paint)in.readObject();
    }

    /**
     * Snapshot of a font taken at size 100; sizes asked for later are scaled linearly from those
     * values.
     */
    private static class SerializableFontInfo implements FontInfo, Serializable
    {
        private float ascend;

        private String familyName;

        private String fontName;

        private FontMetrics metrics;

        private int style;

        private double wsWidth;

        public SerializableFontInfo( FontInfo font )
        {
            ascend = font.getAscend( 100 );
            familyName = font.getFamilyName();
            fontName = font.getFontName();
            metrics = font.getMetrics( 100 );
            style = font.getStyle();
            wsWidth = font.getWSWidth( 100 );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double getWSWidth( float size )
        {
            // The width recorded at size 100 is scaled: 25 at size 100 gives 3.0 at size 12.
            return wsWidth * size / 100.0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FontMetrics getMetrics( int fontSize )
        {
            // Metrics are rebuilt from the stored Font at the requested size, using the default
            // AWT toolkit.
            return Toolkit.getDefaultToolkit().getFontMetrics( metrics.getFont().deriveFont( (float)fontSize ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getAscend( int fontSize )
        {
            // Same linear scale: an ascend of 80 gives 9.6 at size 12.
            return ascend * fontSize / 100;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getStyle()
        {
            return style;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFontName()
        {
            return fontName;
        }

    }
}
