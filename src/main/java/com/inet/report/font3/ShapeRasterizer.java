package com.inet.report.font3;

import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfImage;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.TilingPattern;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * This class is used to generate a pattern for the rasterization of shapes and later
 * use this pattern to fill in the shapes.
 *
 */
public class ShapeRasterizer
{

    /**
     * This paint is drawn into a raster image and is never written as vector data.
     */
    private Paint fillPaint;
    private PdfPage imageRegistry;
    private PdfDocumentContext context;

    /**
     * Constructor
     *
     * @param paint the paint which should be rasterized
     * @param imageRegistry the page resource where the resuting pattern should be stored
     * @param context the context to use
     */
    public ShapeRasterizer( Paint paint, PdfPage imageRegistry, PdfDocumentContext context )
    {
        fillPaint = paint;
        this.imageRegistry = imageRegistry;
        this.context = context;
    }

    /**
     * Create a pattern for the specified paint which is identical with the specified shape
     *
     * @param bounds the area to scan for
     * @param transformation the transformation matrix to apply before scanning
     * @param shape the shape to be filled
     * @return the name of the pattern
     */
    public String rasterize( Rectangle2D bounds, AffineTransform transformation, Shape shape )
    {
        // Returns null for missing bounds; the caller then leaves the current fill unchanged.
        if( bounds == null )
        {
            return null;
        }
        Point2D origin = transformation.transform( new Point2D.Double( 0, 0 ), null );
        Point2D posX = transformation.transform( new Point2D.Double( 1, 0 ), null );
        Point2D posY = transformation.transform( new Point2D.Double( 0, 1 ), null );
        // The scale factors are the lengths of the transformed unit vectors. Translation cancels
        // out and rotation does not change them; for example, scale(2, 3) gives factorX 2 and
        // factorY 3.
        double factorY = origin.distance( posY );
        double factorX = origin.distance( posX );

        AffineTransform scaleTransform = new AffineTransform( factorX, 0, 0, factorY, 0, 0 );
        Shape scaledShaped = scaleTransform.createTransformedShape( bounds );
        Rectangle2D scaledBounds = scaledShaped.getBounds2D();
        double destWidth = scaledBounds.getWidth();
        double destHeight = scaledBounds.getHeight();
        // we scale down the image so it does at max use this pixels
        long maxPixel = 500*500;
        double size = destWidth * destHeight;
        if (size > maxPixel)
        {
            // For example, a 1000x1000 area gives a factor of sqrt(250000 / 1000000) = 0.5, which
            // yields 500x500 pixels.
            double factor = StrictMath.sqrt(maxPixel / destWidth / destHeight);
            scaleTransform.scale(factor, factor);
            scaledShaped = scaleTransform.createTransformedShape( bounds );
            scaledBounds = scaledShaped.getBounds2D();
            destWidth = scaledBounds.getWidth();
            destHeight = scaledBounds.getHeight();
            // The factors shrink too, so that the image transform below stretches the smaller
            // image back to the full area.
            factorX *= factor;
            factorY *= factor;
        }
        // BufferedImage rejects zero dimensions, so each side is at least 1 pixel even when the
        // area is narrower than one pixel.
        BufferedImage image = new BufferedImage( Math.max( 1, (int)destWidth ), Math.max( 1, (int)destHeight ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2 = image.createGraphics();
        g2.setPaint( fillPaint );

        // scale to a minimum of 1px
        double scaleTo = StrictMath.max(StrictMath.max(1, 1 / destWidth), StrictMath.max(1, 1 / destHeight));
        scaleTransform.scale(scaleTo, scaleTo);
        g2.transform(scaleTransform);
        // Moves the top-left corner of the bounds to pixel (0, 0).
        g2.translate( -bounds.getX(), -bounds.getY() );

        fillShape( bounds, shape, g2 );
        g2.dispose();

        PdfImage rasterImage = new PdfImage( context, (Image)image );
        imageRegistry.addXObject( rasterImage );

        AffineTransform imageTransform = new AffineTransform( transformation );
        // The 1 / factor scaling undoes the raster scaling, so one image pixel covers the right
        // area in user space.
        imageTransform.translate( bounds.getX(), bounds.getY() );
        // flip vertically since the image rows run from top to bottom
        imageTransform.scale( 1 / factorX, -1 / factorY );

        // The tile uses the unrounded destination size, not the integer image size.
        TilingPattern pattern = new TilingPattern( context, rasterImage, destWidth, destHeight, imageTransform );
        return imageRegistry.addPattern( pattern );
    }

    /**
     * When no shape is given, the whole bounds rectangle is filled.
     */
    private void fillShape( Rectangle2D bounds, Shape shape, Graphics2D g2 )
    {
        if( shape != null )
        {
            g2.fill( shape );
        }
        else
        {
            g2.fill( bounds );
        }
    }

}
