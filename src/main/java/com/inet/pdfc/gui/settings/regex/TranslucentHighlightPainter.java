package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.Startup;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Highlight painter that fills the range with a translucent color and draws a border around it.
 */
public class TranslucentHighlightPainter extends LayeredHighlighter.LayerPainter {

    private Color fillColor;
    private Color borderColor;

    /**
     * Constructor for the TranslucentHighlightPainter object
     *
     * @param borderColor base color used for border and fill (transparent).
     */
    public TranslucentHighlightPainter( Color borderColor ) {
        // The fill uses the same RGB at alpha 64 of 255 (25%), so the text underneath stays
        // readable.
        fillColor = new Color( borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 64 );
        this.borderColor = borderColor;
    }

    /**
     * Paints the highlight for the given range.
     *
     * @param g              the graphics to paint on
     * @param offs0          start offset of the range
     * @param offs1          end offset of the range
     * @param bounds         bounding box of the highlighted area
     * @param c              the text component
     */
    @Override
    public void paint( Graphics g, int offs0, int offs1,
                       Shape bounds, JTextComponent c ) {
        Rectangle alloc = bounds.getBounds();
        try {
            // --- Get coordinates of the highlight
            TextUI mapper = c.getUI();
            // Caret rectangles at the start and end of the range; only their x, y and height are
            // used.
            Rectangle p0 = mapper.modelToView( c, offs0 );
            Rectangle p1 = mapper.modelToView( c, offs1 );

            // --- Draw the selection (ignore insets differences)
            if( p0.y == p1.y ) {
                Rectangle r = p0.union( p1 );
                paintRect( g, r.x, r.y, r.width - 1, r.height - 1 );
            } else {
                // First line: from the start caret to the right edge of the allocation. For
                // example, alloc x=0, width=300 and p0.x=120 give a width of 180-1=179.
                int p2 = alloc.x + alloc.width - p0.x;
                paintRect( g, p0.x, p0.y, p2 - 1, p0.height - 1 );
                // The middle block exists only when whole lines lie between the first and the last
                // line.
                if( p0.y + p0.height != p1.y ) {
                    paintRect( g, alloc.x, p0.y + p0.height, alloc.width - 1, p1.y - (p0.y + p0.height) - 1 );
                }

                // Last line: from the left edge of the allocation to the end caret.
                paintRect( g, alloc.x, p1.y, p1.x - alloc.x - 1, p1.height - 1 );

            }
        } catch( BadLocationException e ) {
            Startup.LOGGER_GUI.debug( e );
        }
    }

    private void paintRect( Graphics g, int x, int y, int width, int height ) {
        g.setColor( fillColor );
        g.fillRect( x, y, width, height );
        g.setColor( borderColor );
        g.drawRect( x, y, width, height );
    }

    /**
     * Paints the part of the highlight that lies in the given view.
     *
     * @param g              the graphics to paint on
     * @param offs0          start offset of the range
     * @param offs1          end offset of the range
     * @param bounds         the area of the view
     * @param c              the text component
     * @param view           the view that is painted
     * @return the painted area or null
     */
    @Override
    public Shape paintLayer( Graphics g, int offs0, int offs1,
                             Shape bounds, JTextComponent c, View view ) {
        Rectangle r = null;

        // --- Use the full shape if full match
        if( offs0 <= view.getStartOffset() && offs1 >= view.getEndOffset() ) {
            if( bounds instanceof Rectangle ) {
                r = (Rectangle)bounds;
            } else {
                r = bounds.getBounds();
            }
        } else {
            // --- Map the range to the View
            try {
                // Forward bias at the start and Backward bias at the end keep the shape inside
                // this view at line wraps.
                Shape shape = view.modelToView( offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds );
                r = shape instanceof Rectangle ? (Rectangle)shape : shape.getBounds();
            } catch( BadLocationException e ) {
                r = null;
            }
        }

        // --- Draw the area
        if( r != null ) {
            // An empty range still paints a mark one pixel wide.
            r.width = Math.max( r.width, 1 ); // at least one pixel
            paintRect( g, r.x, r.y, r.width, r.height );
        }
        // Null means nothing was painted in this view.
        return r;
    }
}
