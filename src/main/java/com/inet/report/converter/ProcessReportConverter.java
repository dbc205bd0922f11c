package com.inet.report.converter;

import com.inet.lib.util.StreamConsumer;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;

import java.io.File;
import java.io.IOException;

/**
 * Converts a file using an external process. This class starts a process and regards its
 * {@link Process#getInputStream() standard output stream} as the converted file. If anything goes wrong, then the
 * process has to report an error message via its {@link Process#getErrorStream() standard error stream} followed by
 * the end of transmission character. If such a message from the standard error has arrived a
 * {@link ReportException2} containing the message from the standard error stream is thrown.
 * <p>
 * The process that is started with this class is expected to run indefinitely and reads line by line from its standard
 * input. Each line describes the file to be converted.
 *
 */
public class ProcessReportConverter implements ReportConverter {

  /**
   * The end of transmission ASCII character that terminates an error message on the standard error stream.
   */
  private static final String endMarker = "\u0004";

  /**
   * Polling interval in milliseconds.
   */
  private static final long pollIntervalMs = 500;

  private static volatile long timeoutMs = 30000L;

  private final ProcessFactory launcher;

  private final File executable;

  private Process process;

  private StreamConsumer streamConsumer;

  /**
   * Creates a new executor.
   *
   * @param exe The executable.
   * @param launcher The process launcher.
   */
  public ProcessReportConverter( File exe, ProcessFactory launcher ) {
    this.executable = exe;
    this.launcher = launcher;
  }

  /**
   * Converts a file.
   *
   * @param file The file to convert.
   * @return The result as byte array.
   * @throws ReportException2 If anything went wrong.
   */
  @Override
  public synchronized byte[] convert( File file ) throws ReportException2 {
    if( process == null ) {
      throw new IllegalStateException( "[ReportReader] Must call start first!" );
    }
    ConversionTask task =
        new ConversionTask( file, process.getOutputStream(), process.getInputStream() );
    Thread thread = new Thread( task, "Report Conversion" );
    thread.start();
    try {
      int time = 0;
      while( time < timeoutMs ) {
        String error = streamConsumer.getOutput();
        if( error.length() > 1 && error.endsWith( endMarker ) ) {
          thread.interrupt();
          throw ReportExceptions.create( ErrorCode.ReportReaderConversionFailed, file.getPath(),
                                         error.substring( 0, error.length() - 1 ) );
        }
        try {
          if( !task.isDone() ) {
            thread.join( pollIntervalMs );
          } else {
            if( error.endsWith( endMarker ) || task.getError() != null ) {
              break;
            }
            wait( pollIntervalMs );
          }
        } catch( InterruptedException e ) {
          ReportHelper.printStackTrace( e );
        }
        time += pollIntervalMs;
      }
    } finally {
      streamConsumer.clearBuffer();
    }

    if( !task.isDone() ) {
      stop();
      try {
        start();
      } catch( IOException e ) {
        thread.interrupt();
        throw ReportExceptions.wrap( e );
      }
      throw ReportExceptions.create( ErrorCode.ReportReaderConversionFailed, file.getPath(), "Unknown" );
    }
    if( task.getError() != null ) {
      throw task.getError();
    }
    return task.getResult();
  }

  /**
   * Check is the process is running.
   */
  @Override
  public synchronized boolean isRunning() {
    return process != null && streamConsumer != null && streamConsumer.isRunning();
  }

  /**
   * Starts the converter.
   *
   * @throws IOException If communication could not be established.
   */
  @Override
  public synchronized void start() throws IOException {
    if( process != null ) {
      try {
        process.exitValue();
      } catch( IllegalThreadStateException e ) {
        throw new IllegalStateException( "Report Reader already running!" );
      }
    }
    process = launcher.createProcess( executable.toString() );
    streamConsumer =
        new StreamConsumer( process.getErrorStream(), 0, "ReportReaderStreamConsumer" );
    streamConsumer.setDaemon( true );
    streamConsumer.start();
  }

  /**
   * Stops the process and its consumers.
   */
  @Override
  public void stop() {
    if( process == null ) {
      return;
    }
    process.destroy();
    process = null;

    StreamConsumer streamConsumer = this.streamConsumer;
    if( streamConsumer != null ) {
      ReportHelper.waitForThread( streamConsumer );
    }
  }

  /**
   * Overrides the value of the static field {@link #timeoutMs}.
   *
   * @param to The value to set.
   */
  static void setTimeout( long to ) {
    timeoutMs = to;
  }

}
