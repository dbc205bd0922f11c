/*
 * Shows a floating, rounded, translucent label with the current zoom level. Each zoom property
 * change updates the text, recentres the tooltip in its stored area, and restarts the animation.
 * progress, from 0 to 1, is the opacity used in paint, and painting is skipped at 0.
 * restartAnimation fades in from the current opacity, holds for 1000 ms, then fades out.
 */
package com.inet.pdfc.gui;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import com.inet.pdfc.i18n.Messages;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tooltip to display with information about current zoom level.
 */
public class ZoomTooltip extends JPanel implements GuiConstants {

    /** Rendered label */
    private JLabel zoomLabel = new JLabel(Messages.getMsg("Tooltip.Floating.FitPageWidth"));

    /** Bounds of the tooltip. */
    private Rectangle bounds;

    /** Linear progress from 0-1 */
    private float progress = 0.0f;

    /** Active animation runner. */
    private DefaultAnimationRunner runner;

    /**
     * Create new tooltip
     *
     * @param view the comparisonview
     */
    public ZoomTooltip( final ComparisonView view ) {
        setBorder( BorderFactory.createEmptyBorder( 5, 8, 5, 8 ) );
        setBackground( translucentBlack );
        setLayout( new BorderLayout() );
        zoomLabel.setFont( zoomLabel.getFont().deriveFont( Font.BOLD, 12f ) );
        zoomLabel.setForeground( Color.WHITE );
        add( zoomLabel, BorderLayout.CENTER );
        view.addPropertyChangeListener( "prop_zoom", new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                String msg;
                // Compares by reference, so the fit modes are recognised only when the new value
                // is the same constant object.
                if( evt.getNewValue() == ComparisonView.ZOOM_FIT_HEIGHT ) {
                    msg = Messages.getMsg( "Tooltip.Floating.FitPage" );
                } else if( evt.getNewValue() == ComparisonView.ZOOM_FIT_WIDTH ) {
                    msg = Messages.getMsg( "Tooltip.Floating.FitPageWidth" );
                } else {
                    msg = Messages.getMsg( "Tooltip.Floating.Zoom", evt.getNewValue() );
                }
                zoomLabel.setText( msg );

                // update bounds with new preferred size to ensure the tooltip is completely visible
                setBounds( bounds );
                restartAnimation();
            }
        } );
    }

    /**
     * Show, fade out, hide animation.
     */
    public void restartAnimation() {
        // Cancels a running animation so two runners never write progress at the same time.
        if( runner != null && runner.isRunning() ) {
            runner.cancel();
        }
        runner = new DefaultAnimationRunner();

        int offset = 0;
        if( progress < 1f ) {
            // Fades in from the current opacity: from 0.4, half the duration gives 0.4 + 0.6 * 0.5
            // = 0.7.
            final float startProgress = progress;
            AbstractAnimation show = new AbstractAnimation() {
                @Override
                public void animate( long elapsed ) {
                    progress = startProgress + (1f - startProgress) * elapsed / getDuration();
                    getParent().repaint();
                }
            };
            runner.addAnimation( show );
            offset = (int)(offset + show.getDuration());
        }
        // The fade-out begins 1000 ms after the fade-in ends, or 1000 ms from now if the tooltip
        // is already fully shown.
        offset += 1000;

        // fade-out
        AbstractAnimation fade = new AbstractAnimation() {
            @Override
            public void animate( long elapsed ) {
                // Falls linearly from 1 to 0 over the fade duration.
                progress = 1f - (float)elapsed / getDuration();
                getParent().repaint();
            }
        };
        runner.addAnimation( fade );
        fade.setStartOffset( offset );

        runner.start();
    }

    @Override
    public void paint( Graphics g ) {
        if( progress == 0 ) {
            return;
        }

        // Works on a copy so the clip and composite set here do not leak into other painting; the
        // copy is disposed at the end.
        final Graphics2D g2d = (Graphics2D)g.create();

        g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        // clip to a rounded rectangle
        g2d.setClip( new RoundRectangle2D.Double( 0, 0, getWidth() - 1, getHeight() - 1, 9f, 9f ) );

        // Alpha is applied only while fading; at full opacity plain painting is used.
        if( progress < 1f ) {
            g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, progress ) );
        }
        super.paint( g2d );

        g2d.dispose();
    }

    @Override
    public void setBounds( final int x, final int y, final int width, final int height ) {
        // Keeps the requested area so a later text change can recentre within it.
        this.bounds = new Rectangle( x, y, width, height );
        final Dimension prefSize = getPreferredSize();
        // Centres within the width minus 30: x 0, width 830 and a preferred width of 200 give (800
        // - 200) / 2 = 300.
        final int drawx = x + (width - 30 - prefSize.width) / 2;
        // the tooltip sits 100 pixels above the bottom, but at least 10 pixels below the top
        final int drawy = Math.max( 10, y + height - prefSize.height - 100 );
        super.setBounds( drawx, drawy, prefSize.width, prefSize.height );
    }
}
