/*
 * Decodes the raw format that RawImageWriter produces into a TYPE_INT_ARGB BufferedImage.
 * decodeImage reads through nextIndex, readInt and readPixel from the cursor idx, which the
 * constructor and setData place at offset. A wrong signature is only logged, while an unsupported
 * bit depth or a size the data cannot hold yields null.
 */
package com.inet.report.image;

import com.inet.report.ReportHelper;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Decodes images in the 'raw' format: the signature "raw", the bits per pixel, the width and height, followed by the pixel data.
 * Only 32 bits per pixel are supported.
 */
public final class RawImageDecoder extends EncodedImage {

	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = -5358786371905663194L;

	/**
	 * RawImageWriter also writes these bytes as the first three header bytes.
	 */
	final static byte[] RAW_SIGNATURE = "raw".getBytes();

	private int idx;
	private int width;
	private int height;
	private byte bitsPerPixel;

	/**
	 * Default constructor.
	 */
	public RawImageDecoder() {
	}

	RawImageDecoder( byte[] data, int offset, int length ) {
		super( data, offset, length );
		idx = offset;
	}

	@Override
	public void setData( byte[] data, int offset, int length ) {
		super.setData( data, offset, length );
		idx = offset;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	Image decodeImage( int maxWidth, int maxHeight ) {
		Image image = null;

		byte[] id = new byte[3];
		id[0] = buffer[nextIndex()];
		id[1] = buffer[nextIndex()];
		id[2] = buffer[nextIndex()];

		if( id[0] != RAW_SIGNATURE[0] || id[1] != RAW_SIGNATURE[1] || id[2] != RAW_SIGNATURE[2] ) {
			ReportHelper.info( "wrong image type: " + (char)id[0] + (char)id[1] + (char)id[2] );
		}

		bitsPerPixel = buffer[nextIndex()];
		// Width and height are stored big-endian, so the bytes 0, 0, 1, 0 read as 256.
		width = readInt();
		height = readInt();
		switch( bitsPerPixel ) {
			case 32:
				long available = Math.min( (long)buffer.length, (long)offset + length ) - idx;
				// The product is taken as long so that a large width times height cannot overflow;
				// for example, 2x3 pixels need 24 bytes after the header.
				if( width < 0 || height < 0 || (long)width * height * 4 > available ) {
					ReportHelper.info( "Invalid raw image size: " + width + "x" + height );
					break;
				}
				int[] pixels = new int[width * height];
				for( int i = 0; i < pixels.length; i++ ) {
					pixels[i] = readPixel();
				}
				BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
				img.setRGB( 0, 0, width, height, pixels, 0, width );
				image = img;
				break;
			default:
				ReportHelper.info( "Invalid raw bpp: " + bitsPerPixel );
				break;
		}

		return image;
	}

	private int nextIndex() {
		return idx++;
	}

	private int readInt() {
		return( buffer[nextIndex()] & 0xff ) << 24 | ( buffer[nextIndex()] & 0xff ) << 16 | ( buffer[nextIndex()] & 0xff ) << 8
				| ( buffer[nextIndex()] & 0xff );
	}

	/**
	 * Reads a pixel stored in the byte order alpha, blue, green, red.
	 */
	private int readPixel() {
		int a = buffer[nextIndex()] & 0xff;
		int b = buffer[nextIndex()] & 0xff;
		int g = buffer[nextIndex()] & 0xff;
		// The fourth byte is red, and the bytes are packed as alpha, red, green, blue, the int
		// layout that setRGB expects.
		return a << 24 | ( buffer[nextIndex()] & 0xff ) << 16 | g << 8 | b;
	}

}
