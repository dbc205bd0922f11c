package com.inet.report.beans;

import com.inet.report.ReportField;

import java.util.Map;

/**
 * Source of field information
 */
public interface FieldValueSource {

  /**
   * Provides the map of report fields
   * 
   * @return map of report fields
   */
  Map<String, ReportField> getFieldMap();

  /**
   * Provides the value of the field as resolved for this generator
   * 
   * @param fieldName
   *          field name to resolve
   * @return the resolved value or {@code null} if value cannot be resolved
   */
  Object getFieldValue(String fieldName);

}
