// Stand-in for the vividswinganimations library (no registry serves it): runs animations on a Swing timer.
package de.anormalmedia.vividswinganimations.runner;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import de.anormalmedia.vividswinganimations.Animation;
import de.anormalmedia.vividswinganimations.interpolation.Interpolator;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;

/**
 * Drives the animations on the event dispatch thread with a {@link Timer} of about 60 frames a second.
 */
public class DefaultAnimationRunner implements AnimationRunner {

    private final List<Animation> animations = new ArrayList<>();

    private final List<Animation> started = new ArrayList<>();

    private final List<Animation> finished = new ArrayList<>();

    private Timer timer;

    private long startTime;

    @Override
    public void addAnimation( Animation animation ) {
        animations.add( animation );
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        timer = new Timer( 16, e -> step() );
        timer.setInitialDelay( 0 );
        timer.start();
    }

    @Override
    public void cancel() {
        if( timer != null ) {
            timer.stop();
        }
    }

    @Override
    public boolean isRunning() {
        return timer != null && timer.isRunning();
    }

    /**
     * Shows each animation at the current time; starts and finishes them as their time comes.
     */
    private void step() {
        long now = System.currentTimeMillis() - startTime;
        for( Animation animation : animations ) {
            long elapsed = now - animation.getStartOffset();
            if( elapsed < 0 || finished.contains( animation ) ) {
                continue;
            }
            if( !started.contains( animation ) ) {
                started.add( animation );
                for( AnimationListener listener : new ArrayList<>( animation.getAnimationListeners() ) ) {
                    listener.animationStarted();
                }
                animation.prepare();
            }
            long duration = animation.getDuration();
            if( elapsed >= duration ) {
                animation.animate( duration );
                animation.finish();
                finished.add( animation );
                for( AnimationListener listener : new ArrayList<>( animation.getAnimationListeners() ) ) {
                    listener.animationFinished();
                }
            } else {
                Interpolator interpolator = animation.getInterpolator();
                animation.animate( interpolator == null ? elapsed : interpolator.interpolate( elapsed, duration ) );
            }
            if( !isRunning() ) {
                return; // cancelled by a listener
            }
        }
        if( finished.size() == animations.size() ) {
            timer.stop();
        }
    }
}
