/*
 * Packs single bits into bytes, most significant bit first, and writes each full byte to the
 * wrapped stream. writeBits and the write8/16/32 helpers pass bits one at a time to
 * write(boolean), and flush emits any partial last byte with its unused low bits as zero.
 */
package com.inet.report.pdf.image;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Helper for writing bits to an OutputStream.
 */
public class BitOutputStream {

  private OutputStream out;

  private byte currentByte;
  private byte bitCount;

  public BitOutputStream( OutputStream out ) {
    this.out = out;
  }

  public void writeBits( int count, int value ) throws IOException {
    assert value >= 0;
    // Walks from the highest requested bit down, so writeBits(3, 5) emits 1, 0, 1.
    for( int o = count - 1; o >= 0; o-- ) {
      write( ( value & ( 1 << o ) ) != 0 );
    }
  }

  public void write16( int value ) throws IOException {
    writeBits( 16, value );
  }

  public void write32( int value ) throws IOException {
    writeBits( 32, value );
  }

  public void write8( int value ) throws IOException {
    writeBits( 8, value );
  }

  public void write( boolean bit ) throws IOException {
    if( bit ) {
      currentByte |= ( 1 << ( 7 - bitCount ) ); // Write from left to right.
    }
    bitCount++;
    if( bitCount == 8 ) {
      flush();
    }
  }

  /**
   * Flush to next byte.
   */
  public void flush() throws IOException {
    if( bitCount != 0 ) {
      out.write( currentByte );
      currentByte = 0;
      bitCount = 0;
    }
  }

}
