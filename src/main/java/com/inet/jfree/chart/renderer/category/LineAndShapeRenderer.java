/*
 * Extends the JFreeChart category line renderer in two ways. When an out-of-range mode is set,
 * every drawItem call wraps the dataset in RangeDataset, which clamps values outside the value
 * axis range onto its border or turns them into null, so the parent draws the adjusted values.
 * When lines over missing values are enabled, after the parent draws an item whose direct
 * predecessor is null, an extra segment links the item back to the nearest earlier non-null value
 * in the same row. That segment is placed where the parent places its items.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * A line renderer that can join its lines over missing values, and can draw the values outside the range of the value
 * axis on the border of the range or leave them out.
 */
public class LineAndShapeRenderer extends org.jfree.chart.renderer.category.LineAndShapeRenderer {

    /**
     * False leaves gaps at null values, as the parent draws them.
     */
    private boolean linesIncludeNull;

    /**
     * Three states: null means no adjustment, TRUE clamps to the border, FALSE drops the value.
     */
    private Boolean drawOutOfRange;

    /**
     * Creates a renderer.
     * @param lines whether lines are drawn
     * @param shapes whether shapes are drawn
     */
    public LineAndShapeRenderer( boolean lines, boolean shapes ) {
        super( lines, shapes );
    }

    /**
     * Sets whether the lines continue over missing values to the next value.
     * @param linesIncludeNull true to join the values on both sides of missing values
     */
    public void setLinesIcludeNull( boolean linesIncludeNull ) {
        this.linesIncludeNull = linesIncludeNull;
        fireChangeEvent();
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
     * A value as it is drawn in a range.
     * @param value the value, may be null
     * @param range the range of the value axis
     * @param onBorder true to move a value outside the range on its border, false to leave it out
     * @return the value, null if left out
     */
    public static Number adjust( Number value, Range range, boolean onBorder ) {
        // Null passes through, and so does any value inside the range, bounds included.
        if( value == null || range.contains( value.doubleValue() ) ) {
            return value;
        }
        // With range [0, 100], 130 becomes 100 when onBorder is true. Otherwise it becomes null,
        // so the parent skips it like a missing value.
        return onBorder ? Double.valueOf( range.constrain( value.doubleValue() ) ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        // A new wrapper is made for each item and reads the axis range at draw time, so the
        // adjustment follows changes to the axis.
        CategoryDataset data = drawOutOfRange == null ? dataset : new RangeDataset( dataset, rangeAxis.getRange(), drawOutOfRange );
        super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, data, row, column, pass );
        // The adjusted value is read, so a value dropped for being out of range counts as missing
        // and can also be bridged.
        Number value = data.getValue( row, column );
        // The extra segment is drawn only in the line pass, for a present value whose direct
        // predecessor is missing. Column 0 or 1 has no earlier value beyond such a gap, and a
        // present predecessor is already joined by the parent. The visibility checks keep hidden
        // items and series without a bridge.
        if( !linesIncludeNull || pass != 0 || value == null || column < 2 || data.getValue( row, column - 1 ) != null || !getItemVisible( row, column )
                        || !getItemLineVisible( row, column ) || state.getVisibleSeriesIndex( row ) < 0 ) {
            return;
        }
        // Walks back over the gap to the nearest present value; for values 5, null, null, 7 at
        // column 3 it stops at column 0.
        int previous = column - 2;
        while( previous >= 0 && data.getValue( row, previous ) == null ) {
            previous--;
        }
        // If every earlier value is missing, no segment is drawn.
        if( previous >= 0 ) {
            double x0 = getX( state, dataArea, plot, domainAxis, data, row, previous );
            double x1 = getX( state, dataArea, plot, domainAxis, data, row, column );
            double y0 = rangeAxis.valueToJava2D( data.getValue( row, previous ).doubleValue(), dataArea, plot.getRangeAxisEdge() );
            double y1 = rangeAxis.valueToJava2D( value.doubleValue(), dataArea, plot.getRangeAxisEdge() );
            g2.setPaint( getItemPaint( row, column ) );
            g2.setStroke( getItemStroke( row, column ) );
            // In horizontal orientation the value axis runs across the plot, so the x and y
            // coordinates are swapped.
            g2.draw( plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Line2D.Double( y0, x0, y1, x1 ) : new Line2D.Double( x0, y0, x1, y1 ) );
        }
    }

    /**
     * The position of an item along the category axis, as the super class places it.
     */
    private double getX( CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, CategoryDataset dataset, int row,
                         int column ) {
        // With series offset, each series sits in its own slot inside the category, found from its
        // visible series index; otherwise the item sits at the category middle.
        if( getUseSeriesOffset() ) {
            return domainAxis.getCategorySeriesMiddle( column, dataset.getColumnCount(), state.getVisibleSeriesIndex( row ), state.getVisibleSeriesCount(),
                            getItemMargin(), dataArea, plot.getDomainAxisEdge() );
        }
        return domainAxis.getCategoryMiddle( column, getColumnCount(), dataArea, plot.getDomainAxisEdge() );
    }

    /**
     * The values of a dataset as they are drawn in the range of the value axis.
     */
    private static class RangeDataset extends AbstractDataset implements CategoryDataset {

        /**
         * Keys and counts are delegated unchanged, so only the values seen by the parent differ.
         */
        private final CategoryDataset dataset;

        private final Range range;

        private final boolean onBorder;

        RangeDataset( CategoryDataset dataset, Range range, boolean onBorder ) {
            this.dataset = dataset;
            this.range = range;
            this.onBorder = onBorder;
        }

        @Override
        public Number getValue( int row, int column ) {
            // Both value lookups go through adjust, so the parent sees the same value whether it
            // looks up by index or by key.
            return adjust( dataset.getValue( row, column ), range, onBorder );
        }

        @Override
        public Number getValue( Comparable rowKey, Comparable columnKey ) {
            return adjust( dataset.getValue( rowKey, columnKey ), range, onBorder );
        }

        @Override
        public Comparable getRowKey( int row ) {
            return dataset.getRowKey( row );
        }

        @Override
        public int getRowIndex( Comparable key ) {
            return dataset.getRowIndex( key );
        }

        @Override
        public List getRowKeys() {
            return dataset.getRowKeys();
        }

        @Override
        public Comparable getColumnKey( int column ) {
            return dataset.getColumnKey( column );
        }

        @Override
        public int getColumnIndex( Comparable key ) {
            return dataset.getColumnIndex( key );
        }

        @Override
        public List getColumnKeys() {
            return dataset.getColumnKeys();
        }

        @Override
        public int getRowCount() {
            return dataset.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return dataset.getColumnCount();
        }
    }
}
