package com.inet.pdfc.remote.client;

import com.inet.mdns.AbstractMulticastDNS;
import com.inet.mdns.ServiceListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple service to discovery one or all pdf compare servers in the LAN with mDNS
 */
public class ServiceDiscovery {

    private long timeout = 1000;

    /**
     * @param timeout mDNS service search timeout in ms
     */
    public void setTimeout( long timeout )
    {
        this.timeout = timeout;
    }

    /**
     * @return the server location for any service found
     * @throws IOException if the mDNS was not possible
     */
    public String getAnyServiceLocation() throws IOException
    {
        // Returns null if no service answered within the timeout.
        return listPDFCServices( true ).values().stream().findFirst().orElse( null );
    }

    /**
     * @return all services found, where the server name is the key and the location is the value
     * @throws IOException if the mDNS was not possible
     */
    public Map<String, String> getAllServiceLocations() throws IOException
    {
        return listPDFCServices( false );
    }

    /**
     * Collects TXT records keyed by service name until the timeout ends. When useFirst is set, it
     * stops at the first record instead.
     */
    private Map<String, String> listPDFCServices( boolean useFirst ) throws IOException
    {
        Object msgSync = new Object();
        Map<String, String> serviceMap = new LinkedHashMap<>();

        try (AbstractMulticastDNS multicastDNS = new AbstractMulticastDNS()
        {
            @Override
            protected void logError( Throwable ex )
            {
                RPCClient.getLogger().error( ex );
            }
        })
        {

            ServiceListener listener = new ServiceListener()
            {
                @Override
                public void onServiceReceived( String name, String hostname, int port )
                {

                }

                @Override
                public void onTextReceived( String name, String text )
                {
                    // Both the callback and the waiting thread lock msgSync, so the map is never
                    // read while a record is being added.
                    synchronized( msgSync )
                    {
                        serviceMap.put( name, text );
                        if( useFirst )
                        {
                            msgSync.notifyAll();
                        }
                    }
                }
            };

            multicastDNS.queryService( "_pdfcrpc._tcp", listener );

            synchronized( msgSync )
            {
                try
                {
                    // wait() gives up the monitor so callbacks can add entries. A timeout of 0
                    // waits until notified, and only useFirst ever notifies.
                    msgSync.wait( timeout );
                }
                catch( InterruptedException e )
                {
                }
                // The copy is taken while still holding the lock and before the mDNS query is
                // closed, so records arriving afterwards do not change the result.
                return new LinkedHashMap<>( serviceMap );
            }
        }
    }
}
