package com.inet.report;

import com.inet.report.font.BaseFont2;

/**
 * This factory takes a name, a type, a length and a format string and creates
 * an object from it.
 */
public interface ReportFieldFactory
{
  
  /**
   * Creates an object for this factory.
   * @param table table name
   * @param type the data type
   * @param length the length
   * @param format the format
   * @return the created object.
   * @throws ReportException2 if the creation fails
   */
  public BaseFont2 createField( String table, int type, int length, String format ) throws ReportException2;
  
}
