/*
 * Keeps a comparison's metadata as Properties text in the entry's "metadata.properties" child,
 * loading it in the constructor and in reload and writing it back with store. Every change made
 * through putMeta is also collected in pendingChanges as an old/new pair, converted to typed tag
 * values by convertTagValue when the name maps to a tag. saveAndNotify and storeAndNotify write
 * the file under writeLock, then take a snapshot of the pending pairs, empty the map and send the
 * snapshot to the persistence as a META_CHANGED event. getProperty answers two underscore-prefixed
 * names from the preview manager instead of from the stored values.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.api.ui.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that manages the persistent meta data of an {@link ComparePersistence}.
 */
public class ComparisonMetadata extends Properties
{
    /**
     * Held while the file is written by saveAndNotify and storeAndNotify and while a
     * runSynchronized task runs; putMeta itself does not take it.
     */
    private final Object writeLock = new Object();

    /**
     * Keyed by property name, or by the public users tag name; each pair holds the value from
     * before the first recorded change and the latest value. Access is guarded by synchronizing on
     * the map itself.
     */
    private Map<String, Pair<Object>> pendingChanges = new HashMap<>();

    /*
     * Typed set for the json deserialization of GUIDs
     */
    private static class GuidSet extends HashSet<GUID> {

    }

    private PersistenceEntry entry;

    /**
     * May be null; convertTagValue and both save methods check for that before using it.
     */
    private CoreComparePersistence comparePersistence;

    public ComparisonMetadata( PersistenceEntry entry, CoreComparePersistence comparePersistence ) throws IOException
    {
        this.entry = entry;
        this.comparePersistence = comparePersistence;
        String string = entry.resolve( "metadata.properties" ).getString();
        // With no stored text the object starts empty; load adds to whatever is already present.
        if( string != null )
        {
            load( new StringReader( string ) );
        }
    }

    /**
     * @return true if an owner is set.
     */
    public boolean hasOwner()
    {
        return containsKey( "owner.id" );
    }

    /**
     * Sets or removes a property and records the change
     *
     * @param name of property
     * @param value new value
     */
    void putMeta( @Nonnull String name, String value )
    {
        String oldValue;
        // Both branches yield the previously stored value, null if absent, so the comparison below
        // works for removal and for setting alike.
        if( value == null )
        {
            oldValue = (String)super.remove( name );
        }
        else
        {
            oldValue = (String)setProperty( name, value );
        }
        // A change is recorded only when the stored value really differs, so setting a key to the
        // text it already holds produces no pending change and no event.
        if( !Objects.equals( value, oldValue ) )
        {
            synchronized( pendingChanges )
            {
                // this is just a logic to defer adding 2 changes for share.groups vs. public_groups/public_users
                if( name != "share.groups" )
                {
                    recordChange( name, PersistenceFactory.TAG.getTag( name ), value, oldValue, false );
                }
                else
                {
                    // One JSON value feeds two tag changes: the group ids under "share.groups" and
                    // the user ids under the public users tag name. Each is compared after
                    // conversion, so adding only a user records a users change while the unchanged
                    // group list is skipped.
                    recordChange( "share.groups", PersistenceFactory.TAG.PUBLIC_GROUPS, value, oldValue, true );
                    recordChange( PersistenceFactory.TAG.PUBLIC_USERS.getTag().getTag(), PersistenceFactory.TAG.PUBLIC_USERS, value, oldValue,
                                  true );
                }
            }
        }
    }

    private void recordChange( String name, PersistenceFactory.TAG tag, String value, String oldValue, boolean testForEquality )
    {
        Object newVal = tag != null ? convertTagValue( tag, value ) : value;
        Object newOld;
        // The first change to a name converts oldValue; later changes before a save reuse a value
        // from the pair that is already pending, so several edits collapse into one pair.
        if( !pendingChanges.containsKey( name ) )
        {
            newOld = tag != null ? convertTagValue( tag, oldValue ) : oldValue;
        }
        else
        {
            // this can happen if share.groups was already processed before
            newOld = pendingChanges.get( name ).get( true );
        }
        // Equality is tested only for the split share values, since putMeta has already compared
        // the raw strings for every other name.
        if( testForEquality && Objects.equals( newOld, newVal ) )
        {
            // if the having tags are not changing, they don't count as a change. Skip if were the same.
            return;
        }
        pendingChanges.put( name, new Pair<>( newOld, newVal ) );
    }

    /**
     * @param name key of the property
     * @return the preview modification for system names or the property value
     */
    @Override
    public @Nullable String getProperty( @Nonnull String name )
    {
        // These two names are never stored; they return the preview id of the XL preview for the
        // first and second document. getTagValue and convertTagValue also go through this
        // override.
        switch( name )
        {
            case "_first.preview.modified":
                return comparePersistence.getPreviewManager().getPreviewId( true, ComparePersistence.PREVIEW_SIZE.XL );
            case "_second.preview.modified":
                return comparePersistence.getPreviewManager().getPreviewId( false, ComparePersistence.PREVIEW_SIZE.XL );
        }
        return super.getProperty( name );
    }

    /**
     * Converts the metadata value to tag value
     *
     * @param tag of the property
     * @return the converted metadata value
     */
    public Object getTagValue( PersistenceFactory.TAG tag )
    {
        // Reads the property named by the tag's nested tag name, then converts it like a pending
        // change.
        return convertTagValue( tag, getProperty( tag.getTag().getTag() ) );
    }

    private Object convertTagValue( PersistenceFactory.TAG tag, String value )
    {
        switch( tag )
        {
            // GUID, OWNER and SIZE ignore the passed value and ask the persistence; without one,
            // OWNER falls back to parsing the stored "owner.id".
            case GUID:
            {
                return comparePersistence != null ? comparePersistence.getGUID() : null;
            }
            case OWNER:
            {
                return comparePersistence != null ? comparePersistence.getOwnerID() : GUID.valueOf( getProperty( "owner.id" ) );
            }
            case SIZE:
            {
                return comparePersistence != null ? Long.valueOf( comparePersistence.getTotalSize() ) : Long.valueOf( 0L );
            }
            case PUBLIC:
            {
                return ComparePersistence.PUBLICATION_MODE.getMode( value ).ordinal();
            }
            case CREATED:
            case MODIFIED:
            {
                // Null or non-numeric text such as "abc" throws while parsing and yields 0L;
                // DIFFERENCES below yields 0 the same way.
                try
                {
                    return Long.parseLong( value );
                }
                catch( Exception e )
                {
                    return 0L;
                }
            }
            case DIFFERENCES:
            {
                try
                {
                    return Integer.parseInt( value );
                }
                catch( Exception e )
                {
                    return 0;
                }
            }
            // The JSON set holds both users and groups; only entries of type group are kept, as a
            // list of their ids.
            case PUBLIC_GROUPS:
            {
                if( value == null )
                {
                    return new ArrayList<>();
                }
                try
                {
                    CoreComparePersistence.UserOrGroupSet groups = new Json().fromJson( value, CoreComparePersistence.UserOrGroupSet.class );
                    return new ArrayList<>( groups.stream().filter( group -> group.getType() == Type.group ) //
                                                                     .map( group -> group.getId() )
                                                                     .collect( Collectors.toList() ) );
                }
                catch( ClassCastException e )
                {
                    // old format with plain GUIDs
                    Set<GUID> groups = (Set<GUID>)new Json().fromJson( value, GuidSet.class );
                    return new ArrayList<>( groups );
                }
            }
            case PUBLIC_USERS:
            {
                if( value == null )
                {
                    return new ArrayList<>();
                }
                try
                {
                    CoreComparePersistence.UserOrGroupSet groups = new Json().fromJson( value, CoreComparePersistence.UserOrGroupSet.class );
                    return new ArrayList<>( groups.stream().filter( group -> group.getType() == Type.user ) //
                                                                     .map( group -> group.getId() )
                                                                     .collect( Collectors.toList() ) );
                }
                catch( ClassCastException e )
                {
                    // old format without users
                    return new ArrayList( 0 );
                }
            }
            default:
                return value;
        }
    }

    /**
     * Runs the task while holding the write lock.
     *
     * @param task to execute
     */
    void runSynchronized( Runnable task )
    {
        synchronized( writeLock )
        {
            task.run();
        }
    }

    /**
     * Saves when anything is pending, including changes recorded by earlier putMeta calls.
     */
    void setAndSave( @Nonnull String name, String value ) throws IOException
    {
        putMeta( name, value );
        saveIfChanged();
    }

    /**
     * Saves the meta data if there are pending changes.
     */
    void saveIfChanged() throws IOException
    {
        // With nothing pending, neither the file nor any observer is touched.
        if( pendingChanges.isEmpty() )
        {
            return;
        }
        saveAndNotify();
    }

    void saveAndNotify() throws IOException
    {
        synchronized( writeLock )
        {
            // Refreshing the timestamp goes through putMeta, so the event normally also carries a
            // "modified" change.
            putMeta( "modified", String.valueOf( System.currentTimeMillis() ) );
            try( OutputStream out = entry.resolve( "metadata.properties" ).getOutputStream() )
            {
                store( out, "" );
            }
        }
        Map<String, Pair<Object>> evtVal;
        // The pairs are copied and the map cleared in one locked step, and the event fires outside
        // both locks, so changes recorded by listeners stay pending for the next save.
        synchronized( pendingChanges )
        {
            evtVal = new HashMap<>( pendingChanges );
            pendingChanges.clear();
        }
        if( comparePersistence != null )
        {
            comparePersistence.fireEvent( PersistenceObserver.EventType.META_CHANGED, evtVal );
        }
    }

    /**
     * Same as saveAndNotify, except that "modified" is not updated.
     */
    void storeAndNotify() throws IOException
    {
        synchronized( writeLock )
        {
            try( OutputStream out = entry.resolve( "metadata.properties" ).getOutputStream() )
            {
                store( out, "" );
            }
        }
        Map<String, Pair<Object>> evtVal;
        synchronized( pendingChanges )
        {
            evtVal = new HashMap<>( pendingChanges );
            pendingChanges.clear();
        }
        if( comparePersistence != null )
        {
            comparePersistence.fireEvent( PersistenceObserver.EventType.META_CHANGED, evtVal );
        }
    }

    /**
     * Reads the owner id from the stored meta data of the entry.
     *
     * @param entry of the persistence
     * @return owner if present
     * @throws IOException if the stream cannot be read
     */
    public static String readOwnerId( PersistenceEntry entry ) throws IOException
    {
        // Static and uses a fresh Properties, so it reads the owner from storage without any
        // instance or its pending changes.
        Properties properties = new Properties();
        try( InputStream in = entry.resolve( "metadata.properties" ).getInputStream() )
        {
            if( in == null )
            {
                return null;
            }
            properties.load( in );
            return properties.getProperty( "owner.id" );
        }
    }

    /**
     * Update the meta data from storage
     *
     * @return true if an reload was done
     */
    boolean reload()
    {
        // load only adds or overwrites keys: a key deleted in storage stays in memory, and
        // pendingChanges is left as it is. Returns false when nothing is stored or reading fails,
        // the failure being logged.
        String string = entry.resolve( "metadata.properties" ).getString();
        if( string != null )
        {
            try
            {
                load( new StringReader( string ) );
                return true;
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
                return false;
            }
        }
        return false;
    }
}
