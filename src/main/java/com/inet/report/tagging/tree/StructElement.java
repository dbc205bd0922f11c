package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfPage;

/**
 * A structure element node in the structure tree of the pdf.
 */
public class StructElement extends StructNode
{
  private PdfPage page;

  private StructTreeRoot.StructRole role;

  /**
   * Constructor.
   * 
   * @param doc the container of this object
   * @param parent the parent of this node
   * @param role of this element
   * @param page the page on which this structure is located
   */
  public StructElement( PdfDocumentContext doc, StructNode parent, StructTreeRoot.StructRole role, PdfPage page )
  {
    super( doc, parent, WriteMode.INDIRECT );
    this.role = role;
    this.page = page;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected void writeEntries( OutputBuffer out )
  {
    out.writeString( "/Type/StructElem" );
    out.writeString( "/S/" );
    // toString gives the enum constant name, such as PARA, so the output is "/S/PARA". The role
    // map resolves it to a standard type.
    out.writeString( role.toString() );
    // the page on which the elements in the structure appear
    out.writeString( "/Pg " );
    // The page must be set. The builder passes its current page, which stays null until startPage
    // is called.
    out.write( page.getCachedBytes() );
    // link to the parent (optional)
    StructNode parent = getParent();
    if( parent != null ) {
      out.writeString( "/P " );
      out.write( parent.getCachedBytes() );
    }

    // The same escaped text is written to both /ActualText and /Alt. Empty text is filtered out by
    // the builder before it is set.
    if( getActualText() != null ) {
      String literal = escapeLiteral( getActualText() );
      out.writeString( "/ActualText " );
      out.write( '(' );
      out.writeString( literal );
      out.write( ')' );
      out.write( '\n' );
      out.writeString( "/Alt " );
      out.write( '(' );
      out.writeString( literal );
      out.write( ')' );
      out.write( '\n' );
    }
    // Children come last, after the element's own entries.
    super.writeEntries( out );
  }

  /**
   * Escapes the characters that have a special meaning inside a PDF literal string.
   * 
   * @param text the text to escape
   * @return the text for use between the parentheses of a literal string
   */
  private static String escapeLiteral( String text )
  {
    // The extra 8 chars leave room for a few escapes without the builder growing.
    StringBuilder sb = new StringBuilder( text.length() + 8 );
    for( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      switch( c ) {
        // Backslash and both parentheses are escaped so the text cannot end the literal early or
        // start an escape. For example, a(b becomes a\(b.
        case '\\':
        case '(':
        case ')':
          sb.append( '\\' ).append( c );
          break;
        // A bare CR inside a literal is read as an end of line, so it is written as the \r escape
        // to keep its value. Other characters, including \n, pass through unchanged.
        case '\r':
          sb.append( "\\r" );
          break;
        default:
          sb.append( c );
      }
    }
    return sb.toString();
  }

  @Override
  public void writeTo( OutputBuffer out )
  {
    out.write( getCachedBytes() );
  }
}
