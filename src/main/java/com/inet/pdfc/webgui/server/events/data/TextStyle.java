package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.awt.Color;
import java.util.Objects;

/**
 * The font style of a text on a page, sent where it changes.
 */
@JsonData
public class TextStyle
{
  private boolean bold;

  private boolean italic;

  private String fontName;

  private float fontSize;

  private String foregroundColor;

  /**
   * @param bold true for bold text
   */
  public void setBold( boolean bold )
  {
    this.bold = bold;
  }

  /**
   * @param italic true for italic text
   */
  public void setItalic( boolean italic )
  {
    this.italic = italic;
  }

  /**
   * @param fontName the name of the font
   */
  public void setFontName( String fontName )
  {
    this.fontName = fontName;
  }

  /**
   * @param fontSize the size of the font
   */
  public void setFontSize( float fontSize )
  {
    this.fontSize = fontSize;
  }

  /**
   * @param color the text color, stored as "#rrggbb"
   */
  public void setForegroundColor( Color color )
  {
    this.foregroundColor = String.format( "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue() );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof TextStyle) )
    {
      return false;
    }
    TextStyle other = (TextStyle)obj;
    return bold == other.bold && italic == other.italic && fontSize == other.fontSize && Objects.equals( fontName, other.fontName )
           && Objects.equals( foregroundColor, other.foregroundColor );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( fontName, Float.valueOf( fontSize ), foregroundColor );
  }
}
