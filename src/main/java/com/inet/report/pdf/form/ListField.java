package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.w.h.b.appearance.BorderRenderer;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.font.FontKey;

/**
 * Draws a list field
 */
public class ListField extends FieldWidget {
  /** counter to generate a name for the field */
  private static int count = 0;

  /** The selected value of the list */
  private String selectedValue;

  private FontKey renderContext;

  /**
   * constructor
   * 
   * @param documentContext
   * @param values
   * @param parent
   *          parent, can be <code>null</code>
   * @param fieldName
   */
  public ListField( PdfDocumentContext documentContext, String[] values, FieldGroup parent, String fieldName ) {
    // The counter is static and shared by all list fields, so unnamed fields get the type's field
    // name followed by 0, 1, 2 and so on, and no two unnamed fields get the same name.
    super( documentContext, values, FieldType.LIST, fieldName != null ? fieldName : ( FieldType.LIST.getFieldName() + ( count++ ) ),
        FieldFlags.getFlagsFor( FieldType.LIST ), parent );
  }

  /**
   * @see FieldWidget#draw(double, double, double, double, Adornment, FontKey)
   */
  @Override
  public void draw( double left, double top, double width, double height, Adornment borderStyle, FontKey renderContext ) {
    // Stored for writeEntries, which reads the font from it, so draw must run before writeEntries.
    this.renderContext = renderContext;
    double fieldwidth = width;
    double fieldheight = height;
    // The y passed is the lower edge, top minus height, as PDF y grows upward; for example top 700
    // and height 20 give 680.
    PdfAnnotation widget = getDocument().getResourcePool().createAnnotation( left, ( top - fieldheight ), fieldwidth, fieldheight, borderStyle, renderContext );
    // A list has one normal appearance with a single, unnamed state.
    AppearanceStates states = getDocument().getResourcePool().createAppearanceStates( null, 1, "N" );
    CheckBoxAnnotation offAnnotation = getDocument().getResourcePool().createCheckBoxAnnotation( "", fieldwidth, fieldheight, borderStyle, renderContext );
    offAnnotation.setRenderer( new BorderRenderer() );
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
    // /V is written only when the selected value is one of the options.
    if( isSelectedValue() ) {
      dest.writeText( "/V(" + escapeLiteral( selectedValue ) );
      dest.write( '\n' );
    }
    String[] opt = getValues();
    if( opt != null ) {
      // Each option becomes one escaped literal string in the /Opt array, in the order of
      // getValues().
      dest.writeText( "/Opt[" );
      dest.write( '\n' );
      for( int i = 0; i < opt.length; i++ ) {
        dest.write( '(' );
        dest.writeText( escapeLiteral( opt[i] ) );
        dest.write( ')' );
        dest.write( '\n' );
      }
      dest.write( ']' );
      dest.write( '\n' );
    }
    // /TU, the user-facing field name, is written only when the field has a struct parent (-1
    // means none).
    if( getStructParent() != -1 ) {
      dest.writeText( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
      dest.write( '\n' );
    }

    String fontName = renderContext.getFont().getName();
    byte[] font = getDocument().getObjectFactory().getFont( fontName, 0, 240, "", null ).getCachedBytes();
    // Spaces are removed because a PDF name ends at whitespace, and the /DA font name must match
    // the /DR key written below.
    fontName = fontName.replace( " ", "" );
    // A font size of 0 in the default appearance lets the viewer pick the size to fit the field.
    dest.writeText( "/DA(/" + fontName + " 0 Tf 0 g)" );
    dest.writeText( "/DR<</Font<</" + fontName + " " ); //$NON-NLS-1$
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
    // Null returns null, so callers pass only non-null text.
    if( text == null ) {
      return null;
    }
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      // Backslash and parentheses would end or change a PDF literal string, so each gets a
      // backslash: "a(b)" becomes "a\(b\)".
      if( c == '\\' || c == '(' || c == ')' ) {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }

  /**
   * @return true if the selected value is one of the values of the list
   */
  private boolean isSelectedValue() {
    // Both the selected value and the options must be non-null; comparison is exact and
    // case-sensitive.
    String[] s = getValues();
    if( selectedValue != null && s != null ) {
      for( int i = 0; i < s.length; i++ ) {
        if( selectedValue.equals( s[i] ) ) {
          return true;
        }
      }
    }
    return false;
  }
}
