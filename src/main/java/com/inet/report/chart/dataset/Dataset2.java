package com.inet.report.chart.dataset;

import com.inet.report.JFreeChartElement;
import com.inet.report.SummaryField;
import com.inet.report.chart.style.ChartStyle;

import java.io.Serializable;
import java.util.List;

/**
 * Data set interface for the report charts
 *
 */
public interface Dataset2 extends Serializable {

  /**
   * Name of the XML element that wraps each written dataset. AbstractDataset and
   * ForEachRecordDataset use it for both the opening and the closing tag, with the concrete type
   * stored in the type attribute.
   */
  public static final String TAG = "Dataset";

  /**
   * @return the labels for this dataset.
   */
  DatasetLabels getLabels();

  /**
   * Returns the field with specified name
   *
   * @param name field name
   * @return the field with specified name.
   */
  SummaryField findField( String name );

  /**
   * Returns the list of fields.
   *
   * @return the list of fields.
   */
  List getFieldList();

  /**
   * Returns the chart.
   *
   * @return the chart.
   */
  JFreeChartElement getChart();

  /**
   * Validates if dataset states consistent for building of dataset.
   *
   * @param style requested chart style.
   * @return an empty string if verification successful or explanation string about untrusted fields.
   */
  String validate( ChartStyle style );

  /**
   * Returns fields and groups of the chart dataset.
   *
   * @return fields and groups of the chart dataset.
   */
  List getElements();

  /**
   * Notifies the chart about dataset changes.
   */
  void notifyChanged();
}
