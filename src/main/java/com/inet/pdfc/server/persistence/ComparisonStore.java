package com.inet.pdfc.server.persistence;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Store that maps the keys of comparisons to entries of the persistence.
 *
 */
public class ComparisonStore
{

    /**
     * Protected rather than private, so subclasses can still be created. Everyone else goes
     * through getInstance.
     */
    protected ComparisonStore()
    {
        // Exists only to defeat instantiation.
    }

    /**
     * The holder class is initialised on the first getInstance call. The JVM's class
     * initialisation makes this creation thread-safe without explicit locking.
     */
    private static class LazyInstance
    {
        public static ComparisonStore INSTANCE = new ComparisonStore();
    }

    /**
     * Get singleton instance
     * @return ComparisonStore - singleton
     */
    public static ComparisonStore getInstance()
    {
        return LazyInstance.INSTANCE;
    }

    /**
     * Root entry of PersistenceRegistry
     * @return root persistence artifact
     */
    public PersistenceEntry getRootEntry()
    {
        // Resolved again on every call. Nothing is cached here.
        return Persistence.getRecoveryEnabledInstance().resolve( "persistence" );
    }

    /**
     * List keys starting with 4 slices of length two followed by the rest of the key
     * @param consumer - called with all valid keys of this store
     * @throws IOException if reading the entries fails
     */
    public void listKeys( Consumer<String> consumer ) throws IOException
    {
        collectKeys( consumer, getRootEntry(), "", 0 );
    }

    /**
     * helper for listKeys
     * @param consumer receives the complete keys
     * @param currentEntry the entry whose children are visited
     * @param currentKey the key collected so far
     * @param currentDepth the depth of the current entry
     */
    private void collectKeys( Consumer<String> consumer, PersistenceEntry currentEntry, String currentKey, int currentDepth )
    {
        // A node at depth below 4 with no children contributes no key.
        List<PersistenceEntry> children = currentEntry.getChildren();
        if( children == null || children.isEmpty() )
        {
            return;
        }
        for( PersistenceEntry persistenceEntry : children )
        {
            String newKey = currentKey + persistenceEntry.getName();
            // Depth 4 is the fifth level, whose name is the rest of the key after the four
            // two-character slices. Concatenating the names without slashes gives back the key
            // string that toPath split.
            if( currentDepth == 4 )
            {
                consumer.accept( newKey );
            }
            else
            {
                collectKeys( consumer, persistenceEntry, newKey, currentDepth + 1 );
            }
        }
    }

    /**
     * Get persistence entry for key
     * @param key of persistence
     * @return an PersistenceEntry root of the persistence
     */
    public PersistenceEntry getEntry( GUID key )
    {
        if( key == null )
            throw new IllegalArgumentException( "key must not be null" );
        return getRootEntry().resolve( toPath( key ) );
    }

    /**
     * Splits the key into sub paths
     * @param key the key
     * @return key split into subpaths
     */
    private String toPath( GUID key )
    {
        String keyString = key.toString();
        // The extra 4 covers the most slashes this loop can add.
        StringBuilder result = new StringBuilder( keyString.length() + 4 );
        int i = 0;
        // The "+ 2 <" keeps at least one character for the last segment. A short key such as
        // "abcde" becomes "ab/cd/e". A longer one, "abcdef0123456789", becomes
        // "ab/cd/ef/01/23456789".
        for( ; i < 4 && i * 2 + 2 < keyString.length(); i++ )
        {
            result.append( keyString.substring( i * 2, i * 2 + 2 ) );
            result.append( '/' );
        }
        result.append( keyString.substring( i * 2 ) );
        return result.toString();
    }

    /**
     * Remove compare persistence and files
     * @param key GUID of persistence
     */
    public void deleteEntry( GUID key )
    {
        // A null key throws IllegalArgumentException in getEntry before anything is deleted.
        getEntry( key ).deleteTree();
    }

}
