package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A {@link Validator} which validates if the field is a valid HTTP or HTTPS URL and an element can be found there.
 */
public class HttpUrlValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        String httpUrlString = property.getValue();
        if( httpUrlString != null ) {
            // Whitespace is trimmed; a null or blank value passes without any check.
            httpUrlString = httpUrlString.trim();
            if( httpUrlString.length() > 0 ) {
                InputStream is = null;
                try {
                    // if this is a http/https URL then we can work on this
                    // and check existence
                    // otherwise it might be a file requester result?
                    try {
                        new URL( httpUrlString );
                    } catch( MalformedURLException e ) {
                        // try to map into a file URL
                        new File( httpUrlString ).toURI().toURL();
                    }
                    // The URL is parsed again here. A plain path with no protocol throws
                    // MalformedURLException, which the general catch below reports.
                    URL httpUrl = new URL( httpUrlString );
                    String protocol = httpUrl.getProtocol();
                    // Any protocol other than http or https, such as file or ftp, is rejected
                    // before a connection is opened.
                    if( !protocol.equalsIgnoreCase( "http" ) && !protocol.equalsIgnoreCase( "https" ) ) {
                        return LicenseMessages.getInstance().getMessage( "config.error.nohttpurl", Messages.getLocale() );
                    } else {
                        URLConnection connection = httpUrl.openConnection();
                        // Connecting and each read are limited to 5 seconds, so an unreachable
                        // host cannot block validation indefinitely.
                        connection.setReadTimeout( 5000 );
                        connection.setConnectTimeout( 5000 );
                        is = connection.getInputStream();
                        // now we don't expect that it will break even at this
                        // point but read a little bit
                        byte[] buffer = new byte[4096];
                        // The whole body is read and discarded, so errors that only show up while
                        // streaming are reported too. A large resource is downloaded in full.
                        while( is.read( buffer ) != -1 ) {
                            // no need to stop for interruption here
                        }
                    }
                } catch( FileNotFoundException e1 ) {
                    // For a missing resource such as HTTP 404, getInputStream throws
                    // FileNotFoundException, which gets its own message.
                    return LicenseMessages.getInstance().getMessage( "config.error.httpurldoesnotexist", Messages.getLocale() );
                } catch( Throwable t ) {
                    // report any other problem with its message
                    return LicenseMessages.getInstance().getMessage( "config.error.httpurlhaserrors", Messages.getLocale(),
                            t.getMessage() );
                } finally {
                    // The stream is closed on every path. Close errors are ignored because the
                    // result is already decided.
                    if( is != null ) {
                        try {
                            is.close();
                        } catch( IOException e ) {
                            // ignore
                        }
                    }
                }
            }
        }
        return null;
    }

}
