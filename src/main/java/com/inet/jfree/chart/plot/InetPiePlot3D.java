/*
 * A 3D pie plot that adds nothing to PiePlot3D; it only hands the dataset to the parent
 * constructor.
 */
package com.inet.jfree.chart.plot;

import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.PieDataset;

/**
 * The 3D pie plot of the charts.
 */
public class InetPiePlot3D extends PiePlot3D {

    /**
     * Creates a plot.
     * @param dataset the data, may be null
     */
    public InetPiePlot3D( PieDataset dataset ) {
        super( dataset );
    }
}
