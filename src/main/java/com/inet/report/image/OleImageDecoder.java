/*
 * Extracts an image embedded in OLE object data. decodeImage walks the OLE header with the shared
 * read cursor idx, using the little-endian readShort and readInt helpers and readString, then
 * passes the remaining block to DecoderFactory.decodeBytes. The header strings are only logged. If
 * no decoder yields an image, an ErrorImage carrying an UnknownOleType message is rendered
 * instead.
 */
package com.inet.report.image;

import com.inet.report.ReportHelper;
import com.inet.report.error.Messages;

import java.awt.Image;

/**
 * A decoder for OLE-Objects.
 */
public class OleImageDecoder extends EncodedImage {

	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = -4129891105802971645L;

	private int idx;

	/**
	 * Default Constructor.
	 */
	public OleImageDecoder() {
	}

	/**
	 * Constructor.<br>
	 * Create an {@link OleImageDecoder} for the specified data.
	 * 
	 * @param data the OLE data
	 * @param offset the offset of the data.
	 * @param length the length of the data.
	 */
	public OleImageDecoder( byte[] data, int offset, int length ) {
		super( data, offset, length );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image decodeImage( int maxWidth, int maxHeight ) {
		idx = offset;
		idx += 2;
		int off = readShort();
		// The stored offset counts from the position just after it: with offset 0, the short is
		// read at bytes 2 and 3, idx becomes 4, and a stored 20 makes off 24.
		off += idx;
		idx += 4;
		int l1 = readShort();
		int l2 = readShort();
		idx += 8;
		String oleType = readString( l1 );
		String oleClass = readString( l2 );
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "oleType:" + oleType );
			ReportHelper.debug( "oleClass:" + oleClass );
		}
		idx = off;
		idx += 4;
		int l3 = readShort();
		idx += 2;
		String oleProgId = readString( l3 );
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "oleProgId:" + oleProgId );
		}
		idx += 8;

		int blocksize = readInt();
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "OLE format: length=" + length + " ,idx=" + idx + " ,blocksize=" + blocksize );
		}
		// Rejects a block that would run past offset plus length before any decoder reads it.
		if( blocksize + idx > offset + length ) {
			throw new RuntimeException( "Error in OLE format: length=" + length + " ,idx=" + idx + " ,blocksize=" + blocksize );
		}
		if( "Objekt-Manager-Shellobjekt".equals( oleType ) ) {
			// skip the zero terminated header entries to reach the embedded image data
			int znb0 = findZeroByte( findZeroByte( findZeroByte( findZeroByte( idx ) + 1 ) + 1 ) + 9 );
			znb0 += 5;
			// Shrinks blocksize by the skipped bytes so the block still ends where it did; for
			// example, idx 100 and znb0 130 take 30 from blocksize.
			blocksize += idx - znb0;
			idx = znb0;
		}
		ImageData data = DecoderFactory.decodeBytes( buffer, idx, blocksize );
		if( data != null && !( data instanceof ErrorImage ) ) {
			return data.getImage( maxWidth, maxHeight );
		}
		String text = Messages.getMsg( "UnknownOleType", oleType, oleClass, oleProgId );
		ReportHelper.info( text );
		return new ErrorImage( text ).getImage( maxWidth, maxHeight );
	}

	private int readShort() {
		int ret = ( buffer[idx] & 0xff ) + ( buffer[idx + 1] << 8 );
		idx += 2;
		return ret;
	}

	private int readInt() {
		int ret = ( buffer[idx] & 0xff ) + ( ( buffer[idx + 1] & 0xff ) << 8 ) + ( ( buffer[idx + 2] & 0xff ) << 16 )
				+ ( buffer[idx + 3] << 24 );
		idx += 4;
		return ret;
	}

	/**
	 * len counts a terminating byte, which is left out of the string but still skipped; the bytes
	 * are read with the platform default charset.
	 */
	private String readString( int len ) {
		String test = new String( buffer, idx, len - 1 );
		idx += len;
		return test;
	}

	/**
	 * Returns the first zero byte at or after pos within the data, or -1 if pos is negative or
	 * none is found.
	 */
	private int findZeroByte( int pos ) {
		if( pos < 0 ) {
			return -1;
		}
		while( pos < offset + length ) {
			if( buffer[pos] == 0 ) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

}
