// Stand-in for the maker's mDNS library class com.inet.mdns.record.AAAARecord (not served by any registry).
package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

import java.net.InetAddress;

/**
 * The IPv6 address of a host.
 */
public class AAAARecord extends Record {

    static final int          TYPE = 28;

    private final InetAddress address;

    /**
     * @param name the host name
     * @param address the address
     */
    public AAAARecord( String name, InetAddress address ) {
        super( name, TYPE );
        this.address = address;
    }

    @Override
    protected void writeData( MDNSOutputStream out ) {
        out.write( address.getAddress(), 0, address.getAddress().length );
    }
}
