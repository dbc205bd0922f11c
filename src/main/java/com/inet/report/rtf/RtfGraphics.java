/*
 * Collects one drawn area of the RTF output as a raster. Every Graphics2D call goes to the
 * graphics of a private ARGB image, one pixel per 15 twips, and dispose hands that image to the
 * writer's current image target, which writes it at the area's position. Painting state such as
 * transform, clip, paint and font lives only in the image graphics. create returns a copy of the
 * image graphics rather than an RtfGraphics, so disposing a copy does not place the picture; only
 * this object's dispose does, and only once.
 */
package com.inet.report.rtf;

import com.inet.report.image.RenderEngine;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * The graphics for a drawn area of the RTF output: it paints into an image of the size of the area, which
 * {@link #dispose()} places into the picture of the document writer.
 */
public class RtfGraphics extends Graphics2D {

    /**
     * The raster that all drawing lands in; pixels that are not painted stay transparent.
     */
    private final BufferedImage image;

    /**
     * The graphics of the image, which receives every call of this class.
     */
    private final Graphics2D g;

    /**
     * The area's position in twips, converted to pixels only when the picture is written.
     */
    private final int x, y;

    /**
     * Supplies the image target at dispose time.
     */
    private final RtfDocumentWriter context;

    /**
     * Makes a second dispose return at once, so the picture is written only once.
     */
    private boolean disposed;

    /**
     * Creates the graphics of an area.
     * @param x the left position in twips, without the page margin
     * @param y the top position in twips, without the page margin
     * @param width the width in twips
     * @param height the height in twips
     * @param context the document writer that receives the picture
     */
    public RtfGraphics( int x, int y, int width, int height, RtfDocumentWriter context ) {
        this.x = x;
        this.y = y;
        this.context = context;
        // Twips become pixels: 1500 by 300 twips give 100 by 20 pixels, and a side under 15 twips
        // still gets one pixel.
        image = new BufferedImage( Math.max( 1, width / 15 ), Math.max( 1, height / 15 ), BufferedImage.TYPE_INT_ARGB );
        g = image.createGraphics();
        // Shape edges are antialiased, and drawing starts in black.
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setColor( Color.black );
    }

    /**
     * Places the painted image into the picture of the document writer and writes the picture.
     */
    @Override
    public void dispose() {
        if( disposed ) {
            return;
        }
        disposed = true;
        // The image graphics is released before the image is read, so all painting has finished.
        g.dispose();
        // The target is fetched here, so it is the writer's render mode at dispose time rather
        // than at construction.
        RtfImageBase target = context.getRenderMode();
        RenderEngine engine = target.getImageBuffer();
        // The whole image is drawn from its origin into the target's image buffer.
        engine.drawImage( image, 0, 0, image.getWidth(), image.getHeight(), 0, 0, -1, -1, null, null, false, false );
        // Twips become pixels for the position: x 300 and y 450 give 20 and 30.
        target.flushImage( context, x / 15f, y / 15f );
    }

    // --- the painting is done by the graphics of the image

    @Override public Graphics create() { return g.create(); }
    /**
     * Coordinates are pixels of the image, with the origin at the area's top left corner; one unit
     * is 15 twips.
     */
    @Override public void draw( Shape s ) { g.draw( s ); }
    @Override public void fill( Shape s ) { g.fill( s ); }
    @Override public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) { return g.drawImage( img, xform, obs ); }
    @Override public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) { g.drawImage( img, op, x, y ); }
    @Override public void drawRenderedImage( RenderedImage img, AffineTransform xform ) { g.drawRenderedImage( img, xform ); }
    @Override public void drawRenderableImage( RenderableImage img, AffineTransform xform ) { g.drawRenderableImage( img, xform ); }
    /**
     * Text is drawn into the image's pixels, so it reaches the picture as pixels and not as RTF
     * text.
     */
    @Override public void drawString( String str, int x, int y ) { g.drawString( str, x, y ); }
    @Override public void drawString( String str, float x, float y ) { g.drawString( str, x, y ); }
    @Override public void drawString( AttributedCharacterIterator it, int x, int y ) { g.drawString( it, x, y ); }
    @Override public void drawString( AttributedCharacterIterator it, float x, float y ) { g.drawString( it, x, y ); }
    @Override public void drawGlyphVector( GlyphVector gv, float x, float y ) { g.drawGlyphVector( gv, x, y ); }
    @Override public boolean hit( Rectangle rect, Shape s, boolean onStroke ) { return g.hit( rect, s, onStroke ); }
    @Override public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
    @Override public void setComposite( Composite comp ) { g.setComposite( comp ); }
    @Override public void setPaint( Paint paint ) { g.setPaint( paint ); }
    @Override public void setStroke( Stroke s ) { g.setStroke( s ); }
    @Override public void setRenderingHint( RenderingHints.Key key, Object value ) { g.setRenderingHint( key, value ); }
    @Override public Object getRenderingHint( RenderingHints.Key key ) { return g.getRenderingHint( key ); }
    @Override public void setRenderingHints( Map<?, ?> hints ) { g.setRenderingHints( hints ); }
    @Override public void addRenderingHints( Map<?, ?> hints ) { g.addRenderingHints( hints ); }
    @Override public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
    /**
     * Transform changes act on the image graphics, whose starting transform is the identity, so
     * they move and scale pixels, not twips.
     */
    @Override public void translate( int x, int y ) { g.translate( x, y ); }
    @Override public void translate( double tx, double ty ) { g.translate( tx, ty ); }
    @Override public void rotate( double theta ) { g.rotate( theta ); }
    @Override public void rotate( double theta, double x, double y ) { g.rotate( theta, x, y ); }
    @Override public void scale( double sx, double sy ) { g.scale( sx, sy ); }
    @Override public void shear( double shx, double shy ) { g.shear( shx, shy ); }
    @Override public void transform( AffineTransform tx ) { g.transform( tx ); }
    /**
     * Setting the transform replaces the identity of the image graphics, so an earlier translate
     * is lost.
     */
    @Override public void setTransform( AffineTransform tx ) { g.setTransform( tx ); }
    @Override public AffineTransform getTransform() { return g.getTransform(); }
    @Override public Paint getPaint() { return g.getPaint(); }
    @Override public Composite getComposite() { return g.getComposite(); }
    @Override public void setBackground( Color color ) { g.setBackground( color ); }
    @Override public Color getBackground() { return g.getBackground(); }
    @Override public Stroke getStroke() { return g.getStroke(); }
    /**
     * Clipping works on image pixels; drawing outside the image is cut off at its edges in any
     * case.
     */
    @Override public void clip( Shape s ) { g.clip( s ); }
    @Override public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
    @Override public Color getColor() { return g.getColor(); }
    @Override public void setColor( Color c ) { g.setColor( c ); }
    @Override public void setPaintMode() { g.setPaintMode(); }
    @Override public void setXORMode( Color c ) { g.setXORMode( c ); }
    @Override public Font getFont() { return g.getFont(); }
    @Override public void setFont( Font font ) { g.setFont( font ); }
    @Override public FontMetrics getFontMetrics( Font f ) { return g.getFontMetrics( f ); }
    @Override public Rectangle getClipBounds() { return g.getClipBounds(); }
    @Override public void clipRect( int x, int y, int width, int height ) { g.clipRect( x, y, width, height ); }
    @Override public void setClip( int x, int y, int width, int height ) { g.setClip( x, y, width, height ); }
    @Override public Shape getClip() { return g.getClip(); }
    @Override public void setClip( Shape clip ) { g.setClip( clip ); }
    /**
     * Copies pixels already painted into the image, which works because the area is a raster.
     */
    @Override public void copyArea( int x, int y, int width, int height, int dx, int dy ) { g.copyArea( x, y, width, height, dx, dy ); }
    @Override public void drawLine( int x1, int y1, int x2, int y2 ) { g.drawLine( x1, y1, x2, y2 ); }
    @Override public void fillRect( int x, int y, int width, int height ) { g.fillRect( x, y, width, height ); }
    /**
     * Fills with the background colour of the image graphics, which setBackground changes.
     */
    @Override public void clearRect( int x, int y, int width, int height ) { g.clearRect( x, y, width, height ); }
    @Override public void drawRoundRect( int x, int y, int w, int h, int aw, int ah ) { g.drawRoundRect( x, y, w, h, aw, ah ); }
    @Override public void fillRoundRect( int x, int y, int w, int h, int aw, int ah ) { g.fillRoundRect( x, y, w, h, aw, ah ); }
    @Override public void drawOval( int x, int y, int width, int height ) { g.drawOval( x, y, width, height ); }
    @Override public void fillOval( int x, int y, int width, int height ) { g.fillOval( x, y, width, height ); }
    @Override public void drawArc( int x, int y, int w, int h, int start, int arc ) { g.drawArc( x, y, w, h, start, arc ); }
    @Override public void fillArc( int x, int y, int w, int h, int start, int arc ) { g.fillArc( x, y, w, h, start, arc ); }
    @Override public void drawPolyline( int[] xs, int[] ys, int n ) { g.drawPolyline( xs, ys, n ); }
    @Override public void drawPolygon( int[] xs, int[] ys, int n ) { g.drawPolygon( xs, ys, n ); }
    @Override public void fillPolygon( int[] xs, int[] ys, int n ) { g.fillPolygon( xs, ys, n ); }
    /**
     * Image drawing returns what the image graphics returns, which is false while the image is not
     * complete.
     */
    @Override public boolean drawImage( Image img, int x, int y, ImageObserver o ) { return g.drawImage( img, x, y, o ); }
    @Override public boolean drawImage( Image img, int x, int y, int w, int h, ImageObserver o ) { return g.drawImage( img, x, y, w, h, o ); }
    @Override public boolean drawImage( Image img, int x, int y, Color bg, ImageObserver o ) { return g.drawImage( img, x, y, bg, o ); }
    @Override public boolean drawImage( Image img, int x, int y, int w, int h, Color bg, ImageObserver o ) { return g.drawImage( img, x, y, w, h, bg, o ); }
    /**
     * Source coordinates are pixels of img, and the part is scaled to the destination inside the
     * raster.
     */
    @Override public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver o ) { return g.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, o ); }
    @Override public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver o ) { return g.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, o ); }
}
