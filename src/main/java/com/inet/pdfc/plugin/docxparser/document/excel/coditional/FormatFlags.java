/*
 * Holds one flag per cell property (font color, underline, bold, italic, strike-through, border
 * and fill) that a conditional rule has already written. All flags start false, so a new instance
 * means nothing is set yet, and each setter simply stores the value it is given. Nothing here
 * blocks a later write, so the priority order only holds if callers check a getter before they set
 * that property and set the flag afterwards.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

/**
 * Records which properties of a cell the conditional rules have already set, so that a rule of lower priority does not
 * override them.
 */
public class FormatFlags
{
  private boolean colorApplied;

  private boolean underlineApplied;

  private boolean boldApplied;

  private boolean italicApplied;

  private boolean strikeApplied;

  private boolean borderApplied;

  private boolean fillApplied;

  public boolean isColorApplied()
  {
    return colorApplied;
  }

  public void setColorApplied( boolean colorApplied )
  {
    this.colorApplied = colorApplied;
  }

  public boolean isUnderlineApplied()
  {
    return underlineApplied;
  }

  public void setUnderlineApplied( boolean underlineApplied )
  {
    this.underlineApplied = underlineApplied;
  }

  public boolean isBoldApplied()
  {
    return boldApplied;
  }

  public void setBoldApplied( boolean boldApplied )
  {
    this.boldApplied = boldApplied;
  }

  public boolean isItalicApplied()
  {
    return italicApplied;
  }

  public void setItalicApplied( boolean italicApplied )
  {
    this.italicApplied = italicApplied;
  }

  public boolean isStrikeApplied()
  {
    return strikeApplied;
  }

  public void setStrikeApplied( boolean strikeApplied )
  {
    this.strikeApplied = strikeApplied;
  }

  public boolean isBorderApplied()
  {
    return borderApplied;
  }

  public void setBorderApplied( boolean borderApplied )
  {
    this.borderApplied = borderApplied;
  }

  public boolean isFillApplied()
  {
    return fillApplied;
  }

  public void setFillApplied( boolean fillApplied )
  {
    this.fillApplied = fillApplied;
  }
}
