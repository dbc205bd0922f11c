/*
 * Moves legacy users, stored under integer node ids in usersandgroups/users, into the GUID-keyed
 * user store one id at a time. For each id it reads the legacy JSON unit and writes a new unit
 * under a GUID generated from that id. It then applies fields, login settings, permissions and
 * binary data through the UserManager. After each attempt the legacy node directory is deleted,
 * unless an IOException escapes, so hasPendingMigrations becomes false once every id has been
 * processed. Finally the old metadata and empty or node directories are removed and the user
 * search index is rebuilt.
 */
package com.inet.pdfc.setupwizard.steps.guid;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.setupwizard.steps.guid.legacyV39.FileSystemPersistenceDirectoryStructure;
import com.inet.pdfc.setupwizard.steps.guid.legacyV39.NodeIdIterator;
import com.inet.pdfc.setupwizard.steps.guid.legacyV39.UserPersistenceUnit;
import com.inet.permissions.Permission;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Migration service to migrate ID to GUIDs of user data
 */
public class PdfcIdToGuidMigrator {

  /**
   * Root of the usersandgroups persistence. The legacy structure and the new GUID structure are
   * both resolved under its users child.
   */
  private PersistenceEntry usersAndGroupsEntry;

  /**
   * Instantiates a new migrator
   *
   * @param usersAndGroupsEntry entry inside the persistence where the user data
   *          is located
   */
  public PdfcIdToGuidMigrator( PersistenceEntry usersAndGroupsEntry ) {
    this.usersAndGroupsEntry = usersAndGroupsEntry;
  }

  /**
   * Main method for doing the migration
   *
   * @param userManager the target's user manager
   * @throws IOException if there is an IO error
   */
  @SuppressWarnings( "unchecked" )
  public void migrateUsers( UserManager userManager ) throws IOException
  {
    FileSystemPersistenceDirectoryStructure usersLegacy = getUsersStructure();
    // Yields the ids of the legacy node directories; each one is deleted at the end of its own
    // iteration.
    NodeIdIterator nodeIdIterator = usersLegacy.getNodeIdIterator();
    while( nodeIdIterator.hasNext() ) {
      int id = nodeIdIterator.next();
      PersistenceEntry oldUser = usersLegacy.getJsonDataFile( id );
      try {
        // readUnit does not throw on malformed JSON; it returns a replacement unit, so corrupted
        // users still go through the path below.
        UserPersistenceUnit legacyUnit = readUnit( oldUser );

        com.inet.usersandgroups.user.persistence.UserPersistenceUnit newUnit//
                = new com.inet.usersandgroups.user.persistence.UserPersistenceUnit( legacyUnit.getAccountType(), //
                                                                                    legacyUnit.getLastModified(), //
                                                                                    legacyUnit.getLastAccess(), //
                                                                                    legacyUnit.isActive(), //
                                                                                    new HashMap<>(),
                                                                                    Collections.emptyList(), //
                                                                                    Collections.emptySet() );
        // Administrator accounts are only logged, but their legacy directory is still deleted
        // after the try block.
        if( newUnit.getAccountType() == UserAccountType.Administrator ) {
          SetupLogger.LOGGER.warn( String.format( "[ID to GUID] Cannot migrate Master User with ID %d", id ) );
        } else {
          GUID guid = GUID.generateFor( id );
          com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure usersTarget =
                  new com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure( usersAndGroupsEntry.resolve( "users" ) );
          // The new unit is written with an empty field map, list and set; fields, logins and
          // permissions are then added through the UserManager calls that follow.
          PersistenceEntry newUserEntry = usersTarget.getJsonDataFile( guid );
          writeUnit( newUserEntry, newUnit );

          MutableUserData mutableUserData = new MutableUserData();
          for( Map.Entry<String, String> entry : legacyUnit.getFields().entrySet() ) {
            // copyField receives a null field for keys the user manager does not know, and logs
            // and drops them.
            UserField<?> field = userManager.getField( entry.getKey() );
            copyField( mutableUserData, entry, field );
          }
          userManager.updateUserData( guid, mutableUserData );

          List<LoginSettings> loginSettings = legacyUnit.getLoginSettings();
          for( LoginSettings settings : loginSettings ) {
            // Any active account that already uses the same login source and login id is deleted
            // first, so the migrated user can take over that login.
            UserAccount conflict = //
                        userManager.findActiveUserAccount( settings.getLoginSource(),
                                                           settings.getLoginID() );
            if( conflict != null ) {
              SetupLogger.LOGGER.warn( String.format( "[ID to GUID] Delete existing account %s "
                      + "because it had the login %s which belongs to account with ID %d", conflict.getID().toString(),
                                                      settings.getLoginID(), id ) );
              userManager.deleteUserAccount( conflict.getID() );
            }
          }
          // Sets the legacy login list on the new account and passes an empty list as the second
          // argument.
          userManager.updateLoginSettings( guid, loginSettings, Collections.emptyList() );

          // An inactive legacy user is still created and given its logins before this deletion.
          if( !legacyUnit.isActive() ) {
            userManager.deleteUserAccount( guid );
          }

          userManager.updateUserPermissions( guid,
                                             legacyUnit.getPermissions()//
                                                     .stream()//
                                                     .map( Permission::valueOf )//
                                                     .collect( Collectors.toSet() ),
                                             Collections.emptySet() );

          // Walks the whole legacy node directory recursively and stores every file ending in
          // .binary as binary data keyed by its name without the suffix; for example,
          // avatar.binary is stored under key avatar.
          collectDescendants( usersLegacy.getNodeDirectory( id ) )//
                  .stream()//
                  .filter( e -> e.getName().toString().endsWith( ".binary" ) )//
                  .forEach( e -> {
                    String name = e.getName();
                    try( InputStream inputStream = e.getInputStream() ) {
                      // Entries that give no stream are skipped, and a read failure on one file is
                      // only logged, so the remaining files are still migrated.
                      if( inputStream != null ) {
                        userManager.storeBinaryData( guid, //
                                                     new BinaryDataKey( name.substring( 0, name.lastIndexOf( ".binary" ) ),
                                                                        false ), //
                                                     inputStream, //
                                                     -1 );
                      }
                    } catch( IOException e1 ) {
                      SetupLogger.LOGGER.error( String.format( "[ID to GUID] could not migrate binary data %s of user %s",
                                                               name, guid.toString() ) );
                    }
                  } );
          SetupLogger.LOGGER.info( String.format( "[ID to GUID] Migrated user with ID %d to GUID %s",
                                                  id, guid.toString() ) );
        }
      } catch( IllegalArgumentException e ) {
        // An IllegalArgumentException from any step above ends only this user's migration; the
        // loop continues with the next id.
        SetupLogger.LOGGER.warn( String.format( "[ID to GUID] Cannot migrate User with ID %d", id ) );
        SetupLogger.LOGGER.warn( e );
      }
      // Runs for migrated, skipped and failed users alike, so the iterator does not return this id
      // again on a later run.
      usersLegacy.getNodeDirectory( id ).deleteTree();
    }

    cleanUp();

    // The index is rebuilt once, after all users have been written and cleanUp has run.
    userManager.getSearchEngine().reIndex();
  }

  /**
   * Depth-first pre-order: each child is added before its own descendants. An entry without
   * children gives an empty list.
   */
  private List<PersistenceEntry> collectDescendants( PersistenceEntry entry )
  {
    List<PersistenceEntry> descendants = new ArrayList<>();
    for( PersistenceEntry descendant : entry.getChildren() ) {
      descendants.add( descendant );
      descendants.addAll( collectDescendants( descendant ) );
    }
    return descendants;
  }

  @SuppressWarnings( "unchecked" )
  private <T> void copyField( MutableUserData mutableUserData, Map.Entry<String, String> entry, UserField<T> field )
  {
    if( field != null ) {
      Json json = new Json();
      // Legacy values are stored as JSON strings; each one is parsed into the field's value type
      // and then passed through getValidOrDefaultValue before it is put into the user data.
      T value = json.fromJson( entry.getValue(), (Class<T>)field.getValueType() );
      value = field.getValidOrDefaultValue( value, null );
      mutableUserData.put( field, value );
    } else {
      SetupLogger.LOGGER.warn( String.format( "[ID to GUID] Unknown field: %s", entry.getKey() ) );
    }
  }

  private void writeUnit( PersistenceEntry file, com.inet.usersandgroups.user.persistence.UserPersistenceUnit unit )
          throws IOException
  {
    Json gson = new Json();
    String unitString = gson.toJson( unit );
    file.setString( unitString );
  }

  private UserPersistenceUnit readUnit( PersistenceEntry persistenceFile ) throws IOException
  {
    String unitString = persistenceFile.getString();
    try {
      Json gson = new Json();
      // On a JsonException the path is logged and a replacement unit is returned instead of
      // rethrowing; an IOException from getString still propagates.
      return gson.fromJson( unitString, UserPersistenceUnit.class, new HashMap<>() );
    } catch( JsonException e ) {
      UsersAndGroups.LOGGER.error( "Could not read persisted user data: " + persistenceFile.getPath() );
      UsersAndGroups.LOGGER.error( e );
      return UserPersistenceUnit.createReplacementForCorruptedData();
    }
  }

  /**
   * Check if migrations are available
   *
   * @return true if there is work to do, false otherwise
   */
  public boolean hasPendingMigrations()
  {
    // True as soon as at least one legacy node id exists under users.
    return getUsersStructure().getNodeIdIterator().hasNext();
  }

  @SuppressWarnings( "resource" )
  private FileSystemPersistenceDirectoryStructure getUsersStructure()
  {
    // This is the same users directory that the new GUID entries are written into.
    PersistenceEntry oldUsersDir = usersAndGroupsEntry.resolve( "users" );
    return new FileSystemPersistenceDirectoryStructure( oldUsersDir );
  }

  private void cleanUp() throws IOException
  {
    PersistenceEntry oldUsersDir = usersAndGroupsEntry.resolve( "users" );
    // deleteEmptyTree stops at any entry whose size is above zero, so the .metadata value is
    // removed before the empty tree is pruned.
    oldUsersDir.resolve( ".metadata" ).deleteValue();
    deleteEmptyTree( oldUsersDir );

    PersistenceEntry oldGroupsDir = usersAndGroupsEntry.resolve( "groups" );
    oldGroupsDir.resolve( ".metadata" ).deleteValue();
    // In groups, only descendants recognised as branch or node directories are deleted; other
    // entries remain.
    collectDescendants( oldGroupsDir )//
            .stream()//
            .filter( FileSystemPersistenceDirectoryStructure::isBranchOrNodeDirectory )//
            .forEach( PersistenceEntry::deleteTree );
  }

  /**
   * Fully empty child subtrees are deleted even when a later sibling stops the walk. For example,
   * with an empty child a and a non-empty child b, a is removed, b returns false, and dir itself
   * stays.
   */
  private boolean deleteEmptyTree( PersistenceEntry dir ) {
    if( dir.size() > 0 ) {
      return false;
    }
    for( PersistenceEntry child : dir.getChildren() ) {
      boolean success = deleteEmptyTree( child );
      if ( !success ) {
        return false;
      }
    }
    dir.deleteTree();
    return true;
  }
}
