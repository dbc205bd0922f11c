// Stand-in for the vividswinganimations library (no registry serves it): fades an AlphaPanel.
package de.anormalmedia.vividswinganimations.panels;

import de.anormalmedia.vividswinganimations.AbstractAnimation;

/**
 * Fades an {@link AlphaPanel} from its current opacity to a target opacity.
 */
public class AlphaPanelAnimation extends AbstractAnimation {

    private final AlphaPanel panel;

    private final float target;

    private float start;

    /**
     * @param panel the panel to fade
     * @param target the opacity at the end, 0 to 1
     */
    public AlphaPanelAnimation( AlphaPanel panel, float target ) {
        this.panel = panel;
        this.target = target;
    }

    @Override
    public void prepare() {
        start = panel.getAlpha();
    }

    @Override
    public void animate( long timeProgress ) {
        long duration = getDuration();
        float f = duration <= 0 ? 1f : Math.min( 1f, (float)timeProgress / duration );
        panel.setAlpha( start + ( target - start ) * f );
    }

    @Override
    public void finish() {
        panel.setAlpha( target );
    }
}
