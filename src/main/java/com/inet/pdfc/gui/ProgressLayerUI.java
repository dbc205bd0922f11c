/*
 * While the wrapped button's "propCommand" client property is ToolbarIcon.STOP, paints two soft
 * white dots circling on opposite sides inside a thin ring. A background thread advances the
 * shared progressPhase by 0.01 every 20 ms and repaints the component, so one revolution takes
 * about 2 seconds. Painting starts that thread when none is alive, and a later paint with any
 * other command interrupts it.
 */
package com.inet.pdfc.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.plaf.LayerUI;

public class ProgressLayerUI extends LayerUI<JButton> {


    private final ComparePanel comparePanel;

    private HighlightAnimator highlightAnimator;

    /**
     * Fraction of a revolution from 0 to 1; it is written by the animator thread and read during
     * painting.
     */
    private float progressPhase = 0f;

    private int oldWidth, oldHeight;

    private Area ringClip = null;


    /**
     * creates a new instance.
     */
    public ProgressLayerUI( ComparePanel comparePanel ) {
        this.comparePanel = comparePanel;
    }

    /** {@inheritDoc} */
    @Override
    public void paint( Graphics g, JComponent c ) {
        super.paint( g, c );
        JLayer<?> jlayer = (JLayer<?>)c;
        JButton button = (JButton)jlayer.getView();
        Object command = button.getClientProperty( "propCommand" );
        if(ToolbarIcon.STOP == command) {
            // A new animator starts only when none is running, and the phase restarts at the top.
            if(highlightAnimator == null || !highlightAnimator.isAlive() ) {
                highlightAnimator = new HighlightAnimator( this, c, comparePanel );
                progressPhase = 0;
                highlightAnimator.start();
            }
            if( progressPhase < 1f ) {
                Graphics2D g2 = (Graphics2D)g.create();
                if( c.getWidth() != oldWidth || c.getHeight() != oldHeight  ) {
                    // The clip is the band between two ellipses inset by 2 and 5 pixels, so the
                    // dots show only as a 3-pixel ring near the button edge.
                    Arc2D outer = new Arc2D.Double( 2, 2, c.getWidth()-4, c.getHeight()-4, 90, 360, Arc2D.PIE );
                    Arc2D inner = new Arc2D.Double( 5, 5, c.getWidth()-10, c.getHeight()-10, 90, 360, Arc2D.PIE );
                    Area clip = new Area( outer );
                    clip.subtract( new Area( inner ) );
                    ringClip = clip;
                }
                g2.setClip( ringClip );
                this.drawHighlightDot( c, g2, false );
                this.drawHighlightDot( c, g2, true );
                g2.dispose();
            }
        } else {
            if(highlightAnimator != null && highlightAnimator.isAlive() ) {
                highlightAnimator.interrupt();
            }
        }
    }

    private void drawHighlightDot( JComponent c, Graphics2D g2, boolean tail ) {
        int radius = 10;
        radius *= 2;
        // Phase 0 gives -90 degrees, the top in screen coordinates; the tail adds 180 degrees so
        // it sits opposite.
        int deg = Math.round( 360 * progressPhase ) - 90;
        if( tail ) {
            deg += 180;
        }
        float rad = (float)(deg * Math.PI / 180f);
        // The centre is taken from the width for both axes. Example: width 40 gives cx 21 and d =
        // 21 - 10 - 1 = 10, so at phase 0 the dot is at (21, 11).
        int cx = c.getWidth() / 2 + 1;
        int d = cx - (radius / 2) - 1;
        int x = (int)(cx + d * Math.cos( rad ));
        int y = (int)(cx + d * Math.sin( rad ));
        g2.setPaint( new RadialGradientPaint( x, y, radius,
            new float[] { 0f, 1f },
            new Color[] { new Color( 255, 255, 255, 150 ), new Color( 255, 255, 255, 0 ) } ) );
        // The square covers the whole gradient radius; the ring clip cuts it down to the visible
        // band.
        g2.fillRect( x - radius, y - radius, 2 * radius, 2 * radius );
    }

    private static final class HighlightAnimator extends Thread {

        public HighlightAnimator( final ProgressLayerUI layer, final JComponent component, final ComparePanel comparePanel ) {
            super( new Runnable() {
                @Override
                public void run() {
                    // The loop only ends through interruption, which Thread.sleep reports by
                    // throwing InterruptedException.
                    while( true ) {
                        layer.progressPhase += 0.01;
                        if( layer.progressPhase > 1 ) {
                            layer.progressPhase = 0;
                        }
                        component.repaint();
                        try {
                            Thread.sleep( 20 );
                        } catch( InterruptedException e ) {
                            return;
                        }
                    }
                }
            } );
            setName( "ProgressHighlighter" );
        }

    }

}
