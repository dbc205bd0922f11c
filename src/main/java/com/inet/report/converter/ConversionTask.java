package com.inet.report.converter;

import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Sends a conversion request to an external process and reads its response. The protocol for each request is the
 * following:
 * <ol>
 * <li>Send <code>GET -c filename</code> (tab separated), followed by a new line character.
 * <li>Read all bytes until three bytes <code>(byte)4 (byte)13 (byte)10</code> are found. The first byte is the
 * end of transmission character and the other two bytes represent a new line.
 * <li>Remove the last three bytes.
 * <li>If the remaining bytes start with <code>UE</code>, then they are decoded.
 * <li>If an I/O error occurs, it is stored as {@link ReportException2}.
 * </ol>
 *
 */
class ConversionTask implements Runnable {
  private static final byte[] responseHeader = new byte[] {(byte)'U', (byte)'E'};

  private final OutputStream out;

  private final InputStream in;

  private File file;

  private byte[] result = new byte[0];

  private ReportException2 error = null;

  /**
   * Volatile because another thread polls isDone; result and error are written before done is set
   * in finally.
   */
  private volatile boolean done = false;

  private boolean cancelled = false;

  /**
   * Creates a new conversion task.
   *
   * @param f The file to convert.
   * @param out Used to write the request to.
   * @param in Used to read the result from.
   */
  ConversionTask( File f, OutputStream out, InputStream in ) {
    this.file = f;
    this.out = out;
    this.in = in;
  }

  /**
   * Executes the conversion.
   */
  @Override
  public void run() {
    PrintStream ps = new PrintStream( out );
    BufferedInputStream bin = new BufferedInputStream( in );
    byte[] b = new byte[1024];
    try {
      ps.println( "GET\t" + "-c" + '\t' + this.file.toString() );
      ps.flush();

      OutputBuffer dest = new OutputBuffer();
      while( !cancelled ) {
        // End of stream before the terminator ends the task with an I/O error and an empty result.
        int n = bin.read( b );
        if( n == -1 ) {
          result = new byte[0];
          throw new IOException( "End of stream before end of transmission terminator" );
        }
        dest.write( b, 0, n );
        // Points at the buffer's backing array, which can be longer than the valid length.
        result = dest.getBuffer();
        int pos = dest.getLength();
        // pos > 5 accepts the terminator only once at least three payload bytes precede it, which
        // also keeps the header check below in bounds.
        if( pos > 5 && result[pos - 3] == 4 && result[pos - 2] == 13 && result[pos - 1] == 10 ) {
          break;
        }
      }

      if( cancelled ) {
        return;
      }

      // Drops the trailing 4, 13, 10 bytes.
      dest.setLength( dest.getLength() - 3 );
      result = dest.toByteArray();
      if( result[0] == responseHeader[0] && result[1] == responseHeader[1] ) {
        // The bytes are turned into a String with the platform default charset before decoding.
        result = StreamUtils.decode( new String( result ) );
      }
    } catch( IOException ioE ) {
      error = ReportExceptions.wrap( ioE );
    } finally {
      // Set on every exit, including end of stream and I/O errors.
      this.done = true;
    }
  }

  /**
   * Returns the result.
   */
  byte[] getResult() {
    return result;
  }

  /**
   * Returns any error.
   */
  ReportException2 getError() {
    return error;
  }

  boolean isDone() {
    return done;
  }
}
