package com.inet.report.rows;

/**
 * This exception is thrown when one of the {@link RowSource} methods 
 * is called when the {@code RowSource} is not in correct state.
 *
 */
public class RowStateException extends IllegalStateException
{

  /**
   * Creates a new IllegalStateException with the specified message string.
   *
   * @param string the detail message
   */
  public RowStateException( String string )
  {
    // Unchecked, because IllegalStateException is a RuntimeException.
    super(string);
  }
}
