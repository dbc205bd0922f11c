/*
 * Base for scroll bar looks that drop the arrow buttons and add a transparent panel over the whole
 * bar for extra painting. The panel is created with the UI, added to the scroll bar in
 * installComponents and stretched over it after each layout. Its paint calls the subclass's
 * paintOverlay. Because it is a child of the scroll bar, it is painted after the bar's own track
 * and thumb.
 */
package com.inet.pdfc.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Base scroll bar UI without arrow buttons and with a transparent overlay panel painted by subclasses.
 */
public abstract class AbstractPDFCScrollbarUI extends BasicScrollBarUI
{
    /**
     * One panel per UI instance; because its paint is replaced entirely by paintOverlay, it draws
     * no background or children of its own.
     */
    private JComponent overlayPanel;

    public AbstractPDFCScrollbarUI()
    {
        overlayPanel = new JPanel() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void paint( Graphics g )
            {
                paintOverlay( (Graphics2D)g );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize()
            {
                // Mirrors the current track bounds; the actual bounds are set in layoutContainer.
                return new Dimension( (int)getTrackBounds().getWidth(), (int)getTrackBounds().getHeight() );
            }

        };

        // Not opaque, so Swing paints whatever lies beneath the panel before the panel itself.
        overlayPanel.setOpaque( false );
    }

    protected abstract void paintOverlay( Graphics2D g );

    /**
     * Fixing the buttons at 0×0 leaves the track the full length of the bar; their text is never
     * visible.
     */
    protected JButton createZeroButton()
    {
        JButton button = new JButton( "zero button" );
        Dimension zeroDim = new Dimension( 0, 0 );
        button.setPreferredSize( zeroDim );
        button.setMinimumSize( zeroDim );
        button.setMaximumSize( zeroDim );
        return button;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installComponents()
    {
        super.installComponents();
        scrollbar.add( overlayPanel );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutContainer( Container scrollbarContainer )
    {
        super.layoutContainer( scrollbarContainer );
        // Runs after the inherited layout so the panel covers the whole bar, not just the track.
        overlayPanel.setBounds( 0, 0, scrollbarContainer.getWidth(), scrollbarContainer.getHeight() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        scrollbar.setBorder( null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintTrack( Graphics g, JComponent c, Rectangle trackBounds )
    {
        // Flat fill of the track in the scroll bar's background color.
        g.setColor( c.getBackground() );
        g.fillRect( (int)trackBounds.getX(), (int)trackBounds.getY(), (int)trackBounds.getWidth(),
                    (int)trackBounds.getHeight() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JButton createDecreaseButton( int orientation )
    {
        return createZeroButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JButton createIncreaseButton( int orientation )
    {
        return createZeroButton();
    }

}
