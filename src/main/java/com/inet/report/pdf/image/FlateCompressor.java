package com.inet.report.pdf.image;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Helper for compressing byte arrays.
 */
public class FlateCompressor {

  /**
   * Compress the given content.
   *
   * @param content
   *          the bytes to compress.
   * @return the compressed array, can be <code>null</code>, if an error occurs.
   */
  public static byte[] compress( byte[] content ) {
    // Null input is thrown, while failures during compression are only logged and turn into a null
    // result.
    if( content == null ) {
      throw new NullPointerException( "Bytes to compress are null!" );
    }
    try {
      OutputBuffer out = new OutputBuffer();
      Deflater deflater = new Deflater();
      DeflaterOutputStream dout = new DeflaterOutputStream( out, deflater );

      dout.write( content );
      // Closing finishes the deflate stream before the buffer is read; the deflater is supplied
      // from outside, so it is ended separately.
      dout.close();
      deflater.end();

      return out.toByteArray();
    } catch( Throwable t ) {
      ReportHelper.error( t.getMessage() );
    }

    return null;
  }
}
