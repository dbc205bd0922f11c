// Stand-in for the maker's mDNS library interface com.inet.mdns.ServiceListener (not served by any registry).
package com.inet.mdns;

/**
 * Receives the records of a queried service type.
 */
public interface ServiceListener {

    /**
     * A SRV record of a service instance was received.
     *
     * @param name the name of the service instance
     * @param hostname the host that serves it
     * @param port the port
     */
    void onServiceReceived( String name, String hostname, int port );

    /**
     * A TXT record of a service instance was received.
     *
     * @param name the name of the service instance
     * @param text the text
     */
    void onTextReceived( String name, String text );
}
