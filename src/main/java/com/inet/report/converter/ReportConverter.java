package com.inet.report.converter;

import com.inet.report.ReportException2;

import java.io.File;
import java.io.IOException;

/**
 * Something that reads and converts external report types.
 *
 */
public interface ReportConverter {

  /**
   * Start this instance.
   *
   * @throws IOException If communication could not be established.
   */
  void start() throws IOException;

  /**
   * Stops this instance and frees all resources.
   */
  void stop();

  /**
   * Checks if the converter is running or if it was already stopped.
   *
   * @return <true> if running.
   */
  boolean isRunning();

  /**
   * Converts a file.
   *
   * @param external The file to convert.
   * @return The converted file as byte array.
   * @throws ReportException2 If conversion failed.
   */
  byte[] convert( File external ) throws ReportException2;
}
