/*
 * Horizontal scroll bar look with a flat 7-pixel thumb in a 15-pixel bar, plus a soft shadow
 * painted in the overlay that falls from above onto the bar's top edge. The shadow uses
 * GaussShadow's rectangle path, aimed at a 12-pixel strip just above the bar.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * ScrollbarUI for the theme
 */
public class PDFCHorizontalScrollBarUI extends AbstractPDFCScrollbarUI implements GuiConstants
{

    public enum SHADOW
    {
        left, right, both
    }

    private GaussShadow shadowRenderer = new GaussShadow();

    private static final int SHADOW_INSET = 2;

    private static final int SHADOW_SIZE = 6;

    private SHADOW shadowSide;

    public PDFCHorizontalScrollBarUI( SHADOW shadowSide )
    {
        this.shadowSide = shadowSide;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintOverlay( Graphics2D g )
    {
        int x = 0;
        int w = (int)getTrackBounds().getWidth();
        // both widens the strip by 6 pixels on each side, right moves its start 6 pixels left, and
        // left extends its end 6 pixels right; for a 100-pixel track, both gives x=-6 and width
        // 112.
        switch( shadowSide )
        {
            case both:
                x -= SHADOW_SIZE;
                w += SHADOW_SIZE * 2;
                break;
            case right:
                x -= SHADOW_SIZE;
                w += SHADOW_SIZE;
                break;
            case left:
                w += SHADOW_SIZE;
                break;
        }
        // The strip lies entirely above the bar (y -12 to 0). With the 6-pixel tile overhang and
        // the one-pixel shift, only its bottom tiles reach into the bar, covering y 0 to 7; its
        // middle row has zero height and is skipped.
        Rectangle shadowRect = new Rectangle( x, -SHADOW_INSET * 6, w, SHADOW_INSET * 6 );
        shadowRenderer.paintShadow( shadowRect, getTrackBounds(), g, true );

    }

    protected void paintThumb( Graphics g, JComponent c, Rectangle thumbBounds )
    {
        g.setColor( c.getForeground() );
        // The thumb band starts 6 pixels below the top, so with the 15-pixel height from
        // getPreferredSize, 2 pixels remain below it.
        g.fillRect( (int)thumbBounds.getX(), (int)thumbBounds.getY() + 6, (int)thumbBounds.getWidth(), 7 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize( JComponent jcomponent )
    {
        Dimension dim = super.getPreferredSize( jcomponent );
        dim.height = 15;
        return dim;
    }
}
