package com.inet.report.beans;

/**
 * bean to access fields of the report
 */
public interface FieldValueConsumer {

  /**
   * Set the source of the field information.
   * 
   * @param fieldValueSource the field value source
   */
  void accept(FieldValueSource fieldValueSource);

}
