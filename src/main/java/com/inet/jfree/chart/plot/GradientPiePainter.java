/*
 * Turns a plain section color into a RadialGradientPaint centered on the pie area. The gradient
 * runs from a brighter tone through the color itself to a darker tone at the rim, and subclasses
 * move the stops by overriding getFractions. Plots call getPaint for each section and keep the
 * original paint whenever no gradient is built.
 */
package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Rectangle2D;

/**
 * Fills pie sections with a radial gradient from a brighter tone in the center to the section color at the rim.
 */
public class GradientPiePainter {

    /**
     * Returns the paint of a section.
     * @param paint the section paint
     * @param pieArea the area of the pie
     * @return a gradient for a color, else the given paint
     */
    public Paint getPaint( Paint paint, Rectangle2D pieArea ) {
        // Only a plain Color can be brightened and darkened. Other paints, a null area and an
        // empty area all come back unchanged.
        if( !(paint instanceof Color) || pieArea == null || pieArea.isEmpty() ) {
            return paint;
        }
        Color color = (Color)paint;
        // The radius is half the larger side, so for a 200 x 100 area the gradient reaches 100 px
        // from the center and covers the whole circle.
        return new RadialGradientPaint( (float)pieArea.getCenterX(), (float)pieArea.getCenterY(),
                        (float)Math.max( pieArea.getWidth(), pieArea.getHeight() ) / 2, getFractions(), new Color[] { color.brighter(), color, color.darker() } );
    }

    /**
     * @return the positions of the three gradient colors, from the center to the rim
     */
    protected float[] getFractions() {
        // The count must match the three colors built in getPaint, and the values must rise
        // strictly within 0 to 1, as RadialGradientPaint requires.
        return new float[] { 0f, 0.7f, 1f };
    }
}
