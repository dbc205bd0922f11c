/*
 * A named subtype of SimpleGradientBarPainter for 3D bar renderers. It adds no behavior and only
 * passes the direction flag on.
 */
package com.inet.jfree.chart.renderer.category;

/**
 * Gradient painter for the bars of a 3D bar renderer.
 */
public class GradientBarPainter3D extends SimpleGradientBarPainter {

    /**
     * Creates a painter.
     * @param horizontal true for a gradient from left to right, false for one from top to bottom
     */
    public GradientBarPainter3D( boolean horizontal ) {
        super( horizontal );
    }
}
