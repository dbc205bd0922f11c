package com.inet.report.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Converts {@link java.awt.Image} to PNG data.
 */
public class PngConverter {

	/**
	 * Converts {@link java.awt.Image} to PNG data.
	 * 
	 * @param image image data.
	 * @return PNG data
	 */
	public static byte[] toPngBytes( Image image ) {
		// No observer; the image's own size is used, so no scaling happens.
		ImageObserver observer = null;
		return renderToPngBytes( image, image.getWidth( observer ), image.getHeight( observer ), observer );
	}

	/**
	 * Renders an {@link java.awt.Image} in the specified bounds and converts it to PNG data.
	 * 
	 * @param image image data.
	 * @param destWidth width of output
	 * @param destHeight height of output
	 * @param observer to observe image
	 * @return PNG data
	 */
	public static byte[] renderToPngBytes( java.awt.Image image, int destWidth, int destHeight, ImageObserver observer ) {
		// ImageIO.write needs a RenderedImage, so any other image, or one of another size, is
		// redrawn into a new buffer at the target size.
		if( destHeight != image.getHeight( observer ) || destWidth != image.getWidth( observer ) || !( image instanceof RenderedImage ) ) {
			// ABGR keeps the alpha channel in the PNG.
			BufferedImage renderedImageToDraw = new BufferedImage( destWidth, destHeight, BufferedImage.TYPE_4BYTE_ABGR );
			renderedImageToDraw.getGraphics().drawImage( image, 0, 0, destWidth, destHeight, observer );
			renderedImageToDraw.flush();
			image = renderedImageToDraw;
		}
		return encodePng( (RenderedImage)image );
	}

	/**
	 * Encodes a {@link RenderedImage} as PNG data.
	 * 
	 * @param image image data.
	 * @return PNG data or <code>null</code> if writing failed
	 */
	public static byte[] encodePng( RenderedImage image ) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write( image, "png", out );
		} catch( IOException e ) {
			// An IOException is not rethrown; callers get null.
			return null;
		}
		return out.toByteArray();
	}

}
