// Stand-in for the platform's class com.inet.persistence.Persistence (the maker's platform is not served by any registry).
// The data are files under one folder: the system property "persistence.path", else the folder ".persistence/<name
// of the default configuration>" in the home folder of the user.
package com.inet.persistence;

import com.inet.config.ConfigurationManager;
import com.inet.persistence.file.FilePersistence;
import com.inet.thread.ServerLock;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The storage of the application data.
 */
public class Persistence {

    private static Persistence instance;

    private final File root;

    private final List<PersistenceListener<?>> listeners = new CopyOnWriteArrayList<>();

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
     * Registers a listener for the events of its type argument.
     *
     * @param listener the listener
     */
    public void registerListener( PersistenceListener<?> listener ) {
        listeners.add( listener );
    }

    /**
     * Sends an event to the listeners of its type.
     *
     * @param event the event
     */
    public void sendEvent( Object event ) {
        for( PersistenceListener<?> listener : listeners ) {
            if( eventType( listener.getClass() ).isInstance( event ) ) {
                listener.eventReceived( event );
            }
        }
    }

    /**
     * The type argument of PersistenceListener in the class hierarchy of a listener, Object if none is given.
     */
    private static Class<?> eventType( Class<?> clazz ) {
        for( Class<?> c = clazz; c != null; c = c.getSuperclass() ) {
            for( Type type : c.getGenericInterfaces() ) {
                if( type instanceof ParameterizedType && ((ParameterizedType)type).getRawType() == PersistenceListener.class ) {
                    Type arg = ((ParameterizedType)type).getActualTypeArguments()[0];
                    return arg instanceof Class ? (Class<?>)arg : Object.class;
                }
            }
        }
        return Object.class;
    }
}
