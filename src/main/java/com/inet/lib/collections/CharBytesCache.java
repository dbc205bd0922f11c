package com.inet.lib.collections;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Caches the encoded bytes of single chars in one charset, using linear probing. A null value
 * marks an empty slot.
 */
public class CharBytesCache implements Serializable {

    private static final long serialVersionUID = -2334712454769768889L;

    private final String charsetName;

    private char[] keys;

    private byte[][] values;

    private int size;

    public CharBytesCache( String charsetName ) throws UnsupportedEncodingException {
        super();
        keys = new char[63];
        values = new byte[63][];
        this.charsetName = charsetName;
        // Encoding the space here makes the constructor fail at once on an unsupported charset
        // name.
        put( ' ', " ".getBytes( charsetName ) );
    }

    /**
     * Returns the bytes of the character in this cache's charset and caches them.
     * 
     * @param c
     *            the character
     * @return the encoded bytes or null if the character can not be encoded
     */
    public final byte[] encode( char c ) {
        int len = keys.length;
        int offset = c % len;
        for( int i = 0; i < len; i++ ) {
            byte[] value = values[offset];
            if( keys[offset] == c ) {
                return value;
            }
            // Reaching an empty slot means the char is not cached yet, so it is encoded now and
            // stored.
            if( value == null ) {
                try {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append( c );
                    byte[] b = buffer.toString().getBytes( charsetName );
                    put( c, b );
                    return b;
                } catch( Throwable t ) {
                    return null;
                }
            }
            offset = ( offset + 1 ) % len;
        }
        return null;
    }

    /**
     * Returns the bytes of the text in this cache's charset, each character encoded on its own as
     * {@link #encode(char)} does.
     * 
     * @param text
     *            the text
     * @return the encoded bytes
     */
    public final byte[] encode( String text ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            out.writeBytes( encode( text.charAt( i ) ) );
        }
        return out.toByteArray();
    }

    private final void put( char key, byte[] value ) {
        // The load limit is fixed at 0.75. With 63 slots the table grows when the 48th entry is
        // added.
        if( size >= (int)( 0.75F * keys.length ) ) {
            rehash();
        }
        int len = keys.length;
        int offset = key % len;
        for( int i = 0; i < len; i++ ) {
            byte[] value2 = values[offset];
            if( value2 == null ) {
                keys[offset] = key;
                values[offset] = value;
                size++;
                return;
            }
            offset = ( offset + 1 ) % len;
        }
    }

    private final void rehash() {
        char[] tmpKeys = keys;
        byte[][] tmpVals = values;
        // Growth keeps the low four bits set, so 63 becomes 127.
        int m = keys.length * 2 | 0xF;
        size = 0;
        keys = new char[m];
        values = new byte[m][];
        for( int i = 0; i < tmpKeys.length; i++ ) {
            char key = tmpKeys[i];
            byte[] value = tmpVals[i];
            if( value != null ) {
                put( key, value );
            }
        }
    }

    public final String getCharsetName() {
        return charsetName;
    }
}
