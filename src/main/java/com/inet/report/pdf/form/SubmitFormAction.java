package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfDocumentContext;

import javax.annotation.Nonnull;

/**
 * Action / Link to submit a form
 */
public class SubmitFormAction extends ActionFlags {

  /** The url to which the form should be submitted */
  private String submitUrl;

  /**
   * constructor
   * 
   * @param documentContext
   * @param flags
   *          flags of submitting
   * @param submitUrl
   *          The url to which the form should be submitted
   */
  public SubmitFormAction( PdfDocumentContext documentContext, int flags, @Nonnull String submitUrl ) {
    // Extra action flags are handled by the super class; this class adds only the submit target.
    super( documentContext, flags );
    this.submitUrl = submitUrl;
  }

  /**
   * @see ActionFlags#writeObject(OutputBuffer)
   */
  @Override
  protected void writeObject( OutputBuffer dest ) {
    super.writeObject( dest );
    dest.writeText( "/S/SubmitForm" );
    // /FS/URL makes the file specification a URL, so the viewer submits to it rather than to a
    // file.
    dest.writeText( "/F<</F(" ); //$NON-NLS-1$
    // Escaping keeps a ')' inside the URL from ending the string early: "a)b" is written as
    // "a\)b".
    dest.writeText( escapeLiteral( submitUrl ) );
    dest.write( ')' );
    dest.writeText( "/FS/URL>>>>" ); //$NON-NLS-1$
    dest.write( '\n' );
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
      if( c == '\\' || c == '(' || c == ')' ) {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }

}
