// Stand-in for the maker's mDNS library class com.inet.mdns.record.PtrRecord (not served by any registry).
package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * Points from a service type to the name of a service instance.
 */
public class PtrRecord extends Record {

    static final int     TYPE = 12;

    private final String serviceName;

    /**
     * @param name the service type
     * @param serviceName the name of the service instance
     */
    public PtrRecord( String name, String serviceName ) {
        super( name, TYPE );
        this.serviceName = serviceName;
    }

    /**
     * @return the name of the service instance
     */
    public String getServiceName() {
        return serviceName;
    }

    @Override
    protected void writeData( MDNSOutputStream out ) {
        out.writeName( serviceName );
    }
}
