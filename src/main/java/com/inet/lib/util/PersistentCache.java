package com.inet.lib.util;

import com.inet.lib.layout2.IoUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A String list that is stored in a file. New added entries are inserted at
 * the first position; when the maximum number of entries is exceeded the
 * oldest entry is dropped. The list is saved on program exit.
 * 
 */
public class PersistentCache {

    /**
     * Hook for saving the history on program exit.
     */
    private class SaveOnExitThread extends Thread {

        /**
         * Each cache saves itself once, when the JVM shuts down.
         */
        @Override
        public void run() {
            save();
        }
    }

    private File file;

    /**
     * Index 0 holds the most recent entry.
     */
    private ArrayList entries;

    private int limit;

    /**
     * Constructs the History
     * 
     * @param historyFile the file to save the history
     */
    public PersistentCache( File historyFile ) {
        this( historyFile, -1 );
    }

    /**
     * Constructs the History
     * 
     * @param historyFile the file to save the history
     * @param sizeLimit maximum history depth, values less than 1 mean 10
     */
    public PersistentCache( File historyFile, int sizeLimit ) {
        this.file = historyFile;
        // A limit below 1 means 10. The one-argument constructor passes -1, so it gets 10.
        this.limit = sizeLimit < 1 ? 10 : sizeLimit;
        entries = new ArrayList();
        // load calls the overridable fromString from within this constructor, before any subclass
        // field initializers have run. Overrides must therefore not depend on the subclass's own
        // instance fields.
        load();
        // Every instance registers its own hook. The hook keeps the instance reachable until the
        // JVM exits.
        Runtime.getRuntime().addShutdownHook( new SaveOnExitThread() );
    }

    /**
     * Retrieves the current number of history entries
     * 
     * @return the current number of history entries
     */
    public int getSize() {
        return entries.size();
    }

    /**
     * Returns all history entries, the most recent first.
     * 
     * @return the history entries
     */
    public Object[] toArray() {
        Object[] obj = new Object[entries.size()];
        entries.toArray( obj );
        return obj;
    }

    /**
     * Adds an entry to the history list if it is not already contained.
     * 
     * @param obj the entry to add.
     */
    public void add( Object obj ) {
        // A duplicate, judged by equals, is ignored and keeps its current position. It is not
        // moved to the front.
        if( !entries.contains( obj ) ) {
            entries.add( 0, obj );
            if( entries.size() > limit ) {
                // Only the oldest entry, the last one, is removed. With a limit of 10, adding an
                // 11th entry drops the previous 10th.
                entries.remove( entries.size() - 1 );
            }
        }
    }

    /**
     * Removes and returns the most recently added entry of the history list
     * 
     * @return the most recently added entry or null if the list is empty
     */
    public Object pop() {
        if( !entries.isEmpty() ) return entries.remove( 0 );
        return null;
    }

    /**
     * Converts a entry text from the history file into an internal format. Filters may discard entries by returning null.
     * This method can be overrided.
     * 
     * @param text the text
     * @return  the object
     */
    protected Object fromString( String text ) {
        return text;
    }

    /**
     * Converts the internal format to a text that can be stored in the history file. This method can be overrided.
     * 
     * @param obj the object
     * @return the serialized object
     */
    protected String toString( Object obj ) {
        return (String)obj;
    }

    //----------------------------------------------------
    // implementation of private methods    
    //----------------------------------------------------

    /**
     * Loads the file list from a file in a persistable format.
     */
    private void load() {
        String[] lines = IoUtils.readLines( file );
        // Lines are read from the end because add inserts at the front. This keeps the file order,
        // with the first line as the most recent. If the file has more lines than the limit, its
        // last lines are dropped.
        for( int i = lines.length - 1; i >= 0; i-- ) {
            Object obj = fromString( lines[i] );
            if( obj != null ) {
                add( obj );
            }
        }
    }

    /**
     * Saves the file list in a persistable format to a file so that it can be loaded between application runs.
     */
    public void save() {
        String[] lines = new String[entries.size()];
        for( int i = 0; i < lines.length; i++ ) {
            // Entries are written most recent first, the same order that load expects.
            lines[i] = toString( entries.get( i ) );
        }
        IoUtils.writeLines( file, lines );
    }
}
