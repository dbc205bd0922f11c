package com.inet.report.pdf.image;

import com.inet.report.ReportHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Base class for specific image readers.
 */
public class ImageReader {

  /**
   * Both are -1: NO_BYTE is what InputStream.read returns at the end, EOF is what the read helpers
   * below return.
   */
  static final int NO_BYTE = -1;
  static final int EOF = -1;

  private byte[] data;
  private InputStream stream;

  private int width;
  private int height;

  /**
   * Constructor
   *
   * @param data
   *          the image content.
   * @param width
   *          of the image.
   * @param height
   *          of the image.
   */
  public ImageReader( final byte[] data, int width, int height ) {
    this.data = data;
    this.width = width;
    this.height = height;
  }

  InputStream getInputStream() {
    // The stream is created once and shared, so every read continues where the previous one
    // stopped.
    if( stream == null ) {
      stream = new ByteArrayInputStream( data );
    }

    return stream;
  }

  /**
   * Read two bytes from the input stream and use them as a big endian (unsigned) short.
   *
   * @param stream
   *          to read the short from.
   * @param errorMsg
   *          if fail.
   * @return the next short or {@value #EOF} if the end of the stream is reached or an I/O error occurs
   */
  static int readUnsignedShort( final InputStream stream, String errorMsg ) {
    try {
      int i1 = stream.read();
      if( i1 == NO_BYTE ) {
        ReportHelper.error( errorMsg );
        return EOF;
      }
      final int i2 = stream.read();
      if( i2 == NO_BYTE ) {
        ReportHelper.error( errorMsg );
        return EOF;
      }

      // Example: bytes 0x01 and 0x02 give 0x0102 = 258; without an error the result is always in 0
      // to 65535.
      return ( i1 << 8 | i2 );
    } catch( Exception e ) {
      ReportHelper.error( e.getMessage() );
      ReportHelper.error( errorMsg );
    }

    return EOF;
  }

  /**
   * Read four bytes from the input stream and use them as a big endian (unsigned) int.
   *
   * @param stream
   *          to read the int from.
   * @param errorMsg
   *          if fail.
   * @return the next int or {@value #EOF} if the end of the stream is reached or an I/O error occurs
   */
  static int readInt32( final InputStream stream, String errorMsg ) {
    // The high half is read first. Once the stream has ended, both halves fail, so the result is
    // -1; four 0xFF bytes also give -1.
    return ( readUnsignedShort( stream, errorMsg ) << 16 ) | readUnsignedShort( stream, errorMsg );
  }

  /**
   * @return the width
   */
  int getWidth() {
    return width;
  }

  /**
   * @return the height
   */
  int getHeight() {
    return height;
  }

  /**
   * @return the data
   */
  byte[] getData() {
    return data;
  }

}
