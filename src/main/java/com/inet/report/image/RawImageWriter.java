package com.inet.report.image;

import com.inet.report.ReportHelper;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

/**
 * Writes images into 'raw' format.
 *
 */
public class RawImageWriter {
	byte[] result;

	private int width;

	private int height;

	/**
	 * Write position in result; it starts at 0 and only nextIndex changes it, so each instance
	 * writes one image.
	 */
	private int idx;

	private int[] pixels;

	/**
	 * Writes the given BufferedImage with the given bits per pixel.
	 *
	 * @param image the image to be converted to a raw stream
	 * @param bpp bits per pixel.
	 * @return raw stream data, or <code>null</code> if the bits per pixel are not supported.
	 */
	public byte[] toRawBytes( BufferedImage image, int bpp ) {
		if( prepareSource( image, bpp ) ) {
			writeHeader( width, height, bpp );
			switch( bpp ) {
				case 32:
					for( int i = 0; i < pixels.length; i++ ) {
						writeArgbPixel( pixels[i] );
					}
					break;
				default:
					ReportHelper.info( bpp + " bits per pixel are not supported" );
					return null;
			}
		} else {
			// prepareSource already copied the raw bytes into result from index 12; the header is
			// then written from index 0.
			writeHeader( width, height, bpp );
		}
		return result;
	}

	/**
	 * Writes the given BufferedImage with the given bits per pixel and also the given alpha value (0.0 to 1.0).
	 *
	 * @param image image to be converted as raw stream.
	 * @param bpp bits per pixel.
	 * @param alpha value to be used instead of pixel alpha value.
	 * @return raw stream data, or <code>null</code> if the bits per pixel are not supported.
	 */
	public byte[] toRawBytesScaled( BufferedImage image, int bpp, double alpha ) {
		if( prepareSource( image, bpp ) ) {
			writeHeader( width, height, bpp );
			// 0.5 gives 127; values outside 0.0 to 1.0 wrap through the 0xff mask, e.g. 1.5 gives
			// 382, written as 126.
			int a = (int)( alpha * 255 );
			switch( bpp ) {
				case 32:
					for( int i = 0; i < pixels.length; i++ ) {
						writeAlphaPixel( pixels[i], a );
					}
					break;
				default:
					ReportHelper.info( bpp + " bits per pixel are not supported" );
					return null;
			}
		} else {
			writeHeader( width, height, bpp );
		}
		return result;
	}

	private int nextIndex() {
		return idx++;
	}

	private boolean prepareSource( BufferedImage image, int bpp ) {
		this.width = image.getWidth();
		this.height = image.getHeight();

		ColorModel model = image.getColorModel();
		// A mismatched pixel size is only logged.
		if( model.getPixelSize() != bpp ) {
			ReportHelper.info( model.getPixelSize() + " bits per pixel are not supported" );
		}

		DataBuffer dataBuffer = image.getRaster().getDataBuffer();
		this.pixels = new int[width * height];
		this.result = new byte[( width * height * bpp / 8 ) + 12];
		if( dataBuffer instanceof DataBufferInt ) {
			// With an alpha channel the raster's backing array is used directly, not copied;
			// otherwise the pixels are read as ARGB with opaque alpha.
			pixels = model.hasAlpha() ? ( (DataBufferInt)dataBuffer ).getData() : image.getRGB( 0, 0, width, height, null, 0, width );
			return true;
		}
		// Any buffer other than int or byte fails here with ClassCastException.
		byte[] bytes = ( (DataBufferByte)dataBuffer ).getData();
		if( bytes.length + 12 > result.length ) {
			this.result = new byte[bytes.length + 12];
		}
		System.arraycopy( bytes, 0, result, 12, bytes.length );
		return false;
	}

	private void writeHeader( int width, int height, int bpp ) {
		result[nextIndex()] = RawImageDecoder.RAW_SIGNATURE[0];
		result[nextIndex()] = RawImageDecoder.RAW_SIGNATURE[1];
		result[nextIndex()] = RawImageDecoder.RAW_SIGNATURE[2];
		result[nextIndex()] = (byte)bpp;
		// Big-endian, as RawImageDecoder reads it.
		writeInt( width );
		writeInt( height );
	}

	private void writeInt( int width ) {
		result[nextIndex()] = (byte)( width >> 24 & 0xff );
		result[nextIndex()] = (byte)( width >> 16 & 0xff );
		result[nextIndex()] = (byte)( width >> 8 & 0xff );
		result[nextIndex()] = (byte)( width & 0xff );
	}

	private void writeArgbPixel( int pixel ) {
		result[nextIndex()] = (byte)( pixel >> 24 & 0xff );
		// Order alpha, blue, green, red, matching RawImageDecoder.readPixel: 0xFF302010 becomes FF
		// 10 20 30.
		result[nextIndex()] = (byte)( pixel & 0xff );
		result[nextIndex()] = (byte)( pixel >> 8 & 0xff );
		result[nextIndex()] = (byte)( pixel >> 16 & 0xff );
	}

	private void writeAlphaPixel( int pixel, int alpha ) {
		result[nextIndex()] = (byte)( alpha & 0xff );
		result[nextIndex()] = (byte)( pixel & 0xff );
		result[nextIndex()] = (byte)( pixel >> 8 & 0xff );
		result[nextIndex()] = (byte)( pixel >> 16 & 0xff );
	}
}
