/*
 * Maps a plain series color to a linear GradientPaint that spans a given rectangle, from a
 * brighter tone at the left or top edge to the color itself at the right or bottom edge.
 * StackedAreaRenderer2D passes the whole data area, so all areas share one gradient. Paints that
 * are not plain colors pass through unchanged.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Fills areas with a gradient from a brighter tone of the series color to the series color.
 */
public class GradientAreaPainter {

    private final boolean horizontal;

    /**
     * Creates a painter.
     * @param horizontal true for a gradient from left to right, false for one from top to bottom
     */
    public GradientAreaPainter( boolean horizontal ) {
        this.horizontal = horizontal;
    }

    /**
     * Returns the paint for an area.
     * @param paint the series paint
     * @param area the area that the gradient spans
     * @return a gradient for a color, else the given paint
     */
    public Paint getPaint( Paint paint, Rectangle2D area ) {
        // Without a rectangle there is nothing for the gradient to span, so the paint is returned
        // as is.
        if( !(paint instanceof Color) || area == null ) {
            return paint;
        }
        Color color = (Color)paint;
        float x1 = (float)area.getMinX(), y1 = (float)area.getMinY();
        // Horizontal keeps y fixed and runs x from min to max; vertical keeps x and runs y. E.g.
        // an area with x 10..110 and y 20..80, horizontal, gives a gradient from (10, 20) to (110,
        // 20).
        float x2 = horizontal ? (float)area.getMaxX() : x1;
        float y2 = horizontal ? y1 : (float)area.getMaxY();
        return new GradientPaint( x1, y1, color.brighter(), x2, y2, color );
    }
}
