package com.inet.pdfc.ui;

import com.inet.pdfc.gui.DiffOverviewPanel;
import com.inet.pdfc.gui.GuiConstants;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Vertical scrollbar UI which can contain a {@link DiffOverviewPanel} and
 * highlights the thumb's location over it.
 * 
 */
public class PDFCVerticalScrollBarUI extends AbstractPDFCScrollbarUI implements GuiConstants {

    private GaussShadow shadow = new GaussShadow();

    private final DiffOverviewPanel overviewMarker;

    /**
     * Color, which puts a translucent dark layer over the scrollbar to highlight the
     * thumb's location.
     */
    public final static Color DIFF_OVERVIEW_HIGHLIGHT = new Color( 0, 0, 0, 30 );

    private static final int thumbRightInset = 2;
    private static final int scrollbarWidth = 18;
    private static final int markerWidth = 3;

    /**
     * @param overviewMarker the {@link DiffOverviewPanel} shown inside the
     *            scrollbar, or null for none
     */
    public PDFCVerticalScrollBarUI( DiffOverviewPanel overviewMarker ) {
        this.overviewMarker = overviewMarker;
    }

    /**
     * Paints the shadow over the track.
     * 
     * @param g2 graphics context
     */
    @Override
    protected void paintOverlay( Graphics2D g2 ) {
        // The shadow rectangle lies 12 px left of the track and reaches 6 px above and below it.
        // For a track 200 px high it is (-12, -6, 12, 212).
        Rectangle r = new Rectangle( -12, -6, 12, ( int ) getTrackBounds().getHeight() + 12 );
        shadow.paintShadow( r, getTrackBounds(), g2, false );
    }

    /**
     * Layouts the scrollbar.
     * 
     * @param s scrollbar to layout
     */
    @Override
    public void layoutContainer( Container s ) {
        super.layoutContainer( s );
        if( overviewMarker != null ) {
            // The overview panel always covers the left 18 px at the full scrollbar height,
            // whatever the track bounds are.
            overviewMarker.setBounds( 0, 0, scrollbarWidth, s.getHeight() );
        }
    }

    @Override
    protected void installComponents() {
        super.installComponents();
        if( overviewMarker != null ) {
            scrollbar.add( overviewMarker );
        }
    }

    @Override
    public void paint( Graphics g, JComponent c ) {
        Rectangle thumbBounds = getThumbBounds();
        if( overviewMarker != null ) {
            // The highlight is moved before painting, so the overview follows the thumb on every
            // repaint.
            overviewMarker.setHighlight( thumbBounds.y, thumbBounds.height );
        }

        super.paint( g, c );
    }

    @Override
    protected void paintThumb( Graphics g, JComponent c, Rectangle thumbBounds ) {
        g.setColor( c.getForeground() );
        // The thumb starts after the panel and the marker stripe and keeps 2 px free on the right.
        // For a thumb at x 0 and width 30, it fills x 21 to 28.
        g.fillRect( thumbBounds.x + scrollbarWidth + markerWidth, thumbBounds.y, thumbBounds.width - scrollbarWidth - thumbRightInset - markerWidth, thumbBounds.height );

        g.setColor( DIFF_OVERVIEW_HIGHLIGHT );
        // Translucent stripe from x 18 to 21 marking the thumb's vertical range beside the panel.
        // Its x is fixed and ignores thumbBounds.x.
        g.fillRect( scrollbarWidth, thumbBounds.y, markerWidth, thumbBounds.height );
    }

    @Override
    public Dimension getPreferredSize( JComponent c ) {
        Dimension size = super.getPreferredSize( c );

        if( overviewMarker != null ) {
            // 30 px wide with the overview panel, 15 px without it.
            size.width = 30;
        } else {
            size.width = 15;
        }

        return size;
    }
}
