// Stand-in for the platform's class com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;

/**
 * The layout of the user accounts in a folder of the persistence: a folder per account, named by its ID, with the
 * JSON file of its data.
 */
public class FileSystemPersistenceDirectoryStructure {

    private final PersistenceEntry folder;

    /**
     * @param folder the folder of the accounts
     */
    public FileSystemPersistenceDirectoryStructure( PersistenceEntry folder ) {
        this.folder = folder;
    }

    /**
     * @param id the ID of an account
     * @return the JSON file of its data
     */
    public PersistenceEntry getJsonDataFile( GUID id ) {
        return folder.resolve( id + "/data.json" );
    }
}
