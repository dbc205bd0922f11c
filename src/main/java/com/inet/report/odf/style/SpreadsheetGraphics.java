/*
 * Turns Graphics2D drawing calls into ODS drawing elements appended to one GroupShape instead of
 * painting pixels. draw and fill go through drawShape, which resolves a cached graphic style from
 * the current stroke, color or paint. It then applies the current transform followed by a fixed
 * offset derived from the group's column and row, and picks an element type from the shape's
 * geometry class. Text becomes text boxes with cached paragraph and text styles, and every image
 * call ends in drawRaster with PNG bytes. Graphics objects from create share the group, archive
 * and offset, so all their output lands in the same group.
 */
package com.inet.report.odf.style;

import com.inet.report.BaseGraphics;
import com.inet.report.PictureHelper;
import com.inet.report.biff.ImageUtils;
import com.inet.report.image.PngConverter;
import com.inet.report.odf.util.OdfUnits;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Java-Graphics2D compatible API for the report-Page-Graphics.
 */
class SpreadsheetGraphics extends BaseGraphics implements Cloneable {

    /**
     * Type of drawing that is performed on a path.
     */
    enum DrawOperation {

        /**
         * A line.
         */
        DRAW,

        /**
         * A filled area.
         */
        FILL,

        /**
         * A bitmap image.
         */
        DRAW_IMAGE,

        /**
         * Text.
         */
        WRITE_TEXT;
    }

    /**
     * Receives every element drawn through this object and through any copy made by create.
     */
    private GroupShape group;

    private OdsArchive archive;

    /**
     * A translation applied after the user transform on every draw call, shifting user coordinates
     * to the group's position.
     */
    private AffineTransform offset;

    /**
     * @param archive the archive that created this graphics object
     * @param group the group that receives the graphics content
     */
    SpreadsheetGraphics( OdsArchive archive, GroupShape group ) {
        this.archive = archive;
        this.group = group;
        // Computed once, so later changes to the group's column or row do not move shapes drawn
        // afterwards.
        offset = AffineTransform.getTranslateInstance( OdfUnits.divideByFifteen( group.getColumn() ),
            OdfUnits.divideByFifteen( group.getRow() ) );
    }

    @Override
    public Graphics create() {
        try {
            // The explicit assignments make the copy share this group, archive and offset; the
            // base clip is carried over as well.
            SpreadsheetGraphics clone = (SpreadsheetGraphics)this.clone();
            clone.group = group;
            clone.archive = archive;
            clone.offset = offset;
            clone.setBaseClip(getBaseClip());
            return clone;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, carrying only the original exception's text.
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public void dispose() {}

    private void drawShape( Shape drawingShape, DrawOperation drawOperation ) {
        // The style is resolved from the untransformed shape, so a radial gradient uses the bounds
        // in user space.
        GraphicStyle graphicStyle = resolvePaint( drawingShape, drawOperation );

        AffineTransform t = getTransform();
        // preConcatenate changes t in place so the offset applies after the user transform.
        // Example: user translate(5,0) followed by offset translate(20,10) maps the point (0,0) to
        // (25,10).
        t.preConcatenate( offset );

        // With an identity transform, the instanceof checks below see the caller's own shape
        // class; otherwise they see whatever createTransformedShape returns.
        if( !t.isIdentity() ) {
            drawingShape = t.createTransformedShape( drawingShape );
        }
        Rectangle2D bounds = drawingShape.getBounds2D();
        // The checks run in the order line, rectangle, rounded rectangle, ellipse; anything else,
        // such as an Arc2D, Polygon or GeneralPath, becomes a PathShape built from its path
        // iterator.
        if( drawingShape instanceof Line2D ) {
            Line2D line = (Line2D)drawingShape;
            group.addChild( new LineElement( archive, graphicStyle, line, bounds, null ) );
        } else if( drawingShape instanceof Rectangle2D ) {
            Rectangle2D rect = (Rectangle2D)drawingShape;
            group.addChild( new RectShape( archive, graphicStyle, rect, bounds, null ) );
        } else if( drawingShape instanceof RoundRectangle2D ) {
            RoundRectangle2D rect = (RoundRectangle2D)drawingShape;
            group.addChild( new RoundRectShape( archive, graphicStyle, rect, bounds, null ) );
        } else if( drawingShape instanceof Ellipse2D ) {
            Ellipse2D ellipse = (Ellipse2D)drawingShape;
            group.addChild( new EllipseShape( archive, graphicStyle, ellipse, bounds, null ) );
        } else {
            PathIterator pathIterator = drawingShape.getPathIterator( null );
            boolean fill = false;
            // Only the path element carries a fill flag; the element types above receive no
            // draw-or-fill distinction here.
            if( drawOperation == DrawOperation.FILL ) {
                fill = true;
            }
            group.addChild( new PathShape( archive, graphicStyle, pathIterator, bounds, null, fill ) );
        }
    }

    /**
     * Get the style of the path or text to draw.
     * @param path the path to draw, only required for a gradient paint
     * @param operation a line, a filled area or a text?
     * @return the graphics style of the path or text
     */
    private GraphicStyle resolvePaint( Shape path, DrawOperation operation ) {
        // Each branch asks the archive for a style, and the result always goes through
        // cacheGraphicStyle.
        GraphicStyle graphicStyle = null;
        if( operation == DrawOperation.DRAW ) {
            // The cast requires the current stroke to be a BasicStroke; any other Stroke throws
            // ClassCastException.
            BasicStroke stroke = (BasicStroke)getStroke();

            int rgb = OdfUnits.toRgbInt( getColor() );
            graphicStyle = archive.graphicStyle( stroke.getLineWidth(), rgb );

        } else if( operation == DrawOperation.WRITE_TEXT ) {
            int rgb = OdfUnits.toRgbInt( getColor() );
            graphicStyle = archive.textGraphicStyle( rgb );

        } else if( operation == DrawOperation.FILL ) {
            Paint paint = getPaint();

            if( paint instanceof Color ) {
                int rgb = OdfUnits.toRgbInt( getColor() );
                graphicStyle = archive.solidFillStyle( rgb );

            } else if( paint instanceof GradientPaint || paint instanceof LinearGradientPaint ) {

                // Gradient and texture definitions are cached as generic styles, and the fill
                // style refers to them by name.
                LinearGradientStyle gradient = archive.linearGradient( paint );
                GenericStyle style = archive.cacheGenericStyle( gradient );
                graphicStyle = archive.gradientFillStyle( style.getName() );

            } else if( paint instanceof RadialGradientPaint ) {

                // Only radial gradients need shape bounds; text and images pass a null path but
                // never reach this branch.
                Rectangle2D bounds = path.getBounds2D();
                RadialGradientStyle radial = archive.radialGradient( (RadialGradientPaint)paint, bounds );
                GenericStyle style = archive.cacheGenericStyle( radial );
                graphicStyle = archive.gradientFillStyle( style.getName() );

            } else if( paint instanceof TexturePaint ) {
                ImageFill fill = archive.imageFill( (TexturePaint)paint );
                GenericStyle style = archive.cacheGenericStyle( fill );
                graphicStyle = archive.bitmapFillStyle( style.getName() );

            } else {
                // Any other Paint type aborts the whole fill call with an exception.
                throw new UnsupportedOperationException( "Paint " + paint + " is not implemented!" );
            }
        } else if( operation == DrawOperation.DRAW_IMAGE ) {
            graphicStyle = archive.imageFillStyle();
        }
        return archive.cacheGraphicStyle( graphicStyle );
    }

    @Override
    public void draw( Shape drawingShape ) {
        drawShape( drawingShape, DrawOperation.DRAW );
    }

    @Override
    public void fill( Shape drawingShape ) {
        drawShape( drawingShape, DrawOperation.FILL );
    }

    /**
     * Builds a text box from cached paragraph and text styles, estimated bounds in user space, and
     * the combined transform.
     */
    private void drawText( String textToDraw, float xpos, float ypos ) {
        ParagraphStyle paragraphStyle = createStyleRef();

        GraphicStyle graphicStyle = resolvePaint( null, DrawOperation.WRITE_TEXT );

        Rectangle2D bounds = measureText( getFont(), textToDraw, xpos, ypos );

        AffineTransform t = getTransform();
        t.preConcatenate( offset );

        TextStyle2 textStyle = createTextStyle( t );
        TextBoxElement textBox = archive.createTextBox( graphicStyle, paragraphStyle.getName(),
            textStyle.getName(), textToDraw, bounds, t );
        group.addChild( textBox );
    }

    @Override
    public void drawString( String textToDraw, float xpos, float ypos ) {
        drawText( textToDraw, xpos, ypos );
    }

    @Override
    public void drawString( String string, int x, int y ) {
        drawString( string, (float)x, (float)y );
    }

    @Override
    public void drawString( java.text.AttributedCharacterIterator iterator, float x, float y ) {
        // The int overload delegates here, so attributed text is rejected in both forms.
        throw new IllegalArgumentException( "Currently not supported!" );
    }

    @Override
    public void drawString( java.text.AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    private Rectangle2D measureText( Font font, String string, float x, float y ) {
        FontMetrics fontMetrics = getFontMetrics( font );
        // Width is the metric width plus 10%, height is the font size, and y is treated as the
        // baseline. Example: size 10, y 50 and a metric width of 40 give a rectangle at (x, 41)
        // that is 44 wide and 10 high.
        float fontExtent = fontMetrics.stringWidth( string ) * 1.1f;
        float heigth = font.getSize2D();
        return new Rectangle2D.Float( x, y - heigth + 1, fontExtent, heigth );
    }

    private TextStyle2 createTextStyle( AffineTransform t ) {
        Font font = getFont();
        Color color = getColor();
        boolean underline = false;
        boolean strikethrough = false;
        Map<?, ?> attributes = font.getAttributes();
        // Only the exact UNDERLINE_ON and STRIKETHROUGH_ON values switch these flags on.
        if( TextAttribute.UNDERLINE_ON.equals( attributes.get( TextAttribute.UNDERLINE ) ) ) {
            underline = true;
        }
        if( TextAttribute.STRIKETHROUGH_ON.equals( attributes.get( TextAttribute.STRIKETHROUGH ) ) ) {
            strikethrough = true;
        }
        // The smaller of the two scale factors sizes the font. Example: scales 2 and 0.5 turn a 12
        // pt font into 6 before unit conversion.
        float fontSizeFactor = (float)Math.min( t.getScaleX(), t.getScaleY() );
        TextStyle2 textStyle = archive.textStyle( font.getName(), OdfUnits.fifteenthsToTwentieths( font.getSize2D()
            * fontSizeFactor ), OdfUnits.toRgbInt( color ), font.isBold(), font.isItalic(), underline, strikethrough );
        return archive.cacheTextStyle( textStyle );
    }

    private ParagraphStyle createStyleRef() {
        ParagraphStyle paragraphStyle = archive.paragraphStyle();
        return archive.cacheParagraphStyle( paragraphStyle );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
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
    public void drawRect( int x, int y, int width, int height ) {
        draw( new Rectangle2D.Float( x, y, width, height ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Float( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // Drawn arcs stay open; the filled variant below uses PIE so the area closes to the
        // center.
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * The arrays must hold at least nPoints entries, or indexing throws.
     */
    private static Polygon toPolygon( int xPoints[], int yPoints[], int nPoints ) {
        Polygon polygon = new Polygon();
        for( int i = 0; i < nPoints; i++ ) {
            polygon.addPoint( xPoints[i], yPoints[i] );
        }
        return polygon;
    }

    @Override
    public void drawPolygon( int xPoints[], int yPoints[], int nPoints ) {
        draw( toPolygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( int xPoints[], int yPoints[], int nPoints ) {
        fill( toPolygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void drawPolyline( int xPoints[], int yPoints[], int nPoints ) {
        // Fewer than two points draw nothing, while drawPolygon has no such guard.
        if( nPoints < 2 ) {
            return;
        }

        GeneralPath polyline = new GeneralPath();

        polyline.moveTo( xPoints[0], yPoints[0] );

        for( int i = 1; i < nPoints; i++ ) {
            polyline.lineTo( xPoints[i], yPoints[i] );
        }

        @SuppressWarnings("unused")
        Shape polylineShape = (Shape)polyline.clone();
        draw( polyline );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * Nothing is emitted on a transform change; each draw call reads the transform through
     * getTransform.
     */
    @Override
    protected void onSetTransform( AffineTransform transform ) {
        // set properties only
    }

    @Override
    protected void onTransform( AffineTransform transform ) {
        // set properties only
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // Glyphs become filled outline paths, not text boxes, so they use the current fill paint.
        fill( g.getOutline( x, y ) );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        throw new IllegalArgumentException( "Currently not supported!" );
    }

    boolean drawRaster( byte[] imageData, int x, int y, int width, int height, Color bgcolor,
                               ImageObserver observer ) {
        // The background is drawn first as a separate filled rectangle, and the previous color is
        // restored afterwards.
        if( bgcolor != null ) {
            // fill the background color below the image
            Color prev = getColor();
            setColor( bgcolor );
            fillRect( x, y, width, height );
            setColor( prev );
        }

        ParagraphStyle paragraphStyle = createStyleRef();

        GraphicStyle graphicStyle = resolvePaint( null, DrawOperation.DRAW_IMAGE );
        Rectangle bounds = new Rectangle( x, y, width, height );

        AffineTransform t = getTransform();
        t.preConcatenate( offset );

        // The image element gets the untransformed rectangle plus the transform, which already
        // includes the offset.
        ImageElement imageElement = archive.createImageElement( graphicStyle, paragraphStyle.getName(),
                                                    imageData, bounds, t, null );
        group.addChild( imageElement );
        // Returns false on every call.
        return false;
    }

    boolean drawScaledImage( java.awt.Image img, int x, int y, int width, int height, Color bgcolor,
                                    ImageObserver observer ) {
        return drawRaster( PngConverter.toPngBytes( img ), x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, int x, int y, int width, int height,
                                     ImageObserver imageObserv ) {
        return drawScaledImage( paramImage, x, y, width, height, null, imageObserv );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, int x, int y, int width, int height,
                                     Color bgcolor, ImageObserver imageObserv ) {
        return drawScaledImage( paramImage, x, y, width, height, bgcolor, imageObserv );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, int x, int y, Color bgcolor, ImageObserver imageObserv ) {
        return drawImage( paramImage, x, y, paramImage.getWidth( ImageUtils.trackerHost ),
            paramImage.getHeight( ImageUtils.trackerHost ), bgcolor, imageObserv );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                                     int sx2, int sy2, Color bgcolor, ImageObserver imageObserv ) {
        // The last two crop arguments are the distances from sx2 and sy2 to the right and bottom
        // edges. Example: a 100x80 image with source (10,5)-(60,45) passes 10, 5, 40, 35, then
        // draws into dx2-dx1 by dy2-dy1.
        java.awt.Image cropped = PictureHelper.cropImage( paramImage, sx1, sy1,
            paramImage.getWidth( ImageUtils.trackerHost ) - sx2,
            paramImage.getHeight( ImageUtils.trackerHost ) - sy2 );
        return drawImage( cropped, dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor, imageObserv );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                                     int sx2, int sy2, ImageObserver imageObserv ) {
        return drawImage( paramImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, imageObserv );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, AffineTransform xform, ImageObserver obs ) {
        // The image transform is combined with the current one only for this call; the previous
        // transform is set back afterwards.
        AffineTransform oldTransform = getTransform();
        transform( xform );
        boolean drawImage = drawImage( paramImage, 0, 0, obs );
        setTransform( oldTransform );
        return drawImage;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // The image is PNG-encoded and placed at its own pixel size.
        drawRaster( PngConverter.encodePng( img ), x, y, img.getWidth(), img.getHeight(),
                            null, null );
    }

    @Override
    public boolean drawImage( java.awt.Image paramImage, int x, int y, ImageObserver imageObserv ) {
        return drawImage( paramImage, x, y, paramImage.getWidth( ImageUtils.trackerHost ),
            paramImage.getHeight( ImageUtils.trackerHost ), imageObserv );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // Same pattern as the AffineTransform overload of drawImage: combine, draw at the origin,
        // then restore.
        AffineTransform oldTransform = getTransform();
        transform( xform );
        drawRaster( PngConverter.encodePng( img ), 0, 0, img.getWidth(), img.getHeight(), null, null );
        setTransform( oldTransform );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    /**
     * Returns the group that collects everything drawn.
     */
    GroupShape getPage() {
        return group;
    }
}
