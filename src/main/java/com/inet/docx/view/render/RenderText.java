/*
 * Captures one laid-out piece of a text row at construction: its baseline-anchored page transform,
 * colours, font, point widths per character, spacing offsets and formatting flags. The constructor
 * converts the row's and parent element's twip positions into points. renderPage skips control
 * pieces and empty rows, then draws each character at an x position accumulated from the widths
 * and offsets. It uses the font that getFormattedFont derives with tracking, strikethrough, sub-
 * or superscript and background attributes.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

public class RenderText extends RenderBaseObject {

    private final Paint strokePaint;
    private final AffineTransform transform;
    private final Paint fillPaint;
    private final String text;
    private final Font font;
    /**
     * Point width of each character of the full text, in text order.
     */
    private final double[] charWidths;
    /**
     * Offset added before each character's x position. It is null when the text is empty or the
     * font has no spacing.
     */
    private final double[] kerning;

    private boolean isSuperscript;
    private boolean isSubscript;
    private boolean isStrikethrough;
    private boolean hasUnderline;

    /**
     * Background that means "no highlight": a text background equal to it adds no BACKGROUND
     * attribute.
     */
    private final Color defaultPageBg;

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public String getText() {
        return text;
    }

    public Font getFont() {
        return font;
    }

    public double[] getCharWidths() {
        return charWidths;
    }

    public double[] getKerning() {
        return kerning;
    }

    public AffineTransform getTransform() { return transform; }

    public boolean isSuperscript() { return isSuperscript; }

    public boolean isSubscript() { return isSubscript; }

    public boolean isStrikethrough() { return isStrikethrough; }

    public boolean hasUnderline() { return hasUnderline; }

    public void setSuperscript( boolean superscript ) { isSuperscript = superscript; }

    public void setSubscript( boolean subscript ) { isSubscript = subscript; }

    public void setStrikethrough( boolean strikethrough ) { isStrikethrough = strikethrough; }

    public void setHasUnderline( boolean hasUnderline ) { this.hasUnderline = hasUnderline; }

    /**
     * The parent's baseline height in points. The same height is built into transform as the y
     * offset.
     */
    private final double baselineHeight;

    public double getTextHeight() {
        return baselineHeight;
    }

    /**
     * True for a bounded row, whose last character is not painted.
     */
    private final boolean isBound;

    public boolean isBound() {
        return isBound;
    }

    private boolean isControlElement = false;

    public boolean isControlElement() {
        return isControlElement;
    }

    public RenderText( RowTextPiece row, StringLayouter stringLayouter, AffineTransform preTransformation, Color defaultStrokePaint ) {
        // A piece that is exactly a newline or one of the two private-use marker characters counts
        // as a control element and is never painted.
        if( row.getText().length() == 1 ) {
            char charAt = row.getText().charAt(0);
            if( charAt == '\n' || charAt == '\uf000' || charAt == '\uf001' ) {
                isControlElement = true;
            }
        }

        TextRowElement tre = row.getParent();

        RenderFont renderFont = tre.getRenderFont();

        Font font = stringLayouter.getFont();

        // Translates to the row's page position, moved down by the baseline height, so that y 0 in
        // the transformed space is the baseline where drawString places glyphs.
        AffineTransform affineTransform = new AffineTransform( 1, 0, 0, 1, Util.convertTwipsToPoint( row.getPageX() ),
                Util.convertTwipsToPoint( row.getPageY()
                        + row.getParent().getRenderFont().getRenderDimensions().getBaselineHeight() ) );
        // preConcatenate applies the row translation first and preTransformation after it. For
        // example, with a 2x scale pre-transform, an offset of (10, 20) ends at (20, 40).
        affineTransform.preConcatenate( preTransformation );

        Paint strokePaint = tre.getBackgroundColor();

        // With no element background the default paint is used, which getFormattedFont then treats
        // as no highlight.
        if( strokePaint == null ) {
            strokePaint = defaultStrokePaint;
        }

        String text = row.getText();

        double[] charWidths = Util.calcToPoint( stringLayouter.calcCharWidths( text ) );

        double[] kerning = null;

        // Offsets exist only for non-empty text with non-zero spacing. Entry 0 stays 0 and each
        // later entry is minus the spacing. For example, spacing 2 with widths [5, 6, 7] draws the
        // characters at x 0, 3 and 7.
        if( charWidths.length > 0 ) {
            // calculate kerning information
            if( renderFont.getSpacing() != 0.0 ) {
                int length = Math.max( charWidths.length, 1 );
                kerning = new double[ length ];
                for( int i = 1; i < kerning.length; i++ ) {
                    kerning[ i ] = -renderFont.getSpacing();
                }
            }
        }

        //calculate under- and strikethrough information
        LineProperties line = renderFont.getUnderline();
        // Any line that is set and isn't EMPTY_LINE counts as an underline.
        setHasUnderline( line != null && line != LineProperties.EMPTY_LINE );
        setStrikethrough( renderFont.isStrikethrough() );

        //calculate sub- and superscript information
        setSuperscript( renderFont.getVerticalAlign() == STVerticalAlignRun.SUPERSCRIPT );
        // Both flags come from one vertical-align value, so at most one is set here. The setters
        // can still change them.
        setSubscript( renderFont.getVerticalAlign() == STVerticalAlignRun.SUBSCRIPT );

        defaultPageBg = defaultStrokePaint;
        this.transform = affineTransform;
        this.strokePaint = strokePaint;
        // Text colour falls back to black when the element has none.
        this.fillPaint = tre.getColor() != null ? tre.getColor() : Color.BLACK;
        this.text = text;
        this.font = font;
        this.charWidths = charWidths;
        this.kerning = kerning;

        baselineHeight = Util.convertTwipsToPoint( row.getParent().getRenderFont().getRenderDimensions().getBaselineHeight() );

        isBound = row.isBounded();
        isEmpty = row.isEmpty();
    }

    private boolean isEmpty;

    @Override
    public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
        // Control pieces and empty rows produce no output.
        if( isEmpty || isControlElement ) {
            return;
        }

        Graphics2D sub = (Graphics2D)graphics.create();

        sub.transform( transform );

        //draw text
        sub.setPaint( fillPaint );
        sub.setFont( getFormattedFont() );

        String text = this.text;

        // The text must hold at least one character here. charWidths still covers the full text,
        // so the shorter loop uses only its leading entries.
        if( isBound ) {
            // do not paint the last character of a bounded row
            text = text.substring( 0, text.length() - 1 );
        }

        char[] chars = text.toCharArray();
        double posX = 0;

        // Each character is drawn on its own, so its x position follows charWidths and kerning
        // rather than the font's own advance.
        for( int i = 0; i < chars.length; i++ ) {
            posX += kerning == null ? 0 : kerning[ i ];
            sub.drawString( "" + chars[ i ], (float)posX, 0 );
            posX += charWidths[i];
        }

        sub.dispose();
    }

    /**
     * Each step copies the current font's attributes before adding one, so earlier attributes
     * survive. Superscript is applied after subscript and wins when both flags are set.
     */
    private Font getFormattedFont() {
        Font font = this.font;

        if( kerning != null ) {
            Map<TextAttribute, Object> attributes = new HashMap<>( font.getAttributes() );
            // Tracking is set from the negated first kerning entry. The gaps between characters
            // come from the offsets added in renderPage.
            attributes.put( TextAttribute.TRACKING, -kerning[ 0 ] );
            font = font.deriveFont( attributes );
        }

        if( isStrikethrough() ) {
            Map<TextAttribute, Object> attributes = new HashMap<>( font.getAttributes() );
            attributes.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            font = font.deriveFont( attributes );
        }
        if( isSubscript() ) {
            Map<TextAttribute, Object> attributes = new HashMap<>( font.getAttributes() );
            attributes.put( TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB );
            font = font.deriveFont( attributes );
        }
        if( isSuperscript() ) {
            Map<TextAttribute, Object> attributes = new HashMap<>( font.getAttributes() );
            attributes.put( TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER );
            font = font.deriveFont( attributes );
        }

        // The background attribute is added only when the text background differs from the default
        // page background.
        if( !strokePaint.equals( defaultPageBg ) ) {
            Map<TextAttribute, Object> attributes = new HashMap<>( font.getAttributes() );
            attributes.put( TextAttribute.BACKGROUND, strokePaint );
            font = font.deriveFont( attributes );
        }

        return font;
    }
}
