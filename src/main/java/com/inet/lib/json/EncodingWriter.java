package com.inet.lib.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writer that encodes the output stream. Call flush to make sure data are written.
 *
 */
public class EncodingWriter extends Writer {
    
    private final OutputStream out;
    
    /**
     * Must start at the same key as DecodingReader, or the first char decodes wrongly.
     */
    private int key = DecodingReader.INITIAL_KEY;
    
    /**
     * Buffer for the data that are written reversed on flush; null if the data are encoded on the fly.
     */
    private StringBuilder buffer;
    /**
     * Create a Writer that encodes the data on the fly. 
     * @param out the output stream
     */
    public EncodingWriter( OutputStream out ) {
        this.out = out;
    }

    /**
     * Create a Writer that encodes the data. 
     * @param out the output stream
     * @param encoding if true, the data are buffered and written reversed on flush, else they are encoded on the fly
     */
    public EncodingWriter( OutputStream out, boolean encoding ) {
        if( encoding ) {
            buffer = new StringBuilder();
        }
        this.out = out;
    }
    
    /**
     * Encodes one UTF-16 unit as UTF-8 by hand, e.g. 'é' (0xE9) becomes 0xC3 0xA9. A char is
     * always below 0x10000, so the three branches cover every value.
     */
    private void writeUtf8( char ch ) throws IOException {
        if( ch < 0x80 ) {
            out.write( ch );
        } else if( ch < 0x800 ) { 
            out.write( (char)((ch >> 6) | 0xc0) );
            out.write( (char)((ch & 0x3f) | 0x80) );
        } else if( ch < 0x10000 ) {
            out.write( (char)((ch >> 12 & 0xF) | 0xe0) );
            out.write( (char)((ch >> 6 & 0x3F) | 0x80) );
            out.write( (char)((ch & 0x3f) | 0x80) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int c ) throws IOException {
        if( buffer != null ) {
            buffer.append( (char)c );
        } else {
            // The next key is the low 8 bits of the plain char, matching DecodingReader, which
            // takes the low 8 bits of the char it decoded.
            char ch = (char)(c & 0xff);
            writeUtf8( (char)( c ^ key ) );
            key = ch;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        if( buffer != null ) {
            buffer.append( cbuf, off, len );
        } else {
            for( int i = 0; i < len; i++ ) {
                write( cbuf[off + i] );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        if( buffer != null ) {
            // Writes the text reversed, each char plus one. DecodingReader recognises this form
            // only by a leading '~', so only text that ends with '}' reads back.
            for( int i = buffer.length() - 1; i >= 0; i-- ) {
                writeUtf8( (char)( buffer.charAt( i ) + 1 ) );
            }
        }
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }
}
