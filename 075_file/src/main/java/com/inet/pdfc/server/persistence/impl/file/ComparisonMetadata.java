/*
 * Keeps one comparison's settings as Java properties loaded from the entry's "metadata.properties"
 * text, and records every value change as an old/new pair converted by its persistence tag.
 * Writers call putAndRecord or setAndSave, and the pairs gather in the changes map. save then
 * stamps "modified", writes the file under metaLock, moves the gathered pairs out of the map and
 * passes them to the owner as a META_CHANGED event. reload reads the file into this object again.
 * The static readOwnerId reads only "owner.id" without building an instance.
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

/**
 * Persistent Java properties for a file comparison. 
 *
 */
public class ComparisonMetadata extends Properties {

  /**
   * Guards writing the file in save and any block passed to runSynchronized; the changes map is
   * guarded separately by locking on the map itself.
   */
  private final Object metaLock = new Object();

  /**
   * Maps a key to a pair of converted (old, new) values that have not yet been sent to the owner;
   * save empties it.
   */
  private Map<String, Pair<Object>> changes = new HashMap<>();

  private PersistenceEntry entry;

  private CoreComparePersistence owner;

  /**
   * Create metadata view for a comparison.
   * 
   * @param entry storage for properties file
   * @param owner comparison
   * @throws IOException if the properties cannot be loaded
   */
  public ComparisonMetadata( PersistenceEntry entry, CoreComparePersistence owner ) throws IOException {
    super();
    this.entry = entry;
    this.owner = owner;

    // Without stored text the properties stay empty, and the object can still be filled and saved
    // later.
    String metaText = entry.resolve( "metadata.properties" ).getString();
    if( metaText != null ) {
      load( new StringReader( metaText ) );
    }

  }

  /**
   * Whether this metadata has any user set.
   * 
   * @return the result
   */
  public boolean hasOwner() {
    // Either the ID or the name counts, so metadata holding only "owner.name" still has an owner.
    return containsKey( "owner.id" ) || containsKey( "owner.name" );
  }

  /**
   * A null value removes the key instead of storing it. A change is recorded only when the new
   * string differs from the previous one, so setting "a" twice records one change. Stored values
   * are cast to String, so every value must have been put as a String.
   */
  void putAndRecord( String key, String value ) {
    String oldValue = null;
    if( value == null ) {
      oldValue = (String)super.remove( key );
    } else {
      oldValue = (String)setProperty( key, value );
    }
    if( !Objects.equals( value, oldValue ) )
    {
      synchronized( changes )
      {
        // Apart from "share.groups", each key is recorded under its own name with the tag looked
        // up for it, which may be null.
        if( !"share.groups".equals( key ) )
        {
          recordChange( key, PersistenceFactory.TAG.getTag( key ), value, oldValue, false );
        }
        else
        {
          // The same "share.groups" JSON is recorded twice: as the group list and as the user list
          // under the PUBLIC_USERS tag key. Because share is true, a side whose converted list did
          // not change is skipped, so adding one group records only the groups pair.
          recordChange( "share.groups", PersistenceFactory.TAG.PUBLIC_GROUPS, value, oldValue, true );
          recordChange( PersistenceFactory.TAG.PUBLIC_USERS.getTag().getTag(), PersistenceFactory.TAG.PUBLIC_USERS, value, oldValue, true );
        }
      }
    }
  }

  private void recordChange( String key, PersistenceFactory.TAG tag, String value,
                             String oldValue, boolean share )
  {
    // Keys without a tag keep the raw string as their value.
    Object convertedValue = tag != null ? convertTagValue( tag, value ) : value;

    Object convertedOldValue;
    // On the first change to a key, the old value is converted from the old string. On a later
    // change before save, it comes from the pending pair via get(true) and is not converted again.
    if( !changes.containsKey( key ) )
    {
      convertedOldValue = tag != null ? convertTagValue( tag, oldValue ) : oldValue;
    }
    else
    {
      convertedOldValue = changes.get( key ).get( true );
    }
    // The equality check applies only to share entries, because for all other keys putAndRecord
    // has already filtered out unchanged strings.
    if( share && Objects.equals( convertedOldValue, convertedValue ) )
    {
      return;
    }
    changes.put( key, new Pair<>( convertedOldValue, convertedValue ) );
  }

  /**
   * Get the converted meta value.
   *
   * @param tag to convert for
   * @return the converted value.
   * @throws IllegalArgumentException if the correct type is not detected.
   */
  public Object getTagValue( PersistenceFactory.TAG tag ) throws IllegalArgumentException
  {
    // Reads the raw string stored under the tag's key and converts it exactly as recorded changes
    // are converted.
    return convertTagValue( tag, getProperty( tag.getTag().getTag() ) );
  }


  /**
   * Wrap meta data value into object.
   *
   * @param tag to check
   * @param value to convert
   * @return the converted value
   */
  private Object convertTagValue( PersistenceFactory.TAG tag, String value )
  {
    // GUID, OWNER and SIZE ignore the value and ask the owner; without an owner they give null,
    // the GUID parsed from "owner.id", or 0L. CREATED and MODIFIED parse a long and DIFFERENCES
    // parses an int; null or unparsable text gives 0L or 0. PUBLIC gives the ordinal of the mode
    // named by the text.
    switch( tag )
    {
      case GUID:
      {
        return owner != null ? owner.getGUID() : null;
      }
      case OWNER:
      {
        return owner != null ? owner.getOwnerID() : GUID.valueOf( getProperty( "owner.id" ) );
      }
      case SIZE:
      {
        return owner != null ? owner.getTotalSize() : 0L;
      }
      case PUBLIC:
      {
        return ComparePersistence.PUBLICATION_MODE.getMode( value ).ordinal();
      }
      case CREATED:
      case MODIFIED:
      {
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
      case PUBLIC_GROUPS:
      {
        // A missing share setting converts to an empty list, not null.
        if( value == null )
        {
          return new ArrayList<>();
        }

        try
        {
          // Parses the JSON as a user/group set and keeps only the IDs of group entries. A
          // ClassCastException means the value holds a plain set of group GUIDs, which is parsed
          // as GuidSet instead.
          CoreComparePersistence.UserOrGroupSet set = new Json().fromJson( value, CoreComparePersistence.UserOrGroupSet.class );
          return new ArrayList<>( set.stream().filter( group -> group.getType() == Type.group ).map( group -> group.getId() ).collect( Collectors.toList() ));
        }
        catch( ClassCastException e)
        {
          // stored as a plain set of group IDs
          Set<GUID> set = new Json().fromJson( value, GuidSet.class );
          return new ArrayList<>( set );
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
          // Keeps only the IDs of user entries. The plain GUID-set form holds no users, so it
          // gives an empty list.
          CoreComparePersistence.UserOrGroupSet set = new Json().fromJson( value, CoreComparePersistence.UserOrGroupSet.class );
          return new ArrayList<>( set.stream().filter( group -> group.getType() == Type.user ).map( group -> group.getId() ).collect( Collectors.toList() ));
        }
        catch( ClassCastException e)
        {
          return new ArrayList<>( 0 );
        }
      }
      default:
        return value;
    }
  }

  /**
   * Removes the key without recording a change, then saves at once. A failed save is only logged,
   * and the removed value is still returned.
   */
  Object removeProperty( String key ) {
    Object value = super.remove( key );
    try {
      save();
    } catch( IOException e ) {
      PDFCCore.LOGGER_CORE.error( e );
    }
    return value;
  }

  /**
   * Runs the block while holding the lock that save uses, so the block cannot interleave with
   * writing the file.
   */
  void runSynchronized( Runnable r ) {
    synchronized( metaLock ) {
      r.run();
    }
  }

  void setAndSave( String key, String value ) throws IOException {
    putAndRecord( key, value );
    saveIfChanged();
  }

  /**
   * Skips writing when no change is pending. Since save records "modified" itself, a save
   * triggered here always sends at least that change.
   */
  void saveIfChanged() throws IOException {
    if( changes.isEmpty() ) {
      return;
    }
    save();
  }

  void save() throws IOException {
    HashMap<String, Pair<Object>> oldChanges;
    synchronized( metaLock ) {
      // The timestamp goes in before store, so it is both written to the file and part of the
      // event sent below.
      putAndRecord( "modified", String.valueOf( System.currentTimeMillis() ) );
      try( OutputStream outputStream = entry.resolve( "metadata.properties" ).getOutputStream() ) {
        store( outputStream, "" );
      }
    }
    synchronized( changes ) {
      // Copies the pairs and clears the map under the same lock that recordChange runs under, so
      // changes made later start a new batch. The owner is then notified outside both locks.
      oldChanges = new HashMap<>( changes );
      changes.clear();
    }
    if( owner != null ) {
      owner.notifyEvent( PersistenceObserver.EventType.META_CHANGED, oldChanges );
    }
  }

  /**
   * Read the owner ID from the entry.
   * 
   * @param entry to check.
   * @return the owner ID stored, or null if there are no metadata
   * @throws IOException if reading fails
   */
  public static String readOwnerId( PersistenceEntry entry ) throws IOException {
    Properties tempProperties = new Properties();
    try( InputStream entryStream = entry.resolve( "metadata.properties" ).getInputStream() ) {
      // A missing stream means no metadata exists, and null is returned instead of an exception.
      if( entryStream == null ) {
        return null;
      }
      tempProperties.load( entryStream );
      return tempProperties.getProperty( "owner.id" );
    }
  }

  boolean reload() {
    String metaText = entry.resolve( "metadata.properties" ).getString();
    if( metaText != null ) {
      try {
        // Properties.load adds and overwrites keys but does not drop keys that are missing from
        // the file. False means there was no text or reading failed.
        load( new StringReader( metaText ) );
        return true;
      } catch( IOException e ) {
        PDFCCore.LOGGER_CORE.error( e );
        return false;
      }
    }
    return false;
  }

  /**
   * Gives the JSON reader a concrete set type whose element type is GUID.
   */
  private static class GuidSet extends HashSet<GUID> {}
}
