/*
 * Mirrors all drawing by setting one flip transform on the wrapped Graphics2D. Each string or
 * glyph vector then gets a second flip around its own box, is drawn, and the saved transform is
 * put back, so the two flips cancel only for the glyphs.
 */
package com.inet.report.font2;

import com.inet.shared.utils.LayerGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;

/**
 * Graphics for right-to-left layout: everything drawn is mirrored at the vertical center of the
 * given width, except that text is mirrored back in its own box so that it stays readable.
 */
public class RtlGraphics extends LayerGraphics2D {

    private final Graphics2D graphics;

    /**
     * Mirrors the given graphics.
     * @param graphics the graphics to draw to
     * @param width the width of the drawing area
     */
    public RtlGraphics( Graphics2D graphics, double width ) {
        this( graphics );
        // Translating and then scaling maps a point p to width - p; with a width of 100, 0 lands
        // at 100 and 100 lands at 0.
        graphics.translate( width, 0 );
        graphics.scale( -1, 1 );
    }

    private RtlGraphics( Graphics2D graphics ) {
        this.graphics = graphics;
        setGraphics( graphics );
    }

    @Override
    public Graphics create() {
        // The copy already carries the mirror transform, so this constructor adds none.
        return new RtlGraphics( (Graphics2D)graphics.create() );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        AffineTransform saved = graphics.getTransform();
        mirrorBack( x, getFontMetrics().stringWidth( str ) );
        super.drawString( str, x, y );
        graphics.setTransform( saved );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        AffineTransform saved = graphics.getTransform();
        mirrorBack( x, g.getLogicalBounds().getWidth() );
        super.drawGlyphVector( g, x, y );
        graphics.setTransform( saved );
    }

    /**
     * Mirrors the box from x to x + width in itself, which undoes the mirroring for its content.
     */
    private void mirrorBack( double x, double width ) {
        // Maps p to 2x + width - p: with x 10 and width 30, the box edges 10 and 40 swap places.
        graphics.translate( 2 * x + width, 0 );
        graphics.scale( -1, 1 );
    }
}
