package com.inet.report.converter;

import java.io.IOException;

/**
 * Creates new processes.
 *
 */
public interface ProcessFactory {

  /**
   * Create a new process.
   *
   * @param cmd The command to execute.
   * @return The process.
   * @throws IOException If process could not be created.
   */
  Process createProcess( String cmd ) throws IOException;
}
