/*
 * Implements Graphics drawing calls by writing SVG elements through SvgExport into a private
 * buffer. The buffer opens with a group that carries a scale transform. dispose closes that group
 * and copies the buffer to the output once. Outlines are turned into filled areas with the current
 * stroke. Filled shapes get the current transform and clip applied to their geometry. Text and
 * images are written inside their own transform group, and images are first converted to PNG
 * bytes. Transform changes write nothing when they happen; each drawing call reads the transform
 * itself.
 */
package com.inet.report;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.image.PngConverter;
import com.inet.report.svg.SvgExport;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

class StreamGraphics extends BaseGraphics
{

    /**
     * Collects every element until dispose; output receives nothing before then.
     */
    private OutputBuffer buffer;

    private OutputBuffer output;

    private Area clipArea;

    /**
     * Keeps a second dispose from closing the group again or copying the buffer twice.
     */
    private boolean disposed;

    public StreamGraphics( OutputBuffer output )
    {
        this( output, null );
    }

    public StreamGraphics( OutputBuffer output, AffineTransform scale )
    {
        super();
        this.output = output;
        this.buffer = new OutputBuffer();
        if( scale == null )
        {
            // Without a given transform, coordinates are scaled by 15 on both axes.
            scale = AffineTransform.getScaleInstance( 15, 15 );
        }
        SvgExport.writeGroupTransform( buffer, scale );
    }

    /**
     * Nothing is written when the transform changes, because each drawing call writes or applies
     * the current transform itself.
     */
    @Override
    protected void onSetTransform( AffineTransform transform )
    {
    }

    @Override
    protected void onTransform( AffineTransform transform )
    {
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        unsupported( "copyArea(int,int,int,int,int,int)" );
    }

    @Override
    public Graphics create()
    {
        unsupported( "create()" );
        return this;
    }

    @Override
    public void dispose()
    {
        if( !disposed )
        {
            disposed = true;
            SvgExport.writeGroupEnd( buffer );
            output.write( buffer.toByteArray() );
        }
    }

    @Override
    public void draw( Shape shape )
    {
        // The outline of the stroked shape is filled, so lines come out as filled paths in the
        // current paint.
        Stroke stroke = getStroke();
        shape = stroke.createStrokedShape( shape );
        fill( shape );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        draw( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        Shape shape = g.getOutline();
        // The glyph outline is moved to x and y; fill then applies the current transform and clip.
        shape = AffineTransform.getTranslateInstance( x, y ).createTransformedShape( shape );
        fill( shape );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        // The image is drawn as it is, and op is not applied.
        drawImage( img, x, y, null );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        int width = img.getWidth( null );
        int height = img.getHeight( null );

        // A width or height of -1 means the size is not known yet, so nothing is written and false
        // is returned.
        if( width == -1 || height == -1 )
        {
            return false;
        }

        byte[] imageBytes = null;
        String imageBuffer = null;
        try
        {
            imageBytes = PngConverter.renderToPngBytes( img, width, height, obs );
        }
        catch( Throwable e )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( e );
            }
        }

        AffineTransform as = getTransform();
        // The image transform is applied after the current transform, and the image is written at
        // 0,0 in its own size inside that group.
        as.concatenate( xform );
        SvgExport.writeGroupTransform( buffer, as );
        SvgExport.writeImage( buffer, imageBytes, imageBuffer, 0, 0, width, height );
        SvgExport.writeGroupEnd( buffer );

        if( imageBytes != null )
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
        // The background colour is ignored by every drawImage variant here.
        int width = img.getWidth( observer );
        int height = img.getHeight( observer );
        return drawScaledImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        int width = img.getWidth( observer );
        int height = img.getHeight( observer );
        return drawScaledImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        return drawScaledImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        return drawScaledImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer )
    {
        return drawImageRegion( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer )
    {
        return drawImageRegion( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    private boolean drawImageRegion( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer )
    {
        // The source size does not depend on corner order; an empty source rectangle counts as
        // drawn without writing anything.
        int width = Math.abs( sx2 - sx1 );
        int height = Math.abs( sy2 - sy1 );
        if( width == 0 || height == 0 )
        {
            return true;
        }
        // The source rectangle is copied in destination orientation, then placed in the destination rectangle.
        BufferedImage part = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics g = part.createGraphics();
        boolean done;
        try
        {
            // When a destination corner pair is reversed, the copy is drawn from far edge to near
            // edge, so the part is mirrored. For example, dx1 10 and dx2 0 with sx 0 to 4 mirror
            // the four source columns, and the part is then placed at x 0 with width 10.
            done = g.drawImage( img, dx1 <= dx2 ? 0 : width, dy1 <= dy2 ? 0 : height, dx1 <= dx2 ? width : 0,
                    dy1 <= dy2 ? height : 0, sx1, sy1, sx2, sy2, observer );
        }
        finally
        {
            g.dispose();
        }
        // The result is true only when both the copy into the part and its output succeeded.
        return drawScaledImage( part, Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ) ) && done;
    }

    private boolean drawScaledImage( Image image, int x, int y, int width, int height )
    {
        if( width == -1 || height == -1 )
        {
            return false;
        }

        byte[] imageBytes = null;
        String imageBuffer = null;
        try
        {
            imageBytes = PngConverter.renderToPngBytes( image, width, height, null );
        }
        catch( Throwable e )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( e );
            }
        }

        // Unlike the transform overload, the current transform is used unchanged and the image is
        // written at x, y in the given size.
        SvgExport.writeGroupTransform( buffer, getTransformRef() );
        SvgExport.writeImage( buffer, imageBytes, imageBuffer, x, y, width, height );
        SvgExport.writeGroupEnd( buffer );

        if( imageBytes != null )
        {
            return true;
        }

        return false;
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        draw( new Line2D.Double( x1, y1, x2, y2 ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        // Needs at least one point, and the path is left open, unlike drawPolygon.
        GeneralPath path = new GeneralPath();
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ )
        {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        draw( path );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        RenderedImage ri = img.createDefaultRendering();
        drawRenderedImage( ri, xform );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        // The raster is copied into an ARGB image of the same size and drawn through the transform
        // overload.
        BufferedImage buffImg = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        Raster data = img.getData();
        buffImg.setData( data );
        drawImage( buffImg, xform, null );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        draw( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        drawString( toText( iterator ), x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( toText( iterator ), x, y );
    }

    /**
     * Collects the characters of the iterator into a string.
     * 
     * @param iterator the text to read
     * @return the text of the iterator
     */
    private static String toText( AttributedCharacterIterator iterator )
    {
        // Only the characters are kept; the text is drawn with the current font and colour rather
        // than the iterator's attributes.
        StringBuilder text = new StringBuilder();
        for( char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next() )
        {
            text.append( c );
        }
        return text.toString();
    }

    @Override
    public void drawString( String str, float x, float y )
    {
        Font font = getFont();
        AffineTransform as = getTransform();
        // The text is placed at 0,0 inside a group whose transform includes the offset, and it
        // uses getColor rather than the current paint.
        as.translate( x, y );
        SvgExport.writeGroupTransform( buffer, as );
        SvgExport.writeTextFont( buffer, str, 0, 0, 0, font, ColorUtils.toPackedColor( getColor() ) );
        SvgExport.writeGroupEnd( buffer );
    }

    @Override
    public void drawString( String str, int x, int y )
    {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void fill( Shape shape )
    {
        // The shape is transformed into device space and cut to the effective clip. Areas that end
        // up empty write no path.
        Area a = new Area( shape );
        a.transform( getTransformRef() );
        Area clip = new Area( getEffectiveClip() );
        if( clip != null )
        {
            a.intersect( clip );
        }
        if( !a.isEmpty() )
        {
            SvgExport.writePath( buffer, a.getPathIterator( null ), getPaint(), null );
        }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // PIE closure fills the wedge to the centre, while drawArc uses an open arc.
        fill( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        fill( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void setPaint( Paint paint )
    {
        // Only Color and GradientPaint are stored; any other paint leaves the current paint
        // unchanged.
        if( paint instanceof Color || paint instanceof GradientPaint )
        {
            super.setPaint( paint );
        }
        else
        {
            unsupported( "Paint other than Color or Gradient Paint" );
        }
    }
}
