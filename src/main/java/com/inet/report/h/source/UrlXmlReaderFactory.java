/*
 * Opens a StAX-based XmlReader on the connection's input stream for FileDataSource; closing that
 * reader also closes the stream.
 */
package com.inet.report.h.source;

import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * Parse the stream given by an {@link URLConnection}
 */
public class UrlXmlReaderFactory extends FileDataSource
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    XmlReader openParser( URLConnection urlConn ) throws Exception
    {
        return new StaxXmlReader( urlConn.getInputStream() );
    }

}
