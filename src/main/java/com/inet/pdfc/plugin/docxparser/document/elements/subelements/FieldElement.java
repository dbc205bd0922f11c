/*
 * Turns a Word field into a text element whose shown text comes from a FieldContent chosen by
 * field type. The field is either a run list of begin/separate/end field chars with instruction
 * and result runs, or a ready instruction string plus result text. The list constructor collects
 * instruction text, result text and style, and initialize strips the format switches.
 * createContent then splits the instruction into a keyword and an argument and picks the content
 * class. Some contents compute their text at once (dates); others wait for applyLayout with a
 * LayoutContext (page numbers, document values). getText, getDrawable and applyLayout all delegate
 * to the content, so initialize must have run first.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TextFormat;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.CheckBox;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.document.utilities.NumberFormatter;
import com.inet.pdfc.plugin.docxparser.view.LayoutContext;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;

import java.awt.Color;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * Das Field-element
 */
public class FieldElement extends TextElement {

  /** Typ uns Eigenschaften des Feldes */
  private FieldContent content;

  /**
   * Both public constructors and copy start here; the "FIELD" text passed up is never shown,
   * because getText is overridden to return the content's text.
   */
  private FieldElement() {
    super( "FIELD" );
  }

  /**
   * Neuer Feldwert aus einen Feldtyp und den Text der dazu angezeigt werden soll
   *
   * @param fieldType Ein String mit dem Feldtyp und weiteren Informationen
   * @param context Kontext
   * @param element Text
   */
  public FieldElement( String fieldType, DocumentContext context, TextElement element ) {
    // Instruction and result are already separated here: fieldType is the instruction and the
    // element's text is the result. No form-field data is passed, and colors and font come from
    // the given element.
    this();
    initialize( fieldType, element.getText(), null, context );
    setColor2( element.getColor() );
    setBackgroundColor2( element.getBackgroundColor() );
    setFont( element.getStyle() );
  }

  /**
   * Neues Feld aus den enthaltenen FieldChar und Feld-Instruction-Text erzeugen
   * 
   * @param fieldContent
   * @param context
   */
  public FieldElement( ArrayList<ContentElement> fieldContent, DocumentContext context ) {
    // Walks the runs in order. i is 1 between a BEGIN and a SEPARATE field char, so text there is
    // instruction text. Otherwise i is 0, so text after SEPARATE, or before any BEGIN, is result
    // text. For example BEGIN, "PAGE", SEPARATE, "3", END gives fieldType "PAGE" and value "3".
    this();

    String value = null;
    Color color = null;
    Color bgColor = null;
    TextFormat format = null;
    String fieldType = null;
    int i = 0;
    boolean separate = false;
    FieldCharElement fieldChar = null;
    for( ContentElement ce : fieldContent ) {
      if( ce instanceof TextElement ) {
        TextElement cte = (TextElement)ce;
        if( separate ) {
          continue;
        }

        // Instruction text split over several runs is joined as it stands. For example, "PAGE" and
        // " \* MERGEFORMAT" give "PAGE \* MERGEFORMAT", and initialize() strips the switch down to
        // "PAGE".
        if( i != 0 ) {
          if( fieldType == null ) {
            fieldType = cte.getText();
          } else {
            fieldType += cte.getText();
          }
          color = cte.getColor();
          bgColor = cte.getBackgroundColor();
          format = cte.getStyle();
        } else {
          // Each result run's text is appended to value, so the whole result is shown. Its
          // style is taken only once a type is known and the field has no CHARFORMAT switch;
          // otherwise the instruction run's style stays.
          value = value == null ? cte.getText() : value + cte.getText();
          if( fieldType == null || fieldType.contains( "CHARFORMAT" ) ) {
            continue;
          }
          color = cte.getColor();
          bgColor = cte.getBackgroundColor();
          format = cte.getStyle();
        }
      } else if( ce instanceof FieldCharElement ) {
        FieldCharElement fce = (FieldCharElement)ce;
        if( STFldCharType.BEGIN == fce.getFldCharType() ) {
          i = 1;
          // Only a BEGIN char that carried checkbox or drop-down data is kept, and a later such
          // BEGIN replaces an earlier one; its run style is registered with the context.
          if( fce.getKind() != FieldCharElement.FieldCharKind.none ) {
            //Wenn CheckBox, DDlist : Werte aus FieldCharElement übernehmen
            fieldChar = fce;
            context.registerFormat( fce.getStyle() );
          }
        } else if( STFldCharType.SEPARATE == fce.getFldCharType() ) {
          // SEPARATE switches to result text, and END does the same.
          i = 0;
        } else if( STFldCharType.END == fce.getFldCharType() ) {
          i = 0;
          separate = false;
        }
      }
    }
    // The style applied is that of the last run allowed to set it by the rules above; it is
    // registered with the context before becoming the font.
    initialize( fieldType, value, fieldChar, context );
    setColor2( color );
    setBackgroundColor2( bgColor );
    context.registerFormat( format );

    setFont( format );
  }

  /**
   * Init
   * 
   * @param fieldType
   * @param value
   * @param fieldChar Nur für Formularfelder
   * @param context
   */
  private void initialize( String fieldType, String value, FieldCharElement fieldChar, DocumentContext context ) {
    // Switches are removed wherever they appear, so "PAGE \* MERGEFORMAT" becomes "PAGE". A
    // missing instruction becomes an empty string, which createContent maps to a plain content
    // with no type.
    if( fieldType != null ) {
      fieldType = fieldType.replace( "\\* MERGEFORMAT", "" );
      fieldType = fieldType.replace( "\\* CHARFORMAT", "" );
      fieldType = fieldType.trim();
    } else {
      fieldType = "";
    }
    content = createContent( fieldType, value, fieldChar, context );
    // Only PAGEREF content asks for registration, so only such elements are handed to
    // registerField.
    if( content.needsRegistration() ) {
      context.registerField( this );
    }
  }

  /**
   * Delegates to the content, so the text can change after applyLayout; a null result reads as an
   * empty string.
   */
  @Override
  public String getText() {
    return content.getText();
  }

  /**
   * Non-null only for FORMCHECKBOX content, which builds its checkbox drawing on the first call.
   */
  public DrawingElement getDrawable() {
    return content.getDrawable();
  }

  @Override
  public ContentElement.ElementType getType() {
    return ContentElement.ElementType.Field;
  }

  @Override
  public ContentElement copy() {
    // The copy shares the same FieldContent instance, so applyLayout on either element changes the
    // text of both. A checkbox drawing is still built from the original element's color and style.
    FieldElement cs = new FieldElement();
    cs.setFont( getStyle() );
    cs.setColor2( getColor() );
    cs.setBackgroundColor2( getBackgroundColor() );
    cs.content = content;
    return cs;
  }

  /**
   * Lets the content fill in values known only at layout time, such as page numbers and document
   * statistics.
   */
  public void applyLayout( LayoutContext layout ) {
    content.applyLayout( layout );
  }

  /** Bekannte Feldtypen */
  public enum FieldType {
    /**
     * parseType compares the upper-cased instruction keyword with each constant's name, so a
     * constant must be spelled exactly like its keyword. Keywords listed only in the trailing
     * comment have no constant and fall back to plain content.
     */
    APPLICATION,/**&#160;&#160;&#160;&#160;"APPLICATION" */
    APPVERSION,/**&#160;&#160;&#160;&#160;"APPVERSION" */
    AUTHOR,/**&#160;&#160;&#160;&#160;"AUTHOR" */
    COMMENTS,/**&#160;&#160;&#160;&#160;"COMMENTS" */
    CREATEDATE,/**&#160;&#160;&#160;&#160;"CREATEDATE" */
    DATE,/**&#160;&#160;&#160;&#160;"DATE" */
    FORMCHECKBOX,/**&#160;&#160;&#160;&#160;"FORMCHECKBOX" */
    FORMDROPDOWN,/**&#160;&#160;&#160;&#160;"FORMDROPDOWN" */
    KEYWORDS,/**&#160;&#160;&#160;&#160;"KEYWORDS" */
    LASTSAVEDBY,/**&#160;&#160;&#160;&#160;"LASTSAVEDBY" */
    MACROBUTTON,/**&#160;&#160;&#160;&#160;"MACROBUTTON" */
    NUMCHARS,/**&#160;&#160;&#160;&#160;"NUMCHARS" */
    NUMWORDS,/**&#160;&#160;&#160;&#160;"NUMWORDS" */
    NUMPAGES,/**&#160;&#160;&#160;&#160;"NUMPAGES" */
    PAGE,/**&#160;&#160;&#160;&#160;"PAGE" */
    PAGEREF,/**&#160;&#160;&#160;&#160;"PAGEREF" */
    PRINTDATE,/**&#160;&#160;&#160;&#160;"PRINTDATE" */
    REVNUM,/**&#160;&#160;&#160;&#160;"REVNUM" */
    SAVEDATE,/**&#160;&#160;&#160;&#160;"SAVEDATE" */
    SECTION,/**&#160;&#160;&#160;&#160;"SECTION" */
    SECTIONPAGES,/**&#160;&#160;&#160;&#160;"SECTIONPAGES" */
    STYLEREF,/**&#160;&#160;&#160;&#160;"STYLEREF" */
    SUBJECT,/**&#160;&#160;&#160;&#160;"SUBJECT" */
    TEMPLATE,/**&#160;&#160;&#160;&#160;"TEMPLATE" */
    TITLE/**&#160;&#160;&#160;&#160;"TITLE" */

    /**
     * &#160;&#160;&#160;&#160;"ADDRESSBLOCK"&#160;&#160;&#160;&#160;"ASK"&#160;&#160;&#160;&#160;"AUTOTEXT"&#160;&#160;&#160;&#160;"AUTONUM" &#160;&#160;&#160;&#160;"AUTONUMLGL" &#160;&#160;&#160;&#160;"AUTONUMOUT"
     * &#160;&#160;&#160;&#160;"BARCODE"&#160;&#160;&#160;&#160;"BIDIOUTLINE"&#160;&#160;&#160;&#160;"CITATION"&#160;&#160;&#160;&#160;"COMPARE" &#160;&#160;&#160;&#160;"CONDITIONALTEXT" &#160;&#160;&#160;&#160;"CREATEDATE"
     * &#160;&#160;&#160;&#160;"DATABASE"&#160;&#160;&#160;&#160;"DATE"&#160;&#160;&#160;&#160;"DATEDIF"&#160;&#160;&#160;&#160;"DDE" &#160;&#160;&#160;&#160;"DDEAUTO" &#160;&#160;&#160;&#160;"DISPLAYBARCODE"
     * &#160;&#160;&#160;&#160;"DOCPROPERTY"&#160;&#160;&#160;&#160;"DOCVARIABLE"&#160;&#160;&#160;&#160;"EDITTIME"&#160;&#160;&#160;&#160;"EMBED" &#160;&#160;&#160;&#160;"EQ" &#160;&#160;&#160;&#160;"EQUATION"
     * &#160;&#160;&#160;&#160;"FILLIN"&#160;&#160;&#160;&#160;"FORMCHECKBOX"&#160;&#160;&#160;&#160;"FORMDROPDOWN"&#160;&#160;&#160;&#160;"FORMTEXT" &#160;&#160;&#160;&#160;"GLOSSARY" &#160;&#160;&#160;&#160;"GOTOBUTTON"&#160;&#160;&#160;&#160;"GREETINGLINE"&#160;&#160;&#160;&#160;"HTMLCONTROL"
     * &#160;&#160;&#160;&#160;"HYPERLINK"&#160;&#160;&#160;&#160;"IF"&#160;&#160;&#160;&#160;"INCLUDEPICTURE"&#160;&#160;&#160;&#160;"INCLUDETEXT" &#160;&#160;&#160;&#160;"INDEX" &#160;&#160;&#160;&#160;"INFO"
     * &#160;&#160;&#160;&#160;"KEYWORDS"&#160;&#160;&#160;&#160;"LASTSAVEDBY"&#160;&#160;&#160;&#160;"LISTNUM"&#160;&#160;&#160;&#160;"MACROBUTTON" &#160;&#160;&#160;&#160;"MAILMERGE" &#160;&#160;&#160;&#160;"MERGEFIELD"&#160;&#160;&#160;&#160;"MERGEREC"&#160;&#160;&#160;&#160;"MERGESEQ"
     * &#160;&#160;&#160;&#160;"NEXT"&#160;&#160;&#160;&#160;"NEXTIF"&#160;&#160;&#160;&#160;"NOTEREF"&#160;&#160;&#160;&#160;"PAGE" &#160;&#160;&#160;&#160;"PAGEREF" &#160;&#160;&#160;&#160;"PLACEHOLDER"
     * &#160;&#160;&#160;&#160;"PRINT"&#160;&#160;&#160;&#160;"PRINTDATE"&#160;&#160;&#160;&#160;"PRIVATE"&#160;&#160;&#160;&#160;"private" &#160;&#160;&#160;&#160;"RD" &#160;&#160;&#160;&#160;"REF"&#160;&#160;&#160;&#160;"REVNUM"
     * &#160;&#160;&#160;&#160;"SAVEDATE"&#160;&#160;&#160;&#160;"SECTION"&#160;&#160;&#160;&#160;"SECTIONPAGES"&#160;&#160;&#160;&#160;"SEQ"&#160;&#160;&#160;&#160;"SET" &#160;&#160;&#160;&#160;"SHAPE"
     * &#160;&#160;&#160;&#160;"SKIPIF"&#160;&#160;&#160;&#160;"STYLEREF"&#160;&#160;&#160;&#160;"SUBJECT"&#160;&#160;&#160;&#160;"SYMBOL" &#160;&#160;&#160;&#160;"TA" &#160;&#160;&#160;&#160;"TC"
     * &#160;&#160;&#160;&#160;"TEMPLATE"&#160;&#160;&#160;&#160;"textdate" &#160;&#160;&#160;&#160;"TIME"&#160;&#160;&#160;&#160;"TITLE"&#160;&#160;&#160;&#160;"TOA" &#160;&#160;&#160;&#160;"TOC" &#160;&#160;&#160;&#160;"USERADDRESS"
     * &#160;&#160;&#160;&#160;"USERINITIALS"&#160;&#160;&#160;&#160;"USERNAME"&#160;&#160;&#160;&#160;"XE"
     */
  }

  /**
   * Sucht zum FieldType-String das passende FieldType-Objekt
   */
  private FieldType parseType( String sType ) {
    // Linear scan over all constants; any keyword without a constant, including the empty string,
    // gives null.
    for( FieldType ft : FieldType.values() ) {
      if( sType.equals( ft.toString() ) ) {
        return ft;
      }
    }

    // unbekannte Feldtypen
    return null;
  }

  /**
   * Erzeugen des FieldTypes aus dem Feldtyp String, der im Feld enthalten war
   * 
   * @param fieldType Der Feldtyp aus der Feld-Instruction
   * @param value Das Ergeibws, wir angezeigt wird
   * @param fieldChar Nur für Formularfelder
   * @param context Document-Context
   */
  private FieldContent createContent( String fieldType, String value, FieldCharElement fieldChar,
                                      DocumentContext context ) {
    String argument = null;
    String type;
    // Splits at the first space into keyword and parameters. A backslash parameter is a switch
    // whose value follows its first space: "PAGE \* roman" gives "roman", and "DATE \@ "d.M.yyyy""
    // gives the quoted pattern. An underscore parameter is a bookmark name, so "PAGEREF _Toc1 \h"
    // gives "_Toc1". A switch with no space after it, like "\h", is kept whole as the argument.
    int parIdx = fieldType.indexOf( ' ' );
    if( parIdx > -1 ) {
      type = fieldType.substring( 0, parIdx );
      // ab hier enthaelt fieldType nur noch die Parameter hinter dem Typ
      fieldType = fieldType.substring( parIdx + 1 );
      fieldType = fieldType.trim();
      if( fieldType.length() > 0 ) {
        if( fieldType.charAt( 0 ) == '\\' ) {
          int endIdx = fieldType.indexOf( ' ' );
          argument = fieldType.substring( endIdx + 1 );
          argument = argument.trim();
        } else if( fieldType.charAt( 0 ) == '_' ) {
          int endIdx = fieldType.indexOf( ' ' );
          argument = endIdx > -1 ? fieldType.substring( 0, endIdx ) : fieldType;
        }
      }
    } else {
      type = fieldType;
    }

    // Upper-casing makes the keyword match case-insensitive, so "page" maps to PAGE. The argument
    // keeps its case, which PageNumberField needs to tell "roman" from "ROMAN".
    FieldType ft = parseType( type.toUpperCase() );
    if( ft != null ) {
      switch( ft ) {
        case DATE:
        case CREATEDATE:
        case SAVEDATE:
        case PRINTDATE:
          // Date fields get the argument as their format pattern and the context for reading
          // document date properties.
          return new DateField( ft, value, argument, context );
        case PAGEREF:
        case NUMPAGES:
        case PAGE:
        case NUMCHARS:
        case NUMWORDS:
        case SECTIONPAGES:
        case SECTION:
          // Page and statistic fields get the argument as their number format name; their text is
          // set in applyLayout.
          return new PageNumberField( ft, value, argument );
        case LASTSAVEDBY:
        case AUTHOR:
        case TITLE:
        case SUBJECT:
        case COMMENTS:
        case KEYWORDS:
        case REVNUM:
        case TEMPLATE:
        case APPVERSION:
        case APPLICATION:
          // Document property fields keep the shown result and take the layout value only when
          // that result is empty.
          return new TextValueField( ft, value );
        case MACROBUTTON:
          // Uses the parameter string after the keyword, not the result runs, with "NoMakro "
          // removed; "MACROBUTTON NoMakro Click here" shows "Click here".
          String repArg = fieldType.replace( "NoMakro ", "" );
          return new TextValueField( ft, repArg );
        case FORMCHECKBOX:
          return new FormCheckBoxField( ft, value, fieldChar );

        case FORMDROPDOWN:
          // Shows the entry selected by the BEGIN field char. When no entry was stored the text is
          // null, and TextValueField may fill it at layout.
          String text = (String) fieldChar.getProperty( FieldCharElement.FieldCharProperty.dropDownSelection );
          return new TextValueField( ft, text );

        case STYLEREF:
          // Logged and shown as empty text; the empty result lets TextValueField take a layout
          // value for STYLEREF if one exists.
          DocXParserPlugin.LOGGER.error( FieldType.STYLEREF + " " + fieldType + " not implemented!" );
          return new TextValueField( ft, "" );
      }
    }
    // Unknown or empty keywords keep the result runs' text as it is, with no type and no layout
    // processing.
    return new FieldContent( null, value );
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

  /**
   * FieldChar Content
   */
  private class FieldContent {

    /**
     * Text returned by getText; subclasses overwrite it while being built or in applyLayout.
     */
    String result;

    /**
     * Key for looking up layout and document values; null for unknown fields.
     */
    FieldType type;

    private FieldContent( FieldType type, String result ) {
      this.result = result;
      this.type = type;
    }

    /**
     * Ob das Feld beim Kontext registriert werden muss
     * 
     * @return
     */
    protected boolean needsRegistration() {
      // Default is no registration; PageNumberField overrides it for PAGEREF.
      return false;
    }

    protected DrawingElement getDrawable() {
      return null;
    }

    /**
     * Liefer das Resultat des Feldes
     */
    private String getText() {
      return result != null ? result : "";
    }

    protected void applyLayout( LayoutContext layout ) {
    }

  }

  /**
   * FieldContent mit Default-Text, ist kein Feldwert gesetzt, wird der Wert aus dem Layout-Kontext genommen
   */
  private class TextValueField extends FieldContent {

    /**
     * The result may be null, as for a drop-down with no selection; applyLayout then tries the
     * layout value.
     */
    private TextValueField( FieldType type, String result ) {
      super( type, result );
    }

    @Override
    protected void applyLayout( LayoutContext layout ) {

      // A non-empty result from the document always wins over the layout value.
      Object val = layout.getFieldValues().getValue( type );
      if( result == null || result.length() == 0 ) {
        if( val != null ) {
          result = val.toString();
        }
      }
    }
  }

  /**
   * Page-number Content
   */
  private class PageNumberField extends FieldContent {

    /**
     * Number format name from the switch argument; the constructor turns null into an empty
     * string.
     */
    private String format;

    /**
     * Cached format, set either by resolveNumberFormat or from the render config in applyLayout.
     */
    private STNumberFormat.Enum numberFormat;

    private PageNumberField( FieldType type, String result, String format ) {
      super( type, result );
      this.format = format != null ? format : "";
    }

    @Override
    protected boolean needsRegistration() {
      // nur PAGEREF wird registriert
      return type == FieldType.PAGEREF;
    }

    /**
     * Maps the switch name once and caches it. "ROMAN" or "Roman" gives upper roman and "roman"
     * lower roman. "ALPHABETIC" or "Alphabetic" gives upper letters and "alphabetic" lower
     * letters. Any other name leaves it null, which is passed to NumberFormatter unchanged.
     */
    private STNumberFormat.Enum resolveNumberFormat() {
      if( numberFormat != null ) {
        return numberFormat;
      }
      format = format != null ? format : "";
      switch( format ) {
        case "ROMAN":
        case "Roman":
          numberFormat = STNumberFormat.UPPER_ROMAN;
          break;
        case "roman":
          numberFormat = STNumberFormat.LOWER_ROMAN;
          break;
        case "ALPHABETIC":
        case "Alphabetic":
          numberFormat = STNumberFormat.UPPER_LETTER;
          break;
        case "alphabetic":
          numberFormat = STNumberFormat.LOWER_LETTER;
          break;
      }
      return numberFormat;
    }

    @Override
    protected void applyLayout( LayoutContext layout ) {
      // When no format has been set yet, the render config's number format is taken.
      RenderConfig config = layout.getRenderConfig();
      if( numberFormat == null ) {
        numberFormat = config.getNumberFormat();
      }

      // Statistic fields take their value from the layout's field values; without one, the
      // document's result text stays.
      if( type == FieldType.NUMPAGES || type == FieldType.NUMCHARS || type == FieldType.NUMWORDS ) {
        // Der Wert fuer NUMPAGES, NUMCHARS und NUMWORDS kommt erst beim Layout aus dem Kontext
        Object value = layout.getFieldValues().getValue( type );
        if( value != null ) {
          result = NumberFormatter.formatNumber( numberFormat, value != null ? ((Number)value).intValue() : 1 );
        }
      } else if( type == FieldType.PAGE ) {
        // PAGE always gets the current page number from the layout, replacing any result text from
        // the document.
        result = NumberFormatter.formatNumber( resolveNumberFormat(), layout.getPageNumber() );
      } else if( type == FieldType.SECTIONPAGES || type == FieldType.PAGEREF ) {
        // hier keine Wertzuweisung
      }
    }
  }

  /**
   * Datumsfeld-Content
   */
  private class DateField extends FieldContent {

    /**
     * Cleaned pattern from the switch argument; null when the field had no argument.
     */
    String dateFormatText;

    private DateField( FieldType type, String result, String dateFormatText, DocumentContext context ) {
      super( type, result );
      // Without a pattern the document's result text is kept and no date is formatted here.
      if( dateFormatText == null ) {
        return;
      }
      this.dateFormatText = dateFormatText;
      // Quotes become spaces and are trimmed away, so "\"dd.MM.yyyy\"" becomes dd.MM.yyyy.
      this.dateFormatText = this.dateFormatText.replace( '\"', ' ' );
      this.dateFormatText = this.dateFormatText.trim();

      Format f = DateFormatter.createFormat( this.dateFormatText );

      if( type == FieldType.DATE ) {
        // DATE shows the current time formatted with the pattern, not the stored result.
        this.result = f.format( new Date() );
      }

      if( type == FieldType.SAVEDATE || type == FieldType.PRINTDATE || type == FieldType.CREATEDATE ) {
        // The other date fields format the document property of the same type when it is a Date;
        // otherwise the result text stays.
        Object val = context.getDocumentProperty( type );
        if( val instanceof Date ) {
          this.result = f.format( val );
        } else {
          this.result = result;
        }
      }
    }

    @Override
    protected void applyLayout( LayoutContext layout ) {
      Object val = layout.getFieldValues().getValue( type );
      // For SAVEDATE, PRINTDATE and CREATEDATE a layout value replaces even a non-empty result;
      // for DATE only an empty result is replaced.
      if( result == null || result.length() == 0 || type == FieldType.SAVEDATE || type == FieldType.PRINTDATE
          || type == FieldType.CREATEDATE ) {
        if( val != null ) {
          result = DateFormatter.createFormat( dateFormatText ).format( val );
        }
      }
    }
  }

  /**
   * Formular Checkbox-Content
   */
  private class FormCheckBoxField extends FieldContent {

    /**
     * The BEGIN field char whose checkbox properties drive the drawing; null when the field
     * carried no form data.
     */
    private FieldCharElement formControl;

    private DrawingElement drawable;

    private FormCheckBoxField( FieldType type, String result, FieldCharElement fce ) {
      super( type, result );
      this.formControl = fce;
    }

    @Override
    protected DrawingElement getDrawable() {
      // Built once and cached, so later changes to the element's color or style do not reach it.
      // The color falls back to black.
      if( drawable == null ) {
        Color c = FieldElement.this.getColor() != null ? FieldElement.this.getColor() : Color.BLACK;
        CheckBox cbox = CheckBox.createCheckBox( FieldElement.this.getStyle(), formControl, c );
        // The drawing takes the checkbox's width and height and uses the checkbox as its wrap
        // shape.
        drawable = new DrawingElement( cbox.getWidth(), cbox.getHeight() );
        drawable.setWrapShape( cbox );
      }
      return drawable;
    }
  }
}
