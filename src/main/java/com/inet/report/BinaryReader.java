/*
 * Decodes little-endian integers and strings from buffer; each read advances the shared cursor idx
 * past what it consumed, so calls must match the stored order.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * Reads little-endian values and strings from a byte buffer.
 */
public class BinaryReader implements Serializable {
	
	private static final long serialVersionUID = 1399393589557476556L;
	/**
	 * the byte data to read from
	 */
	byte buffer[] = null;
	/**
	 * the index/position of reading
	 */
	int idx = 0;

	int readInt() {
		// Bytes 01 02 00 00 give 513.
		int ret = (buffer[idx] & 0xFF) + ((buffer[idx + 1] & 0xFF) << 8)
				+ ((buffer[idx + 2] & 0xFF) << 16)
				+ (buffer[idx + 3] << 24);
		idx += 4;
		return ret;
	}

	long readLong() {
		// The low word is masked to unsigned before the high word is shifted above it.
		return (readInt() & 0xfffffffFL) + (((long) readInt()) << 32);
	}

	String readString( int ln ) {
		String s = null;
		try {
			s = new String( buffer, idx, ln, "Cp1252");
		} catch (Throwable th) {
			// This constructor maps each byte to the char with the same value.
			s = new String( buffer, 0, idx, ln );
		}
		idx += ln;
		return s;
	}

    String readStringWithCharset( int ln, String charset ) {
        String s = null;
        try {
            s = new String( buffer, idx, ln, charset);
        } catch (Throwable th) {
            s = new String( buffer, 0, idx, ln );
        }
        idx += ln;
        return s;
    }

    String readPrefixedStringWithCharset( String charset ) {
        int ln = buffer[idx++] & 0xFF;
        // A length byte of 255 means the real length follows as two bytes.
        if (ln == 255) {
            ln = readShort();    // overflow read
        }
        return readStringWithCharset( ln, charset );
    }

	String readPrefixedString() {
		int ln = buffer[idx++] & 0xFF;
		if( ln == 255 ) {
			ln = readShort();	// overflow read
		}
		return readString( ln );
	}


	int readShort() {
		int s = ((buffer[idx]&0xFF) + (buffer[idx+1]<<8));
	
		idx += 2;
		return s;
	}
	
	/**
	 * Reads from the given array and start, not the fields, so idx is not advanced.
	 */
	String readNullTerminated( byte buffer[], int idx ) {
	
	
		StringBuilder bf = new StringBuilder();
	
		for( char ch; ( ch=(char)(buffer[idx++] & 0xFF) ) != 0; ) {
			bf.append( ch );
		}
		return bf.toString();
	}

	
}
