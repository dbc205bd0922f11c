package com.inet.report.pdf.linearize;

import com.inet.lib.collections.IntList;
import com.inet.report.pdf.image.BitOutputStream;
import com.inet.report.pdf.objects.PdfObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared object hint table.
 *
 */
public class SharedObjectHint implements Section {

  private int firstSharedObject;
  private int firstSharedOffset;
  private int firstSharedIndex;
  private int minValue;
  private int valueBits;

  private IntList values;
  private Map<PdfObject, Integer> indexByObject;

  /**
   * Create a shared object hint table for the given page.
   *
   * @param offsetTable object offset information for the document.
   * @param firstPages information about the first page.
   * @param firstPageObjects the objects listed after the objects of the first page.
   */
  public SharedObjectHint( OffsetTable offsetTable, PageInfo firstPages, Collection<PdfObject> firstPageObjects ) {
    values = new IntList();
    indexByObject = new HashMap<>();

    // Entry 0 is the first page's page object. Its private objects follow, then its shared
    // objects.
    values.addElement( offsetTable.getObjectLength( firstPages.getPage() ) );

    firstPages.getPrivateObjects().forEach( e -> {
      // The index is the position before appending, so the first private object gets index 1.
      indexByObject.put( e, values.size() );
      values.addElement( offsetTable.getObjectLength( e ) );
    } );

    firstPages.getSharedObjects().forEach( e -> {
      indexByObject.put( e, values.size() );
      values.addElement( offsetTable.getObjectLength( e ) );
    } );

    // Example: the page object plus 3 private and 2 shared objects makes this 6.
    firstSharedIndex = values.size();

    // With no further objects, the first shared object number is 0 and its offset stays 0.
    if( firstPageObjects.isEmpty() ) {
      firstSharedObject = 0;
    } else {
      // Takes the first element in the collection's iteration order, so the caller's ordering
      // matters.
      firstSharedObject = firstPageObjects.iterator().next().getObjectNumber();
      firstSharedOffset = offsetTable.getOffset( firstSharedObject );
    }

    // If an object already has an index from the first page, it is overwritten here.
    firstPageObjects.forEach( e -> {
      indexByObject.put( e, values.size() );
      values.addElement( offsetTable.getObjectLength( e ) );
    } );

    minValue = Integer.MAX_VALUE;
    int maxValue = 0;

    for( int i = 0; i < values.size(); i++ ) {
      int val = values.elementAt( i );
      if( val < minValue ) minValue = val;
      if( val > maxValue ) maxValue = val;
    }
    // Same formula as the page table: a length range of 1000 gives 11 bits, and all-equal lengths
    // give 0 bits.
    valueBits = (int)Math.round( Math.log( maxValue - minValue ) / Math.log( 2 ) + 1 );
  }

  /**
   * Get the index of the given object in this table.
   *
   * @param object the object to get the index of
   * @return the index, as used in the shared object references table
   */
  public int indexOf( PdfObject object ) {
    return indexByObject.get( object );
  }

  /**
   * Write the hint table data.
   *
   * @param stream the bit-based output stream for writing the hint table
   * @throws IOException if writing the hint table fails
   */
  @Override
  public void write( final BitOutputStream stream ) throws IOException {
    writeHeader( stream );

    for( int i = 0; i < values.size(); i++ ) {
      int value = values.elementAt( i );
      stream.writeBits( valueBits, value - minValue );
    }
    stream.flush();

    for( int i = 0; i < values.size(); i++ ) {
      // One false bit per entry, so no entry is flagged; this is then padded to a whole byte.
      stream.write( false );
    }
    stream.flush();
  }

  private void writeHeader( BitOutputStream stream ) throws IOException {
    stream.write32( firstSharedObject );
    stream.write32( firstSharedOffset );
    stream.write32( firstSharedIndex );
    stream.write32( values.size() );
    stream.write16( 0 );
    stream.write32( minValue );
    stream.write16( valueBits );
  }
}
