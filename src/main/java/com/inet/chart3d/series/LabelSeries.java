/*
 * Draws the tick labels and the title of a key axis of a 3D plot: the row keys along the front
 * edge of the floor for CATEGORY, and the column keys along the right edge otherwise. Each key
 * gets a label at the position that PlotGeometry.toPosition gives for its index, and the title is
 * drawn at the start of that edge.
 */
package com.inet.chart3d.series;

import org.jfree.data.category.CategoryDataset;

import com.inet.chart3d.PlotContext;
import com.inet.chart3d.PlotGeometry;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;

/**
 * The axis of the categories (the rows of the plot) along the front edge of the floor, or of the series (the columns)
 * along its right edge.
 */
public class LabelSeries extends ChartItem {

    /**
     * Creates an axis.
     * @param title the title, may be null
     * @param seriesIndex {@link #CATEGORY} or {@link #SERIES}
     */
    public LabelSeries( String title, int seriesIndex ) {
        super( title, seriesIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawAxis( Graphics3D canvas, PlotContext context ) {
        CategoryDataset data = context.getPlot().getDataset();
        boolean category = getSeriesIndex() == CATEGORY;
        // Any index other than CATEGORY takes the column keys, so SERIES and every other value
        // behave alike.
        int count = category ? data.getRowCount() : data.getColumnCount();
        for( int i = 0; i < count; i++ ) {
            double position = PlotGeometry.toPosition( i, count );
            // String.valueOf turns a null key into the text "null" instead of failing.
            Comparable key = category ? data.getRowKey( i ) : data.getColumnKey( i );
            // Categories stay at z = -1 (the front) and move along x; series stay at x = 1 (the
            // right) and move along z. The last argument is 0 for categories and 1 for series, for
            // both the tick labels and the title.
            drawTickLabel( canvas, String.valueOf( key ), category ? new Point3D( position, 0, -1 ) : new Point3D( 1, 0, position ), category ? 0 : 1 );
        }
        drawTitle( canvas, category ? new Point3D( 0, 0, -1 ) : new Point3D( 1, 0, 0 ), category ? 0 : 1 );
    }
}
