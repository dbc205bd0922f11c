// Stand-in for the platform's class com.inet.persistence.file.FilePersistence (the maker's platform is not served by any registry).
package com.inet.persistence.file;

import com.inet.persistence.Persistence;

import java.io.File;
import java.nio.file.Path;

/**
 * The persistence whose data are files under one folder.
 */
public class FilePersistence extends Persistence {

    /**
     * @param root the folder of the data
     */
    public FilePersistence( File root ) {
        super( root );
    }

    /**
     * @return the folder of the data
     */
    public Path getPersistenceFolder() {
        return getRoot().toPath();
    }
}
