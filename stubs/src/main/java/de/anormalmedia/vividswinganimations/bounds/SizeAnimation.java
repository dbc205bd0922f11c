// Stand-in for the vividswinganimations library (no registry serves it): sizes a component.
package de.anormalmedia.vividswinganimations.bounds;

import java.awt.Component;
import java.awt.Dimension;

import de.anormalmedia.vividswinganimations.AbstractAnimation;

/**
 * Changes the size of a component from its current size to a target size.
 */
public class SizeAnimation extends AbstractAnimation {

    private final Component component;

    private final int width;

    private final int height;

    private Dimension start;

    /**
     * @param component the component to size
     * @param width the width at the end
     * @param height the height at the end
     */
    public SizeAnimation( Component component, int width, int height ) {
        this.component = component;
        this.width = width;
        this.height = height;
    }

    @Override
    public void prepare() {
        start = component.getSize();
    }

    @Override
    public void animate( long timeProgress ) {
        if( start == null ) {
            prepare();
        }
        long duration = getDuration();
        double f = duration <= 0 ? 1 : Math.min( 1, (double)timeProgress / duration );
        component.setSize( (int)Math.round( start.width + ( width - start.width ) * f ), (int)Math.round( start.height + ( height - start.height ) * f ) );
    }
}
