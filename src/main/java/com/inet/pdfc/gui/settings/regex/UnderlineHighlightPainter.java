package com.inet.pdfc.gui.settings.regex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Highlighter that underlines text by a dotted line in the given color.
 */
public class UnderlineHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter
{

    /**
     * Both strokes use a one-pixel-on, one-pixel-off pattern and differ only in dash phase, 0
     * versus 1. Drawn on adjacent rows, their dots alternate into a two-row checkered underline.
     * The width of 0.01 gives the thinnest line the device can draw.
     */
    private final BasicStroke solidStroke = new BasicStroke( 0.01f, //Line width
                                                             BasicStroke.CAP_BUTT, //Cap
                                                             BasicStroke.JOIN_MITER,
                                                             10, //Miter Limit
                                                             new float[] { 1, 1 }, //Dash pattern - on bits and off bits
                                                             0 );

    private final BasicStroke dashedStroke = new BasicStroke( 0.01f, //Line width
                                                              BasicStroke.CAP_BUTT, //Cap
                                                              BasicStroke.JOIN_MITER,
                                                              10, //Miter Limit
                                                              new float[] { 1, 1 }, //Dash pattern - on bits and off bits
                                                              1 ); //Dash phase => Offset !

    /**
     * Create a new {@link UnderlineHighlightPainter}
     *
     * @param color the color of the highlighter
     */
    public UnderlineHighlightPainter( Color color )
    {
        super( color );
    }

    /**
     * {@inheritDoc}
     */
    public Shape paintLayer( Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view )
    {
        //Do only repaint if the component is editable !
        if( c.isEditable() )
        {
            // Only editable components get the underline. For others nothing is painted and null
            // is returned.
            g.setColor( getColor() );
            try
            {
                // This gives the bounds of the offset range within this view, starting at offs0
                // and ending before offs1.
                Shape shape = view.modelToView( offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds );
                Rectangle alloc = ( shape instanceof Rectangle ) ? (Rectangle)shape : shape.getBounds();
                paintUnderline( g, alloc );
                return alloc;
            }
            catch( BadLocationException e )
            {
                // can't render
            }
        }
        // Null means nothing was painted.
        return null;
    }

    private void paintUnderline( Graphics g, Rectangle alloc )
    {
        int left = alloc.x;
        // right is the last pixel column inside the rectangle. For y=10 and height=16 the two
        // lines land at y=24 and y=23.
        int right = alloc.x + alloc.width - 1;
        int bottom = alloc.y + alloc.height - 2;
        Graphics2D g2d = (Graphics2D)g;
        g2d.setStroke( solidStroke );
        g2d.drawLine( left, bottom, right, bottom );
        bottom--;
        g2d.setStroke( dashedStroke );
        g2d.drawLine( left, bottom, right, bottom );
    }
}
