package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;

/**
 * An interface for objects that can be written to the output as a content entry.
 */
public interface PdfWritable
{

  /**
   * Writes output for this object.
   * 
   * @param out buffer
   */
  public void writeTo(OutputBuffer out);
}
