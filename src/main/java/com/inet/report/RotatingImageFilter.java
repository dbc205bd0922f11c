package com.inet.report;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * <code>RotatingImageFilter</code> is an image transformation for
 * rotation of an <code>Image</code> by the requested angle.
 *
 */
public class RotatingImageFilter extends ImageFilter {

	/**
	 * Output dimensions from setDimensions, already swapped for 90 and 270. The 180 and 270
	 * offsets depend on them, so setDimensions must arrive before setPixels.
	 */
	int	width;
	int	height;
	int	rotationAngle;

	/*
	 * Constructs a rotating image filter for a particular rotation
	 * angle.
	 *
	 * @param rotationAngle the requested rotation of the
	 * 	  <code>Image</code>
	 */
	RotatingImageFilter(int rotationAngle)
	{
		this.rotationAngle = rotationAngle;
	}


	/*
	 * Sends the rotated <code>Image</code> data for the specified rectangle
	 * of pixel data from this <code>ImageFilter</code> to this
	 * <code>ImageFilter</code>'s {@link ImageConsumer ImageConsumer}.
	 *
	 * @param x the x coordinate of the rectangle of data
	 * @param y the y coordinate of the rectangle of data
	 * @param w the width of the rectangle of data
	 * @param h the height of the rectangle of data
	 * @param model the specified <code>ColorModel</code>
	 * @param pixels the array of pixel values
	 * @param off the offset into the <code>pixels</code> array
	 * @param scansize the scan size of the image
	 * @see ColorModel
	 */
	@Override
	public void setPixels(int x, int y, int w, int h,
			      ColorModel model, int[] pixels, int off, int scansize)
	{
		// Holds the block rotated; with w=4 and h=2 it has 8 entries.
		int newpixels[] = new int[w*h];

		switch(rotationAngle) {
		case 90:
			for(int yloc=0; yloc<h; yloc++) {
				for(int xloc=0; xloc<w; xloc++) {
					// With w=3 and h=2, source index off+2 (row 0, last column) goes to target
					// index 0.
					newpixels[(xloc*h)+yloc] =
						pixels[off+(scansize*yloc)+w-xloc-1];
				}
			}
			// The rotated block is placed at (y, x) with width and height swapped and a scan size
			// of h.
			consumer.setPixels(y, x, h, w, model, newpixels, 0, h);
			break;

		case 180:
			for(int yloc=0; yloc<h; yloc++) {
				for(int xloc=0; xloc<w; xloc++) {
					newpixels[((h-yloc-1)*w)+xloc] =
						pixels[off+(scansize*yloc)+w-xloc-1];
				}
			}
			int imageYLoc = height-y-h;
			consumer.setPixels(x, imageYLoc, w, h, model, newpixels, 0, w);
			break;

		case 270:
			for(int yloc=0; yloc<h; yloc++) {
				for(int xloc=0; xloc<w; xloc++) {
					newpixels[(xloc*h)+h-yloc-1] =
						pixels[off+(scansize*yloc)+xloc];
				}
			}
			// The width here is the source height. For a source height of 10 and a block at y=2
			// with h=3, the target x is 5.
			int imageXLoc = width-y-h;
			consumer.setPixels(imageXLoc, x, h, w, model, newpixels, 0, h);
			break;

		default:
			// Any other angle, including 0, passes the pixels through unchanged.
			consumer.setPixels(x, y, w, h, model, pixels, off, scansize);
			break;

		}
	}

	/*
	 * Sends the rotated <code>Image</code> data for the specified rectangle
	 * of pixel data from this <code>ImageFilter</code> to this
	 * <code>ImageFilter</code>'s {@link ImageConsumer ImageConsumer}.
	 *
	 * @param x the x coordinate of the rectangle of data
	 * @param y the y coordinate of the rectangle of data
	 * @param w the width of the rectangle of data
	 * @param h the height of the rectangle of data
	 * @param model the specified <code>ColorModel</code>
	 * @param pixels the array of pixel values
	 * @param off the offset into the <code>pixels</code> array
	 * @param scansize the scan size of the image
	 * @see ColorModel
	 */
	@Override
	public void setPixels(int x, int y, int w, int h,
			      ColorModel model, byte[] pixels, int off, int scansize)
	{
		// Byte pixels for indexed color models, with the same mapping as the int version.
		byte newpixels[] = new byte[w*h];

		switch(rotationAngle) {
		case 90:
			for(int yloc=0; yloc<h; yloc++) {
				for(int xloc=0; xloc<w; xloc++) {
					newpixels[(xloc*h)+yloc] =
						pixels[off+(scansize*yloc)+w-xloc-1];
				}
			}
			consumer.setPixels(y, x, h, w, model, newpixels, 0, h);
			break;

		case 180:
			for(int yloc=0; yloc<h; yloc++) {
				for(int xloc=0; xloc<w; xloc++) {
					newpixels[((h-yloc-1)*w)+xloc] =
						pixels[off+(scansize*yloc)+w-xloc-1];
				}
			}

			int imageYLoc = height-y-h;
			consumer.setPixels(x, imageYLoc, w, h, model, newpixels, 0, w);
			break;

		case 270:
			for(int yloc=0; yloc<h; yloc++) {
				for(int xloc=0; xloc<w; xloc++) {
					newpixels[(xloc*h)+h-yloc-1] =
						pixels[off+(scansize*yloc)+xloc];
				}
			}

			int imageXLoc = width-y-h;
			consumer.setPixels(imageXLoc, x, h, w, model, newpixels, 0, h);
			break;

		default:
			consumer.setPixels(x, y, w, h, model, pixels, off, scansize);
			break;
		}
	}

	/*
	 * Passes the dimensions to the underlying consumer, with width and
	 * height swapped for a rotation by 90 or 270 degrees.
	 *
	 * @param width the width of the source image
	 * @param height the height of the source image
	 */
	@Override
	public void setDimensions(int width, int height)
	{
		switch(rotationAngle) {
		case 90:
		case 270:
			this.width = height;
			this.height = width;
			break;
		default:
			this.width = width;
			this.height = height;
			break;

		}
		// The consumer receives the rotated size, so it allocates the swapped dimensions for 90
		// and 270.
		consumer.setDimensions(this.width, this.height);
	}
}
