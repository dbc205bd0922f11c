// Stand-in for the vividswinganimations library (no registry serves it): moves and sizes a component.
package de.anormalmedia.vividswinganimations.bounds;

import java.awt.Component;
import java.awt.Rectangle;

import de.anormalmedia.vividswinganimations.AbstractAnimation;

/**
 * Moves a component from its current bounds to target bounds.
 */
public class BoundsAnimation extends AbstractAnimation {

    private final Component component;

    private final Rectangle target;

    private Rectangle start;

    /**
     * @param component the component to move
     * @param target the bounds at the end
     */
    public BoundsAnimation( Component component, Rectangle target ) {
        this.component = component;
        this.target = new Rectangle( target );
    }

    @Override
    public void prepare() {
        start = component.getBounds();
    }

    @Override
    public void animate( long timeProgress ) {
        if( start == null ) {
            prepare();
        }
        long duration = getDuration();
        double f = duration <= 0 ? 1 : Math.min( 1, (double)timeProgress / duration );
        component.setBounds( (int)Math.round( start.x + ( target.x - start.x ) * f ), (int)Math.round( start.y + ( target.y - start.y ) * f ),
                             (int)Math.round( start.width + ( target.width - start.width ) * f ), (int)Math.round( start.height + ( target.height - start.height ) * f ) );
    }
}
