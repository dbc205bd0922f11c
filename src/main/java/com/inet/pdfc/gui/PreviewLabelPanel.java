/*
 * A small rounded label floating over the document names the current mode, preview or compare, and
 * briefly fades in and then out. A listener on the view's "prop_print_preview" property swaps the
 * text, re-applies the last bounds the container requested and restarts the fade. setBounds
 * remembers those requested bounds but places the panel at its preferred size, centred near the
 * top. overlayAlpha is written by the animations and read by paint, where 0 suppresses all
 * drawing.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.painter.GroupColors;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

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
 * Label on top of the displayed document indicating preview mode
 *
 */
public class PreviewLabelPanel extends JPanel implements GuiConstants
{
    /** The label */
    private JLabel label = new JLabel( Messages.getMsg( "Settings.Export.Previewlabel" ) );

    /**
     * Bounds last requested by the container, re-applied on a mode switch so the new text's
     * preferred size is centred again.
     */
    private Rectangle lastBounds;

    /**
     * 0 means hidden and 1 fully opaque; the panel starts hidden.
     */
    private float overlayAlpha = 0;

    private DefaultAnimationRunner animationRunner;

    /**
     * Constructor
     */
    public PreviewLabelPanel( ComparisonView comparisionView )
    {
        setBorder( BorderFactory.createEmptyBorder( 5, 8, 5, 8 ) );
        setBackground( GroupColors.withAlpha( translucentBlack, -80 ) );
        setLayout( new BorderLayout() );
        label.setFont( label.getFont().deriveFont( Font.BOLD, 18f ) );
        label.setForeground( Color.WHITE );
        add( label, BorderLayout.CENTER );
        comparisionView.addPropertyChangeListener( "prop_print_preview", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // Any value other than Boolean.TRUE, null included, selects the compare text.
                boolean preview = Boolean.TRUE.equals( evt.getNewValue() );
                label.setText( Messages.getMsg( "Settings.Export." + ( preview ? "Previewlabel" : "Comparelabel" ) ) );
                setBounds( lastBounds );
                startFadeAnimation();
            }
        } );

    }

    /**
     * Fades the label in, keeps it visible for a while and fades it out again.
     */
    public void startFadeAnimation()
    {
        // A running sequence is cancelled so two runners never write overlayAlpha at once; the new
        // fade-in starts from the current alpha.
        if( animationRunner != null && animationRunner.isRunning() )
            animationRunner.cancel();
        animationRunner = new DefaultAnimationRunner();
        int off = 0;
        // From alpha 0.5 the 350 ms fade-in reaches 0.75 after 175 ms; a fully visible label skips
        // straight to the hold.
        if( overlayAlpha < 1 )
        {
            float alpha = overlayAlpha;
            AbstractAnimation fadeAnimation = new AbstractAnimation() // NOSONAR
            {
                @Override
                public void animate( long passedMilliSeconds )
                {
                    overlayAlpha = alpha + ( 1 - alpha ) * passedMilliSeconds / getDuration();
                    PreviewLabelPanel.this.getParent().repaint();
                }
            };
            animationRunner.addAnimation( fadeAnimation );
            fadeAnimation.setDuration( 350 );
            off += fadeAnimation.getDuration();
        }
        // The fade-out starts after the fade-in plus a 1500 ms hold; from 0 that is 1850 ms, and
        // the label is gone at 2300 ms.
        off += 1500;
        AbstractAnimation // NOSONAR
                                 animation = new AbstractAnimation()
                                 {
                                     @Override
                                     public void animate( long passedMilliSeconds )
                                     {
                                         // Falls linearly from 1 to 0 over 450 ms.
                                         overlayAlpha = 1 - (float)passedMilliSeconds / getDuration();
                                         PreviewLabelPanel.this.getParent().repaint();
                                     }
                                 };
        animation.setDuration( 450 );
        animationRunner.addAnimation( animation );
        animation.setStartOffset( off );
        animationRunner.start();
    }

    @Override
    public void paint( Graphics gg )
    {
        // When transparent nothing is painted, so the panel stays in place but is invisible.
        if( overlayAlpha == 0 )
            return;
        Graphics2D g = (Graphics2D)gg.create();
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        // The 9 px rounded clip shapes the background; partial alpha is applied through the
        // composite.
        g.setClip( new RoundRectangle2D.Double( 0, 0, getWidth() - 1, getHeight() - 1, 9, 9 ) );
        if( overlayAlpha < 1 )
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlayAlpha ) );
        super.paint( g );
        g.dispose();
    }

    @Override
    public void setBounds( int x, int y, int width, int height )
    {
        lastBounds = new Rectangle( x, y, width, height );
        Dimension d = getPreferredSize();
        // Requested width and height are ignored; x centres the preferred width in the requested
        // width minus 30, and y is fixed at 20. With x 0, width 830 and preferred width 200, x
        // becomes 300.
        super.setBounds( x + ( width - 30 - d.width ) / 2, 20, d.width, d.height );
    }
}
