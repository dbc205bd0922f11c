// Stand-in for the maker's mDNS library class com.inet.mdns.record.ARecord (not served by any registry).
package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

import java.net.InetAddress;

/**
 * The IPv4 address of a host.
 */
public class ARecord extends Record {

    static final int          TYPE = 1;

    private final InetAddress address;

    /**
     * @param name the host name
     * @param address the address
     */
    public ARecord( String name, InetAddress address ) {
        super( name, TYPE );
        this.address = address;
    }

    @Override
    protected void writeData( MDNSOutputStream out ) {
        out.write( address.getAddress(), 0, address.getAddress().length );
    }
}
