/*
 * Draws stacked XY areas whose fill may come from a `GradientAreaPainter` and whose tops may get
 * an outline. `drawItem` records the data area before the superclass draws. `getItemPaint` then
 * hands the base paint and that area to the painter. After each item from the second on, it draws
 * a line between the stack tops of the previous and the current item. That top is computed by
 * `top`.
 */
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

import com.inet.jfree.chart.renderer.category.GradientAreaPainter;

/**
 * A stacked XY area renderer that can fill the areas with a gradient and draw an outline along the top of each area.
 */
public class StackedXYAreaRenderer2D extends StackedXYAreaRenderer2 {

    /**
     * Turns the series paint into an area paint; null keeps the plain series paints.
     */
    private GradientAreaPainter painter;

    private boolean outline;

    /**
     * The data area of the current `drawItem` call; it is null before the first call and is not
     * serialized.
     */
    private transient Rectangle2D paintArea;

    /**
     * Creates a renderer.
     * @param toolTipGenerator the tool tip generator, may be null
     * @param urlGenerator the URL generator, may be null
     */
    public StackedXYAreaRenderer2D( XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator ) {
        super( toolTipGenerator, urlGenerator );
    }

    /**
     * Sets the painter of the areas.
     * @param painter the painter, null for plain colors
     */
    public void setPainter( GradientAreaPainter painter ) {
        this.painter = painter;
        fireChangeEvent();
    }

    /**
     * Sets whether the top of each area gets an outline.
     * @param outline the flag
     */
    public void setOutline( boolean outline ) {
        this.outline = outline;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getItemPaint( int row, int column ) {
        Paint paint = super.getItemPaint( row, column );
        // The painter gets the data area of the item being drawn, so it can lay a gradient over
        // the whole plot area.
        return painter == null ? paint : painter.getPaint( paint, paintArea );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis,
                          ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass ) {
        // Must be set before the superclass draws, since the superclass asks `getItemPaint` for
        // the fill while drawing.
        paintArea = dataArea;
        super.drawItem( g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass );
        // The outline is drawn in pass 0, as one segment per item from the previous item, so the
        // first item draws none. Hidden series get no outline.
        if( outline && pass == 0 && item > 0 && isSeriesVisible( series ) ) {
            double x0 = domainAxis.valueToJava2D( dataset.getXValue( series, item - 1 ), dataArea, plot.getDomainAxisEdge() );
            double x1 = domainAxis.valueToJava2D( dataset.getXValue( series, item ), dataArea, plot.getDomainAxisEdge() );
            // The y positions are the stack tops, not the raw values, so the line follows the top
            // edge of this series' area.
            double y0 = rangeAxis.valueToJava2D( top( dataset, series, item - 1 ), dataArea, plot.getRangeAxisEdge() );
            double y1 = rangeAxis.valueToJava2D( top( dataset, series, item ), dataArea, plot.getRangeAxisEdge() );
            // Horizontal plots swap x and y, since the domain axis then runs vertically.
            Line2D line = plot.getOrientation() == PlotOrientation.VERTICAL ? new Line2D.Double( x0, y0, x1, y1 ) : new Line2D.Double( y0, x0, y1, x1 );
            g2.setPaint( getItemOutlinePaint( series, item ) );
            g2.setStroke( getItemOutlineStroke( series, item ) );
            g2.draw( line );
        }
    }

    /**
     * Returns the top of the stack up to a series; positive and negative values stack apart.
     */
    private static double top( XYDataset dataset, int series, int item ) {
        // Sums the y values of series 0 up to the given series that share the sign of this series'
        // value, skipping NaN; zero counts as positive. For example, with 3, -1 and 2 at an item,
        // the top of series 2 is 3 + 2 = 5 and that of series 1 is -1.
        double value = dataset.getYValue( series, item );
        double sum = 0;
        for( int s = 0; s <= series; s++ ) {
            double v = dataset.getYValue( s, item );
            if( !Double.isNaN( v ) && (v >= 0) == (value >= 0) ) {
                sum += v;
            }
        }
        return sum;
    }
}
