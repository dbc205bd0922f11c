/*
 * Turns a Word field into a text element that displays the field's value. Input is either a single
 * instruction with a text run, or a list of runs split by BEGIN, SEPARATE and END field
 * characters. Text between BEGIN and SEPARATE forms the instruction, and text after SEPARATE forms
 * the cached result. The instruction's first word selects a FieldType, and createField wraps the
 * type in a FieldValue subclass, which supplies getText and getContent. Fields whose value reports
 * needsUpdate are registered with the DocumentContext, and later update calls refresh the value
 * from document properties or page numbers.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.awt.Color;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.CheckBoxShape;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.document.utilities.NumberFormatter;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;

public class Field2 extends TextElement
{

  /**
   * The delegate supplies the displayed text and any drawing; copies share the same delegate.
   */
  private FieldValue delegate;

  /**
   * Used only by copy. getText is overridden, so the "FIELD" passed to the base class is not what
   * is displayed.
   */
  private Field2()
  {
    super( "FIELD" );
  }

  /**
   * The run's text becomes the cached result, there is no field-char content, and the color,
   * background and style are taken from the run.
   */
  public Field2( String instruction, DocumentContext documentContext, TextElement textRun )
  {
    this();
    initialize( instruction, textRun.getText(), null, documentContext );
    setColor( textRun.getColor() );
    setBackgroundColor( textRun.getBackgroundColor() );
    setStyle( textRun.getStyle() );
  }

  /**
   * Example: BEGIN, "PAGE \* MERGEFORMAT", SEPARATE, "3", END gives the instruction "PAGE \*
   * MERGEFORMAT" and the result "3". Text runs that appear before any BEGIN are added to the
   * result.
   */
  public Field2( ArrayList<ContentElement> runs, DocumentContext documentContext )
  {
    this();
    String result = null;
    String instructions = null;
    Color colorx = null;
    Color backgroundColor = null;
    RunStyle style = null;
    boolean readInstructions = false;
    boolean disableTextElement = false;
    FieldCharElement content = null;

    for( ContentElement el : runs )
    {
      if( el instanceof TextElement )
      {
        TextElement textRun = (TextElement)el;
        if( !disableTextElement )
        {
          if( readInstructions )
          {
            if( instructions == null )
            {
              instructions = textRun.getText();
            }
            else
            {
              instructions += textRun.getText();
            }
            // Each instruction run overwrites the formatting, so the last instruction run's
            // formatting applies unless result runs replace it.
            colorx = textRun.getColor();
            backgroundColor = textRun.getBackgroundColor();
            style = textRun.getStyle();
          }
          else
          {
            result = result == null ? textRun.getText() : result + textRun.getText();
            // Result runs take over the formatting only when an instruction exists and lacks
            // CHARFORMAT. With CHARFORMAT, the formatting of the instruction runs is kept.
            if( instructions != null && instructions.contains( "CHARFORMAT" ) == false )
            {
              colorx = textRun.getColor();
              backgroundColor = textRun.getBackgroundColor();
              style = textRun.getStyle();
            }
          }
        }
      }
      else if( el instanceof FieldCharElement )
      {
        FieldCharElement fieldChar = (FieldCharElement)el;
        if( STFldCharType.BEGIN == fieldChar.getFieldCharType() )
        {
          readInstructions = true;
          // A BEGIN with a kind other than none carries form data such as a checkbox or a dropdown
          // selection. The last such BEGIN wins, and a font is created for its style.
          if( fieldChar.getKind() != FieldCharElement.FieldCharKind.none )
          {
            content = fieldChar;
            documentContext.createFont( fieldChar.getStyle() );
          }
        }
        else if( STFldCharType.SEPARATE == fieldChar.getFieldCharType() )
        {
          readInstructions = false;
        }
        else if( STFldCharType.END == fieldChar.getFieldCharType() )
        {
          readInstructions = false;
          disableTextElement = false;
        }
      }
    }
    initialize( instructions, result, content, documentContext );
    setColor( colorx );
    setBackgroundColor( backgroundColor );
    // The font for the chosen style is created before the style is set on this element.
    documentContext.createFont( style );
    setStyle( style );
  }

  private void initialize( String instruction, String result, FieldCharElement content, DocumentContext documentContext )
  {
    String instructions;
    if( instruction != null )
    {
      // Both switches are removed before the instruction is parsed. A null instruction becomes "",
      // which gives an untyped FieldValue that is never refreshed.
      instructions = instruction.replace( "\\* MERGEFORMAT", "" ).replace( "\\* CHARFORMAT", "" ).trim();
    }
    else
    {
      instructions = "";
    }
    this.delegate = createField( instructions, result, content, documentContext );
    // Of the shown value classes, only a PAGEREF page-number field returns true here.
    if( this.delegate.needsUpdate() )
    {
      documentContext.addElement( this );
    }
  }

  @Override
  public String getText()
  {
    return this.delegate.getText();
  }

  public Drawing getContent()
  {
    return this.delegate.getContent();
  }

  @Override
  public ElementType getType()
  {
    return ElementType.Field;
  }

  /**
   * The copy shares this delegate, so updating either element changes the text of both.
   */
  @Override
  public ContentElement copy()
  {
    Field2 field = new Field2();
    field.setStyle( getStyle() );
    field.setColor( getColor() );
    field.setBackgroundColor( getBackgroundColor() );
    field.delegate = this.delegate;
    return field;
  }

  public void update( RenderContext renderContext )
  {
    this.delegate.update( renderContext );
  }

  public enum FieldType
  {
    APPLICATION, APPVERSION, AUTHOR, COMMENTS, CREATEDATE, DATE, FORMCHECKBOX, FORMDROPDOWN, KEYWORDS,
    LASTSAVEDBY, MACROBUTTON, NUMCHARS, NUMWORDS, NUMPAGES, PAGE, PAGEREF, PRINTDATE, REVNUM, SAVEDATE, SECTION,
    SECTIONPAGES, STYLEREF, SUBJECT, TEMPLATE, TITLE
  }

  /**
   * Matching is exact and case-sensitive against the enum names, so createField upper-cases the
   * name before calling this; no match returns null.
   */
  private FieldType findType( String name )
  {
    for( FieldType type : FieldType.values() )
    {
      if( name.equals( type.toString() ) )
      {
        return type;
      }
    }
    return null;
  }

  /**
   * The first word is the type and the rest is the argument. "DATE \@ "dd.MM.yyyy"" gives the
   * format "dd.MM.yyyy" in quotes, which is the text after the switch. "NUMPAGES \* roman" gives
   * "roman". "PAGEREF _Toc1 \h" gives "_Toc1". An instruction with no space is the type alone and
   * has no format.
   */
  private FieldValue createField( String instructions, String result, FieldCharElement content, DocumentContext documentContext )
  {
    String format = null;
    String fieldType;
    int indexOfSpace = instructions.indexOf( ' ' );
    if( indexOfSpace > -1 )
    {
      fieldType = instructions.substring( 0, indexOfSpace );
      // From this point on, instructions holds only the argument part, and the MACROBUTTON and
      // STYLEREF cases use it in that form.
      instructions = instructions.substring( indexOfSpace + 1 ).trim();
      if( instructions.length() > 0 )
      {
        if( instructions.charAt( 0 ) == '\\' )
        {
          int indexOfArgument = instructions.indexOf( ' ' );
          if( indexOfArgument >= 0 )
          {
            format = instructions.substring( indexOfArgument + 1 ).trim();
          }
        }
        else if( instructions.charAt( 0 ) == '_' )
        {
          int indexOfArgument = instructions.indexOf( ' ' );
          if( indexOfArgument >= 0 )
          {
            format = instructions.substring( 0, indexOfArgument );
          }
        }
      }
    }
    else
    {
      fieldType = instructions;
    }
    FieldType type = findType( fieldType.toUpperCase() );
    if( type != null )
    {
      switch( type )
      {
        case STYLEREF:
          DocXParserPlugin.LOGGER.error( FieldType.STYLEREF + " " + instructions + " not implemented!" );
          // STYLEREF always displays empty text.
          return new SimpleField( type, "" );
        case APPLICATION:
        case APPVERSION:
        case AUTHOR:
        case COMMENTS:
        case KEYWORDS:
        case LASTSAVEDBY:
        case REVNUM:
        case SUBJECT:
        case TEMPLATE:
        case TITLE:
          return new SimpleField( type, result );
        case MACROBUTTON:
          // Example: "MACROBUTTON NoMakro Click here" displays "Click here".
          String value = instructions.replace( "NoMakro ", "" );
          return new SimpleField( type, value );
        case DATE:
        case CREATEDATE:
        case PRINTDATE:
        case SAVEDATE:
          return new DateField( type, result, format, documentContext );
        case FORMCHECKBOX:
          return new FormCheckBoxField( type, result, content );
        case FORMDROPDOWN:
          // The selection read from the BEGIN element's property is cast to String. Without such
          // an element, the cached result is shown.
          String selection = content != null ? (String)content.getProperty( FieldCharElement.FieldCharProperty.dropDownSelection ) : result;
          return new SimpleField( type, selection );
        case NUMCHARS:
        case NUMPAGES:
        case NUMWORDS:
        case PAGE:
        case PAGEREF:
        case SECTION:
        case SECTIONPAGES:
          return new PageNumberField( type, result, format );
      }
    }
    // Unknown types keep the cached result text, and it is never refreshed.
    return new FieldValue( null, result );
  }

  private class SimpleField extends FieldValue
  {

    private SimpleField( FieldType type, String result )
    {
      super( type, result );
    }

    @Override
    protected void update( RenderContext renderContext )
    {
      // The document property replaces the value only when the cached result is null or empty, so
      // a result read from the file takes precedence.
      Object value = renderContext.getDocument().getDocumentProperty( this.type );
      if( ( this.value == null || this.value.length() == 0 ) && value != null )
      {
        this.value = value.toString();
      }
    }
  }

  private class DateField extends FieldValue
  {

    String dateFormat;

    private DateField( FieldType type, String result, String format, DocumentContext documentContext )
    {
      super( type, result );
      if( format != null )
      {
        // Quote characters become spaces and the ends are trimmed, so a quoted dd.MM.yyyy becomes
        // dd.MM.yyyy. A quote inside the pattern would turn into a space.
        this.dateFormat = format.replace( '"', ' ' ).trim();
        Format temp = DocxConversionUtils.createNumberFormat( dateFormat );
        if( type == FieldType.DATE )
        {
          // DATE is formatted with the current time when the field is built. Without a format,
          // every date type keeps the cached result.
          this.value = temp.format( new Date() );
        }
        if( type == FieldType.SAVEDATE || type == FieldType.PRINTDATE || type == FieldType.CREATEDATE )
        {
          Object date = documentContext.getDocumentProperty( this.type );
          if( date instanceof Date )
          {
            this.value = temp.format( date );
          }
          else
          {
            this.value = result;
          }
        }
      }
    }

    @Override
    protected void update( RenderContext renderContext )
    {
      Object value = renderContext.getDocument().getDocumentProperty( this.type );
      // Values that come from a date property are always reformatted when that property exists.
      // Other types are filled only when they are empty.
      if( ( this.value == null || this.value.length() == 0 || this.type == FieldType.SAVEDATE || this.type == FieldType.PRINTDATE || this.type == FieldType.CREATEDATE ) && value != null )
      {
        this.value = DocxConversionUtils.createNumberFormat( dateFormat ).format( value );
      }
    }
  }

  private class FormCheckBoxField extends FieldValue
  {

    private Drawing drawing;
    private FieldCharElement checkBox;

    private FormCheckBoxField( FieldType type, String result, FieldCharElement content )
    {
      super( type, result );
      this.checkBox = content;
    }

    @Override
    protected Drawing getContent()
    {
      // The checkbox drawing is built once and cached. Its color falls back to black. The two-size
      // constructor leaves it without anchors, so it renders inline at its own x and y.
      if( drawing == null )
      {
        Color color = getColor() != null ? getColor() : Color.BLACK;
        CheckBoxShape shape = CheckBoxShape.create( getStyle(), checkBox, color );
        drawing = new Drawing( shape.getWidth(), shape.getHeight() );
        drawing.setContent( shape );
      }
      return drawing;
    }
  }

  private class PageNumberField extends FieldValue
  {

    private String pattern;
    private STNumberFormat.Enum numberFormat;

    private PageNumberField( FieldType type, String result, String pattern )
    {
      super( type, result );
      this.pattern = pattern != null ? pattern : "";
    }

    @Override
    protected boolean needsUpdate()
    {
      return type == FieldType.PAGEREF;
    }

    /**
     * Only the four roman and alphabetic words, in the case spellings shown, map to a format. Any
     * other pattern, including "", leaves the cache null, so the switch runs again on each call
     * until update fills it.
     */
    private STNumberFormat.Enum getNumberFormat()
    {
      if( numberFormat != null )
      {
        return numberFormat;
      }
      pattern = pattern != null ? pattern : "";
      switch( pattern )
      {
        case "roman":
          numberFormat = STNumberFormat.LOWER_ROMAN;
          break;
        case "ROMAN":
        case "Roman":
          numberFormat = STNumberFormat.UPPER_ROMAN;
          break;
        case "alphabetic":
          numberFormat = STNumberFormat.LOWER_LETTER;
          break;
        case "ALPHABETIC":
        case "Alphabetic":
          numberFormat = STNumberFormat.UPPER_LETTER;
          break;
      }
      return numberFormat;
    }

    @Override
    protected void update( RenderContext renderContext )
    {
      PageProperties pageProperties = renderContext.getPageProperties();
      if( getNumberFormat() == null )
      {
        // The page's number format is stored in the cache, so later getNumberFormat calls return
        // it.
        numberFormat = pageProperties.getPageNumberFormat();
      }
      if( type == FieldType.NUMPAGES || type == FieldType.NUMCHARS || type == FieldType.NUMWORDS )
      {
        // The value is left unchanged when the document has no such property. When it exists, it
        // is read as a Number and cut to int.
        Object numberOfPages = renderContext.getDocument().getDocumentProperty( this.type );
        if( numberOfPages != null )
        {
          this.value = NumberFormatter.formatNumber( numberFormat, numberOfPages != null ? ((Number)numberOfPages).intValue() : 1 );
        }
      }
      else if( type == FieldType.PAGE )
      {
        //print the display number
        this.value = NumberFormatter.formatNumber( getNumberFormat(), renderContext.getDisplayPageNumber() );
      }
      else if( type == FieldType.SECTIONPAGES || type == FieldType.PAGEREF )
      {
        //nothing to update for these types
      }
    }
  }

  /**
   * Base value: it never needs updating, has no drawing, and shows "" for a null value.
   */
  private class FieldValue
  {


    String value;
    FieldType type;

    private FieldValue( FieldType type, String value )
    {
      this.value = value;
      this.type = type;
    }

    protected boolean needsUpdate()
    {
      return false;
    }

    protected Drawing getContent()
    {
      return null;
    }

    private String getText()
    {
      return this.value != null ? this.value : "";
    }

    protected void update( RenderContext renderContext )
    {

    }
  }

  /**
   * Never throws; it returns a copy that shares the delegate.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

}
