/*
 * Widens the data range of the polar plot so that, when a StackedPolarItemRenderer draws it, the
 * radius axis reaches the stacked totals and not just the largest single value.
 */
package com.inet.jfree.chart.plot;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.data.Range;

import com.inet.jfree.chart.renderer.StackedPolarItemRenderer;

/**
 * The polar plot of the charts. With a {@link StackedPolarItemRenderer} its radius axis spans the stacked totals.
 */
public class InetPolarPlot extends PolarPlot {

    /**
     * {@inheritDoc}
     */
    @Override
    public Range getDataRange( ValueAxis axis ) {
        Range range = super.getDataRange( axis );
        if( getRenderer() instanceof StackedPolarItemRenderer && getDataset() != null ) {
            // The parent range covers single y values, so both ranges are combined; e.g. [1, 5]
            // and a stacked [2, 9] give [1, 9].
            range = Range.combine( range, StackedPolarItemRenderer.findStackedRange( getDataset() ) );
        }
        return range;
    }
}
