/*
 * Builds a DefaultProfile from an XML properties file; a null file leaves the profile with its
 * default values.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * A profile read from a properties file in XML format.
 */
@PublicApi
public class XMLProfile extends DefaultProfile
{
    /**
     * Reads the profile from the file.
     * @param file the XML file, null for a profile with the default values
     * @throws InvalidPropertiesFormatException if the file is not a valid XML properties file
     * @throws IllegalArgumentException if the file can not be read
     */
    public XMLProfile( File file ) throws InvalidPropertiesFormatException
    {
        if( file == null )
        {
            // With no file, putValues is never called, so the profile keeps the values
            // DefaultProfile starts with.
            return;
        }
        Properties values = new Properties();
        try( InputStream in = new FileInputStream( file ) )
        {
            values.loadFromXML( in );
        }
        catch( InvalidPropertiesFormatException e )
        {
            // The format error is rethrown as it is, so the wider IOException handler below does
            // not wrap it.
            throw e;
        }
        catch( IOException e )
        {
            // Other read errors, e.g. a missing file, become an unchecked
            // IllegalArgumentException, since the constructor declares only the format error.
            throw new IllegalArgumentException( e.getMessage(), e );
        }
        putValues( values );
    }
}
