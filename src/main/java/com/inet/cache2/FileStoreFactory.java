package com.inet.cache2;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Store factory that produce file storages.
 */
public class FileStoreFactory<K,V> extends StorageFactory<K,V> {

    private final File directory;

    /**
     * Create a factory for a storage instance.
     *
     * @param directory the directory used to store the data, if null a temp location is used.
     */
    public FileStoreFactory( @Nullable File directory ) {
        if( directory == null ) {
            // The default is a per-user folder, <java.io.tmpdir>/com.inet.cache-<user.name>.
            String tmpLocation = System.getProperty( "java.io.tmpdir" );
            String userName = System.getProperty( "user.name" );
            File tmpWork = new File( new File( tmpLocation ), "com.inet.cache-" + userName );
            directory = tmpWork;
        }
        this.directory = directory;

        // ensure enough free space on disk to ensure a proper work of system
        long freeSpace = findFreeSpace( directory );
        // 0 means no level reported free space, and the check is then skipped. Any other value
        // under 1 GB (1073741824 bytes) is refused.
        if( freeSpace > 0 && freeSpace < (long)1024 * 1024 * 1024 ) {
            throw new IllegalStateException(
                "Not enough free disk space. 1GB is minimum for hard disk cache. Current free space is: " + freeSpace );
        }
    }

    /**
     * Find the free space of the directory. If a directory reports no free space (e.g. because it does not exist yet)
     * its parent folders are checked.
     *
     * @return the free space of the first folder that reports one, or 0
     */
    private static long findFreeSpace( File directory ) {
        long minimumFreeSpace = 0;
        File current = directory;
        // A path that doesn't exist reports 0 free space, so the walk moves up to the first parent
        // that reports space.
        while( current != null && (minimumFreeSpace = current.getFreeSpace()) == 0 ) {
            current = current.getParentFile();
        }
        return minimumFreeSpace;
    }

    /**
     * Create a storage instance that is used to store the cache values.
     *
     * @return the created store.
     * @throws IllegalStateException if the storage is not allowed to use the storage device or memory
     */
    @Override
    @Nonnull
    public Storage<K,V> createStorage() throws IllegalStateException {
        // Each store creates a new file. The directory is made when the store is built.
        return new FileStore<K,V>( directory );
    }

}
