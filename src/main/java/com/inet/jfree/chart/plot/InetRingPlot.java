/*
 * Ring-plot counterpart of InetPiePlot: each section color passes through a
 * GradientDoughnutPainter at drawing time, centered on the pie area of the current state. The
 * painter arrives through the setPainter method declared by DoughnutPlot.
 */
package com.inet.jfree.chart.plot;

import java.awt.Paint;

import org.jfree.chart.plot.PiePlotState;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;

import com.inet.report.chart.supplier.DoughnutPlot;

/**
 * A 2D ring plot that can fill its sections with a gradient painter.
 */
public class InetRingPlot extends RingPlot implements DoughnutPlot {

    private GradientDoughnutPainter painter;

    /**
     * Creates a plot.
     * @param dataset the data, may be null
     */
    public InetRingPlot( PieDataset dataset ) {
        super( dataset );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPainter( GradientDoughnutPainter painter ) {
        // Null turns the gradient off; the change event that follows makes the chart redraw.
        this.painter = painter;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Paint lookupSectionPaint( Comparable key, PiePlotState state ) {
        Paint paint = super.lookupSectionPaint( key, state );
        // Without a painter the plain section paint is returned unchanged.
        return painter == null ? paint : painter.getPaint( paint, state.getPieArea() );
    }
}
