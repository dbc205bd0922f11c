package com.inet.report.pdf.linearize;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.PdfDocumentInfo;
import com.inet.report.pdf.objects.PdfConstants;
import com.inet.report.pdf.objects.PdfObject;

/**
 * A traditional cross-reference table.
 *
 */
public class XrefTable {

  private int firstNumber;
  private int nextNumber;
  private OffsetTable offsets;
  private int xrefLength;
  private PdfObject root;
  private PdfDocumentInfo info;
  private int position;
  private XrefTable previous;
  private int startXref;
  private PdfObject encrypt;
  private byte[] fileId;

  /**
   * Create an xref table with no initial entries.
   *
   * @param offsetTable table for positions of the objects
   */
  public XrefTable( OffsetTable offsetTable ) {
    // Number 0 is the free-list head, so real objects start at 1.
    firstNumber = 1; // skip over the free head
    nextNumber = 1;
    this.offsets = offsetTable;
  }

  /**
   * Create an xref table which extends an existing table.
   *
   * @param previous the previous xref table of the document.
   */
  public XrefTable( XrefTable previous ) {
    this.offsets = previous.offsets;
    this.previous = previous;

    nextNumber = previous.nextNumber;
    // Continues the numbering of the previous table and shares its OffsetTable.
    firstNumber = nextNumber;
  }

  /**
   * Get the position at which this table is located in the file.
   *
   * @return the position in bytes.
   */
  public int getPosition() {
    return position;
  }

  /**
   * Set the position at which this table is located in the file.
   *
   * @param position the position in bytes
   */
  public void setPosition( int position ) {
    this.position = position;
  }

  /**
   * Set the value written after the startxref keyword.
   *
   * @param startXref the offset
   */
  public void setStartXref( int startXref ) {
    this.startXref = startXref;
  }

  /**
   * Set the root object for the xref table's trailer.
   *
   * @param root the root object
   */
  public void setRoot( PdfObject root ) {
    this.root = root;
  }

  /**
   * Set the info object for the xref table's trailer.
   *
   * @param info the info object
   */
  public void setInfo( PdfDocumentInfo info ) {
    this.info = info;
  }

  /**
   * Set the encrypt object for the xref table's trailer.
   *
   * @param encrypt the encrypt object
   */
  public void setEncrypt( PdfObject encrypt ) {
    this.encrypt = encrypt;
  }

  /**
   * Set the ID array for the xref table's trailer.
   *
   * @param fileId the file ID
   */
  public void setFileId( byte[] fileId ) {
    this.fileId = fileId;
  }

  /**
   * Get the absolute offset of the first entry of this xref table, i.e. its position plus the length of the lines
   * before the entries.
   *
   * @return the position in bytes.
   */
  public int getXrefOffset() {
    // xrefLength is set only by writeXref, so before the first write this is just the position.
    return xrefLength + getPosition();
  }

  /**
   * Assign a new object number to an object to be added to the document.
   *
   * @param object the object
   */
  public void assignNumber( PdfObject object ) {
    object.setObjectNumber( nextNumber++ );
  }

  /**
   * Write this xref and the trailer to the stream.
   *
   * @param out the output buffer
   * @param janky if true, zero is written for all offsets instead of the real ones
   */
  public void writeXref( OutputBuffer out, boolean janky ) {
    // Only a table starting at 1 writes the subsection from 0 along with the free head entry.
    boolean first = firstNumber == 1;

    int start = out.size();

    out.writeString( "xref\n" );
    if( first ) {
      out.writeString( "0 " );
    } else {
      out.writeIntAsString( firstNumber );
      out.write( ' ' );
    }

    // Example: firstNumber 1 and nextNumber 11 give 10 objects plus the free head, written as "0
    // 11".
    int entries = nextNumber - firstNumber;
    if( first ) {
      entries++;
    }

    out.writeIntAsString( entries );
    out.write( '\n' );


    // Measured before the free entry, so getXrefOffset points at the first entry line.
    xrefLength = out.size() - start;
    if( first ) {
      out.writeString( "0000000000 65535 f \n" );
    }

    for( int i = firstNumber; i < nextNumber; i++ ) {
      // When false, every number in the range must be registered in the offset table, or getOffset
      // throws. Writing zeros lets the table be laid out before offsets are known.
      int position = (janky) ? 0 : offsets.getOffset( i );
      out.write( FontUtils.getBytes( PdfConstants.OFFSET_FORMAT.get().format( position ) ) );
      out.write( PdfConstants.XREF_ENTRY );
    }

    out.writeString( "trailer\n<<\n/Size " );

    // The first table writes its entry count; a continuing table writes nextNumber, the total
    // across all tables.
    if( previous == null ) {
      out.writeIntAsString( entries );
      out.write( '\n' );
    } else {
      out.writeIntAsString( nextNumber );
      out.writeString( "\n/Prev " );
      // Uses the previous table's stored position, which the offset table shifts when objects are
      // resized.
      PdfSyntax.writeZeroPaddedInt( out, previous.position );
      out.write( '\n' );
    }

    if( root != null ) {
      out.writeString( "/Root " );
      root.writeTo( out );
    }

    if( info != null ) {
      out.writeString( "/Info " );
      info.writeTo( out );
    }

    if( encrypt != null ) {
      out.writeString( "/Encrypt " );
      encrypt.writeTo( out );
    }

    if( fileId != null ) {

      out.write( PdfConstants.ID_KEY );
      out.write( FontUtils.getBytes( "[<" ) );
      // The same bytes fill both elements of the ID array.
      out.writeBytes( fileId );
      out.write( FontUtils.getBytes( ">\n<" ) );
      out.writeBytes( fileId );
      out.write( FontUtils.getBytes( ">] " ) );
    }

    // Writes the value from setStartXref, not this table's position.
    out.write( PdfConstants.STARTXREF );
    out.writeIntAsString( startXref );
    out.write( PdfConstants.EOF_MARKER );
  }
}
