/*
 * Paints a 15-pixel-high horizontal scroll bar whose thumb is a flat band in the foreground color,
 * with a 12-pixel shadow strip above the track whose reach past the track ends is set by the
 * constructor's SHADOW value.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Design for the horizontal scroll bar
 */
public class PDFCHorizontalScrollBarUI extends AbstractPDFCScrollbarUI implements Palette
{

    /**
     * Position of the shadow
     */
    public enum SHADOW {left, right, both};

    private GaussShadow shadowEffect;

    private SHADOW shadowCorners;


    /**
     * Default constructor
     * 
     * @param corners defines which corners shadow should be rendered.
     */
    public PDFCHorizontalScrollBarUI( SHADOW corners )
    {
        shadowEffect = new GaussShadow();
        shadowCorners = corners;
    }


    @Override
    protected void paintOverlay( Graphics2D g2 )
    {
        // Example with a 200-pixel track: both gives x -6 and width 212, right gives x -6 and
        // width 206, left gives x 0 and width 206.
        int x = 0;
        int w = (int)getTrackBounds().getWidth();
        switch( shadowCorners )
        {
            case both :
                x = x - 6;
                w = w + 12;
                break;
            case right :
                x = x - 6;
                w = w + 6;
                break;
            case left :
                w = w + 6;
                break;
        }
        // Placed at y -12, so the strip lies entirely above the bar.
        Rectangle shadowRect = new Rectangle( x, -12, w, 12 );
        shadowEffect.paintShadow( shadowRect, getTrackBounds(), g2, true );
    }


    @Override
    protected void paintThumb( Graphics g, JComponent c, Rectangle r )
    {
        g.setColor( c.getForeground() );
        // Covers rows 6 to 12, inside the 15-pixel height forced by getPreferredSize.
        g.fillRect( (int)r.getX(), (int)r.getY() + 6, (int)r.getWidth(), 7 );
    }


    @Override
    public Dimension getPreferredSize( JComponent c )
    {
        Dimension d = super.getPreferredSize( c );
        d.height = 15;
        return d;
    }

}
