/*
 * Measures text widths and line metrics for one AWT font, scaling all results by 20 so values are
 * in twentieths of a point. A 1x1 image provides the Graphics2D with fractional metrics turned on.
 */
package com.inet.pdfc.plugin.docxparser.document.paragraph;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.HashMap;

public class TextMeasurer {
    
    /**
     * Per-character width cache keyed by character code.
     */
    private HashMap<Integer, Double> widthCache = new HashMap<Integer, Double>();
    private Graphics2D graphics;
    private Font font;
    private FontMetrics fontMetrics;
    private Frame metrics;
    
    public TextMeasurer(Font font, boolean fieldText) {
        // Field text is measured at two thirds of the font size, e.g. 12pt becomes 8pt.
        if(fieldText) {
            // use a reduced font size
            font = font.deriveFont(font.getSize() * 0.666f);
        }
        this.font = font;
        graphics = (Graphics2D) new BufferedImage( 1, 1, BufferedImage.TYPE_BYTE_BINARY ).getGraphics();
        graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        fontMetrics = graphics.getFontMetrics( font );
        LineMetrics lineMetrics = fontMetrics.getLineMetrics( "Text", graphics );
        // Line metrics are taken from a sample string and scaled by 20.
        metrics = new Frame( lineMetrics.getHeight() * 20.0, lineMetrics.getAscent() * 20.0,
                                      lineMetrics.getDescent() * 20.0, lineMetrics.getLeading() * 20.0 );
    }

    public Font getFont() {
        return font;
    }

    public Frame getMetrics() {
        return metrics;
    }

    public double getStringWidth( String text ) {
        return fontMetrics.getStringBounds( text, graphics ).getWidth() * 20;
    }

    public double[] getCharWidths( String text ) {
        double[] data = new double[text.length()];
        for( int i = 0; i < text.length(); i++ ) {
            data[i] = charWidth( text.charAt( i ) );
        }
        return data;
    }

    /**
     * Measures a single character once and reuses the cached value.
     */
    private double charWidth( char c ) {
        Integer ci = (int) c;
        Double cd = widthCache.get( ci );
        if( cd == null ) {
            cd = new Double( fontMetrics.getStringBounds( new char[] { c }, 0, 1, graphics ).getWidth() * 20 );
            widthCache.put( ci, cd );
        }
        return cd.doubleValue();
    }

    /**
     * Releases the graphics context; call it after the last measurement.
     */
    public void close() {
        graphics.dispose();
    }

}
