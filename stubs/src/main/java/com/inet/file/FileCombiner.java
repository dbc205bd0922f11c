// Stand-in for the platform's class com.inet.file.FileCombiner (the maker's platform is not served by any registry).
package com.inet.file;

import com.inet.classloader.I18nMessages;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
         * @param msg texts to add to the client
         */
        public void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }
    }
}
