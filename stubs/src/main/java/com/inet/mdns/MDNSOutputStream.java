// Stand-in for the maker's mDNS library class com.inet.mdns.MDNSOutputStream (not served by any registry).
package com.inet.mdns;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the parts of a DNS message in wire format, without name compression.
 */
public class MDNSOutputStream extends ByteArrayOutputStream {

    /**
     * @param value the value, written as two bytes big endian
     */
    public void writeShort( int value ) {
        write( value >> 8 );
        write( value );
    }

    /**
     * @param value the value, written as four bytes big endian
     */
    public void writeInt( int value ) {
        writeShort( value >>> 16 );
        writeShort( value );
    }

    /**
     * @param name a name of labels, e.g. "_http._tcp.local."
     */
    public void writeName( String name ) {
        for( String label : name.split( "\\." ) ) {
            if( !label.isEmpty() ) {
                byte[] bytes = label.getBytes( StandardCharsets.UTF_8 );
                int len = Math.min( bytes.length, 63 );
                write( len );
                write( bytes, 0, len );
            }
        }
        write( 0 );
    }
}
