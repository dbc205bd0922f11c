package com.inet.report.pdf.linearize;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;

/**
 * Object for the linearization parameter dictionary.
 *
 */
public class LinearizedDict extends PdfBlockObject {

  private int fileLength;
  private int mainXrefOffset;
  private int firstPageEnd;
  private int firstPageObject;
  private int pageCount;
  private int hintLength;
  private int hintOffset;

  /**
   * Create a new linearization parameter dictionary.
   *
   * @param documentContext the document to which this dictionary corresponds
   */
  public LinearizedDict( PdfDocumentContext documentContext ) {
    super( documentContext, PdfObject.WriteMode.INDIRECT );
  }

  @Override
  protected void writeEntries( OutputBuffer output ) {
    // Entries come from the setters; any value not set is written as 0.
    output.writeString( "/Linearized 1.0\n" );

    // /L is the total file length in bytes.
    output.writeString( "/L " );
    PdfSyntax.writeZeroPaddedInt( output, fileLength );
    output.write( '\n' );
    // /H holds the hint stream offset and length, in that order.
    output.writeString( "/H [ " );
    PdfSyntax.writeZeroPaddedInt( output, hintOffset );
    output.write( ' ' );
    PdfSyntax.writeZeroPaddedInt( output, hintLength );
    output.write( ']' );
    output.write( '\n' );
    // /O is the object number set by setFirstPageObject.
    output.writeString( "/O " );
    PdfSyntax.writeZeroPaddedInt( output, firstPageObject );
    output.write( '\n' );
    // /E is the offset where the first page ends.
    output.writeString( "/E " );
    PdfSyntax.writeZeroPaddedInt( output, firstPageEnd );
    output.write( '\n' );
    output.writeString( "/N " );
    PdfSyntax.writeZeroPaddedInt( output, pageCount );
    output.write( '\n' );
    // /T is the value from setMainXrefOffset. XrefTable.getXrefOffset gives the position plus the
    // length of its header lines.
    output.writeString( "/T " );
    PdfSyntax.writeZeroPaddedInt( output, mainXrefOffset );
    output.write( '\n' );
  }

  /**
   * Set the length of the complete file.
   *
   * @param fileLength the file length.
   */
  public void setFileLength( final int fileLength ) {
    this.fileLength = fileLength;
  }

  /**
   * Set the offset at which the main xref table is located.
   *
   * @param mainXrefOffset the xref offset
   */
  public void setMainXrefOffset( final int mainXrefOffset ) {
    this.mainXrefOffset = mainXrefOffset;
  }

  /**
   * Set the offset where the first page ends.
   *
   * @param firstPageEnd the offset where the first page ends
   */
  public void setFirstPageEnd( final int firstPageEnd ) {
    this.firstPageEnd = firstPageEnd;
  }

  /**
   * Set the object number written as the /O entry.
   *
   * @param firstPageObject the object number
   */
  public void setFirstPageObject( final int firstPageObject ) {
    this.firstPageObject = firstPageObject;
  }

  /**
   * Set the total number of pages in the document.
   *
   * @param pageCount the number of pages in the document
   */
  public void setPageCount( final int pageCount ) {
    this.pageCount = pageCount;
  }

  /**
   * Set the length of the hint table in bytes.
   *
   * @param hintLength the hint table length
   */
  public void setHintLength( int hintLength ) {
    this.hintLength = hintLength;
  }

  /**
   * Set the offset of the hint table in bytes.
   *
   * @param hintOffset the hint table offset
   */
  public void setHintOffset( int hintOffset ) {
    this.hintOffset = hintOffset;
  }
}
