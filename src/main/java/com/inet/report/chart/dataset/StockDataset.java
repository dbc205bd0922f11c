package com.inet.report.chart.dataset;

import com.inet.report.ReportField;
import com.inet.report.SummaryField;

/**
 * Stock datasets carry up to four fields. DatasetFactory.getSums returns all four only when both
 * the third and the fourth are set; otherwise it returns just the first two, so the first and
 * second fields are the core pair.
 */
public interface StockDataset extends Dataset2 {

  /**
   * Returns fourth field of the Stock dataset.
   *
   * @return fourth field of the Stock dataset.
   */
  SummaryField getFourthField();

  /**
   * Returns second field of the Stock dataset.
   *
   * @return second field of the Stock dataset.
   */
  SummaryField getSecondField();

  /**
   * Returns third field of the Stock dataset.
   *
   * @return third field of the Stock dataset.
   */
  SummaryField getThirdField();

  /**
   * Returns first field of the Stock dataset.
   *
   * @return first field of the Stock dataset.
   */
  SummaryField getFirstField();

  /**
   * Adds the first field to the Stock dataset.
   *
   * @param type    field type
   * @param f       field
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addFirstField( int type, ReportField f, ReportField sortf, int sorttyp );

  /**
   * Adds the second field to the Stock dataset.
   *
   * @param type    field type
   * @param f       field
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addSecondField( int type, ReportField f, ReportField sortf, int sorttyp );

  /**
   * Adds the third field to the Stock chart.
   *
   * @param type    third field type
   * @param f       third field
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addThirdField( int type, ReportField f, ReportField sortf, int sorttyp );

  /**
   * Adds the fourth field to the Stock dataset.
   *
   * @param type    field type
   * @param f       field
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addFourthField( int type, ReportField f, ReportField sortf, int sorttyp );
}
