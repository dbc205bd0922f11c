// Stand-in for the vividswinganimations library (no registry serves it): empty listener.
package de.anormalmedia.vividswinganimations.listener;

/**
 * An {@link AnimationListener} that does nothing; override what you need.
 */
public class AnimationAdapter implements AnimationListener {

    @Override
    public void animationStarted() {
        // nothing
    }

    @Override
    public void animationFinished() {
        // nothing
    }
}
