// Stand-in for the platform's class com.inet.persistence.SearchIndexPersistence (the maker's platform is not served by any registry).
package com.inet.persistence;

import com.inet.lib.util.IOFunctions;

import java.io.File;

/**
 * The folder where a search index is stored.
 */
public class SearchIndexPersistence {

    private final File folder;

    /**
     * @param folder the folder of the index
     */
    protected SearchIndexPersistence( File folder ) {
        this.folder = folder;
    }

    /**
     * Deletes the stored index.
     */
    public void delete() {
        IOFunctions.deleteDir( folder );
    }
}
