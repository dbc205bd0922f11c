// Stand-in for the vividswinganimations library (no registry serves it): runs animations.
package de.anormalmedia.vividswinganimations.runner;

import de.anormalmedia.vividswinganimations.Animation;

/**
 * Runs a set of animations together.
 */
public interface AnimationRunner {

    /** @param animation the animation to run */
    void addAnimation( Animation animation );

    /** Starts all added animations. */
    void start();

    /** Stops where the animations stand, without finishing them. */
    void cancel();

    /** @return true while started and not all finished or cancelled */
    boolean isRunning();
}
