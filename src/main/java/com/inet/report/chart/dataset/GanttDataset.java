package com.inet.report.chart.dataset;

import com.inet.report.ReportField;
import com.inet.report.SummaryField;

/**
 * Datasets with a start field, an end field and an optional third field. GanttForEachRecordDataset
 * and its subclasses keep one slot per field, so each add call replaces the earlier field instead
 * of appending.
 */
public interface GanttDataset extends Dataset2 {

  /**
   * Returns start field for the Gantt chart.
   *
   * @return start field for the Gantt chart.
   */
  SummaryField getStartField();

  /**
   * Returns end field for the Gantt chart.
   *
   * @return end field for the Gantt chart.
   */
  SummaryField getEndField();

  /**
   * Returns third field for the Gantt chart.
   *
   * @return third field for the Gantt chart.
   */
  SummaryField getThirdField();

  /**
   * Adds the start field to the Gantt chart.
   *
   * @param type    start field type.
   * @param f       start field.
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addStartField( int type, ReportField f, ReportField sortf, int sorttyp );

  /**
   * Adds the end field to the Gantt chart.
   *
   * @param type    end field type.
   * @param f       end field.
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addEndField( int type, ReportField f, ReportField sortf, int sorttyp );

  /**
   * Adds the third field to the Gantt chart.
   *
   * @param type    third field type
   * @param f       third field
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  void addThirdField( int type, ReportField f, ReportField sortf, int sorttyp );
}
