/*
 * Draws the Java 2D output for one area of a page into that page's content stream. Every stroke,
 * string and glyph run becomes an outline that is filled, and each image becomes an image object
 * of the page, drawn through a unit-square transform. Before each drawing, applyState hands the
 * current clip, transform and paint to the GraphicsState shared by the area, which writes them
 * into the stream. The root graphics wraps its area in two saved states and a flip to page points,
 * and only its dispose closes them. It must therefore be disposed once, after all copies made by
 * create have finished drawing.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseGraphics;
import com.inet.report.font3.GraphicsState;
import com.inet.report.pdf.objects.ContentStream;
import com.inet.report.pdf.objects.HighlightAnnotation;
import com.inet.report.pdf.objects.PdfImage;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.tagging.tree.StructTreeBuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * A graphics that draws into the content stream of a PDF page. A unit of its user space is 15
 * twips (a pixel at 96 dpi); the origin is the top left corner of its area. Strokes and text are
 * written as filled outlines, images as image objects of the page.
 */
public class GraphicsPDF extends BaseGraphics {

    /**
     * The page that receives the image objects and the annotations.
     */
    private final PdfPage page;

    /**
     * The stream that every graphics of the area writes into; copies made by create share it.
     */
    private final ContentStream cs;

    /** The state that the content stream has, shared by all graphics of the area. */
    private final GraphicsState written;

    /**
     * Gets the stream buffer at the start and the end of the area's output; null when no tagged
     * structure is built.
     */
    private final StructTreeBuilder structTree;

    /**
     * True only for the graphics made by the public constructor, since copies never close the
     * saved states.
     */
    private final boolean root;

    /** Maps the user space without transform to the space of the page. */
    private final AffineTransform device;

    /**
     * Stops a second dispose, which would restore the saved states once too often.
     */
    private boolean disposed;

    /**
     * Creates a graphics for an area of a page.
     * @param page the page
     * @param cs the content stream of the page
     * @param left the left edge of the area in points from the left of the page
     * @param top the top edge of the area in points from the bottom of the page
     * @param width the width of the area in twips
     * @param height the height of the area in twips
     * @param structTree the builder of the tagged structure, or null
     */
    public GraphicsPDF( PdfPage page, ContentStream cs, double left, double top, int width, int height, StructTreeBuilder structTree ) {
        this.page = page;
        this.cs = cs;
        this.structTree = structTree;
        this.root = true;
        // Scales by 0.75 points per user unit and flips y, so user point (100, 40) lands at (left
        // + 75, top - 30) on the page.
        this.device = new AffineTransform( 0.75, 0, 0, -0.75, left, top );
        if( structTree != null ) {
            // Called before any operator of the area is written; dispose calls endGraphics after
            // the last restore, so the pair encloses all of the area's output.
            structTree.addGraphics( cs.getBuffer() );
        }
        // The two saves match the two restores in dispose, and the device transform lies between
        // them, so a restore of the inner level still leaves the flip in effect.
        cs.saveState();
        cs.concatTransform( device );
        cs.saveState();
        GraphicsState start = new GraphicsState();
        // The shared state starts from a default GraphicsState, since nothing has been written for
        // the area yet; every copy uses this same object.
        written = new GraphicsState( page, start, start );
        // Converts twips to user units: a width of 1440 twips gives a clip 96 units wide.
        super.setBaseClip( new Rectangle2D.Double( 0, 0, width / 15.0, height / 15.0 ) );
    }

    private GraphicsPDF( GraphicsPDF parent ) {
        this.page = parent.page;
        this.cs = parent.cs;
        // The copy shares the written state, so what one graphics has written is known to the next
        // one that draws.
        this.written = parent.written;
        this.structTree = parent.structTree;
        this.root = false;
        this.device = parent.device;
    }

    @Override
    public Graphics create() {
        // Every attribute is copied so that the new graphics draws like this one; its transform
        // and clip reach the stream only when it draws.
        GraphicsPDF g = new GraphicsPDF( this );
        g.setBaseClip( getBaseClip() );
        g.setTransform( getTransform() );
        g.setClip( getClip() );
        g.setComposite( getComposite() );
        g.setPaint( getPaint() );
        g.setStroke( getStroke() );
        g.setFont( getFont() );
        g.setBackground( getBackground() );
        g.setRenderingHints( getRenderingHints() );
        return g;
    }

    @Override
    public void dispose() {
        if( root && !disposed ) {
            disposed = true;
            // Restores the inner level and then the outer level saved by the constructor, which
            // also drops the device transform; copies reach this method with root false and write
            // nothing.
            cs.restoreState();
            cs.restoreState();
            if( structTree != null ) {
                structTree.endGraphics( cs.getBuffer() );
            }
        }
    }

    /**
     * Nothing is written here, because applyState passes the transform with each drawing; a
     * transform change with no drawing after it leaves no trace in the stream.
     */
    @Override
    protected void onSetTransform( AffineTransform newTransform ) {
        // the transform is written with the next drawing
    }

    @Override
    protected void onTransform( AffineTransform newTransform ) {
        // the transform is written with the next drawing
    }

    /**
     * Writes the state that a drawing needs: clip, transform and paint.
     * @param transform the transform of the drawing
     * @param shape the shape to draw, in the user space of the transform
     * @return false if nothing is visible
     */
    private boolean applyState( AffineTransform transform, Shape shape ) {
        // A clip with empty bounds, or a transform that collapses the plane (determinant 0, for
        // example a scale by 0), can show nothing, so the drawing is dropped before any operator
        // is written.
        Shape clip = getEffectiveClip();
        if( clip.getBounds2D().isEmpty() || transform.getDeterminant() == 0 ) {
            return false;
        }
        GraphicsState state = new GraphicsState();
        state.setClip( clip );
        state.setTransform( transform );
        state.setPaintAndComposite( getPaint(), getComposite() );
        // Passes the wanted state, the shape and the shape's bounds to the shared state, which
        // writes into the stream what the drawing needs.
        written.applyTo( state, cs, GraphicsState.FLAG_PAINT, shape.getBounds2D(), shape );
        return true;
    }

    @Override
    public void fill( Shape s ) {
        if( applyState( getTransform(), s ) ) {
            // The path is appended only after the state is written, since the clip and transform
            // must come before the path they act on.
            cs.fill( cs.appendPath( s ) );
        }
    }

    @Override
    public void draw( Shape s ) {
        // The width, caps, joins and dashes of the stroke are built into the outline, so a stroke
        // is filled like any other shape and no line settings go into the stream.
        fill( getStroke().createStrokedShape( s ) );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        // An empty string is skipped. Otherwise the glyphs are laid out with the current font and
        // filled as outlines, so no font object is added to the page.
        if( !str.isEmpty() ) {
            drawGlyphVector( getFont().createGlyphVector( getFontRenderContext(), str ), x, y );
        }
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // An empty range is skipped, since TextLayout rejects text of length zero.
        if( iterator.getEndIndex() > iterator.getBeginIndex() ) {
            fill( new TextLayout( iterator, getFontRenderContext() ).getOutline( AffineTransform.getTranslateInstance( x, y ) ) );
        }
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // The outline is placed with its baseline origin at (x, y) and goes through fill, so the
        // clip and transform apply as they do for shapes.
        fill( g.getOutline( x, y ) );
    }

    /**
     * Adds a highlight annotation to the page.
     * @param area the areas to highlight, in user space
     * @param text the text of the annotation
     * @param color the colour of the annotation
     */
    public void addHighlightAnnotation( Rectangle2D[] area, String text, Color color ) {
        // An empty array adds no annotation.
        if( area.length == 0 ) {
            return;
        }
        Rectangle2D[] quads = new Rectangle2D[area.length];
        for( int i = 0; i < area.length; i++ ) {
            // Each rectangle goes through the current transform and then the device transform, and
            // is bounded in page points. With an identity transform, (0, 0, 100, 20) becomes the
            // rectangle from (left, top - 15) to (left + 75, top). A rotated rectangle gives its
            // upright bounds.
            quads[i] = device.createTransformedShape( getTransform().createTransformedShape( area[i] ) ).getBounds2D();
        }
        HighlightAnnotation annotation = new HighlightAnnotation( page.getDocument(), quads );
        // A null text is stored as an empty one.
        annotation.setText( text == null ? "" : text );
        annotation.setColor( color );
        page.addAnnotation( annotation );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        unsupported( "copyArea" );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Float( x, y, width, height ) );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( polygon( xPoints, yPoints, nPoints, false ) );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( polygon( xPoints, yPoints, nPoints, true ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( polygon( xPoints, yPoints, nPoints, true ) );
    }

    /**
     * Builds the path from the first nPoints entries of both arrays, which must each hold at least
     * that many. With nPoints 0 the path stays empty and is not closed.
     */
    private static Path2D polygon( int[] xPoints, int[] yPoints, int nPoints, boolean close ) {
        Path2D path = new Path2D.Float();
        for( int i = 0; i < nPoints; i++ ) {
            if( i == 0 ) {
                path.moveTo( xPoints[i], yPoints[i] );
            } else {
                path.lineTo( xPoints[i], yPoints[i] );
            }
        }
        if( close && nPoints > 0 ) {
            path.closePath();
        }
        return path;
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver observer ) {
        // A width or height that is not known yet, for example while the image is still loading,
        // is reported as not drawn.
        int w = img.getWidth( observer );
        int h = img.getHeight( observer );
        if( w <= 0 || h <= 0 ) {
            return false;
        }
        AffineTransform at = new AffineTransform( getTransform() );
        if( xform != null ) {
            at.concatenate( xform );
        }
        // Maps the unit square that PDF images fill onto the image's pixel rectangle, upside down.
        // For a 200 x 100 image, unit point (0, 1) goes to pixel (0, 0) and (1, 0) goes to (200,
        // 100), so the top row ends up on top after the device flip.
        at.translate( 0, h );
        at.scale( w, -h );
        // The unit square is the shape whose bounds go to applyState; an image that is fully
        // clipped still returns true, without writing anything.
        if( applyState( at, new Rectangle2D.Float( 0, 0, 1, 1 ) ) ) {
            // Each call adds its own image object to the page and draws it by its key.
            PdfImage image = new PdfImage( page.getDocument(), img );
            page.addXObject( image );
            cs.drawXObject( image.getKey() );
        }
        return true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawImage( img, AffineTransform.getTranslateInstance( x, y ), observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImage( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        int w = img.getWidth( observer );
        int h = img.getHeight( observer );
        if( w <= 0 || h <= 0 ) {
            return false;
        }
        // The background fills the target rectangle in the given colour, and the old paint is put
        // back so later drawings are not affected.
        if( bgcolor != null ) {
            java.awt.Paint paint = getPaint();
            setPaint( bgcolor );
            fillRect( x, y, width, height );
            setPaint( paint );
        }
        AffineTransform at = AffineTransform.getTranslateInstance( x, y );
        // Scales the natural size to the target: a 50 x 25 image drawn into 100 x 100 is scaled by
        // 2 and by 4.
        at.scale( width / (double)w, height / (double)h );
        return drawImage( img, at, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        // An empty or reversed source rectangle draws nothing.
        if( sx2 <= sx1 || sy2 <= sy1 ) {
            return false;
        }
        // The source part is copied into its own ARGB image of the source size and then stretched
        // onto the destination. A destination given right to left gives a negative scale, which
        // mirrors the copy.
        BufferedImage part = new BufferedImage( sx2 - sx1, sy2 - sy1, BufferedImage.TYPE_INT_ARGB );
        Graphics g = part.getGraphics();
        g.drawImage( img, 0, 0, sx2 - sx1, sy2 - sy1, sx1, sy1, sx2, sy2, observer );
        g.dispose();
        return drawImage( part, dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor, observer );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // Without an operation the image is drawn as it is; otherwise the filter writes into a new
        // image.
        drawImage( op == null ? img : op.filter( img, null ), x, y, null );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // A null transform is accepted, since drawImage then uses the current transform alone.
        drawImage( PdfImage.toBufferedImage( img ), xform, null );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        // The default rendering is made into a raster and drawn like a rendered image.
        drawRenderedImage( img.createDefaultRendering(), xform );
    }
}
