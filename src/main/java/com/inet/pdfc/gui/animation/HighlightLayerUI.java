/*
 * Draws a soft highlight that circles a ring inside a wrapped component while a supplied condition
 * holds, and offers a static helper that paints two images clipped to clockwise pie sectors. On
 * each repaint, paint checks the condition. When it holds, paint makes sure a background thread is
 * running; that thread advances the shared progress field and repaints the component every 20 ms.
 * Each paint then draws two white spots at opposite points of the ring, at an angle set by that
 * progress. When the condition turns false, the thread is interrupted and nothing extra is drawn.
 */
package com.inet.pdfc.gui.animation;

import com.inet.pdfc.gui.GUIUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.function.Function;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.LayerUI;

public class HighlightLayerUI<T extends JComponent> extends LayerUI<T> {

    private HighlightThread highlightThread;

    /**
     * Fraction of a full turn, from 0 to 1, written by the animation thread and read while
     * painting; 0 puts the first spot at the top of the ring.
     */
    private float progress = 0;

    /**
     * Last computed ring shape, kept so that a paint on a component with zero width and height
     * reuses the previous clip.
     */
    private Area ringArea = null;

    private Function<JComponent, Boolean> condition;

    public HighlightLayerUI( Function<JComponent, Boolean> condition )
    {
        this.condition = condition;
    }

    @Override
    public void paint( Graphics graphics, JComponent component )
    {
        super.paint( graphics, component );
        // The condition is evaluated again on every paint, so making it false stops the animation
        // at the next repaint.
        if( condition.apply( component ) )
        {
            // A new thread starts only when none is alive, and progress restarts at 0 so the spot
            // begins at the top.
            if( highlightThread == null || !highlightThread.isAlive() )
            {
                highlightThread = new HighlightThread( this, component );
                progress = 0;
                highlightThread.start();
            }
            if( progress < 1 )
            {
                Graphics2D g = (Graphics2D)graphics.create();
                if( component.getWidth() != 0 || component.getHeight() != 0 )
                {
                    // The outer edge is inset 2 px and the inner edge 5 px, which gives a ring 3
                    // px wide; subtracting the inner pie leaves only the band the highlights may
                    // cover.
                    java.awt.geom.Arc2D.Double outer = new java.awt.geom.Arc2D.Double( 2, 2, component.getWidth() - 4,
                                                                                       component.getHeight() - 4, 90, 360,
                                                                                       Arc2D.PIE );
                    java.awt.geom.Arc2D.Double inner = new java.awt.geom.Arc2D.Double( 5, 5, component.getWidth() - 10,
                                                                                       component.getHeight() - 10, 90, 360,
                                                                                       Arc2D.PIE );
                    Area area = new Area( outer );
                    area.subtract( new Area( inner ) );
                    ringArea = area;
                }
                g.setClip( ringArea );
                drawHighlight( component, g, false );
                drawHighlight( component, g, true );
                g.dispose();
            }
        }
        else
        {
            if( highlightThread != null && highlightThread.isAlive() )
            {
                highlightThread.interrupt();
            }
        }
    }

    private void drawHighlight( JComponent component, Graphics2D g, boolean reversed )
    {
        // Progress maps to degrees, and -90 moves the start to 12 o'clock because screen y grows
        // downward. For example, progress 0.25 gives 0 degrees, the rightmost point, and the
        // reversed spot gets 180 degrees, the leftmost point.
        int angle = Math.round( 360 * progress ) - 90;
        if( reversed )
        {
            angle += 180;
        }
        int radius2 = 20;
        float stange = (float)( angle * Math.PI / 180 );
        // Both centre coordinates come from the width. For width 40, x1 = y1 = 21 and distance =
        // 21 - 10 - 1 = 10, so at 0 degrees the spot sits at (31, 21).
        int x1 = component.getWidth() / 2 + 1;
        int y1 = x1;
        // distance of the highlight center from the ring center
        int distance = x1 - radius2 / 2 - 1;
        int x = (int)( x1 + distance * Math.cos( stange ) );
        int y = (int)( y1 + distance * Math.sin( stange ) );

        final float FRACTIONS[] = new float[]{ 0, 1 };
        final Color COLORS[] = new Color[]{ new Color( 255, 255, 255, 150 ), new Color( 255, 255, 255, 0 ) };
        // The gradient fades from half-transparent white at the spot centre to fully clear at
        // radius 20; the 40 px square covers that circle and the ring clip trims it.
        g.setPaint( new RadialGradientPaint( x, y, radius2, FRACTIONS, COLORS ) );
        g.fillRect( x - radius2, y - radius2, radius2 * 2, radius2 * 2 );
    }

    private static final class HighlightThread extends Thread
    {

        public HighlightThread( HighlightLayerUI<?> uiThread, JComponent component )
        {
            super( () -> {
                while( true )
                {
                    // Each 20 ms step adds 0.01, so one turn takes about 100 steps, roughly two
                    // seconds, before progress wraps back to 0.
                    uiThread.progress += 0.01;
                    if( uiThread.progress > 1 )
                    {
                        uiThread.progress = 0;
                    }
                    component.repaint();
                    try
                    {
                        // An interrupt ends the loop and the thread, including one that arrived
                        // before this sleep began.
                        sleep( 20 );
                    }
                    catch( InterruptedException e )
                    {
                        break;
                    }
                }
            } );
            setName( "ProgressHighlighter" );
        }
    }

    public static void paintDualRing( Graphics g, JComponent c, float frontPct, float backgroundPct, ImageIcon image,
                                      ImageIcon disabledImage )
    {
        Graphics2D g2 = (Graphics2D)g.create();
        int scale = GUIUtils.prepareRetinaPainting( g2 ) ? 2 : 1;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );

        // The pie starts at 90 degrees (12 o'clock), and a negative extent sweeps clockwise. For
        // example, frontPct 25 gives -90 degrees, the quarter from top to right. The disabled
        // image is drawn only inside this sector.
        g2.setClip( new Arc2D.Double( new Rectangle2D.Double( 0, 0, scale * c.getWidth(), scale * c.getHeight() ), 90,
                                      -( frontPct / 100F * 360 ), Arc2D.PIE ) );

        g2.drawImage( disabledImage.getImage(), 0, 0, null );
        // A second sector, sized by backgroundPct, replaces the clip, and the enabled image is
        // drawn inside it over the first.
        g2.setClip( new Arc2D.Double( new Rectangle2D.Double( 0, 0, scale * c.getWidth(), scale * c.getHeight() ), 90,
                                      -( backgroundPct / 100F * 360 ), Arc2D.PIE ) );
        g2.drawImage( image.getImage(), 0, 0, null );

        g2.dispose();
    }
}
