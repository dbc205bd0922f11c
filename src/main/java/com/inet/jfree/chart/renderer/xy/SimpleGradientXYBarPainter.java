/*
 * Paints XY bars with a linear gradient from a brighter version of the item colour at the bar's
 * top-left corner to the plain item colour. The gradient runs to its right edge or its bottom
 * edge, as chosen at construction. It then draws the renderer's outline when one is enabled.
 */
package com.inet.jfree.chart.renderer.xy;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.ui.RectangleEdge;

/**
 * Paints XY bars with a gradient from a brighter tone of the item color to the item color.
 */
public class SimpleGradientXYBarPainter extends StandardXYBarPainter {

    /**
     * True runs the gradient along x, false along y.
     */
    private final boolean horizontal;

    /**
     * Creates a painter.
     * @param horizontal true for a gradient from left to right, false for one from top to bottom
     */
    public SimpleGradientXYBarPainter( boolean horizontal ) {
        this.horizontal = horizontal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintBar( Graphics2D g2, XYBarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base ) {
        Paint itemPaint = renderer.getItemPaint( row, column );
        // Only a plain `Color` can be brightened; any other paint, such as an existing gradient,
        // is used unchanged.
        if( itemPaint instanceof Color ) {
            Color c = (Color)itemPaint;
            float x = (float)bar.getMinX(), y = (float)bar.getMinY();
            // The gradient runs from the bar's minimum corner to its maximum x at the same y, or
            // to its maximum y at the same x. Beyond the end point it keeps the item colour.
            g2.setPaint( new GradientPaint( x, y, c.brighter(), horizontal ? (float)bar.getMaxX() : x, horizontal ? y : (float)bar.getMaxY(), c ) );
        } else {
            g2.setPaint( itemPaint );
        }
        g2.fill( bar );
        if( renderer.isDrawBarOutline() ) {
            java.awt.Stroke stroke = renderer.getItemOutlineStroke( row, column );
            Paint paint = renderer.getItemOutlinePaint( row, column );
            // An outline needs both a stroke and a paint; if either is null, the bar stays without
            // one.
            if( stroke != null && paint != null ) {
                g2.setStroke( stroke );
                g2.setPaint( paint );
                g2.draw( bar );
            }
        }
    }
}
