// Stand-in for the platform's class com.inet.file.FileCombiner (the maker's platform is not served by any registry).
package com.inet.file;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Combines static files of the plugins into one file that the web server serves.
 */
public class FileCombiner {

    /**
     * The parts of a combined file.
     */
    public static class CombinedFile {

        private final String mimeType;

        private final List<URL> resources = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        /**
         * @param mimeType the content type of the file
         */
        public CombinedFile( String mimeType ) {
            this.mimeType = mimeType;
        }

        /**
         * @param mimeType the content type of the combined file
         * @param resources the files to combine, in their order
         */
        public CombinedFile( String mimeType, URL[] resources ) {
            this( mimeType );
            this.resources.addAll( Arrays.asList( resources ) );
        }

        /**
         * @param owner a class whose class loader finds the resource
         * @param resource the absolute path of the resource
         */
        public void add( Class<?> owner, String resource ) {
            resources.add( owner.getResource( resource ) );
        }

        /**
         * @param resource a file to add; a missing one (null) is skipped when the file is written
         */
        public void add( URL resource ) {
            resources.add( resource );
        }

        /**
         * @param msg texts to add to the client
         */
        public void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }

        /**
         * @return the content type of the file
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * Writes the texts in the language of the client, as the script object window.i18n, and then the parts one
         * after the other.
         *
         * @param out the target
         * @throws IOException if reading or writing fails
         */
        public void write( OutputStream out ) throws IOException {
            if( !messages.isEmpty() ) {
                TreeMap<String, String> texts = new TreeMap<>();
                for( I18nMessages msg : messages ) {
                    ResourceBundle bundle = msg.getBundle();
                    for( Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
                        String key = keys.nextElement();
                        texts.put( key, bundle.getString( key ) );
                    }
                }
                out.write( ("window.i18n = Object.assign( window.i18n || {}, " + new Json().toJson( texts ) + " );\n").getBytes( StandardCharsets.UTF_8 ) );
            }
            for( URL resource : resources ) {
                if( resource != null ) {
                    try( InputStream in = resource.openStream() ) {
                        in.transferTo( out );
                    }
                    out.write( '\n' );
                }
            }
        }
    }
}
