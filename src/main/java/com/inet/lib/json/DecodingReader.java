/*
 * Detects on the first read whether a UTF-8 input stream holds plain JSON, a reversed and shifted
 * text, or an XOR-chained text, and decodes it as chars are read. The bulk read method makes this
 * choice once and sets the mode; the single-char read and every later read follow it. In XOR mode
 * each decoded char, cut to 8 bits, is the key for the next char.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reader that can decode streams that are encoded with {@link EncodingWriter}.
 *
 */
public class DecodingReader extends Reader {

    /**
     * initial byte 
     */
    static final char INITIAL_KEY = 'G';
    
    /**
     * marker that indicates an encoded file
     */
    private static final char ENCODED_MARKER = '~';
    
    /**
     * started becomes true on the first bulk read; key holds the low 8 bits of the last decoded
     * char.
     */
    private boolean started;
    private int key;
    private boolean passThrough;
    private Reader reader;
    
    /**
     * Create a DecodingReader that wraps the streams in the right wrapper.
     * @param inputStream the input stream
     */
    public DecodingReader( InputStream inputStream  ) {
        reader = new InputStreamReader( inputStream, Json.UTF8 );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        // Reader.read() goes through read(char[],int,int), so format detection runs there.
        if( !started ) {
            // the first read detects the format of the stream
            return super.read();
        } else if( passThrough ) {
            return reader.read();
        }
        int ch = reader.read();
        if( ch < 0 ) {
            return -1;
        }
        // Example: key 'G' (0x47) and input 0x3C give 0x7B, '{', which becomes the next key.
        ch = key = (char)(ch ^ key);
        key &= 0xff;
        return ch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] buffer, int offset, int count ) throws IOException {
        int pos = 0;
        if( !started ) {
            // A zero count returns without reading, so detection waits for the next call.
            if( count == 0 ) {
                return 0;
            }
            started = true;
            int ch = reader.read();
            if( ch < 0 ) {
                return -1;
            }
            switch( ch ) {
                case '{':
                    passThrough = true;
                    buffer[offset] = (char)ch;
                    return reader.read( buffer, offset + 1, count - 1 ) + 1;
                // '~' is '}' plus one, the last char of text written reversed with each char plus
                // one. The whole stream is read, reversed and decremented, including this marker,
                // then served from memory.
                case ENCODED_MARKER:
                    passThrough = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append( (char)ch );
                    char[] buf = new char[1024];
                    int count2;
                    while( ( count2 = reader.read( buf ) ) > 0 ) {
                        sb.append( buf, 0, count2 );
                    }
                    buf = new char[sb.length()];
                    for( int i = 0, n = buf.length - 1; n >= 0; i++, n-- ) {
                        buf[i] = (char)( sb.charAt( n ) - 1 );
                    }
                    reader.close();
                    reader = new StringSourceReader( String.valueOf( buf ) );
                    break;
                // The first char is XORed with INITIAL_KEY; the loop below continues the chain.
                default:
                    passThrough = false;
                    key = INITIAL_KEY;
                    ch = (char)( ch ^ key );
                    buffer[offset + pos] = (char)ch;
                    key = ch;
                    key &= 0xff;
                    pos++;
            }
        }
        if( passThrough ) {
            return reader.read( buffer, offset, count );
        }
        for( ; pos < count; pos++ ) {
            int ch;
            if( ( ch = reader.read() ) < 0 ) {
                // At end of stream, chars already stored are returned; -1 only if none were.
                return pos == 0 ? -1 : pos;
            }
            ch = (char)( (int)ch ^ key );
            buffer[offset + pos] = (char)ch;
            key = ch;
            key &= 0xff;
        }
        return pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * @return Returns true if the data are read without the XOR decoding.
     */
    public boolean isPassThrough() {
        return passThrough;
    }
}
