package com.inet.pdfc.plugin.docxparser.document.paragraph;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * A convenient object for retrieving metrics of a text for a particular {@link Font}.
 */
public class TextMetrics {
  private Graphics2D graphics;

  private Font font;
  private FontMetrics fontMetrics;
  private Bounds metrics;

  private HashMap<Integer, Double> charWidthCache = new HashMap<Integer, Double>();

  /**
   * Instantiate new TextMetrics for given font.
   *
   * @param font font
   * @param useScaling whether the font size is scaled down to two thirds
   */
  public TextMetrics( Font font, boolean useScaling ) {
    if( useScaling ) {
      // For example, a 12 point font becomes 7.992 points.
      font = font.deriveFont( font.getSize() * 0.666f );
    }
    this.font = font;
    // The 1x1 image is never drawn on; it only supplies a Graphics2D for measuring text, and
    // close() releases it.
    graphics = (Graphics2D) new BufferedImage( 1, 1, BufferedImage.TYPE_BYTE_BINARY ).getGraphics();
    // Fractional metrics keep widths from being rounded to whole pixels, so the scaling by 20
    // below keeps sub-point precision.
    graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );

    fontMetrics = graphics.getFontMetrics( font );
    LineMetrics metrics = fontMetrics.getLineMetrics( "Text", graphics );
    // All metric values are multiplied by 20 to give twips, e.g. a line height of 14.0 becomes
    // 280.0.
    this.metrics = new Bounds( metrics.getHeight() * 20.0, metrics.getAscent() * 20.0, metrics.getDescent() * 20.0,
        metrics.getLeading() * 20.0 );
  }

  /**
   * @return the font passed to the constructor
   */
  public Font getFont() {
    return font;
  }

  /**
   * @return computed metrics
   */
  public Bounds getMetrics() {
    return metrics;
  }

  /**
   * Get string width in twips.
   *
   * @param field string
   * @return total width of characters of the string in twips
   */
  public double getStringWidth( String field ) {
    return fontMetrics.getStringBounds( field, graphics ).getWidth() * 20;
  }

  /**
   * Get array of widths of individual characters for particular string in twips.
   *
   * @param text the string to measure
   * @return the width of each character in twips
   */
  public double[] getCharWidths( String text ) {
    double[] widths = new double[text.length()];
    for( int i = 0; i < text.length(); i++ ) {
      widths[i] = getCharWidth( text.charAt( i ) );
    }
    return widths;
  }

  private double getCharWidth( char c ) {
    Integer code = Integer.valueOf( c );
    // The cache belongs to this instance and keeps one entry per distinct character code measured.
    Double result = charWidthCache.get( code );
    if( result == null ) {
      // Each character is measured on its own, so kerning between neighbours is not included and
      // the sum can differ from getStringWidth.
      result = new Double( fontMetrics.getStringBounds( new char[] { c }, 0, 1, graphics ).getWidth() * 20 );
      charWidthCache.put( code, result );
    }
    return result;
  }

  /**
   * Disposes allocated resources.
   */
  public void close() {
    graphics.dispose();
  }

}
