package com.inet.docx.document.paragraph;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * A layouter for text
 */
public class StringLayouter {

    private Font font;

    private FontDimensionsTwips fontDimensions;

    private FontMetrics fm;

    private Graphics2D graphics;

    private HashMap<Integer, Double> charWidths = new HashMap<>();

    /**
     * @param font      the font of the text that should be wrapped
     * @param isSuperOrSubScript check if font is sub/super scripted.
     */
    public StringLayouter(final Font font, boolean isSuperOrSubScript) {
        this.font = font;

        // A 1x1 image exists only to get a Graphics2D for measuring text; nothing is drawn.
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
        this.graphics = (Graphics2D)bi.getGraphics();
        // Fractional metrics keep widths from being rounded to whole pixels before the twip
        // conversion.
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                  RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        if (isSuperOrSubScript) {
            // Super- and subscript text is measured at two thirds of the size. Example: 12pt
            // measures as about 8pt. getFont() still returns the unscaled font.
            fm = graphics.getFontMetrics(font.deriveFont(font.getSize() * 0.666f));
        } else {
            fm = graphics.getFontMetrics(font);
        }

        // Line metrics come from a fixed sample string, so they do not depend on the text being
        // laid out.
        LineMetrics lm = fm.getLineMetrics("Text", graphics);

        // Font units are points, and multiplying by 20 converts them to twips. Example: an ascent
        // of 9.5pt gives 190 twips.
        fontDimensions = new FontDimensionsTwips(lm.getHeight() * 20.0, lm.getAscent() * 20.0, lm.getDescent() * 20.0, lm.getLeading() * 20.0);
    }

    /**
     * Get the original font this local is based on.
     *
     * @return the font
     */
    public Font getFont() {
        return font;
    }

    /**
     * Get the dimensions of this font in Twips.
     *
     * @return the dimensions
     */
    public FontDimensionsTwips getFontDimensions() {
        return fontDimensions;
    }

    /**
     * Get the length of a text as if it would be on one line.
     *
     * @param text the text to length
     * @return the width in twips
     */
    public double getTextLength(String text) {
        return fm.getStringBounds(text, graphics).getWidth() * 20;
    }

    public double[] calcCharWidths(String text) {
        double[] widths = new double[text.length()];
        for (int i = 0; i < text.length(); i++) {
            widths[i] = charWidth(text.charAt(i));
        }

        return widths;
    }

    /**
     * Get the width of a single character in twips. The widths are cached per character.
     * @param ch the character
     * @return width
     */
    private double charWidth(char ch) {
        Integer key = (int)ch;
        Double result = charWidths.get(key);
        if (result == null) {
            result = new Double(fm.getStringBounds(new char[] { ch }, 0, 1, graphics).getWidth() * 20);
            charWidths.put(key, result);
        }
        return result;
    }

    /**
     * Dispose the bound graphics2d instance.
     */
    public void close() {
        // Call this when measuring is done. The layouter measures with this graphics instance.
        graphics.dispose();
    }


}
