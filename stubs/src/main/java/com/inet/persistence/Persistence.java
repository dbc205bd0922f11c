// Stand-in for the platform's class com.inet.persistence.Persistence (the maker's platform is not served by any registry).
// The data are files under one folder: the system property "persistence.path", else the folder ".persistence/<name
// of the default configuration>" in the home folder of the user.
package com.inet.persistence;

import com.inet.config.ConfigurationManager;
import com.inet.persistence.file.FilePersistence;
import com.inet.thread.ServerLock;

import java.io.File;

/**
 * The storage of the application data.
 */
public class Persistence {

    private static Persistence instance;

    private final File root;

    /**
     * @param root the folder of the data
     */
    protected Persistence( File root ) {
        this.root = root;
    }

    /**
     * @return the persistence
     */
    public static synchronized Persistence getInstance() {
        if( instance == null ) {
            String path = System.getProperty( "persistence.path" );
            instance = new FilePersistence( path != null ? new File( path ) : new File( System.getProperty( "user.home" ), ".persistence/" + ConfigurationManager.NAME_DEFAULT ) );
        }
        return instance;
    }

    /**
     * @return the persistence, also while the host runs in the recovery mode
     */
    public static Persistence getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * @return true, the data are files
     */
    public static boolean isFilePersistence() {
        return true;
    }

    /**
     * @return the folder of the data
     */
    protected File getRoot() {
        return root;
    }

    /**
     * @param path the path relative to the persistence, separated by '/'
     * @return the entry
     */
    public PersistenceEntry resolve( String path ) {
        return new PersistenceEntry( root, "" ).resolve( path );
    }

    /**
     * @param name the name of an event log
     * @return the stored entries of the log
     */
    public EventLogPersistence getEventLogPersistence( String name ) {
        return new EventLogPersistence( resolve( "eventlog/" + name ) );
    }

    /**
     * @param name the name of a search index
     * @return the folder of the stored index
     */
    public SearchIndexPersistence getSearchIndexPersistence( String name ) {
        return new SearchIndexPersistence( new File( root, "searchindex/" + name ) );
    }

    /**
     * @return the number of servers that share the persistence, 1
     */
    public int getNodeCount() {
        return 1;
    }

    /**
     * @param name the name of the lock
     * @return the exclusive lock or null if it is held
     */
    public ServerLock tryLock( String name ) {
        return ServerLock.tryLock( name, true );
    }

    /**
     * @param name the name of the lock
     * @return a shared lock or null if the write lock is held
     */
    public ServerLock tryReadLock( String name ) {
        return ServerLock.tryLock( name, false );
    }

    /**
     * @param name the name of the lock
     * @return the write lock or null if a read or write lock is held
     */
    public ServerLock tryWriteLock( String name ) {
        return ServerLock.tryLock( name, true );
    }

    /**
     * Registers a listener for the events that the other servers of a cluster send. This persistence is one server
     * alone, so no such event comes.
     *
     * @param listener the listener
     */
    public void registerListener( PersistenceListener<?> listener ) {
    }

    /**
     * Sends an event to the other servers of a cluster; this persistence is one server alone, so it reaches none.
     *
     * @param event the event
     */
    public void sendEvent( Object event ) {
    }
}
