// Stand-in for the vividswinganimations library (no registry serves it): a panel whose content slides in.
package de.anormalmedia.vividswinganimations.panels;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel whose content is shown shifted in from one side: slide value 0 is fully out, 1 fully in.
 */
public class SlidePanel extends JPanel {

    /** The side the content comes in from. */
    public enum DIRECTION {
        fromTop, fromBottom, fromLeft, fromRight
    }

    private DIRECTION direction;

    private float slideValue = 1f;

    /**
     * @param direction the side the content comes in from
     */
    public SlidePanel( DIRECTION direction ) {
        this.direction = direction;
    }

    /** @param direction the side the content comes in from */
    public void setDirection( DIRECTION direction ) {
        this.direction = direction;
        repaint();
    }

    /** @return how far the content is in, 0 to 1 */
    public float getSlideValue() {
        return slideValue;
    }

    /** @param slideValue how far the content is in, 0 to 1 */
    public void setSlideValue( float slideValue ) {
        this.slideValue = Math.max( 0f, Math.min( 1f, slideValue ) );
        repaint();
    }

    @Override
    public void paint( Graphics g ) {
        if( slideValue <= 0f ) {
            return;
        }
        float out = 1f - slideValue;
        int dx = 0;
        int dy = 0;
        switch( direction ) {
            case fromTop:
                dy = -Math.round( out * getHeight() );
                break;
            case fromBottom:
                dy = Math.round( out * getHeight() );
                break;
            case fromLeft:
                dx = -Math.round( out * getWidth() );
                break;
            default:
                dx = Math.round( out * getWidth() );
        }
        Graphics g2 = g.create();
        try {
            g2.translate( dx, dy );
            super.paint( g2 );
        } finally {
            g2.dispose();
        }
    }
}
