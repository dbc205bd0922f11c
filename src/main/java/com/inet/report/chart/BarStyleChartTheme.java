/*
 * Gives bar charts a flat look. apply rejects a null chart and passes the chart's plot, if there
 * is one, to applyToPlot. For a category plot, applyToPlot walks every renderer slot, and each bar
 * renderer it finds gets its shadow turned off, its gradient transformer cleared and a plain bar
 * painter. 3D bar renderers then get a 3D painter in place of the plain one. XY plots get the same
 * treatment for their XY bar renderers, and other plot types and renderers are left unchanged.
 */
package com.inet.report.chart;

import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import com.inet.jfree.chart.renderer.category.StandardBarPainter3D;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Bar style settings for a chart theme.
 *
 */
public class BarStyleChartTheme implements ChartTheme {

    @Override
    public void apply( final JFreeChart chart ) {
        if( chart==null ) {
            throw new IllegalArgumentException( "Null 'chart' argument." ); //$NON-NLS-1$
        }

        final Plot plot = chart.getPlot();
        // A chart without a plot is left as it is instead of failing.
        if( plot!=null ) {
            applyToPlot( plot );
        }
    }

    /**
     * Applies this theme to a plot.
     *
     * @param plot the plot to apply the bar style to
     */
    private void applyToPlot( final Plot plot ) {
        if( plot==null ) {
            throw new IllegalArgumentException( "Null 'plot' argument." );
        }
        if( plot instanceof CategoryPlot ) {
            final CategoryPlot categoryPlot = (CategoryPlot)plot;
            final int c = categoryPlot.getRendererCount();
            for( int i=0; i<c; i++ ) {
                final CategoryItemRenderer r = categoryPlot.getRenderer( i );
                // The instanceof test also skips renderer slots that hold null.
                if( r instanceof BarRenderer ) {
                    final BarRenderer br = (BarRenderer)r;
                    br.setShadowVisible( false );
                    br.setGradientPaintTransformer( null );
                    br.setBarPainter( new StandardBarPainter() );
                    // This check runs after the plain painter is set, so a BarRenderer3D ends up
                    // with the 3D painter and the plain one is replaced.
                    if( br instanceof BarRenderer3D ) {
                        br.setBarPainter( new StandardBarPainter3D() );
                    }
                }
            }
        } else {
            if( plot instanceof XYPlot ) {
                final XYPlot xyPlot = (XYPlot)plot;
                final int c = xyPlot.getRendererCount();
                for( int i=0; i<c; i++ ) {
                    final XYItemRenderer r = ( xyPlot ).getRenderer( i );
                    // Only XY bar renderers are restyled, and other XY renderers in the same plot
                    // keep their look.
                    if( r instanceof XYBarRenderer ) {
                        final XYBarRenderer br = (XYBarRenderer)r;
                        br.setShadowVisible( false );
                        br.setGradientPaintTransformer( null );
                        br.setBarPainter( new StandardXYBarPainter() );
                    }
                }
            }
        }
    }
}
