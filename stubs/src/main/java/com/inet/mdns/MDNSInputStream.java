// Stand-in for the maker's mDNS library class com.inet.mdns.MDNSInputStream (not served by any registry).
package com.inet.mdns;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the parts of a DNS message in wire format. Compressed names point into the whole message.
 */
public class MDNSInputStream extends ByteArrayInputStream {

    /**
     * @param buf the message
     * @param offset the start of the message
     * @param length the length of the message
     */
    public MDNSInputStream( byte[] buf, int offset, int length ) {
        super( buf, offset, length );
    }

    /**
     * @return the next byte
     * @throws IOException at the end of the data
     */
    public int readUnsignedByte() throws IOException {
        int b = read();
        if( b < 0 ) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * @return the next two bytes, big endian
     * @throws IOException at the end of the data
     */
    public int readUnsignedShort() throws IOException {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**
     * @return the next four bytes, big endian
     * @throws IOException at the end of the data
     */
    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    /**
     * @param length the count of bytes
     * @return the next bytes
     * @throws IOException at the end of the data
     */
    public byte[] readBytes( int length ) throws IOException {
        if( length > available() ) {
            throw new EOFException();
        }
        byte[] bytes = new byte[length];
        read( bytes, 0, length );
        return bytes;
    }

    /**
     * @return the position in the message
     */
    public int getPosition() {
        return pos;
    }

    /**
     * @param position the new position in the message
     */
    public void setPosition( int position ) {
        pos = position;
    }

    /**
     * Reads a name of labels, e.g. "_http._tcp.local.".
     *
     * @return the name with a trailing dot
     * @throws IOException at the end of the data or for a pointer loop
     */
    public String readName() throws IOException {
        StringBuilder name = new StringBuilder();
        int end = -1;
        int jumps = 0;
        for( int len; (len = readUnsignedByte()) != 0; ) {
            if( (len & 0xC0) == 0xC0 ) {
                // compression: the rest of the name stands at the given offset
                int target = ((len & 0x3F) << 8) | readUnsignedByte();
                if( end < 0 ) {
                    end = pos;
                }
                if( ++jumps > 64 || target >= count ) {
                    throw new IOException( "Invalid name pointer" );
                }
                pos = target;
                continue;
            }
            name.append( new String( readBytes( len ), StandardCharsets.UTF_8 ) ).append( '.' );
        }
        if( end >= 0 ) {
            pos = end;
        }
        return name.length() == 0 ? "." : name.toString();
    }
}
