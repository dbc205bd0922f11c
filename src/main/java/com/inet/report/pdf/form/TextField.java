/*
 * Builds a PDF text form field. draw creates a widget annotation whose single normal appearance is
 * painted by a TextRenderer, and writeEntries later writes the field dictionary: the value,
 * tagging entries and the default-appearance font. draw must run before writeEntries, because
 * writeEntries reads the font from the render context that draw stores.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.w.h.b.appearance.TextRenderer;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.font.FontKey;

/**
 * renderes a text field
 */
public class TextField extends FieldWidget {

  private final static boolean EMBEDDED = false;

  private String value;

  /**
   * Shared by all instances and incremented only when no field name is given, so generated names
   * get successive numeric suffixes.
   */
  private static int fieldCounter = 0;

  private FontKey renderContext;

  /**
   * constructor
   * 
   * @param documentContext
   *          the document context
   * @param values
   *          Values - has max one.
   * @param parent
   *          parent, can be <code>null</code>
   * @param fieldName
   */
  public TextField( PdfDocumentContext documentContext, String[] values, FieldGroup parent, String fieldName ) {
    super( documentContext, values, FieldType.TEXT, fieldName != null ? fieldName : ( FieldType.TEXT.getFieldName() + ( fieldCounter++ ) ),
        FieldFlags.getFlagsFor( FieldType.TEXT ), parent );
    // Only the first value is kept; a null or empty array leaves value null, so no /V entry is
    // written.
    if( values != null && values.length != 0 ) {
      value = values[0];
    }
  }

  /**
   * @see FieldWidget#draw(double, double, double, double, Adornment, FontKey)
   */
  @Override
  public void draw( double left, double top, double width, double height, Adornment borderStyle, FontKey renderContext ) {
    // Kept for writeEntries, which dereferences it without a null check.
    this.renderContext = renderContext;
    double fieldwidth = width;
    double fieldheight = height;
    // PDF y runs upward, so the lower edge is top minus height: top 700 and height 20 give y 680.
    PdfAnnotation widget = getDocument().getResourcePool().createAnnotation( left, ( top - fieldheight ), fieldwidth, fieldheight, borderStyle, renderContext );
    AppearanceStates states = getDocument().getResourcePool().createAppearanceStates( null, 1, "N" );
    CheckBoxAnnotation offAnnotation = getDocument().getResourcePool().createCheckBoxAnnotation( "", fieldwidth, fieldheight, borderStyle, renderContext );
    offAnnotation.setRenderer( new TextRenderer() );
    states.addForm( offAnnotation );
    widget.addAppearance( states );
    setAppearance( widget );

  }

  /**
   * @see FieldWidget#writeEntries(OutputBuffer)
   */
  @Override
  protected void writeEntries( OutputBuffer dest ) {
    super.writeEntries( dest );
    if( value != null ) {
      dest.writeText( "/V(" + escapeLiteral( value ) ); //$NON-NLS-1$
      dest.write( ')' );
      dest.write( '\n' );
    }
    int structParentId = getStructParent();
    // -1 means the field has no structure parent, so /StructParent and /TU are both omitted.
    if( structParentId != -1 ) {
      dest.writeText( "/StructParent " );
      dest.writeIntAsString( structParentId );
      dest.write( '\n' );
      dest.writeText( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
      dest.write( '\n' );
    }

    String name = renderContext.getFont().getName();
    // The font lookup uses the name with this suffix, but the resource key written below uses the
    // bare name.
    String notEmbeddedName = name + "_NOT_EMB_";
    byte[] font = getDocument().getObjectFactory().getFont( notEmbeddedName, 0, 240, "", null ).getCachedBytes();
    // A space would end a PDF name, so "Times New Roman" becomes "TimesNewRoman"; /DA and /DR use
    // this same key so they match.
    name = name.replace( " ", "" );
    dest.writeText( "/DA(/" + name + " " );
    dest.writeIntAsString( renderContext.getFont().getPointSize() );
    dest.writeText( " Tf 0 g)" ); //$NON-NLS-1$
    dest.writeText( "/DR<</Font<</" + name + " " ); //$NON-NLS-1$
    // The font object's cached bytes are inserted directly as the value of the font entry.
    dest.write( font );
    dest.writeText( ">>>>" ); //$NON-NLS-1$
  }

  /**
   * Escapes backslashes and parentheses for use inside a PDF literal string.
   * 
   * @param text the text
   * @return the escaped text
   */
  private static String escapeLiteral( String text ) {
    if( text == null ) {
      return null;
    }
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      // Unescaped parentheses would end the literal early; "a(b)" becomes "a\(b\)".
      if( c == '\\' || c == '(' || c == ')' ) {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }
}
