/*
 * Draws a raster image placed by an affine transform. When a stroke paint is set, a rectangular
 * border is drawn first. The image is drawn into the unit square, so the transform alone sets its
 * position, size and rotation on the page.
 */
package com.inet.docx.view.render;

import com.inet.cache.image.SerializableImage;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

public class RenderImage extends RenderBaseObject {
    
    private final AffineTransform transform;

    public AffineTransform getTransform(  ) {
        return transform;
    }

    public SerializableImage getImage() {
        return image;
    }

    private final SerializableImage image;

    private final Paint strokePaint;
    private final BasicStroke stroke;

    public RenderImage( @Nonnull AffineTransform transform, @Nonnull SerializableImage image, Paint strokePaint, BasicStroke stroke ) {
        this.transform = transform;
        this.image = image;
        this.strokePaint = strokePaint;
        this.stroke = stroke;
    }

    @Override
    public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
        Graphics2D sub = (Graphics2D)graphics.create();

        if( strokePaint != null ) {
            sub.setPaint( strokePaint );
            // A non-null strokePaint requires a non-null stroke here. A zero line width keeps the
            // context's current stroke.
            if( stroke.getLineWidth() > 0.0f ) {
                sub.setStroke( stroke );
            }

            AffineTransform transformForBorder = new AffineTransform( transform );
            double newScaleX = 1 / transform.getScaleX();
            double newScaleY = 1 / transform.getScaleY();

            // Concatenating the inverse scale cancels the transform's x and y scale factors (e.g.
            // 200 times 1/200 gives 1). For a scale-and-translate transform only the translation
            // remains, so the border and its line width are not stretched.
            transformForBorder.concatenate( AffineTransform.getScaleInstance( newScaleX, newScaleY ) );
            sub.transform( transformForBorder );
            // The rectangle starts at minus half the image size and adds one line width to both
            // its width and height.
            sub.draw( new Rectangle2D.Double( -image.getWidth() / 2, -image.getHeight() / 2, image.getWidth() + stroke.getLineWidth(),
                    image.getHeight() + stroke.getLineWidth() ) );

            // A fresh copy drops the border's paint, stroke and transform before the image is
            // drawn.
            sub = (Graphics2D)graphics.create();
        }

        sub.transform( transform );
        // A width and height of 1 fill the unit square, which transform maps to the image's place
        // on the page.
        sub.drawImage( image, 0, 0, 1, 1, null );
        sub.dispose();
    }
}
