package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.utilities.NumberFormating;
import com.inet.docx.document.utilities.Util;

import java.util.ArrayList;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumFmt;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * Container for a paragraph numbering
 */
public class NumberingLevel {

  private String markerText;

  private STJc.Enum justification = STJc.LEFT;

  private STNumberFormat.Enum numFmt;

  private int currentValue;

  private int start;

  private ParagraphAndRunStyle style;

  private int key;

  private int level;

  private Indent indent;

  private NumberingLevel childLvl;

  private ArrayList<Tab> tabs;

  private boolean isReplace = false;

  private NumberingLevel( long key, int level ) {
    // The long key is narrowed to int. Values outside the int range wrap around.
    this.key = (int)( key );
    this.level = level;
  }

  public void updateKey( long key ) {
    // Only levels flagged as replacements take a new key. Other calls leave the key untouched.
    if( !isReplacement() ) {
      // only replacements are overwritten by updated keys
      return;
    }
    this.key = (int)( key );
  }

  /**
   * Erzeugt NumberingLeve aus CTLvl
   * 
   * @param data CTLvl
   * @param props DocumentProperties
   * @param key ddllist key
   * @param level level
   */
  public NumberingLevel( CTLvl data, DocumentProperties props, long key, int level ) {
    this( key, level );

    this.start = 0;

    if( data.isSetStart() ) {
      // Start is stored one below the displayed start so the first getCurrentValue call yields it.
      // Example: start 1 is stored as 0 and the first call returns 1. Without a start element, 0
      // is stored and numbering also begins at 1.
      start = Util.getValueIfNotNull( data.getStart().getVal(), 0 );
      start--;
    }
    this.currentValue = start;

    if( data.isSetLvlText() ) {
      this.markerText = data.getLvlText().getVal();
    }

    if( data.isSetNumFmt() ) {
      CTNumFmt nf = data.getNumFmt();
      numFmt = nf.getVal();
    }

    // Reading an empty lvlJc can throw. The exception is ignored and LEFT is kept.
    if( data.isSetLvlJc() ) { // ein leeres lvlJc kann enthalten sein
      try {
        justification = data.getLvlJc().getVal();
      } catch( Exception e ) {
        //xml Exception
      }
    }

    // props must resolve the style name, because the returned style is linked back to this level
    // at once.
    if( data.isSetPStyle() ) {
      String styleName = data.getPStyle().getVal();
      style = props.getStyleFont( styleName );
      style.setNumbering( this );
    }

    // Runs after pStyle so the level's run properties are layered over the paragraph style under
    // the name numbering_key_level.
    if( data.isSetRPr() ) {
      if( style == null ) {
        style = new ParagraphAndRunStyle( RunRenderInformations.getRenderInformations( data.getRPr(), props ),
            props.getDefaultStyleFont() );
        style.setName( "numbering_" + key + "_" + level );
      } else {
        // bild die Font Info nur, da es keine echte RunStyles sind. Also nur ein neuer Style direkt als Inline Definiert
        style = ParagraphAndRunStyle.mergeFontInfos( data.getRPr(), props, style, "numbering_" + key + "_" + level );
      }
    }

    if( data.isSetPPr() ) {
      CTPPrGeneral ppr = data.getPPr();

      if( ppr.isSetInd() ) {
        // The indent comes from this level's ind element alone, starting from an all-null base.
        indent = Util.getIndent( ppr.getInd(), new Indent( (Integer)null, (Integer)null, (Integer)null, (Integer)null ) );
      }

      CTTabs cttabs = ppr.getTabs();
      if( cttabs != null ) {
        // Tab positions are measured with the style's font when one exists, otherwise with a null
        // font.
        RenderFont rf = style == null || style.getTextRenderInformations() == null
            ? null
            : style.getTextRenderInformations().createFont( props );
        tabs = Util.getTabs( cttabs, rf );
      }
    }

  }

  /**
   * Setzt das untere Level
   * 
   * @param childLvl child Level
   */
  public void setChild( NumberingLevel childLvl ) {
    this.childLvl = childLvl;
  }

  /**
   * @return gibt key zurück
   */
  public int getKey() {
    return key;
  }

  /**
   * @return gibt level zurück
   */
  public int getLevel() {
    return level;
  }

  /**
   * gibt indent Element zurück
   * 
   * @return indent
   */
  public Indent getIndent() {
    return this.indent;
  }

  /**
   * gibt Tab Element zurück
   * 
   * @return tab
   */
  public ArrayList<Tab> getTabs() {
    return tabs;
  }

  /**
   * @return Numbering Style
   */
  public ParagraphAndRunStyle getStyleFont() {
    return style;
  }

  /**
   * @return the text to display for this level
   */
  public String getDisplayValue() {
    return markerText;
  }

  /**
   * @return the number Format dased on STNumberFormat
   */
  public STNumberFormat.Enum getDisplayFormat() {
    return numFmt;
  }

  /**
   * @return the Justification
   */
  public STJc.Enum getJustification() {
    return justification;
  }

  /**
   * @param increment Wert
   * @return next number
   */
  public int getCurrentValue( boolean increment ) {
    // Without increment, the counter moves only while it still equals start, i.e. on first use.
    // Example with start 0: false gives 1, false again gives 1, true gives 2. Incrementing also
    // restarts all child levels.
    if( increment || this.currentValue == start ) {
      this.currentValue++;
      if( increment && childLvl != null ) {
        this.childLvl.resetValue();
      }
    }
    return currentValue;
  }

  /**
   * setzt den aktuellen Wert um eins zurück
   */
  public void resetCount() {
    // Steps back by one with no lower bound, so it can fall below start.
    this.currentValue--;
  }

  /**
   * Resets recursively through every descendant level.
   */
  private void resetValue() {
    this.currentValue = start;
    if( childLvl != null ) {
      this.childLvl.resetValue();
    }
  }

  /**
   * whether the given numbering is a replacement
   * 
   * @return if numbering is a replacement
   */
  public boolean isReplacement() {
    return this.isReplace;
  }

  @Override
  public NumberingLevel clone() {
    // The child level is not copied, and style, indent and tabs are shared. The clone is always
    // flagged as a replacement.
    NumberingLevel theClone = new NumberingLevel( this.key, this.level );

    theClone.markerText = this.markerText;
    theClone.justification = this.justification;
    theClone.numFmt = this.numFmt;
    theClone.start = this.start;
    theClone.currentValue = this.currentValue;
    theClone.style = this.style;
    theClone.indent = this.indent;
    theClone.tabs = this.tabs;
    theClone.isReplace = true;

    return theClone;
  }

  /**
   * Erzeugt neuen Numberinglevel aus Override
   * 
   * @param override CTNumLvl
   * @param props DocumentProperties
   * @return neuer NumberingLevel
   */
  public NumberingLevel merge( CTNumLvl override, DocumentProperties props ) {
    CTDecimalNumber startO = override.getStartOverride();
    CTLvl data = override.getLvl();
    if( startO != null ) {
      NumberingLevel merge = this.clone();
      // Uses the same minus-one rule as the constructor, so the counter restarts at the override
      // value.
      merge.start = startO.getVal().intValue() - 1;
      merge.currentValue = merge.start;
      return merge;
    } else if( data != null ) {
      // A full lvl override rebuilds the level with the same key and level. A startOverride takes
      // precedence when both are present.
      NumberingLevel replace = new NumberingLevel( data, props, this.key, this.level );
      replace.isReplace = true;
      return replace;
    }
    // With neither override present, this object itself is returned.
    return this;
  }

  /**
   * builds displaytext for a given NumberingLevel
   * 
   * @param baseText the format text for level
   * @param documentProperties the document properties holding the NumberingLevels
   * @param key the key for the document's NumberingLevels
   * @param lvl the level for the requested NumberingLevel
   * @return the NumberingLevel's text based on current NumberingLevel autonumbering
   */
  public static String handleNumberingDisplaxText( String baseText, DocumentProperties documentProperties, int key,
      int lvl ) {
    NumberingLevel levelNumbering = documentProperties.getNumberingLevel( key, lvl );
    // Bullets return their marker text unchanged and skip the counter and placeholder replacement.
    if( STNumberFormat.BULLET.equals( levelNumbering.getDisplayFormat() ) ) {
      return levelNumbering.getDisplayValue();
    }
    // Passing false reads the value without advancing it, except on first use.
    int levelValue = levelNumbering.getCurrentValue( false );

    baseText = replaceLevel( baseText, lvl,
        NumberFormating.getFormatedValue( levelNumbering.getDisplayFormat(), levelValue ) );
    if( lvl > 0 ) {
      // Fills placeholders from the given level down to level 0. Example: "%1.%2." at level 1 with
      // decimal values 3 and 2 gives "3.2.".
      return handleNumberingDisplaxText( baseText, documentProperties, key, lvl - 1 );
    } else {
      return baseText;
    }
  }

  private static String replaceLevel( String text, int lvl, String replacement ) {
    // Placeholders are one-based: level 0 replaces "%1".
    String key = "%" + ( lvl + 1 );
    if( text.contains( key ) ) {
      text = text.replace( key, replacement );
    }
    return text;
  }

}
