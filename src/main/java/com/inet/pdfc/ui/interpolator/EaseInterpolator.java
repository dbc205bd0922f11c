/*
 * Maps a value t out of a total b onto an eased value on the same scale: a quadratic ease-in up to
 * the sharpness fraction, then a quadratic ease-out that reaches b when t equals b.
 */
package com.inet.pdfc.ui.interpolator;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;

public class EaseInterpolator implements Interpolator {

    private double sharpness;

    public EaseInterpolator(double sharpness) {
        super();
        this.sharpness = sharpness;
    }

    @Override
    public long interpolate(long t, long b) {
        double s;
        double i;

        // normalize value
        double normalizedValue = (double)t / (double)b;

        // Both branches give sharpness at x = sharpness, so the curve is continuous; e.g.
        // sharpness 0.5, t 25 of 100 gives 0.0625 * 2 = 0.125, returned as 13.
        if (normalizedValue <= sharpness) {
            // f(x) = x^2 * (1 / sharpness)
            s = normalizedValue * normalizedValue;
            i = 1 / sharpness;
            normalizedValue = s * i;
        } else {
            // f(x) = sharpness + 2 * (x - sharpness) - (2 / (1 - sharpness)) * (x - sharpness)^2 / 2
            s = normalizedValue - sharpness;
            i = -2 / (1 - sharpness);
            normalizedValue = sharpness + 2 * s + i * s * s / 2;
        }

        // de-normalize value
        return Math.round(b * normalizedValue);
    }
}
