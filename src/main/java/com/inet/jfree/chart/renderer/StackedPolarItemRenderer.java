/*
 * Draws each polar series as a closed polygon whose radii are running sums over all series up to
 * and including it, so the series lie on top of one another. The same stacked sum feeds
 * findStackedRange, which InetPolarPlot uses to size the radius axis, so the axis and the drawing
 * agree. A filled series fills only the band between its own polygon and the polygon of the series
 * below, using even-odd winding; series 0 fills down to the center. An optional flag overrides the
 * per-series fill setting for all series at once.
 */
package com.inet.jfree.chart.renderer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

/**
 * A polar renderer that stacks the series: the radius of an item is the sum of the items with the same index in this
 * and all earlier series. A filled series fills the band between its line and the line of the series below.
 */
public class StackedPolarItemRenderer extends DefaultPolarItemRenderer {

    /**
     * Null lets the parent's per-series fill flags decide; TRUE or FALSE applies to every series.
     */
    private Boolean allSeriesFilled;

    /**
     * Sets whether all series are filled.
     * @param filled the flag, null to use the flag of each series
     */
    public void setAllSeriesFilled( Boolean filled ) {
        this.allSeriesFilled = filled;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSeriesFilled( int series ) {
        return allSeriesFilled != null ? allSeriesFilled.booleanValue() : super.isSeriesFilled( series );
    }

    /**
     * Returns the range of the stacked radius values of a dataset.
     * @param dataset the data
     * @return the range, null for no data
     */
    public static Range findStackedRange( XYDataset dataset ) {
        // Every item of every series adds its stacked sum. Range.expandToInclude starts from null,
        // so the result stays null when there are no items. E.g. series 0 with y 2, 3 and series 1
        // with y 4, 1 give sums 2, 3, 6, 4 and the range [2, 6].
        Range range = null;
        for( int s = 0; s < dataset.getSeriesCount(); s++ ) {
            for( int i = 0; i < dataset.getItemCount( s ); i++ ) {
                double v = stackedValue( dataset, s, i );
                range = Range.expandToInclude( range, v );
            }
        }
        return range;
    }

    /**
     * Sums the y values at the same item index over series 0 up to the given series. A series with
     * too few items is skipped and NaN counts as 0, so each call loops once per lower series.
     */
    private static double stackedValue( XYDataset dataset, int series, int item ) {
        double sum = 0;
        for( int s = 0; s <= series; s++ ) {
            if( item < dataset.getItemCount( s ) ) {
                double v = dataset.getYValue( s, item );
                sum += Double.isNaN( v ) ? 0 : v;
            }
        }
        return sum;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSeries( Graphics2D g2, Rectangle2D dataArea, PlotRenderingInfo info, PolarPlot plot, XYDataset dataset, int seriesIndex ) {
        int count = dataset.getItemCount( seriesIndex );
        // An empty series draws nothing, and the path below would otherwise never get its first
        // moveTo.
        if( count == 0 ) {
            return;
        }
        GeneralPath outer = new GeneralPath();
        for( int i = 0; i < count; i++ ) {
            // The angle comes from this series' x value and the radius from the stacked sum, so
            // the point sits on top of the series below at the same index.
            Point p = plot.translateValueThetaRadiusToJava2D( dataset.getXValue( seriesIndex, i ), stackedValue( dataset, seriesIndex, i ), dataArea );
            if( i == 0 ) {
                outer.moveTo( p.x, p.y );
            } else {
                outer.lineTo( p.x, p.y );
            }
        }
        // Closing the path joins the last item back to the first, so the polygon goes all the way
        // round.
        outer.closePath();
        if( isSeriesFilled( seriesIndex ) ) {
            // Even-odd winding turns the inner polygon of the series below into a hole, so only
            // the band between the two polygons is filled.
            GeneralPath band = new GeneralPath( GeneralPath.WIND_EVEN_ODD, count * 2 );
            band.append( outer, false );
            // Series 0 has no series below, so its whole polygon is filled down to the center.
            if( seriesIndex > 0 ) {
                for( int i = count - 1; i >= 0; i-- ) {
                    // The lower edge is built from this series' angles and item count, with the
                    // radius summed only up to the previous series; it is traced in reverse order.
                    Point p = plot.translateValueThetaRadiusToJava2D( dataset.getXValue( seriesIndex, i ), stackedValue( dataset, seriesIndex - 1, i ), dataArea );
                    if( i == count - 1 ) {
                        band.moveTo( p.x, p.y );
                    } else {
                        band.lineTo( p.x, p.y );
                    }
                }
                band.closePath();
            }
            g2.setPaint( lookupSeriesPaint( seriesIndex ) );
            g2.fill( band );
        }
        // The line is drawn when the series is not filled, or when it is filled and outlines are
        // drawn over fills. A filled series uses its outline paint; an unfilled series uses its
        // series paint.
        if( !isSeriesFilled( seriesIndex ) || getDrawOutlineWhenFilled() ) {
            g2.setPaint( isSeriesFilled( seriesIndex ) ? lookupSeriesOutlinePaint( seriesIndex ) : lookupSeriesPaint( seriesIndex ) );
            g2.setStroke( lookupSeriesStroke( seriesIndex ) );
            g2.draw( outer );
        }
    }
}
