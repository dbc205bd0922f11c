/*
 * Builds the lookup table of a CharRange once, at construction, by decoding every code of the
 * range with the code page's charset; codes that do not decode get NONE.
 */
package com.inet.report.rtf;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * A range of the codes of an East Asian code page, decoded with the Java charset of the code page. A code below 0x100
 * is a single byte, any other the lead byte and the trail byte.
 */
public abstract class CodePageRange extends CharRange {

    /**
     * @param charset the name of the Java charset
     * @param minCode the first code
     * @param limit the code after the last
     */
    protected CodePageRange( String charset, int minCode, int limit ) {
        // Charset.forName throws if the runtime does not know the charset name, so no range is
        // created without it.
        super( minCode, limit, decode( Charset.forName( charset ), minCode, limit ) );
    }

    private static char[] decode( Charset charset, int minCode, int limit ) {
        // Holds one entry per code, indexed by code - minCode; limit must not be below minCode.
        char[] table = new char[limit - minCode];
        CharsetDecoder decoder = charset.newDecoder();
        for( int code = minCode; code < limit; code++ ) {
            // For a double-byte code such as 0x8141 the bytes are 0x81 then 0x41, and the result
            // goes to table[0x8141 - minCode].
            byte[] bytes = code < 0x100 ? new byte[] { (byte)code } : new byte[] { (byte)(code >> 8), (byte)code };
            try {
                // The decoder is reused: its decode(ByteBuffer) resets it on each call and reports
                // malformed or unmappable input by throwing.
                CharBuffer chars = decoder.decode( ByteBuffer.wrap( bytes ) );
                // A code that decodes to more or fewer than one char also gets NONE.
                table[code - minCode] = chars.length() == 1 ? chars.get( 0 ) : NONE;
            } catch( CharacterCodingException e ) {
                table[code - minCode] = NONE;
            }
        }
        return table;
    }
}
