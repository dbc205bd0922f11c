package com.inet.report.chart.dataset;

import com.inet.report.ReportField;
import com.inet.report.SummaryField;

/**
 * XYSized datasets must quantify three types of data: X value, Y value, and Size value.
 */
public interface XYSizedDataset extends Dataset2 {

  /**
   * get X Field
   *
   * @return SummaryField
   */
  SummaryField getXField();


  /**
   * Set the X field.
   *
   * @param summary value
   * @param field ReportField
   * @param item2 for running totals
   * @param beginAt for running totals
   */
  void setXField(int summary, ReportField field, ReportField item2, int beginAt);


  /**
   * get Y Field
   *
   * @return SummaryField
   */
  SummaryField getYField();

  /**
   * add the Y Field to the dataset
   */
  void setYField(int summary, ReportField field, ReportField item2, int beginAt);


  /**
   * get the size field
   */
  SummaryField getSizeField();

  /**
   * add the size field to the series
   */
  void setSizeField(int summary, ReportField field, ReportField item2, int beginAt);
}
