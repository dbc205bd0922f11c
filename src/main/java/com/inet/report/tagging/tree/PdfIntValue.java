package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;

/**
 * A wrapper to write an integer in a PDF document.
 */
public class PdfIntValue implements PdfWritable
{

  private int value;

  /**
   * @param intValue the int to write
   */
  public PdfIntValue( int intValue )
  {
    value = intValue;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void writeTo( OutputBuffer out )
  {
    // Written as decimal text. For example, an MCID of 3 appears as 3 inside the owning element's
    // /K.
    out.writeIntAsString( value );
  }

}
