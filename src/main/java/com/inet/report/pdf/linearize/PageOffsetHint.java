/*
 * Builds the page offset hint table for a list of pages. The constructor scans every page for the
 * smallest and largest hint offset and length, the largest shared-reference count and the largest
 * shared index, and turns those ranges into bit widths. `write` then emits a header holding the
 * minimums and widths, followed by column after column of per-page values, each stored as its
 * delta from the minimum.
 */
package com.inet.report.pdf.linearize;

import com.inet.report.pdf.image.BitOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The page offset hint table.
 *
 */
public class PageOffsetHint implements Section {
  private List<PageInfo> entries = new LinkedList<>();
  private int offsetBits;
  private int lengthBits;
  private int countBits;
  private int objectBits;
  private int reserved;
  private int minItemsPerPage = 1;
  private int minLength;
  private int minOffset;
  private int firstObjectNumber;

  /**
   * Create a table for the given pages.
   *
   * @param pages the pages
   * @param firstObjectNumber the file offset of the first page object.
   */
  public PageOffsetHint( List<PageInfo> pages, int firstObjectNumber ) {
    entries = pages;

    this.firstObjectNumber = firstObjectNumber;

    int maxOffset = 0;
    int maxLength = 0;
    int maxItemsPerPage = 0;
    int maxObjectIndex = 0;
    // Minimums start at MAX_VALUE so the first page always replaces them.
    minOffset = Integer.MAX_VALUE;
    minLength = Integer.MAX_VALUE;

    for( PageInfo info : entries ) {
      if( info.getHintOffset() < minOffset ) minOffset = info.getHintOffset();
      if( info.getHintOffset() > maxOffset ) maxOffset = info.getHintOffset();

      if( info.getLength() < minLength ) minLength = info.getLength();
      if( info.getLength() > maxLength ) maxLength = info.getLength();

      int sharedObjects = info.getSharedIndexes().size();
      if( sharedObjects > maxItemsPerPage ) maxItemsPerPage = sharedObjects;

      for( int i : info.getSharedIndexes() ) {
        if( i > maxObjectIndex ) maxObjectIndex = i;
      }
    }

    // Bit width is round(log2(range) + 1). For example, offsets 100..612 give log2(512) + 1 = 10
    // bits. A range of 0 gives log(0) = -Infinity, which rounds to Long.MIN_VALUE and casts to 0
    // bits.
    offsetBits = (int)Math.round( Math.log( maxOffset - minOffset ) / Math.log( 2 ) + 1 );
    lengthBits = (int)Math.round( Math.log( maxLength - minLength ) / Math.log( 2 ) + 1 );
    // Counts and indexes are written raw, not as deltas, so their width comes from the maximum
    // alone.
    countBits = (int)Math.round( Math.log( maxItemsPerPage ) / Math.log( 2 ) + 1 );
    objectBits = (int)Math.round( Math.log( maxObjectIndex ) / Math.log( 2 ) + 1 );
  }

  /**
   * Write the hint table data.
   *
   * @param stream the bit-based output stream for writing the hint table
   * @throws IOException if writing the hint table fails
   */
  @Override
  public void write( BitOutputStream stream ) throws IOException {
    writeHeader( stream );

    for( PageInfo info : entries ) {
      stream.writeBits( offsetBits, info.getHintOffset() - minOffset );
    }
    stream.flush();

    for( PageInfo info : entries ) {
      stream.writeBits( lengthBits, info.getLength() - minLength );
    }
    stream.flush();

    for( PageInfo info : entries ) {
      stream.writeBits( countBits, info.getSharedIndexes().size() );
    }
    stream.flush();

    for( PageInfo info : entries ) {
      // The first page keeps its empty index list, so it has a count of 0 and contributes no
      // indexes. For other pages, the order comes from a HashSet.
      for( int index : info.getSharedIndexes() ) {
        stream.writeBits( objectBits, index );
      }
    }
    stream.flush();

    assert reserved == 0;

    // The length column is written a second time. It matches the repeated minLength and lengthBits
    // pair in the header.
    for( PageInfo info : entries ) {
      stream.writeBits( lengthBits, info.getLength() - minLength );
    }
  }

  private void writeHeader( BitOutputStream stream ) throws IOException {
    stream.write32( minOffset );
    stream.write32( firstObjectNumber );
    stream.write16( offsetBits );
    stream.write32( minLength );
    stream.write16( lengthBits );
    // This header field pair is a zero value with zero bits, so no column is written for it.
    stream.write32( 0 );
    stream.write16( 0 );
    stream.write32( minLength );
    stream.write16( lengthBits );
    stream.write16( countBits );
    stream.write16( objectBits );
    stream.write16( reserved );
    stream.write16( minItemsPerPage );
  }

}
