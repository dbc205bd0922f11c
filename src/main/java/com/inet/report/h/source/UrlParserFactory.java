/*
 * Opens the URL connection's input stream and picks the character set from the charset parameter
 * of its Content-Type header. It then hands the decoded text to a JsonStreamParser. UTF-8 is used
 * when the header is missing, has no charset or names an unknown one.
 */
package com.inet.report.h.source;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import com.inet.lib.layout2.TextUtils;

/**
 * {@link FileDataSource} which reads the JSON content of a URL.
 *
 */
public class UrlParserFactory extends FileDataSource
{

    @Override
    @Nonnull
    XmlReader openParser( URLConnection connection ) throws IOException
    {
        InputStream in = connection.getInputStream();
        String contentType = connection.getContentType();

        Charset charset = TextUtils.UTF8;
        if( contentType != null )
        {
            int pos = contentType.indexOf( "charset=" );
            // The check is pos > 0, so a header that begins with charset= is ignored and UTF-8 is
            // kept.
            if( pos > 0 )
            {
                String charName = contentType.substring( pos + "charset=".length() );
                int len = charName.length();
                if( len > 2 )
                {
                    char nn = charName.charAt( 0 );
                    // Strips one pair of matching single or double quotes, e.g. "utf-8" in quotes
                    // yields utf-8; the length check above keeps at least one character after
                    // stripping.
                    if( nn == charName.charAt( len - 1 ) && ( nn == '\'' || nn == '"' ) )
                    {
                        charName = charName.substring( 1, len - 1 );
                    }
                }
                try
                {
                    charset = Charset.forName( charName );
                }
                catch( Exception ex )
                {
                    charset = TextUtils.UTF8;
                }
            }
        }
        return new JsonStreamParser( new InputStreamReader( in, charset ) );
    }

}
