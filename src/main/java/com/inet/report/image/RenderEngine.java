/*
 * Adapts GdiEncoder for callers that work in screen pixels. Every coordinate passes through
 * toLogical, which scales pixels to twips unless direct mode is on. restoreTransform, clipPath and
 * gradientFill each append one EMF record through record and fill the returned buffer with exactly
 * the byte count they reserved. Records go out in call order, so a transform or clip affects only
 * the drawing that follows it. setDirectMode affects only coordinates converted after the call.
 */
package com.inet.report.image;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.nio.ByteBuffer;

/**
 * The metafile encoder that a graphics of the RTF output draws into: it takes paths in pixels (or, in direct mode,
 * in twips), a pixel based transform, clips and gradients, and encodes them as EMF.
 */
public class RenderEngine extends GdiEncoder {

    /**
     * True if path coordinates are twips, false if they are pixels.
     */
    private boolean directMode = true;

    /**
     * Creates an engine for a picture of the given size.
     * @param width the width in twips
     * @param height the height in twips
     * @param smallFont true to size fonts by their cell height
     */
    public RenderEngine( int width, int height, boolean smallFont ) {
        super( width, height, smallFont );
    }

    /**
     * @return the width of the picture in twips
     */
    public int getPixelWidth() {
        return width;
    }

    /**
     * @return the height of the picture in twips
     */
    public int getPixelHeight() {
        return height;
    }

    /**
     * @param directMode true if path coordinates are twips, false if they are pixels
     */
    public void setDirectMode( boolean directMode ) {
        this.directMode = directMode;
    }

    @Override
    int toLogical( float value ) {
        // Pixels become twips at 15 per pixel and are rounded to the nearest whole twip, so 10.4
        // pixels give 156. In direct mode 10.4 gives 10.
        return Math.round( directMode ? value : value * 15 );
    }

    /**
     * @param nonZero true to fill paths by the non-zero winding rule, false by the even-odd rule
     */
    public void setNonZeroWinding( boolean nonZero ) {
        // setFillMode takes the opposite sense of this flag, so nonZero true is passed as false.
        setFillMode( !nonZero );
    }

    /**
     * Sets the transform for the following drawing.
     * @param matrix the six values of an affine transform in pixels, as AffineTransform.getMatrix gives them
     */
    public void setTransform( double[] matrix ) {
        applyTransform( matrix );
    }

    /**
     * Resets the transform to the identity.
     */
    public void restoreTransform() {
        // The 28 bytes hold the six matrix floats (24) and the mode int (4). The identity values
        // are written as the matrix as well.
        ByteBuffer buf = record( EMR_MODIFYWORLDTRANSFORM, 28 );
        buf.putFloat( 1 ).putFloat( 0 ).putFloat( 0 ).putFloat( 1 ).putFloat( 0 ).putFloat( 0 ).putInt( 1 ); // MWT_IDENTITY
    }

    /**
     * Draws a text in the current font and color.
     * @param flags the raster operation
     * @param str the text
     * @param x the left position in twips
     * @param y the top position in twips
     */
    public void drawString( int flags, String str, int x, int y ) {
        drawText( flags, str, x, y );
    }

    /**
     * Makes the current path the clip.
     * @param replace true to replace the clip, false to intersect it
     */
    public void clipPath( boolean replace ) {
        record( EMR_SELECTCLIPPATH, 4 ).putInt( replace ? 5 : 1 ); // RGN_COPY, RGN_AND
    }

    /**
     * Fills rectangles with linear color gradients.
     * @param bounds the area of the fill
     * @param vertexCount the count of vertices
     * @param rectCount the count of rectangles, each from two vertices
     * @param type 1 for a vertical gradient, other values a horizontal one
     * @param x the x coordinates of the vertices
     * @param y the y coordinates of the vertices
     * @param colors the colors of the vertices
     * @param vertices the vertex indices, two for each rectangle
     */
    public void gradientFill( Shape bounds, int vertexCount, int rectCount, int type, int[] x, int[] y, Color[] colors,
                              int[] vertices ) {
        // Only the bounding box of the shape is written, as the record's bounds, converted like
        // every other coordinate.
        Rectangle2D area = bounds.getBounds2D();
        // The size is 16 bytes of bounds plus three ints (12), giving 28, then 16 per vertex (two
        // ints and four shorts) and 8 per rectangle. Three vertices and two rectangles need 92
        // bytes.
        ByteBuffer buf = record( EMR_GRADIENTFILL, 28 + 16 * vertexCount + 8 * rectCount );
        buf.putInt( toLogical( (float)area.getMinX() ) ).putInt( toLogical( (float)area.getMinY() ) );
        buf.putInt( toLogical( (float)area.getMaxX() ) ).putInt( toLogical( (float)area.getMaxY() ) );
        buf.putInt( vertexCount ).putInt( rectCount ).putInt( type == 1 ? 1 : 0 ); // GRADIENT_FILL_RECT_V or _H
        for( int i = 0; i < vertexCount; i++ ) {
            // Vertex coordinates also go through toLogical, so in pixel mode x 10 becomes 150. The
            // x, y and colors arrays must hold at least vertexCount entries.
            buf.putInt( toLogical( x[i] ) ).putInt( toLogical( y[i] ) );
            // Each 8-bit channel is moved into the high byte of a 16-bit value: 255 gives 0xFF00,
            // and the short cast keeps that bit pattern.
            buf.putShort( (short)( colors[i].getRed() << 8 ) ).putShort( (short)( colors[i].getGreen() << 8 ) );
            buf.putShort( (short)( colors[i].getBlue() << 8 ) ).putShort( (short)( colors[i].getAlpha() << 8 ) );
        }
        for( int i = 0; i < rectCount; i++ ) {
            // Indices are written as given. Each pair names the two vertices of one rectangle, so
            // vertices needs 2 * rectCount entries.
            buf.putInt( vertices[2 * i] ).putInt( vertices[2 * i + 1] );
        }
    }
}
