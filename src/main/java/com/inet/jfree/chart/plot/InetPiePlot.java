/*
 * Extends the JFreeChart pie plot so that each section color can pass through a GradientPiePainter
 * at drawing time, centered on the pie area held in the plot state. The legend setter only
 * installs a PieLegendGenerator as the ordinary legend label generator.
 */
package com.inet.jfree.chart.plot;

import java.awt.Paint;

import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.data.general.PieDataset;

/**
 * A 2D pie plot that can fill its sections with a gradient painter and show a legend with amounts and percentages.
 */
public class InetPiePlot extends PiePlot {

    /**
     * Null keeps the plain section paints.
     */
    private GradientPiePainter piePainter;

    /**
     * Creates a plot.
     * @param dataset the data, may be null
     */
    public InetPiePlot( PieDataset dataset ) {
        super( dataset );
    }

    /**
     * Sets the painter of the sections.
     * @param painter the painter, null for plain colors
     */
    public void setPiePainter( GradientPiePainter painter ) {
        this.piePainter = painter;
        // The change event makes listeners such as the chart redraw with the new fill.
        fireChangeEvent();
    }

    /**
     * Sets the generator of the legend labels.
     * @param generator the generator
     */
    public void setMultiColumnLegendLabelGenerator( PieLegendGenerator generator ) {
        setLegendLabelGenerator( generator );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Paint lookupSectionPaint( Comparable key, PiePlotState state ) {
        Paint paint = super.lookupSectionPaint( key, state );
        // The pie area comes from the state of the current drawing pass, so the gradient is
        // centered where the pie is actually drawn.
        return piePainter == null ? paint : piePainter.getPaint( paint, state.getPieArea() );
    }
}
