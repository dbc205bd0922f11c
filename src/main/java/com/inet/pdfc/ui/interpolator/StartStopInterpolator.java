package com.inet.pdfc.ui.interpolator;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;

public class StartStopInterpolator implements Interpolator {

    private double accelerationRatio;

    private double decelerationStart;

    private double accelerationDistance;

    private double decelerationBase;

    private double peakSpeed;

    private double linearSlope;

    /**
     * Interpolates a start and end acceleration phase of equal adjustable length, with a constant speed in between
     * 
     * @param accelerationRatio the acceleration phase in range 0-0.5, the start and end acceleration have this duration
     */
    public StartStopInterpolator(double accelerationRatio) {
        // Both ramps together take twice the ratio, so above 0.5 they would overlap.
        if (accelerationRatio < 0 || accelerationRatio > 0.5) {
            throw new IllegalArgumentException("Acceleration phase ratio must be a value between 0 and 0.5!");
        }
        this.accelerationRatio = accelerationRatio;
        decelerationStart = 1.0 - this.accelerationRatio;
        // Chosen so the whole motion covers exactly 1; e.g. ratio 0.25 gives decelerationStart
        // 0.75, peakSpeed 5.33, linearSlope 1.33, accelerationDistance 0.167, decelerationBase
        // 0.833.
        peakSpeed = 1.0 / this.accelerationRatio / decelerationStart;
        // Equals peakSpeed times the ratio, the speed reached at the end of acceleration, so the
        // constant phase joins without a jump.
        linearSlope = 1.0 / decelerationStart;
        accelerationDistance = this.accelerationRatio / decelerationStart / 2;
        decelerationBase = 1-accelerationDistance;
    }

    public long interpolate( long dimOldValue, long dimNewValue ) {

        final double durationRatio = (double)dimOldValue / (double)dimNewValue;

        if (durationRatio <= accelerationRatio) {
            // Acceleration phase
            return Math.round(dimNewValue * peakSpeed * durationRatio * durationRatio / 2.0);
        } else if (durationRatio <= decelerationStart) {
            // Constant phase
            return Math.round((accelerationDistance + (durationRatio - accelerationRatio) * linearSlope) * dimNewValue);
        } else {
            // Deceleration phase
            double diff = durationRatio - decelerationStart;
            double factor = -peakSpeed / 2 * diff * diff;
            // Starts at decelerationBase, where the constant phase ends, and reaches exactly 1 at
            // t=1 with speed back at zero.
            return Math.round((decelerationBase + diff*linearSlope + factor) * dimNewValue);
        }
    }

}
