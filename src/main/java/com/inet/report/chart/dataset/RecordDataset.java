package com.inet.report.chart.dataset;

/**
 * Marker interface for record-based chart datasets.
 *
 */
public interface RecordDataset extends Dataset2 {


}
