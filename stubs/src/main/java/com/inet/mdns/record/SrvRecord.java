// Stand-in for the maker's mDNS library class com.inet.mdns.record.SrvRecord (not served by any registry).
package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * The host and port of a service instance.
 */
public class SrvRecord extends Record {

    static final int     TYPE = 33;

    private final int    priority;

    private final int    weight;

    private final int    port;

    private final String target;

    /**
     * @param name the name of the service instance
     * @param priority the priority
     * @param weight the weight
     * @param port the port
     * @param target the host name
     */
    public SrvRecord( String name, int priority, int weight, int port, String target ) {
        super( name, TYPE );
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the host name
     */
    public String getTarget() {
        return target;
    }

    @Override
    protected void writeData( MDNSOutputStream out ) {
        out.writeShort( priority );
        out.writeShort( weight );
        out.writeShort( port );
        out.writeName( target );
    }
}
