/*
 * Builds the font, colors and label text used to draw a paragraph's numbering or bullet label. The
 * constructor looks up the numbering level, picks the style's or paragraph's run information (or
 * merges both), fills every unset attribute with a neutral value or a document default, and builds
 * one RenderFont from them. setDisplayText must be called after construction, because
 * getDisplayText returns null until then. The color getters read the chosen run information, and
 * an auto color set from outside takes precedence for the font color.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.NumberingLevel;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Font;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * represents a display instance of a numbering entry of a paragraph
 */
public class NumberingInfo
{
    private RunRenderInformations renderInfos;

    private String displayText;

    private RenderFont renderFont;

    private NumberingLevel numberingLevel;

    /**
     * Null until setAutoColor is called; once set, getFontColor returns it instead of the run
     * information's font color.
     */
    private Color autoColor = null;

    /**
     * Constructor
     *
     * @param docProps the document properties
     * @param numId id of the numbering
     * @param lvl the level of the numberings
     * @param paragraphRenderInfos the render informations of the paragraph
     */
    public NumberingInfo( DocumentProperties docProps, int numId, int lvl, RunRenderInformations paragraphRenderInfos )
    {
        numberingLevel = docProps.getNumberingLevel( numId, lvl );
        ParagraphAndRunStyle font = numberingLevel.getStyleFont();

        // Run information is chosen by case: the level style has text information and the
        // paragraph has some, so both are merged; only the style has it, so the style's is used;
        // the style has none, so the paragraph's is used as is.
        if( font != null && font.getTextRenderInformations() != null )
        {
            if( paragraphRenderInfos != null )
            {
                renderInfos = RunRenderInformations.mergeRenderInformations( font, paragraphRenderInfos );
                // For bullet levels the merged font name is replaced by the level style's font
                // name, so the bullet glyph is drawn in the level's own font rather than the
                // paragraph's.
                if( STNumberFormat.BULLET.equals( numberingLevel.getDisplayFormat() ) && font.getFontName() != null )
                    RunRenderInformations.resetFontName( renderInfos, font.getFontName() );
            }
            else
            {
                renderInfos = font.getTextRenderInformations();
            }
        }
        else if( renderInfos == null )
        {
            renderInfos = paragraphRenderInfos;
        }

        // Unset flags count as false, and bold and italic combine by OR; for example, both true
        // gives Font.BOLD | Font.ITALIC, and italic alone gives Font.ITALIC.
        int fontStyle = Font.PLAIN;
        if( renderInfos.getBold() != null && renderInfos.getBold() )
            fontStyle = Font.BOLD;
        if( renderInfos.getItalic() != null && renderInfos.getItalic() )
            fontStyle |= Font.ITALIC;

        LineProperties underline = renderInfos.getUnderline();
        boolean strikethrough = renderInfos.getStrikethrough() != null ? renderInfos.getStrikethrough() : false;
        boolean vanish = renderInfos.getVanish() != null ? renderInfos.getVanish() : false;
        boolean smallCaps = renderInfos.getSmallCaps() != null ? renderInfos.getSmallCaps() : false;
        float fontSpacing = renderInfos.getFontSpacing() != null ? renderInfos.getFontSpacing() : 0f;
        // Size fallback chain: the run's own size, else the standard style's size, else the
        // default style's size; e.g. no run size and a standard size of 11 gives 11.
        Float docFontSize =
            docProps.getStandardStyleFont().getFontSize() != null
                                                                  ? docProps.getStandardStyleFont().getFontSize()
                                                                  : docProps.getDefaultStyleFont().getFontSize();
        float size = renderInfos.getFontSize() != null ? renderInfos.getFontSize() : docFontSize.floatValue();
        float textScale = renderInfos.getTextScale() != null ? renderInfos.getTextScale() : 1f;
        int verticalPosition = renderInfos.getVerticalPosition() != null ? renderInfos.getVerticalPosition() : 0;
        // With no font name in the run information, the document's default render font name is
        // used.
        String renderFontName =
            renderInfos.getFontName() != null ? renderInfos.getFontName() : docProps.getDefaultRenderFont().getFontName();

        renderFont =
            new RenderFont( renderFontName, size, fontStyle, underline, strikethrough, vanish, smallCaps, fontSpacing,
                            textScale, verticalPosition );
        docProps.getLayouter( renderFont );
    }

    /**
     * set's the display text
     *
     * @param properties the document properties
     */
    public void setDisplayText( DocumentProperties properties )
    {
        // The returned value is ignored; the call with true is made only for its effect on the
        // level's counter before the display value is read.
        numberingLevel.getCurrentValue( true );
        String displayText =
            NumberingLevel.handleNumberingDisplaxText( numberingLevel.getDisplayValue(), properties,
                                                       numberingLevel.getKey(), numberingLevel.getLevel() );
        // Symbol-font characters are translated against renderFont, so the constructor's font
        // choice, including the bullet font reset, shapes the final label text.
        this.displayText = Util.translateSymbolFontCharacters( displayText, renderFont );
    }

    /**
     * reset's the counter a numbering level
     */
    public void resetCount()
    {
        // Delegates to the shared numbering level, so the reset affects every label that uses the
        // same level.
        numberingLevel.resetCount();
    }

    /**
     * @return font color of the paragraph
     */
    public Color getFontColor()
    {
        // An auto color, when set, wins over the run information's color.
        return autoColor != null ? autoColor : renderInfos.getFontColor();
    }

    /**
     * @param autoColor auto color to be used for color==AUTO
     */
    public void setAutoColor( Color autoColor )
    {
        this.autoColor = autoColor;
    }

    /**
     * @return font background color of the paragraph
     */
    public Color getBgColor()
    {
        return renderInfos.getFontBackgroundColor();
    }

    /**
     * @return font of the paragraph
     */
    public RenderFont getFont()
    {
        return renderFont;
    }

    /**
     * @return display text
     */
    public String getDisplayText()
    {
        return displayText;
    }

    /**
     * @return justification
     */
    public STJc.Enum getJustification()
    {
        // Justification comes from the numbering level, not from the paragraph's run information.
        return numberingLevel.getJustification();
    }

    /**
     * @return the numberingLevel
     */
    public NumberingLevel getNumberingLevel()
    {
        return numberingLevel;
    }
}
