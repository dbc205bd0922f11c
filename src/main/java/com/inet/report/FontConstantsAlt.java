package com.inet.report;

/**
 * Font name and font style constants.
 */
public interface FontConstantsAlt
{
  /**
   * Generic sans serif font name.
   */
  public String FONT_SANS_SERIF = "sansserif";

  /**
   * Generic serif font name.
   */
  public String FONT_SERIF = "serif";

  /**
   * Generic monospaced font name.
   */
  public String FONT_MONOSPACED = "monospaced";

  /**
   * Generic dialog font name.
   */
  public String FONT_DIALOG = "dialog";

  /**
   * Bold font style.
   */
  public int STYLE_BOLD = 1;

  /**
   * Italic font style.
   */
  public int STYLE_ITALIC = 2;

  /**
   * Underline font style.
   */
  public int STYLE_UNDERLINE = 4;

  /**
   * Strikeout font style.
   */
  public int STYLE_STRIKEOUT = 8;

}
