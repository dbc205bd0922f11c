/*
 * Plot for the 3D ring chart style; it only passes the dataset on and draws everything as a 3D
 * pie.
 */
package com.inet.report.chart.supplier;

import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.PieDataset;

/**
 * The plot of the 3D ring style; it draws the sections as a 3D pie.
 */
public class RingPlot3D extends PiePlot3D {

    /**
     * Creates a plot.
     * @param dataset the data, may be null
     */
    public RingPlot3D( PieDataset dataset ) {
        super( dataset );
    }
}
