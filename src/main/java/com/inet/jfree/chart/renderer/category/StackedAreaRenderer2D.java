/*
 * Extends the JFreeChart stacked area renderer with an optional GradientAreaPainter and a line
 * along the top edge of each series. drawItem records the data area before it delegates, because
 * getItemPaint has no area argument and the painter needs the area. After the parent draws an item
 * in pass 0, a line runs from the stack top at the previous column to the stack top at this
 * column, stacked as the parent stacks, percentages included.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;

/**
 * A stacked area renderer that can fill the areas with a gradient and draw an outline along the top of each area.
 */
public class StackedAreaRenderer2D extends StackedAreaRenderer {

    /**
     * Null keeps plain colors.
     */
    private GradientAreaPainter painter;

    private boolean outline;

    /**
     * Overwritten on every drawItem call and read by getItemPaint. Before the first draw it is
     * null, so the painter returns plain colors.
     */
    private transient Rectangle2D paintArea;

    /**
     * Creates a renderer of absolute values.
     */
    public StackedAreaRenderer2D() {
    }

    /**
     * Creates a renderer.
     * @param renderAsPercentages true to stack the percentages of the category totals
     */
    public StackedAreaRenderer2D( boolean renderAsPercentages ) {
        super( renderAsPercentages );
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
        return painter == null ? paint : painter.getPaint( paint, paintArea );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                          CategoryDataset dataset, int row, int column, int pass ) {
        // Has to be set before the parent call, because the parent asks getItemPaint for the fill.
        paintArea = dataArea;
        super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
        // The line needs a previous column, so column 0 draws none; hidden series get no line
        // either.
        if( outline && pass == 0 && column > 0 && isSeriesVisible( row ) ) {
            int count = dataset.getColumnCount();
            double x0 = domainAxis.getCategoryMiddle( column - 1, count, dataArea, plot.getDomainAxisEdge() );
            double x1 = domainAxis.getCategoryMiddle( column, count, dataArea, plot.getDomainAxisEdge() );
            // Both ends sit at category middles along the domain axis, at the stack top converted
            // to screen coordinates.
            double y0 = rangeAxis.valueToJava2D( top( dataset, row, column - 1 ), dataArea, plot.getRangeAxisEdge() );
            double y1 = rangeAxis.valueToJava2D( top( dataset, row, column ), dataArea, plot.getRangeAxisEdge() );
            // In horizontal orientation the value axis runs across the plot, so the coordinates
            // are swapped.
            Line2D line = plot.getOrientation() == PlotOrientation.VERTICAL ? new Line2D.Double( x0, y0, x1, y1 ) : new Line2D.Double( y0, x0, y1, x1 );
            g2.setPaint( getItemOutlinePaint( row, column ) );
            g2.setStroke( getItemOutlineStroke( row, column ) );
            g2.draw( line );
        }
    }

    /**
     * Returns the top of the stack up to a series.
     */
    private double top( CategoryDataset dataset, int row, int column ) {
        // A missing value counts as 0. In percentage mode the value becomes its share of the
        // column total, e.g. 30 out of 120 gives 0.25, and a zero total gives 0. The parent's
        // getPreviousHeight supplies the stack below this series.
        Number n = dataset.getValue( row, column );
        double value = n == null ? 0 : n.doubleValue();
        if( getRenderAsPercentages() ) {
            double total = DataUtilities.calculateColumnTotal( dataset, column );
            value = total == 0 ? 0 : value / total;
        }
        return getPreviousHeight( dataset, row, column ) + value;
    }
}
