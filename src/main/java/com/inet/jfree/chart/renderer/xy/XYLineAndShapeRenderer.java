/*
 * Extends the XY line and shape renderer with two options. First, lines can bridge missing y
 * values: the series is drawn as one path, and NaN items are kept out of it. Second, y values
 * outside the range axis's range can be rewritten before drawing. For that, each `drawItem` call
 * wraps the dataset in a `RangeDataset`, whose y values pass through `LineAndShapeRenderer.adjust`
 * with the axis range and the flag.
 */
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;

import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;

/**
 * An XY line renderer that can join its lines over missing values, and can draw the values outside the range of the
 * value axis on the border of the range or leave them out.
 */
public class XYLineAndShapeRenderer extends org.jfree.chart.renderer.xy.XYLineAndShapeRenderer {

    /**
     * While true, NaN items are not handed to the superclass on line passes.
     */
    private boolean linesIncludeNull;

    /**
     * Three states: null uses the dataset unwrapped; `TRUE` or `FALSE` is passed to `adjust` as
     * its border flag.
     */
    private Boolean drawOutOfRange;

    /**
     * Creates a renderer.
     * @param lines whether lines are drawn
     * @param shapes whether shapes are drawn
     */
    public XYLineAndShapeRenderer( boolean lines, boolean shapes ) {
        super( lines, shapes );
    }

    /**
     * Sets whether the lines continue over missing values to the next value.
     * @param linesIncludeNull true to join the values on both sides of missing values
     */
    public void setLinesIcludeNull( boolean linesIncludeNull ) {
        this.linesIncludeNull = linesIncludeNull;
        // a series drawn as one path continues over the items that are left out of it
        setDrawSeriesLineAsPath( linesIncludeNull );
    }

    /**
     * Sets how values outside the range of the value axis are drawn.
     * @param drawOutOfRange true to draw them on the border of the range, false to leave them out, null to draw them
     *            where they are
     */
    public void setDrawOutOfRange( Boolean drawOutOfRange ) {
        this.drawOutOfRange = drawOutOfRange;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis,
                          ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass ) {
        // The wrapper is built on every call with the axis range of that moment, so a zoom takes
        // effect at once; the dataset itself is never changed.
        XYDataset data = drawOutOfRange == null ? dataset : new RangeDataset( dataset, rangeAxis.getRange(), drawOutOfRange );
        // A NaN item is left out on line passes so the path runs on to the next value. The last
        // item is still passed on, because in path mode the superclass draws the collected path on
        // the call for the last item.
        if( linesIncludeNull && isLinePass( pass ) && Double.isNaN( data.getYValue( series, item ) ) && item != state.getLastItemIndex() ) {
            return;
        }
        super.drawItem( g2, state, dataArea, info, plot, domainAxis, rangeAxis, data, series, item, crosshairState, pass );
    }

    /**
     * The values of a dataset as they are drawn in the range of the value axis.
     */
    private static class RangeDataset extends AbstractXYDataset {

        private final XYDataset dataset;

        private final Range range;

        private final boolean onBorder;

        /**
         * Wraps the dataset without copying it. Series, keys, counts and x values pass through,
         * and only the y values are adjusted.
         */
        RangeDataset( XYDataset dataset, Range range, boolean onBorder ) {
            this.dataset = dataset;
            this.range = range;
            this.onBorder = onBorder;
        }

        @Override
        public int getSeriesCount() {
            return dataset.getSeriesCount();
        }

        @Override
        public Comparable getSeriesKey( int series ) {
            return dataset.getSeriesKey( series );
        }

        @Override
        public int getItemCount( int series ) {
            return dataset.getItemCount( series );
        }

        @Override
        public Number getX( int series, int item ) {
            return dataset.getX( series, item );
        }

        @Override
        public Number getY( int series, int item ) {
            return LineAndShapeRenderer.adjust( dataset.getY( series, item ), range, onBorder );
        }
    }
}
