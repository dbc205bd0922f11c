// Stand-in for the vividswinganimations library (no registry serves it): base of the animations.
package de.anormalmedia.vividswinganimations;

import java.util.ArrayList;
import java.util.List;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;

/**
 * Holds duration, start offset, interpolator and listeners; subclasses implement {@link #animate(long)}.
 */
public abstract class AbstractAnimation implements Animation {

    private long duration = 250;

    private long startOffset;

    private Interpolator interpolator;

    private final List<AnimationListener> listeners = new ArrayList<>();

    @Override
    public void prepare() {
        // nothing to prepare by default
    }

    @Override
    public void finish() {
        // nothing to finish by default
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setDuration( long duration ) {
        this.duration = duration;
    }

    @Override
    public long getStartOffset() {
        return startOffset;
    }

    @Override
    public void setStartOffset( long startOffset ) {
        this.startOffset = startOffset;
    }

    @Override
    public Interpolator getInterpolator() {
        return interpolator;
    }

    @Override
    public void setInterpolator( Interpolator interpolator ) {
        this.interpolator = interpolator;
    }

    @Override
    public void addAnimationListener( AnimationListener listener ) {
        listeners.add( listener );
    }

    @Override
    public List<AnimationListener> getAnimationListeners() {
        return listeners;
    }
}
