// Stand-in for the platform's class com.inet.taskplanner.server.api.field.FileField (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;

/**
 * An input of the settings: the path or URL of a file.
 */
public class FileField extends Field {

    private List<String> protocols = new ArrayList<>();

    private List<String> filter = new ArrayList<>();

    /**
     * @param id the ID, the key of the property
     * @param label the label
     */
    public FileField( String id, String label ) {
        super( id, label );
    }

    /**
     * @return the protocols of the URLs that the host can read
     */
    public static List<String> getAllAvailableProtocols() {
        List<String> protocols = new ArrayList<>();
        for( String protocol : new String[] { "file", "http", "https", "ftp" } ) {
            try {
                new java.net.URL( protocol + "://localhost/" );
                protocols.add( protocol );
            } catch( java.net.MalformedURLException ex ) {
                // no handler for this protocol
            }
        }
        return protocols;
    }

    /**
     * @param protocols the protocols that the input offers
     */
    public void setProtocols( List<String> protocols ) {
        this.protocols = protocols;
    }

    /**
     * @param filter the patterns of the file names that the input offers, for example "*.pdf"
     */
    public void setFilter( List<String> filter ) {
        this.filter = filter;
    }
}
