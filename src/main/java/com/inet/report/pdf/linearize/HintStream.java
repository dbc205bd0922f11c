package com.inet.report.pdf.linearize;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.image.BitOutputStream;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfStreamObject;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Hint stream object.
 */
public class HintStream extends PdfStreamObject {

  private byte[] data;
  private int streamLength;

  /**
   * New hint stream object.
   *
   * @param context the document context
   */
  public HintStream( PdfDocumentContext context ) {
    super( context, PdfObject.WriteMode.INDIRECT );
  }

  /**
   * Generate the hint table stream data.
   *
   * @param pageInfos the list of pages to generate information for
   * @param offsetTable the object location information
   * @param firstPageObjects the objects listed in the shared object hint table after the objects of the first page
   */
  public void build( List<PageInfo> pageInfos, OffsetTable offsetTable, Collection<PdfObject> firstPageObjects ) {
    // Built before computeSharedIndexes, because pages look up their indexes in it. Element 0 is
    // treated as the first page, so an empty list throws.
    final SharedObjectHint sharedObjectHint = new SharedObjectHint( offsetTable, pageInfos.get( 0 ), firstPageObjects );

    pageInfos.forEach( ( page ) -> page.computeSharedIndexes( sharedObjectHint ) );

    // The page offset table takes the file offset of the first page's page object.
    final int offset = offsetTable.getObjectOffset( pageInfos.get( 0 ).getPage() );
    final PageOffsetHint pageHint = new PageOffsetHint( pageInfos, offset );

    final OutputBuffer result = new OutputBuffer();
    final BitOutputStream bitStream = new BitOutputStream( result );

    try {
      pageHint.write( bitStream );
      // Flushing pads to a byte boundary, so streamLength is the whole byte count of the page
      // table. This is the offset of the shared object table within the stream.
      bitStream.flush();

      streamLength = result.size();

      sharedObjectHint.write( bitStream );
      bitStream.flush();

    } catch( final IOException e ) {
      // Wraps the IOException so build needs no throws clause.
      throw new RuntimeException( e );
    }

    data = result.toByteArray();
  }

  @Override
  protected void writeHeaderEntries( OutputBuffer buffer ) {
    super.writeHeaderEntries( buffer );
    // Uses the value computed by build, so build must run before the header is written.
    buffer.writeString( "/S " + streamLength + "\n" );
  }

  @Override
  protected byte[] getData() {
    return data;
  }
}
