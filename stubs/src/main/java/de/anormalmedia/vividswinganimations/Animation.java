// Stand-in for the vividswinganimations library (no registry serves it): a timed animation step.
package de.anormalmedia.vividswinganimations;

import java.util.List;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;

/**
 * An animation that a runner drives: prepared once, animated with the elapsed time, then finished.
 */
public interface Animation {

    /** Called once when the animation begins. */
    void prepare();

    /**
     * Shows the state at the given time.
     * @param timeProgress the elapsed time in milliseconds, after the interpolator
     */
    void animate( long timeProgress );

    /** Called once when the animation has reached its end. */
    void finish();

    /** @return the duration in milliseconds */
    long getDuration();

    /** @param duration the duration in milliseconds */
    void setDuration( long duration );

    /** @return the delay in milliseconds before the animation begins */
    long getStartOffset();

    /** @param startOffset the delay in milliseconds before the animation begins */
    void setStartOffset( long startOffset );

    /** @return the interpolator or null for linear time */
    Interpolator getInterpolator();

    /** @param interpolator maps the elapsed time, null for linear time */
    void setInterpolator( Interpolator interpolator );

    /** @param listener told when the animation starts and finishes */
    void addAnimationListener( AnimationListener listener );

    /** @return the listeners */
    List<AnimationListener> getAnimationListeners();
}
