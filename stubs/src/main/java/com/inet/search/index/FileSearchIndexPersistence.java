// Stand-in for the platform's class com.inet.search.index.FileSearchIndexPersistence (the maker's platform is not served by any registry).
package com.inet.search.index;

import com.inet.persistence.SearchIndexPersistence;

import java.io.File;

/**
 * A search index stored in a folder of the file system.
 */
public class FileSearchIndexPersistence extends SearchIndexPersistence {

    /**
     * @param folder the folder of the index
     */
    public FileSearchIndexPersistence( File folder ) {
        super( folder );
    }
}
