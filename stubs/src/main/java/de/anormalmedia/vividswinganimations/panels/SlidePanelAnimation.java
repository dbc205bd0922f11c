// Stand-in for the vividswinganimations library (no registry serves it): slides a SlidePanel.
package de.anormalmedia.vividswinganimations.panels;

import de.anormalmedia.vividswinganimations.AbstractAnimation;

/**
 * Moves the slide value of a {@link SlidePanel} from its current value to a target value.
 */
public class SlidePanelAnimation extends AbstractAnimation {

    private final SlidePanel panel;

    private final float target;

    private float start;

    /**
     * @param panel the panel to slide
     * @param target the slide value at the end, 0 to 1
     */
    public SlidePanelAnimation( SlidePanel panel, float target ) {
        this.panel = panel;
        this.target = target;
    }

    @Override
    public void prepare() {
        start = panel.getSlideValue();
    }

    @Override
    public void animate( long timeProgress ) {
        long duration = getDuration();
        float f = duration <= 0 ? 1f : Math.min( 1f, (float)timeProgress / duration );
        panel.setSlideValue( start + ( target - start ) * f );
    }

    @Override
    public void finish() {
        panel.setSlideValue( target );
    }
}
