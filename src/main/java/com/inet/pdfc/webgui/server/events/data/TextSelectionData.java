package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.awt.Color;

@JsonData
public class TextSelectionData extends PageDiffRectangle {

  private String word;

  private String foregroundColor;

  private String fontName;

  private boolean isBold = false;

  private boolean isItalic = false;

  /**
   * Defaults to 12, the same size Page uses when a text has no font.
   */
  private int fontSize = 12;

  /**
   * No constructor argument sets this, so it stays 0 unless setDegree is called.
   */
  private int degree;

  private float[] charWidth;

  private TextStyle changeFontStyle;

  public TextSelectionData(String word, int pageIndex, int startX, int startY, int endX, int endY) {
    super( pageIndex, startX, startY, endX, endY );
    this.word = word;
  }

  /**
   * @param word the text
   * @param minX left
   * @param minY top
   * @param maxX right
   * @param maxY bottom
   * @param charWidth the widths of the characters
   */
  public TextSelectionData( String word, double minX, double minY, double maxX, double maxY, float[] charWidth ) {
    this( word, 0, (int)Math.floor( minX ), (int)Math.floor( minY ), (int)Math.ceil( maxX ), (int)Math.ceil( maxY ) );
    this.charWidth = charWidth;
  }

  /**
   * @param style the font style that starts with this text
   */
  public void setChangeFontStyle( TextStyle style ) {
    this.changeFontStyle = style;
  }

  public String getWord() {
    return word;
  }

  public String getForegroundColor() {
    return foregroundColor;
  }

  public String getFontName () {
    return fontName;
  }

  public boolean isBold() {
    return isBold;
  }

  public boolean isItalic() {
    return isItalic;
  }

  public int getDegree() {
    return degree;
  }

  public int getFontSize() {
    return fontSize;
  }

  /**
   * Stores the color as a hex string in the form #rrggbb.
   * @param foregroundColor the color
   */
  public void setForegroundColor( Color foregroundColor ) {

    // Alpha is dropped, and each channel becomes two lowercase hex digits, so RGB 255, 8, 0 gives
    // #ff0800. A null color throws NullPointerException.
    this.foregroundColor = String.format("#%02x%02x%02x", foregroundColor.getRed(), foregroundColor.getGreen(), foregroundColor.getBlue());
  }

  public void setFontName ( String fontName ) {
    this.fontName = fontName;
  }

  public void setBold(boolean isBold) {
    this.isBold = isBold;
  }

  public void setItalic( boolean isItalic ) {
    this.isItalic = isItalic;
  }

  public void setDegree( int degree ) {
    this.degree = degree;
  }

  public void setFontSize( int fontSize ) {
    this.fontSize = fontSize;
  }
}
