/*
 * Starts an external process from a command string given to ProcessBuilder as one program path.
 */
package com.inet.report.converter;

import java.io.IOException;

/**
 * Default implementation for {@link ProcessFactory}.
 *
 */
public class ProcessLauncher implements ProcessFactory {

  /**
   * {@inheritDoc}
   */
  @Override
  public Process createProcess( String cmd ) throws IOException {
    ProcessBuilder pb = new ProcessBuilder( cmd );
    // Keeps standard error as a stream of its own, apart from standard output.
    pb.redirectErrorStream( false );
    return pb.start();
  }
}
