/*
 * Stores string values in a Preferences node and splits values longer than CHUNK characters across
 * several keys: the first CHUNK characters go under the key itself, and the rest go under key$1,
 * key$2 and so on. get puts the pieces back together, put deletes any earlier pieces before
 * writing, and remove deletes the key with all its numbered pieces. keys hides the numbered pieces
 * so callers see only the logical keys, while clear, flush and sync pass straight to the node.
 */
package com.inet.config;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Implements the {@link #readChunks(String,StringBuilder,int)} algorithm to read
 * large strings from {@link java.util.prefs.Preferences}. This avoids the 8k
 * limit of {@link java.util.prefs.Preferences}.
 */
class PreferencesStore implements BackingStore
{
    /**
     * the max chunk size in characters
     */
    private static final int CHUNK = 8192;

    /**
     * our backing store
     */
    private final Preferences backing;

    /**
     * Create a new backing store.
     *
     * @param backing the backing store.
     */
    PreferencesStore( Preferences backing )
    {
        this.backing = backing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get( String key, String def )
    {
        String result = backing.get( key, def );
        if( result == null )
        {
            //no default set
            return null;
        }

        // A stored head shorter than CHUNK means the value was written in one piece, so no chunk
        // keys are read; a head of exactly CHUNK characters may continue in key$1.
        if( result.length() < CHUNK )
        {
            //small result
            return result;
        }
        StringBuilder target = new StringBuilder( result );
        return readChunks( key, target, 1 ).toString();
    }

    /**
     * Appends the stored chunks "key$num", "key$num+1", ... to the target.
     */
    private StringBuilder readChunks( String key, StringBuilder target, int num )
    {
        String part = backing.get( key + "$" + num, "" );
        if( part.length() == 0 )
        {
            return target;
        }
        else
        {
            target.append( part );
            // Only a full-length piece can be followed by another; for example, a 20000-character
            // value is stored as 8192 characters under the key, 8192 in key$1 and 3616 in key$2,
            // so reading stops after key$2.
            if( part.length() == CHUNK )
            {
                return readChunks( key, target, num + 1 );
            }
            return target;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put( String key, String value )
    {
        // Removing first deletes leftover chunks of a longer earlier value, which get would
        // otherwise append when the new value is CHUNK characters or longer.
        remove( key );
        if( value.length() <= CHUNK )
        {
            backing.put( key, value );
        }
        else
        {
            backing.put( key, value.substring( 0, CHUNK ) );
            writeChunks( key, value.substring( CHUNK ), 1 );
        }
    }

    /**
     * Stores the value as chunks "key$num", "key$num+1", ...
     */
    private void writeChunks( String key, String value, int num )
    {
        // Each recursion step writes one key per CHUNK characters; a remainder of exactly CHUNK
        // characters is written as the last full piece, and get then finds the next number empty
        // and stops.
        if( value.length() > CHUNK )
        {
            backing.put( key + "$" + num, value.substring( 0, CHUNK ) );
            writeChunks( key, value.substring( CHUNK ), num + 1 );
        }
        else
        {
            backing.put( key + "$" + num, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( String key )
    {
        backing.remove( key );
        removeChunks( key, 1 );
    }

    /**
     * Removes the chunks "key$num", "key$num+1", ... as long as they exist.
     */
    private void removeChunks( String key, int num )
    {
        String sub = key + "$" + num;
        // Deletion stops at the first missing number, so chunks must be numbered from 1 without
        // gaps, as writeChunks produces them.
        if( backing.get( sub, null ) != null )
        {
            backing.remove( sub );
            removeChunks( key, num + 1 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() throws BackingStoreException
    {
        backing.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws BackingStoreException
    {
        backing.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sync() throws BackingStoreException
    {
        backing.sync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] keys() throws BackingStoreException
    {
        String[] raw = backing.keys();
        List<String> result = new ArrayList<String>();
        for( String key : raw )
        {
            // Hides keys shaped like name$digits, for example a$3, which is the form of the chunk
            // keys written above.
            if( !key.matches( "[^$]+\\$\\d+" ) )
            {
                //the trailing $\d+ comes from the chunking implementation above
                result.add( key );
            }
        }
        return result.toArray( new String[0] );
    }

}
