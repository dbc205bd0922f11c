package com.inet.lib.util;

import java.io.File;
import java.io.IOException;

/**
 * A file list that is stored in a file. New added files are inserted at the
 * first position; when the maximum number of entries is exceeded the oldest
 * entry is dropped. Only existing files are loaded.
 * 
 */
public class FileCache extends PersistentCache {

    /**
     * Constructor
     * 
     * @param file the file to save the history
     */
    public FileCache( File file ) {
        super( file );
    }

    /**
     * Constructor
     * 
     * @param file the file to save the history
     * @param size the maximum history depth
     */
    public FileCache( File file, int size ) {
        super( file, size );
    }

    /**
     * Returns all files contained in the current history list.
     * 
     * @return all files contained in the current history list
     */
    public File[] getFiles() {
        // Every entry is a File, because add(Object) rejects anything else and fromString returns
        // only File or null. If another type were present, arraycopy would throw
        // ArrayStoreException.
        Object[] objs = toArray();
        File[] files = new File[objs.length];
        System.arraycopy( objs, 0, files, 0, files.length );
        return files;
    }

    /**
     * Adds a file to the history list. Using this method is prefered as no cast is needed.
     * 
     * @param file the file to add
     */
    public void add( File file ) {
        // This goes through add(Object), so the File check also applies here.
        super.add( file );
    }

    /**
     * {@inheritDoc}<br>
     * Only elements of type {@link File} are accepted.
     * 
     * @throws IllegalArgumentException if the object is not a {@link File}
     * @see com.inet.lib.util.PersistentCache#add(java.lang.Object)
     */
    @Override
    public void add( Object obj ) {
        // null is rejected as well, since instanceof is false for null.
        if( !( obj instanceof File ) ) {
            throw new IllegalArgumentException();
        }
        super.add( obj );
    }

    /**
     * Removes and returns the most recently added file of the history list
     * 
     * @return the most recently added file or null if the list is empty
     */
    public File popFile() {
        return (File)pop();
    }

    //----------------------------------------------------
    // implementation of protected methods from PersistentCache
    //----------------------------------------------------

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.lib.util.PersistentCache#fromString(java.lang.String)
     */
    @Override
    protected Object fromString( String text ) {
        File f = new File( text );
        // While loading, lines whose path is not an existing regular file are dropped; directories
        // count as not a file. Returning null tells PersistentCache to skip the line.
        if( !f.isFile() ) return null;
        return f;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.lib.util.PersistentCache#toString(java.lang.Object)
     */
    @Override
    protected String toString( Object obj ) {
        File f = (File)obj;
        String path;
        try {
            // Where it can be resolved, the canonical path is stored. If resolving fails with an
            // IOException, the path as given is stored instead.
            path = f.getCanonicalPath();
        } catch( IOException ex ) {
            path = f.getPath();
        }
        return path;
    }
}
