package com.inet.report.config.validation.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

/**
 * Validates the root directory
 * 
 */
public class StartPageValidator implements Validator<String>
{

    @Override
    public String validate( Property<String> property )
    {
        // A null or blank value is accepted without further checks.
        String url = property.getValue();
        if ( url == null )
        {
            return null;
        }
        url = url.trim();
        if ( url.isEmpty() )
        {
            return null;
        }
        File file = null;
        try
        {
            // try to detect some protocol:// syntax
            URL fileUrl = new URL( url );
            String protocol = fileUrl.getProtocol();
            if ( protocol != null )
            {
                protocol = protocol.toLowerCase();
                // This matches both http and https, and web URLs are accepted without any further
                // check.
                if ( protocol.startsWith( "http" ) )
                {
                    return null;
                }
                if ( !protocol.equals( "file" ) )
                {
                    return LicenseMessages.getInstance().getMessage( "error.validator.noValidStartpageURL",
                                                                     Messages.getLocale() );
                }

                // A file URL is turned into a path through its URI, so percent-encoded characters
                // are decoded.
                file = new File( fileUrl.toURI() );
            }
        }
        catch ( MalformedURLException | URISyntaxException | IllegalArgumentException e )
        {
            // try normal file instead
        }
        // A value without a valid protocol, such as a plain path, or a file URL that cannot be
        // turned into a file, is tried as a plain file path.
        if ( file == null )
        {
            file = new File( url );
        }
        if ( !file.exists() )
        {
            // The directory does not exist
            return LicenseMessages.getInstance().getMessage( "error.validator.noExistingStartpageDirectory",
                                                             Messages.getLocale() );
        }
        if ( !file.isDirectory() )
        {
            // The path is not a directory
            return LicenseMessages.getInstance().getMessage( "error.validator.noStartpageDirectory",
                                                             Messages.getLocale() );
        }
        // The directory must contain index.html as a regular file, so a subdirectory of that name
        // fails.
        file = new File( file, "index.html" );
        if ( !file.isFile() )
        {
            // The index.html file is missing
            return LicenseMessages.getInstance().getMessage( "error.validator.noIndexInStartpageDirectory",
                                                             Messages.getLocale() );
        }
        return null;
    }
}
