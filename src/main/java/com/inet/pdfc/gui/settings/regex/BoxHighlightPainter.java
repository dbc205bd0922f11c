package com.inet.pdfc.gui.settings.regex;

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
 * A {@link LayeredHighlighter.LayerPainter} for boxes, similar to the {@link javax.swing.text.DefaultHighlighter.DefaultHighlightPainter}, but with border
 * color.
 */
public class BoxHighlightPainter extends LayeredHighlighter.LayerPainter
{

    /**
     * An alpha of 64 out of 255 makes the interior about one-quarter opaque, while the outline
     * uses the given color unchanged.
     */
    private final static int ALPHA = 64;

    private Color color; // The color for the interior of the highlight

    private Color outlineColor;

    /**
     * Constructs a new highlight painter.
     * 
     * @param color the rendering color for the highlight
     */
    public BoxHighlightPainter( Color color )
    {
        // The outline keeps the alpha of the given color.
        this.color = new Color( color.getRed(), color.getGreen(), color.getBlue(), ALPHA );
        this.outlineColor = color;
    }

    /**
     * Paints a highlight.
     * 
     * @param g the graphics context
     * @param offs0 the starting model offset >= 0
     * @param offs1 the ending model offset >= offs0
     * @param bounds the bounding box of the view, which is not necessarily the region to paint.
     * @param c the editor
     */
    public void paint( Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c )
    {
        Rectangle alloc = bounds.getBounds();
        try
        {
            // --- determine locations ---
            TextUI mapper = c.getUI();
            Rectangle p0 = mapper.modelToView( c, offs0 );
            Rectangle p1 = mapper.modelToView( c, offs1 );

            // --- render ---

            if( p0.y == p1.y )
            {
                // same line, render a rectangle
                Rectangle r = p0.union( p1 );
                // A single-line range is the union of both caret rectangles.
                fillAndOutline( g, r.x, r.y, r.width - 1, r.height - 1 );
            }
            else
            {

                // different lines
                int p0ToMarginWidth = alloc.x + alloc.width - p0.x;
                // A multi-line range is drawn as up to three boxes: from p0 to the right margin, a
                // full-width block for the lines in between, and from the left margin to p1.
                // Widths are reduced by one because drawRect covers width+1 pixels. For example,
                // with alloc.x=0, width=300 and p0.x=50, the first box has width 249 and its
                // outline ends at x=299.
                fillAndOutline( g, p0.x, p0.y, p0ToMarginWidth - 1, p0.height - 1 );
                // The middle block is drawn only when the first and last lines are not adjacent.
                if( ( p0.y + p0.height ) != p1.y )
                {
                    fillAndOutline( g, alloc.x, p0.y + p0.height, alloc.width - 1, ( p1.y - ( p0.y + p0.height ) ) - 1 );
                }
                fillAndOutline( g, alloc.x, p1.y, ( p1.x - alloc.x ) - 1, p1.height - 1 );
            }
        }
        catch( BadLocationException e )
        {
            // can't render
            System.out.println( e );
        }
    }

    private void fillAndOutline( Graphics g, int x, int y, int width, int height )
    {
        // The fill and the outline share one rectangle, and the outline extends one pixel past the
        // right and bottom edges of the fill.
        g.setColor( color );
        g.fillRect( x, y, width, height );
        g.setColor( outlineColor );
        g.drawRect( x, y, width, height );
    }

    /**
     * Paints a portion of a highlight.
     * 
     * @param g the graphics context
     * @param offs0 the starting model offset >= 0
     * @param offs1 the ending model offset >= offs0
     * @param bounds the bounding box of the view, which is not necessarily the region to paint.
     * @param c the editor
     * @param view View painting for
     * @return region in which drawing occurred
     */
    public Shape paintLayer( Graphics g, int offs0, int offs1,
                             Shape bounds, JTextComponent c, View view )
    {

        Rectangle r;

        // When the view lies entirely inside the range, its whole bounds are highlighted.
        if( ( offs0 <= view.getStartOffset() ) &&
            ( offs1 >= view.getEndOffset() ) )
        {
            // View is entirely contained within the selection, use its whole bounds
            if( bounds instanceof Rectangle )
            {
                r = (Rectangle)bounds;
            }
            else
            {
                r = bounds.getBounds();
            }
        }
        else
        {
            // Only part of View is contained in the text so only highlight
            // that
            try
            {
                Shape shape = view.modelToView( offs0, Position.Bias.Forward,
                                                offs1,Position.Bias.Backward, bounds );
                r = (shape instanceof Rectangle) ? (Rectangle) shape : shape.getBounds();
            }
            catch( BadLocationException e )
            {
                // can't render
                r = null;
            }
        }

        // r is null only when the range could not be mapped. Null is then returned and nothing is
        // painted. A zero width, as for an empty range, is widened to 1 px so the box stays
        // visible. Unlike paint, this passes the full size, so the outline reaches one pixel
        // beyond the view's rectangle.
        if( r != null )
        {
            // only if r is non-null can we have a hit
            r.width = Math.max( r.width, 1 );
            fillAndOutline( g, r.x, r.y, r.width, r.height );
        }

        // return the shape
        return r;
    }

}
