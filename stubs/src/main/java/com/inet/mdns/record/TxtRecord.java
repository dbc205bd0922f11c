// Stand-in for the maker's mDNS library class com.inet.mdns.record.TxtRecord (not served by any registry).
package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

import java.nio.charset.StandardCharsets;

/**
 * A text of a service instance.
 */
public class TxtRecord extends Record {

    static final int     TYPE = 16;

    private final String text;

    /**
     * @param name the name of the service instance
     * @param text the text
     */
    public TxtRecord( String name, String text ) {
        super( name, TYPE );
        this.text = text;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    @Override
    protected void writeData( MDNSOutputStream out ) {
        // a text is a row of strings of at most 255 bytes each
        byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
        int off = 0;
        do {
            int len = Math.min( 255, bytes.length - off );
            out.write( len );
            out.write( bytes, off, len );
            off += len;
        } while( off < bytes.length );
    }
}
