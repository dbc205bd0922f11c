package com.inet.report;

import java.util.Properties;

/**
 * The ReportPropertyConfigurer can be used to configure a report with properties.
 */
public interface ReportPropertyConfigurer {
  /**
   * Configure the reportProperties with another element.
   *
   * @param reportProperties the report properties
   * @param element the element to use
   * @throws ReportException2 if any error occurred while parsing the properties
   */
  public void configure( Properties reportProperties, Object element ) throws ReportException2;

  /**
   * Configure the reportProperties with another element using the engine context.
   *
   * @param engine the engine to get additional context info from
   * @param reportProperties the report properties
   * @param context the element to use
   * @throws ReportException2 if any error occurred while parsing the properties
   */
  public void configureWithContext( ReportEngine engine, Properties reportProperties, Object context )
    throws ReportException2;

  /**
   * Validate the properties.
   *
   * @param reportProperties the report properties
   * @throws ReportException2 if any error occurred while parsing the properties
   */
  public void validateProperties( Properties reportProperties ) throws ReportException2;
}
