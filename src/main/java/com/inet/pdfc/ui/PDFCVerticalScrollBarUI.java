package com.inet.pdfc.ui;

import com.inet.pdfc.gui.DiffOverviewPanel;
import com.inet.pdfc.gui.Palette;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class PDFCVerticalScrollBarUI extends AbstractPDFCScrollbarUI implements Palette {

    private GaussShadow shadow = new GaussShadow();

    @Override
    protected void paintOverlay(Graphics2D d)
    {
        // The shadow starts 12 pixels left of the track and 6 pixels above it, and is 12 pixels
        // taller than the track, so it reaches 6 pixels past both ends.
        Rectangle topShadowRect = new Rectangle(-12, -6, 12, (int)getTrackBounds().getHeight()+12);
        shadow.paintShadow(topShadowRect, getTrackBounds(), d, false);
    }

    private final DiffOverviewPanel diffRuler;


    /**
     * Create a vertical scrollbar with an optional diff overview ruler
     *
     */
    public PDFCVerticalScrollBarUI(DiffOverviewPanel diffRuler)
    {
        this.diffRuler = diffRuler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layoutContainer( Container scrollbarContainer )
    {
        super.layoutContainer( scrollbarContainer );
        if( diffRuler != null )
        {
            // The ruler takes the leftmost 18 pixels at full height. paintThumb offsets the thumb
            // by the same 18 pixels.
            diffRuler.setBounds( 0, 0, 18, scrollbarContainer.getHeight() );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void installComponents()
    {
        super.installComponents();
        if( diffRuler != null )
        {

            scrollbar.add( diffRuler );
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Rectangle bounds = getThumbBounds();
        if( diffRuler != null )
        {
            // The thumb bounds are handed to the ruler before painting, so the ruler's highlight
            // follows the thumb.
            diffRuler.setHighlightBounds(bounds.y, bounds.height);
        }
        super.paint(g, c);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintThumb( Graphics g, JComponent c, Rectangle thumbBounds )
    {
        int rulerWidth = diffRuler != null ? 18 : 0;
        g.setColor( c.getForeground() );
        // The thumb starts after the 18 pixel ruler (if any) and a 3 pixel stripe, and leaves 2 pixels on
        // the right. For example, width 30 gives x + 21 and width 7.
        g.fillRect( thumbBounds.x + rulerWidth + 3, thumbBounds.y, thumbBounds.width - rulerWidth - 2 - 3, thumbBounds.height );
        g.setColor(DIFF_OVERVIEW_HIGHLIGHT);
        // A 3 pixel stripe right after the ruler (x 18, or x 0 without one) lies before the thumb. It is translucent, with
        // alpha 30 of 255.
        g.fillRect( rulerWidth, thumbBounds.y, 3, thumbBounds.height );
    }

    public static final Color DIFF_OVERVIEW_HIGHLIGHT = new Color(0,0,0,30);


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public Dimension getPreferredSize( JComponent c )
    {
        Dimension dim = super.getPreferredSize( c );
        if( diffRuler != null )
        {
            // The width is 30 with a ruler (18 for the ruler plus 12) and 15 without one.
            dim.width = 30;
        }
        else
        {
            dim.width = 15;
        }
        return dim;
    }
}
