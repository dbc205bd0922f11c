// Stand-in for the platform's class com.inet.http.security.TrustAllTrustManager (the maker's platform is not served by any registry).
package com.inet.http.security;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate, for connections that only test whether a server answers.
 */
public class TrustAllTrustManager implements X509TrustManager {

    /**
     * Lets an HTTPS connection accept every certificate and host name.
     *
     * @param connection the connection, not yet connected
     * @param trustAll true to accept every certificate; false leaves the connection as it is
     */
    public static void trustAllCertificates( HttpURLConnection connection, boolean trustAll ) {
        if( !trustAll || !(connection instanceof HttpsURLConnection) ) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
            ((HttpsURLConnection)connection).setSSLSocketFactory( context.getSocketFactory() );
            ((HttpsURLConnection)connection).setHostnameVerifier( ( host, session ) -> true );
        } catch( GeneralSecurityException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType ) {
        // every certificate is accepted
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType ) {
        // every certificate is accepted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
