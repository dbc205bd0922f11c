// Stand-in for the platform's class com.inet.config.SystemID (the maker's platform is not served by any registry).
package com.inet.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The IDs of the operating system installation.
 */
public class SystemID {

    /**
     * @return a new list with the machine IDs that the system provides, can be empty
     */
    public static List<String> get() {
        List<String> ids = new ArrayList<>();
        for( String file : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" } ) {
            Path path = Paths.get( file );
            try {
                if( Files.isReadable( path ) ) {
                    String id = new String( Files.readAllBytes( path ), StandardCharsets.UTF_8 ).trim();
                    if( !id.isEmpty() && !ids.contains( id ) ) {
                        ids.add( id );
                    }
                }
            } catch( IOException ex ) {
                // not readable, no ID
            }
        }
        return ids;
    }
}
