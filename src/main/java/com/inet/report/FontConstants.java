package com.inet.report;

/**
 * Font settings.
 */
public interface FontConstants
{
  /**
   * Generic sans serif font name.
   */
  String FONT_SANS_SERIF = "sansserif";

  /**
   * Generic serif font name.
   */
  String FONT_SERIF = "serif";

  /**
   * Generic monospaced font name.
   */
  String FONT_MONOSPACED = "monospaced";

  /**
   * Generic dialog font name.
   */
  String FONT_DIALOG = "dialog";

  /**
   * Bold font style for {@link #setFontStyle(int)}.
   */
  int STYLE_BOLD = 1;
  /**
   * Italic font style for {@link #setFontStyle(int)}.
   */
  int STYLE_ITALIC = 2;
  /**
   * Underline font style for {@link #setFontStyle(int)}.
   */
  int STYLE_UNDERLINE = 4;
  /**
   * Strikeout font style for {@link #setFontStyle(int)}.
   */
  int STYLE_STRIKEOUT = 8;

  /**
   * Specify the size of all text in this text element.
   */
  void setFontSize(int size);

  /**
   * Get the size of all text in this text element. The returned size is in Points.
   */
  int getFontSizePoints();

  /**
   * Set the size of all text in this text element as a formula.
   */
  void setFontSizeFormula( PropertyFormula sizeFormula );

  /**
   * Get the size of all text in this text element as a formula.
   */
  PropertyFormula getFontSizeFormula();

  /**
   * Specify the name all text in this text element.
   */
  void setFontName( String font );

  /**
   * Gets the name all text in this text element.
   */
  String getFontName();

  /**
   * Set the font name of all text in this text element as a formula.
   */
  void setFontNameFormula( PropertyFormula fontNameFormula );

  /**
   * Gets the name all text in this text element as a formula.
   */
  PropertyFormula getFontNameFormula();

  /**
   * Specify a combination of font style properties for all text in this text
   * element as a code combination of the <b>STYLE_</b> constants.
   * Style codes can be combined by simply adding them together. E.g. set an
   * element to ITALIC+BOLD:
   * 
   * <pre>
   * element.setFontStyle( FontConstants.STYLE_BOLD + FontConstants.STYLE_ITALIC );
   * </pre>
   * 
   * @param style
   *          font style, see description.
   */
  void setFontStyle( int style );

  /**
   * Retrieves the style of the font as a bit mask of the <b>STYLE_</b>
   * constants, see {@link #setFontStyle(int)}.
   * 
   * @return font style, see description.
   */
  int getFontStyle();

  /**
   * Set the font style of all text in this text element as a formula.
   * 
   * @param styleFields
   *          Formula that returns a combination of the STYLE_ constants
   */
  void setFontStyleFormula( PropertyFormula styleFields );

  /**
   * Return the formula field for the font style.
   * 
   * @return <code>null</code> or the formula field
   */
  PropertyFormula getFontStyleFormula();

  /**
   * Sets the <b>Italic</b> attribute of this font.
   * 
   * @param italic
   *          font italic status
   */
  void setItalic( boolean italic );

  /**
   * Tests if this font has the Italic attribute.
   * 
   * @return <code>true</code> if this font is italic; <code>false</code>
   *         otherwise.
   */
  boolean isItalic();

  /**
   * Tests whether the <b>Underline</b> attribute is set on this font.
   * 
   * @return <code>true</code> if this font is underlined; <code>false</code>
   *         otherwise.
   */
  boolean isUnderline();

  /**
   * Get the formula field for the underline property.
   * 
   * @return <code>null</code> or the formula field
   */
  PropertyFormula getUnderlineFormula();

  /**
   * Tests whether the <b>Strikeout</b> attribute is set on this font.
   * 
   * @return <code>true</code> if this font is strikeout; <code>false</code>
   *         otherwise.
   */
  boolean isStrikeout();

  /**
   * Get the formula field for the strikeout property.
   * 
   * @return <code>null</code> or the formula field
   */
  PropertyFormula getStrikeoutFormula();

  /**
   * Sets the <b>Underline</b> attribute of this font.
   * 
   * @param underline
   *          font Underline status
   */
  void setUnderline( boolean underline );

  /**
   * Sets the formula field for the underline status of this text element.
   * 
   * @param underlineFields
   *          <code>null</code> to unlink the formula field or a new formula
   */
  void setUnderlineFormula( PropertyFormula underlineFields );

  /**
   * Sets the <b>Strikeout</b> attribute of this font.
   * 
   * @param strikeout
   *          font strikeout status
   */
  void setStrikeout( boolean strikeout );

  /**
   * Sets the formula field for the strikeout status of this text element.
   * 
   * @param strikeoutFields
   *          <code>null</code> to unlink the formula field or a new formula
   */
  void setStrikeoutFormula( PropertyFormula strikeoutFields );

  /**
   * Tests if this font has the Bold attribute.
   * 
   * @return <code>true</code> if this font is bold; <code>false</code>
   *         otherwise.
   */
  boolean isBold();

  /**
   * Sets the <b>Bold</b> attribute of this font.
   *
   * @param bold
   *          the font bold
   */
  void setBold( boolean bold );

  /**
   * Sets this font color as an RGB integer value.
   *
   * @param fontColor
   *          font color in RGB Integer
   */
  void setFontColor( final int fontColor );

  /**
   * Sets the formula field for the font color of this element.
   *
   * @param colorField
   *          <code>null</code> to unlink the formula field or a new formula
   * @see #setFontColor(int)
   */
  void setFontColorFormula( PropertyFormula colorField );

  /**
   * Gets the font color as an RGB integer value.
   *
   * @return font color in RGB Integer
   */
  int getFontColor();

  /**
   * Gets the formula field for the color of this text element.
   * 
   * @return <code>null</code> or a formula field.
   */
  PropertyFormula getFontColorFormula();

  /**
   * Set the font height.
   * @param fontSize the size in Twips
   */
  void setFontSizeTwips( int fontSize );

  /**
   * Gets the height of this font in Twips.
   * 
   * @return font height twips
   */
  int getFontSizeTwips();
}
