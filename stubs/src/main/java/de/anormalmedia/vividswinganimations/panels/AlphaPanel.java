// Stand-in for the vividswinganimations library (no registry serves it): a panel painted with an opacity.
package de.anormalmedia.vividswinganimations.panels;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel that paints itself and its children with an opacity from 0 (invisible) to 1 (opaque).
 */
public class AlphaPanel extends JPanel {

    private float alpha = 1f;

    /** @return the opacity, 0 to 1 */
    public float getAlpha() {
        return alpha;
    }

    /** @param alpha the opacity, 0 to 1 */
    public void setAlpha( float alpha ) {
        this.alpha = Math.max( 0f, Math.min( 1f, alpha ) );
        repaint();
    }

    @Override
    public void paint( Graphics g ) {
        if( alpha <= 0f ) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.setComposite( AlphaComposite.SrcOver.derive( alpha ) );
            super.paint( g2 );
        } finally {
            g2.dispose();
        }
    }
}
