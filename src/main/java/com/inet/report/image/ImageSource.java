package com.inet.report.image;

import com.inet.report.ReportAnnotation;

import java.awt.Image;

/**
 * Describes an image by size, transparency and scalability, and yields it at a target size.
 */
@ReportAnnotation
public interface ImageSource {

	/**
	 * Width of the image.
	 *
	 * @return the width of the image.
	 */
	int getWidth();

	/**
	 * Height of the image.
	 *
	 * @return the height of the image.
	 */
	int getHeight();

	boolean isTransparent();

	boolean isScalable();

	Image getImage2( int destWidth, int destHeight );

}
