package com.inet.report.chart.axis;

/**
 * Tagging interface implemented by the date and value axes.
 */
public interface AxisItem {

}
