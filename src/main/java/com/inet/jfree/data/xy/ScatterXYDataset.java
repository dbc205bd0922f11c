package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeriesCollection;

/**
 * The data of a scatter chart: a collection of x/y series.
 */
public class ScatterXYDataset extends XYSeriesCollection {
}
