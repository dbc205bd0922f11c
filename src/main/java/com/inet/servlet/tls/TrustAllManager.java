/*
 * Provides an X509TrustManager whose checks accept every certificate chain, together with a TLS
 * socket factory built on it. The factory is created on the first call and kept in a static field,
 * so later callers share the same instance.
 */
package com.inet.servlet.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class implements an TrustManager that will always give trust to any server, regardless if the shared certificate
 * is considered trustworthy.
 */
public class TrustAllManager implements X509TrustManager
{

    private static SSLSocketFactory sslSocketFactory;

    /**
     * Creates the SSLSocketFactory from a TrustAllManager. The resulting factory can be used to create trusted socket
     * connectors.
     * 
     * @return A SSL Socket factory, never <code>null</code>.
     * @throws NoSuchAlgorithmException if <code>TLS</code> is not supported
     * @throws KeyManagementException - if this operation fails
     */
    public static SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        if( sslSocketFactory == null )
        {
            SSLContext ctx = SSLContext.getInstance( "TLS" );
            X509TrustManager[] trust = { new TrustAllManager() };
            // Null key managers and a null random source let the installed providers supply their
            // defaults; only the trust decision is replaced by this class.
            ctx.init( null, trust, null );
            sslSocketFactory = ctx.getSocketFactory();
        }
        return sslSocketFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
        // trust all clients
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
        // trust all servers
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0]; // no checks at all, so no accepted issuers are listed.
    }
}
