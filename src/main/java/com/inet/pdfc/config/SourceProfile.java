/*
 * Builds a DefaultProfile from an XML properties stream: the stream is loaded into Properties,
 * which are then passed to putValues. Other read errors pass through unchanged.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * A profile read from a stream of a properties file in XML format, e.g. an uploaded or imported profile.
 */
@PublicApi
public class SourceProfile extends DefaultProfile
{
    /**
     * Reads the profile from the stream, which is closed afterwards.
     * @param in the stream of the XML properties
     * @param sourceName the name of the source, e.g. the file name, for messages
     * @throws InvalidPropertiesFormatException if the stream is not a valid XML properties file
     * @throws IOException if the stream can not be read
     */
    public SourceProfile( InputStream in, String sourceName ) throws IOException
    {
        Properties values = new Properties();
        try
        {
            values.loadFromXML( in );
        }
        catch( InvalidPropertiesFormatException e )
        {
            // The source name is prefixed, e.g. "profile.xml: ...", so the message tells which
            // source failed. The original exception is attached with initCause because this
            // exception type has no constructor that takes both a message and a cause.
            InvalidPropertiesFormatException ex = new InvalidPropertiesFormatException( sourceName + ": " + e.getMessage() );
            ex.initCause( e );
            throw ex;
        }
        putValues( values );
    }
}
