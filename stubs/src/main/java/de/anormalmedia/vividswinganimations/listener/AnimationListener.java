// Stand-in for the vividswinganimations library (no registry serves it): animation events.
package de.anormalmedia.vividswinganimations.listener;

/**
 * Told when an animation starts and when it has finished.
 */
public interface AnimationListener {

    /** The animation begins. */
    void animationStarted();

    /** The animation has reached its end. */
    void animationFinished();
}
