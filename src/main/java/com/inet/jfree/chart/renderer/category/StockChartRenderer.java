/*
 * Draws high-low stock bars on a category plot, from a `StockCategoryDataset`. Each item becomes a
 * line from the low to the high value through the middle of its bar slot. Optionally, an open tick
 * runs to the left edge and a close tick to the right edge. `findRangeBounds` scans all four
 * values so the value axis fits every line and tick. Any other dataset type falls back to the
 * plain bar behaviour in both methods.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;

import com.inet.jfree.data.category.StockCategoryDataset;

/**
 * Draws the items of a {@link StockCategoryDataset} as a line from the low to the high value, with a tick to the left
 * for the open and a tick to the right for the close value if wanted.
 */
public class StockChartRenderer extends BarRenderer {

    /**
     * Fixed at construction; when false, the open and close values are still counted in the axis
     * range but are never drawn.
     */
    private final boolean openClose;

    /**
     * Creates a renderer.
     * @param openClose true to draw the open and close ticks
     */
    public StockChartRenderer( boolean openClose ) {
        this.openClose = openClose;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Range findRangeBounds( CategoryDataset dataset, boolean includeInterval ) {
        if( !(dataset instanceof StockCategoryDataset) ) {
            return super.findRangeBounds( dataset, includeInterval );
        }
        StockCategoryDataset stock = (StockCategoryDataset)dataset;
        // The range starts as null, and `Range.expandToInclude` turns the first value into a
        // one-point range. If there are no rows or all values are null, null is returned.
        Range range = null;
        for( int r = 0; r < stock.getRowCount(); r++ ) {
            for( int c = 0; c < stock.getColumnCount(); c++ ) {
                // Open and close are included even when `openClose` is false, so the axis range
                // does not change when the ticks are switched on.
                for( Number n : new Number[] { stock.getLowValue( r, c ), stock.getHighValue( r, c ), stock.getOpenValue( r, c ), stock.getCloseValue( r, c ) } ) {
                    if( n != null ) {
                        range = Range.expandToInclude( range, n.doubleValue() );
                    }
                }
            }
        }
        return range;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                          CategoryDataset dataset, int row, int column, int pass ) {
        if( !(dataset instanceof StockCategoryDataset) ) {
            super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
            return;
        }
        StockCategoryDataset stock = (StockCategoryDataset)dataset;
        Number high = stock.getHighValue( row, column );
        Number low = stock.getLowValue( row, column );
        // Everything is drawn in pass 0. An item without both a high and a low value is skipped
        // entirely, even if it has open or close values.
        if( pass != 0 || high == null || low == null || !getItemVisible( row, column ) ) {
            return;
        }
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge edge = plot.getRangeAxisEdge();
        // `w0` is where the item's bar slot starts along the category axis, and the state's bar
        // width is the slot width, so `mid` is its centre.
        double w0 = calculateBarW0( plot, orientation, dataArea, domainAxis, state, row, column );
        double width = state.getBarWidth();
        double mid = w0 + width / 2;
        g2.setPaint( getItemPaint( row, column ) );
        g2.setStroke( getItemStroke( row, column ) );
        g2.draw( line( orientation, mid, rangeAxis.valueToJava2D( low.doubleValue(), dataArea, edge ), mid, rangeAxis.valueToJava2D( high.doubleValue(), dataArea, edge ) ) );
        if( openClose ) {
            Number open = stock.getOpenValue( row, column );
            Number close = stock.getCloseValue( row, column );
            if( open != null ) {
                double y = rangeAxis.valueToJava2D( open.doubleValue(), dataArea, edge );
                // The open tick runs from the slot's start to the centre, the close tick from the
                // centre to the slot's end, at the y of their value.
                g2.draw( line( orientation, w0, y, mid, y ) );
            }
            if( close != null ) {
                double y = rangeAxis.valueToJava2D( close.doubleValue(), dataArea, edge );
                g2.draw( line( orientation, mid, y, w0 + width, y ) );
            }
        }
    }

    /**
     * Creates a line from category and value coordinates.
     */
    private static Line2D line( PlotOrientation orientation, double c0, double v0, double c1, double v1 ) {
        // Takes a category coordinate and a value coordinate and swaps them for horizontal plots,
        // where categories run along y.
        return orientation == PlotOrientation.VERTICAL ? new Line2D.Double( c0, v0, c1, v1 ) : new Line2D.Double( v0, c0, v1, c1 );
    }
}
