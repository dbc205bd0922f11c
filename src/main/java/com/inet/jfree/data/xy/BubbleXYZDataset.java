/*
 * Serves bubble sizes from the series of an XYSeriesCollection: getZ boxes the double from
 * getZValue, which reads the item's z when its series is an XYZSeries.
 */
package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * The data of a bubble chart: a collection of {@link XYZSeries} whose z value is the size of a bubble.
 */
public class BubbleXYZDataset extends XYSeriesCollection implements XYZDataset {

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getZ( int series, int item ) {
        return Double.valueOf( getZValue( series, item ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getZValue( int series, int item ) {
        // A plain XYSeries has no z values, so each of its items gets 0.
        return getSeries( series ) instanceof XYZSeries ? ((XYZSeries)getSeries( series )).getZValue( item ) : 0;
    }
}
