/*
 * Draws the tick labels and the title of one of the two value axes of a 3D plot. The axis sits on
 * a vertical corner edge, and its labels step evenly through the plot range. The number of steps
 * comes from PlotGeometry.getGridLineCount, so the labels line up with the grid lines. The height
 * of each label comes from PlotGeometry.toHeight.
 */
package com.inet.chart3d.series;

import java.text.NumberFormat;

import org.jfree.data.Range;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.PlotGeometry;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;

/**
 * A value axis: at the front left corner ({@link #VALUE}) or at the back right corner ({@link #VALUE_SECONDARY}).
 */
public class ValueSeries extends ChartItem {

    /**
     * Null until set, and then the label format of the plot is used at draw time.
     */
    private NumberFormat tickLabelFormat;

    /**
     * Creates an axis.
     * @param title the title, may be null
     * @param seriesIndex {@link #VALUE} or {@link #VALUE_SECONDARY}
     */
    public ValueSeries( String title, int seriesIndex ) {
        super( title, seriesIndex );
    }

    /**
     * @param format the format of the tick labels, null for the label format of the plot
     */
    public void setTickLabelFormat( NumberFormat format ) {
        this.tickLabelFormat = format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawAxis( Graphics3D canvas, PlotContext context ) {
        Plot3D plot = context.getPlot();
        Range range = plot.getRange();
        // The format is looked up on every draw, so a later change to the plot's label format
        // still shows when no own format is set.
        NumberFormat format = tickLabelFormat != null ? tickLabelFormat : plot.getLabelFormat();
        boolean primary = getSeriesIndex() == VALUE;
        // The primary axis uses the front left corner (-1, -1) and any other index uses the back
        // right corner (1, 1); the same sign is used as the last argument of the label and title
        // calls.
        double x = primary ? -1 : 1, z = primary ? -1 : 1;
        int steps = PlotGeometry.getGridLineCount( canvas, plot );
        for( int i = 0; i <= steps; i++ ) {
            // The loop runs from 0 to steps inclusive, so both bounds get a label: a range of 0 to
            // 100 with 4 steps gives 0, 25, 50, 75 and 100.
            double value = range.getLowerBound() + range.getLength() * i / steps;
            drawTickLabel( canvas, format.format( value ), new Point3D( x, PlotGeometry.toHeight( plot, value ), z ), primary ? -1 : 1 );
        }
        // The title is placed at y = 2 above the same corner as the labels.
        drawTitle( canvas, new Point3D( x, 2, z ), primary ? -1 : 1 );
    }
}
