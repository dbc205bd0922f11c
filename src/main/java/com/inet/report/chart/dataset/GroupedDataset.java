package com.inet.report.chart.dataset;

/**
 * Marker interface for record-based chart datasets that may be grouped.
 *
 */
public interface GroupedDataset extends Dataset2 {

}
