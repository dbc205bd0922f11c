/*
 * Builds the marker text and text format of one list item's number or bullet from a numbering
 * definition held by the DocumentContext. The constructor advances the numbering level and formats
 * the level's text pattern. It then merges the level's paragraph style with the given direct
 * properties and turns the result into a registered TextFormat. reset rewinds that level by one
 * step, and color and highlight are read from the merged properties on demand.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Border;
import com.inet.pdfc.plugin.docxparser.document.elements.style.DirectProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.NumberingLevel;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TextFormat;

import java.awt.Color;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * List index characters
 */
public class ListNumberElement {

  private String text;

  /**
   * Level object advanced by the constructor and rewound by reset.
   */
  private NumberingLevel numberFormat;

  private TextFormat style;

  /**
   * Merged properties that give the font data and that getColor and getHighlight read.
   */
  private DirectProperties levelStyle;

  /**
   * From NumID
   * 
   * @param context
   * @param numberingId
   * @param level
   * @param levelStyle
   */
  public ListNumberElement( DocumentContext context, int numberingId, int level, DirectProperties levelStyle ) {
    numberFormat = context.getNumberingLevel( numberingId, level );
    // The counter is advanced before formatting, so the text carries this item's number.
    numberFormat.next( true );

    text = NumberingLevel.formatNumber( numberFormat.getText(), context, numberingId, level );
    ResolvedStyle numStyle = numberFormat.getParagraphStyle();

    // Three cases. If the level has direct properties and the caller gave some, they are combined.
    // If only the level has them, they are used as they are. If the level has none, the caller's
    // properties are used.
    if( numStyle != null && numStyle.getDirectProps() != null ) {
      if( levelStyle != null ) {
        this.levelStyle = DirectProperties.combine( numStyle, levelStyle );

        // For bullets the font of the numbering level is used
        if( STNumberFormat.BULLET.equals( numberFormat.getFormat() ) && numStyle.getFontName() != null ) {
          DirectProperties.applyFontName( this.levelStyle, numStyle.getFontName() );
        }
      } else {
        this.levelStyle = numStyle.getDirectProps();
      }
    } else {
      if( this.levelStyle == null ) {
        this.levelStyle = levelStyle;
      }
    }

    // 1 = bold, 2 = italic
    int style = 0;
    if( this.levelStyle.getBold() != null && this.levelStyle.getBold() ) {
      style = 1;
    }
    if( this.levelStyle.getItalic() != null && this.levelStyle.getItalic() ) {
      style = 2;
    }
    Border border = this.levelStyle.getBorder();
    boolean shadow = this.levelStyle.getShadow() != null ? this.levelStyle.getShadow() : false;
    boolean emboss = this.levelStyle.getEmboss() != null ? this.levelStyle.getEmboss() : false;

    boolean smallCaps = this.levelStyle.getSmallCaps() != null ? this.levelStyle.getSmallCaps() : false;
    float charSpace = this.levelStyle.getCharacterSpacing() != null ? this.levelStyle.getCharacterSpacing() : 0f;

    // Font size comes from the document defaults, else from the base properties, and a size in the
    // merged properties overrides both.
    Float fontSize = context.getDefaultProperties().getFontSize() != null ? context.getDefaultProperties().getFontSize()
                    : context.getBaseProperties().getFontSize();

    if( this.levelStyle.getFontSize() != null ) {
      fontSize = this.levelStyle.getFontSize();
    }

    // Missing values get neutral defaults: line spacing 1, outline level 0, no shadow, emboss or
    // small caps, and spacing 0.
    float lineSpacing = 1;
    if( this.levelStyle.getLineSpacing() != null ) {
      lineSpacing = this.levelStyle.getLineSpacing();
    }
    int outlvl = 0;
    if( this.levelStyle.getOutlineLevel() != null ) {
      outlvl = this.levelStyle.getOutlineLevel();
    }

    // The font family falls back to the document's default font when the merged properties name
    // none.
    String fontFamily = this.levelStyle.getFontName() != null ? this.levelStyle.getFontName()
                    : context.getDefaultFontProperties().getFontName();
    this.style = new TextFormat( fontFamily, fontSize, style, border, shadow, emboss, smallCaps, charSpace, lineSpacing,
                                 outlvl );
    // Registered with the context like the formats of ordinary runs.
    context.registerFormat( this.style );
  }

  /**
   * Rewinds the numbering level by one step.
   */
  public void reset() {
    // Acts on the same level object the constructor advanced with next(true).
    numberFormat.decrement();
  }

  /**
   * Nummerierungsfarbe
   * 
   * @return Liefert die Farbe
   */
  public Color getColor() {
    return levelStyle.getColor();
  }

  public Color getHighlight() {
    return levelStyle.getHighlight();
  }

  /** Der Style des Bullet-Zeichen */
  public TextFormat getStyle() {
    return style;
  }

  public String getText() {
    return text;
  }
}
