package com.inet.lib.g.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

/**
 * A line border which draws only the selected edges.
 */
@SuppressWarnings("UnusedDeclaration")
public class EdgeBorder
    extends LineBorder
{
    /**
     * Edge flags are separate bits and can be combined, e.g. EDGE_LEFT | EDGE_TOP = 5 draws the
     * left and top edges.
     */
    public static final int EDGE_LEFT = 1;

    public static final int EDGE_RIGHT = 2;

    public static final int EDGE_TOP = 4;

    public static final int EDGE_BOTTOM = 8;

    /**
     * The sides which should draw.
     */
    private int edges;

    /**
     * Create an edge border
     *
     * @param edges  bitmask value of the edges that should be drawn
     * @param color  the color to use for the border
     */
    public EdgeBorder( int edges, Color color )
    {
        super( color );
        this.edges = edges;
    }

    /**
     * Create an edge border with the given thickness.
     *
     * @param edges  bitmask value of the edges that should be drawn
     * @param color  the color to use for the border
     * @param thickness the thickness of the border
     */
    public EdgeBorder( int edges, Color color, int thickness )
    {
        super( color, thickness );
        this.edges = edges;
    }


    /**
     * Draws one ring per pixel of thickness, only on edges whose bit is set, and restores the
     * previous color afterwards.
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        Color oldColor = g.getColor();
        g.setColor( lineColor );
        for( int i = 0; i < thickness; i++ )
        {
            // Ring i is inset by i, e.g. x 0, width 10: i 0 gives x1 0 and x2 8, i 1 gives x1 1
            // and x2 7.
            int x1 = x + i;
            int y1 = y + i;
            int x2 = x1 + width - i * 2 - 2;
            int y2 = y1 + height - i * 2 - 2;
            if( ( edges & EDGE_LEFT ) != 0 )
            {
                // Subtracting and adding i stretches every ring back to the outer ends, so
                // adjacent edges meet at the corners.
                g.drawLine( x1, y1 - i, x1, y2 + i );
            }
            if( ( edges & EDGE_RIGHT ) != 0 )
            {
                g.drawLine( x2, y1 - i, x2, y2 + i );
            }
            if( ( edges & EDGE_BOTTOM ) != 0 )
            {
                g.drawLine( x1 - i, y2, x2 + i, y2 );
            }
            if( ( edges & EDGE_TOP ) != 0 )
            {
                g.drawLine( x1 - i, y1, x2 + i, y1 );
            }
        }
        g.setColor( oldColor );
    }
}
