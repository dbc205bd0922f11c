package com.inet.pdfc.ui.interpolator;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;

/**
 * Maps elapsed time to distance: a quadratic speed-up reaching speed 2 at accelerationRatio, then
 * an even slow-down that ends at full distance with zero speed.
 */
public class AttackInterpolator implements Interpolator {

    private double accelerationRatio;

    /**
     * Interpolates a start acceleration phase of different adjustable length, the rest progresses with the same duration
     * 
     * @param accelerationRatio the acceleration phase in range n, durationRatio (1-n)
     */
    public AttackInterpolator(double accelerationRatio) {
        this.accelerationRatio = accelerationRatio;
    }

    public long interpolate( long dimOldValue, long dimNewValue ) {

        // Elapsed fraction t of the total, so dimNewValue acts as the total.
        final double durationRatio = (double)dimOldValue / (double)dimNewValue;

        if (durationRatio <= accelerationRatio) {
            // Acceleration phase
            return Math.round(dimNewValue * durationRatio * durationRatio / accelerationRatio);
        } else {
            // Deceleration phase
            double diff = durationRatio - accelerationRatio;
            
            double dt = 1.0-accelerationRatio;
            double acceleration = -2/dt;
            // Equals accelerationRatio at t=accelerationRatio and 1 at t=1; e.g. ratio 0.5,
            // t=0.75: 0.5+0.5-0.125 = 0.875.
            double normalizedDistance = accelerationRatio+diff*2+(acceleration/2)*diff*diff;
            
            return Math.round(normalizedDistance * dimNewValue);
        }
    }

}
