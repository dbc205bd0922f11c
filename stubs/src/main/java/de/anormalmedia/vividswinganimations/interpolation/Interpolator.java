// Stand-in for the vividswinganimations library (no registry serves it): maps elapsed time.
package de.anormalmedia.vividswinganimations.interpolation;

/**
 * Maps the elapsed time of an animation to the time shown.
 */
public interface Interpolator {

    /**
     * @param elapsed the elapsed time
     * @param duration the whole duration
     * @return the time to show, 0 to duration
     */
    long interpolate( long elapsed, long duration );
}
