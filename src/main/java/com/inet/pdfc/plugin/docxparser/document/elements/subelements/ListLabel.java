/*
 * Resolves the run formatting of a list label (bullet or number) and formats its text. The
 * constructor merges the numbering level's run style with the paragraph's inherited run
 * properties, fills each unset value with a default, builds a RunStyle and registers its font with
 * the DocumentContext. computeLabel steps the numbering level and formats the label text, and
 * reset rewinds the level. getLabel returns null until computeLabel has run.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import java.awt.Color;
import java.awt.Font;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.NumberingLevel;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

public class ListLabel {

    private NumberingLevel numbering;

    private RunStyle textStyle;

    private RunStyle2 properties;

    private String label;

    /**
     * Precedence: if the level has a resolved style with a default style, inherited properties are
     * merged into it; otherwise the inherited properties are used as they are. When neither
     * applies, inheritedProperties must be non-null, because properties is dereferenced below.
     */
    public ListLabel(DocumentContext context, int numId, int ilvl, RunStyle2 inheritedProperties) {
        numbering = context.getNumberingLevel(numId, ilvl);
        ResolvedStyle abstractNumbering = numbering.getRunStyle();
        if (abstractNumbering != null && abstractNumbering.getDefaultStyle() != null) {
            if (inheritedProperties != null) {
                properties = RunStyle2.fillFrom(abstractNumbering, inheritedProperties);
                // For bullet levels, the level's own font name replaces the merged one, so the
                // bullet glyph keeps the level's font.
                if (STNumberFormat.BULLET.equals(numbering.getNumberFormat()) && abstractNumbering.getFontName() != null) {
                    RunStyle2.setFontName(properties, abstractNumbering.getFontName());
                }
            } else {
                properties = abstractNumbering.getDefaultStyle();
            }
        } else if (properties == null) {
            properties = inheritedProperties;
        }

        // Builds AWT style bits. Bold alone gives Font.BOLD (1), and bold plus italic gives BOLD |
        // ITALIC (3).
        int fontStyle = 0;
        if (properties.getBold() != null && properties.getBold()) {
            fontStyle = Font.BOLD;
        }
        if (properties.getItalic() != null && properties.getItalic()) {
            fontStyle |= Font.ITALIC;
        }

        BorderSpec underline = properties.getUnderline();
        // Each unset boolean property defaults to false. Spacing defaults to 0, scale to 1 and
        // position to 0.
        boolean strike = properties.getStrike() != null ? properties.getStrike() : false;
        boolean hidden = properties.getHidden() != null ? properties.getHidden() : false;
        boolean smallCaps = properties.getSmallCaps() != null ? properties.getSmallCaps() : false;
        float charSpacing = properties.getSpacing() != null ? properties.getSpacing() : 0f;
        // Font size falls back from the label's properties, to the current style, then to the
        // normal style.
        Float defaultFontSize = context.getCurrentStyle().getFontSize() != null ? context.getCurrentStyle().getFontSize() : context.getNormalStyle().getFontSize();
        float fontSize = properties.getFontSize() != null ? properties.getFontSize() : defaultFontSize;
        float widthScale = properties.getScale() != null ? properties.getScale() : 1f;
        int posHalfPt = properties.getPosition() != null ? properties.getPosition() : 0;
        // The font name falls back to the document's default run style when the label's properties
        // set none.
        String fontName = properties.getFontName() != null ? properties.getFontName() : context.getDefaultRunStyle().getFontName();
        textStyle = new RunStyle(fontName,
                fontSize, fontStyle, underline, strike, hidden, smallCaps, charSpacing, widthScale, posHalfPt);
        context.createFont(textStyle);
    }

    /**
     * Calls next(true) on the numbering level, then formats the level's text pattern with its
     * numId and level. getLabel holds the result.
     */
    public void computeLabel(DocumentContext context) {
        numbering.next(true);
        label = NumberingLevel.format(numbering.getText(), context, numbering.getNumId(), numbering.getLevel());
    }

    public void reset() {
        numbering.rewind();
    }

    public Color getColor() {
        return properties.getColor();
    }

    public Color getHighlightColor() {
        return properties.getHighlightColor();
    }

    public RunStyle getTextStyle() {
        return textStyle;
    }

    public String getLabel() {
        return label;
    }

}
