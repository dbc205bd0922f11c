// Stand-in for the vividswinganimations library (no registry serves it): slows down towards the end.
package de.anormalmedia.vividswinganimations.interpolation;

/**
 * Starts fast and slows down to zero speed at the end (quadratic).
 */
public class DecelerateInterpolator implements Interpolator {

    @Override
    public long interpolate( long elapsed, long duration ) {
        if( duration <= 0 ) {
            return duration;
        }
        double rest = 1 - Math.min( 1, (double)elapsed / duration );
        return Math.round( duration * ( 1 - rest * rest ) );
    }
}
