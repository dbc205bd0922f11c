package com.inet.pdfc.server.persistence;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Storage for persistence entries, stored in a tree derived from their keys.
 */
public class PersistenceStorage
{

    /**
     * Protected, so other code reaches the shared instance through getInstance, while subclasses
     * can still be created.
     */
    protected PersistenceStorage()
    {
    }

    /**
     * The holder class is initialised on the first getInstance call. JVM class initialisation
     * creates INSTANCE exactly once, even across threads.
     */
    private static class InstanceHolder
    {
        public static PersistenceStorage INSTANCE = new PersistenceStorage();
    }

    /**
     * Method to get the instance of this singleton class
     *
     * @return instance
     */
    public static PersistenceStorage getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the root entry for all persistence entries.
     *
     * @return root
     */
    public PersistenceEntry getRoot()
    {
        // Resolved again on every call; nothing is cached here.
        return Persistence.getRecoveryEnabledInstance().resolve( "persistence" );
    }

    /**
     * Returns all keys that are stored in this storage.
     *
     * @param consumer
     *            that receives all keys
     * @throws IOException
     *             thrown if the keys can not be read from disk
     */
    public void listKeys( Consumer<String> consumer ) throws IOException
    {
        // Only names found at the fifth level are reported. A key short enough to be stored at a
        // shallower depth is not listed.
        walkKeys( consumer, getRoot(), "", 0 );
    }

    // keys are split over four directory levels; the fifth level holds the rest of the key
    private void walkKeys( Consumer<String> consumer, PersistenceEntry entry, String parent, int level )
    {
        List<PersistenceEntry> children = entry.getChildren();
        // A missing or empty child list ends this branch at any level.
        if( children == null || children.isEmpty() )
        {
            return;
        }
        for( PersistenceEntry child : children )
        {
            // Names are joined without '/', which rebuilds the key string that toPath split, e.g.
            // "ab"+"cd"+"ef"+"gh"+"ij".
            String name = parent + child.getName();
            if( level == 4 )
            {
                consumer.accept( name );
            }
            else
            {
                walkKeys( consumer, child, name, level + 1 );
            }
        }
    }

    /**
     * Returns the persistence entry for the passed key.
     * 
     * @param key the key which the entry belongs to
     * @return the {@link PersistenceEntry}
     */
    public PersistenceEntry getEntry( GUID key )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "key must not be null" );
        }

        return getRoot().resolve( toPath( key ) );
    }

    private String toPath( GUID key )
    {
        String value = key.toString();
        // At most four '/' characters are inserted.
        StringBuilder builder = new StringBuilder( value.length() + 4 );
        int i = 0;
        for( ; i < 4; i++ )
        {
            // The strict < keeps at least one character for the last segment. "abcdefghij" becomes
            // "ab/cd/ef/gh/ij" and "abcde" becomes "ab/cd/e".
            if( i * 2 + 2 < value.length() )
            {
                builder.append( value.substring( 2 * i, 2 * i + 2 ) );
                builder.append( '/' );
            }
            else
            {
                break;
            }
        }
        builder.append( value.substring( 2 * i ) );
        return builder.toString();
    }

    /**
     * Removes all persistence entries for a given key.
     *
     * @param key the key which the persistence entry should be removed
     */
    public void deleteEntry( GUID key )
    {
        // Removes the entry and everything below it. The prefix directories above it are not
        // touched here.
        getEntry( key ).deleteTree();
    }

}
