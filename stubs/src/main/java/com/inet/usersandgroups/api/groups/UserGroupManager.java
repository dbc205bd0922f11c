// Stand-in for the platform's class com.inet.usersandgroups.api.groups.UserGroupManager (the maker's platform is not served by any registry).
// The group of all users holds every account, the group of the administrators the administrator; the host creates
// further groups. The data of a group are the file "groups/<ID>/fields.properties" of the persistence, with the
// members and permissions as comma separated lists.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The groups of the users.
 */
public class UserGroupManager {

    private static final String MEMBERS = "members";

    private static final String PERMISSIONS = "permissions";

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private final List<UserGroupEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the instance
     */
    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the instance, which also serves in the recovery mode
     */
    public static UserGroupManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }


    /**
     * @param key the key of a field that a plugin registered at the ServerPluginManager
     * @param <T> the value type
     * @return the field, null if none has the key
     */
    @Nullable
    public <T> UserGroupField<T> getField( String key ) {
        for( UserGroupField<?> field : ServerPluginManager.getInstance().get( UserGroupField.class ) ) {
            if( field.getKey().equals( key ) ) {
                return (UserGroupField<T>)field;
            }
        }
        return null;
    }

    /**
     * @param listener informed about the changes of the groups
     */
    public void registerListener( UserGroupEventListener listener ) {
        listeners.add( listener );
    }

    /**
     * @return all groups
     */
    public synchronized Set<UserGroupInfo> getAllGroups() {
        Set<GUID> ids = new LinkedHashSet<>( List.of( UsersAndGroups.GROUPID_ALLUSERS, UsersAndGroups.GROUPID_ADMIN ) );
        for( PersistenceEntry entry : Persistence.getInstance().resolve( "groups" ).getChildren() ) {
            ids.add( GUID.valueOf( entry.getName() ) );
        }
        return ids.stream().map( this::getGroup ).collect( Collectors.toCollection( LinkedHashSet::new ) );
    }

    /**
     * @param id the ID of a group
     * @return the group or null
     */
    @Nullable
    public synchronized UserGroupInfo getGroup( GUID id ) {
        Properties values = read( id );
        Set<GUID> members;
        if( UsersAndGroups.GROUPID_ALLUSERS.equals( id ) ) {
            members = UserManager.getInstance().getAllUserAccountIDs();
        } else if( UsersAndGroups.GROUPID_ADMIN.equals( id ) ) {
            members = new LinkedHashSet<>( Collections.singleton( UserManager.ADMINISTRATOR_ID ) );
            for( String member : split( values.getProperty( MEMBERS ) ) ) {
                members.add( GUID.valueOf( member ) );
            }
        } else if( values.isEmpty() ) {
            return null;
        } else {
            members = split( values.getProperty( MEMBERS ) ).stream().map( GUID::valueOf ).collect( Collectors.toCollection( LinkedHashSet::new ) );
        }
        return new UserGroupInfo( id, values, members );
    }

    /**
     * @param userID the ID of a user account
     * @return the groups of the user
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userID ) {
        return getAllGroups().stream().filter( group -> group.getMemberIDs().contains( userID ) ).collect( Collectors.toCollection( LinkedHashSet::new ) );
    }

    /**
     * @param userID the ID of a user account
     * @param withParents if the parent groups count too; the groups of the host have no parents
     * @param onlyActive if only active groups count; the groups of the host are active
     * @return the groups of the user
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userID, boolean withParents, boolean onlyActive ) {
        return getGroupsForUser( userID );
    }

    /**
     * @param groupID the ID of a group
     * @param add the permissions to grant
     * @param remove the permissions to take away
     */
    public void updateGroupPermissions( GUID groupID, Set<Permission> add, Set<Permission> remove ) {
        update( groupID, values -> {
            Set<String> permissions = split( values.getProperty( PERMISSIONS ) );
            add.forEach( permission -> permissions.add( permission.name() ) );
            remove.forEach( permission -> permissions.remove( permission.name() ) );
            values.setProperty( PERMISSIONS, String.join( ",", permissions ) );
        } );
    }

    /**
     * Adds a user to a group; all users are members of the group of all users anyway.
     *
     * @param userID the ID of a user account
     * @param groupID the ID of a group
     * @param types the kinds of the membership; the host has only members
     */
    public void addUserToGroup( GUID userID, GUID groupID, MembershipType... types ) {
        update( groupID, values -> {
            Set<String> members = split( values.getProperty( MEMBERS ) );
            members.add( userID.toString() );
            values.setProperty( MEMBERS, String.join( ",", members ) );
        } );
        UserGroupInfo group = getGroup( groupID );
        Set<MembershipType> membership = EnumSet.of( MembershipType.Member );
        listeners.forEach( listener -> listener.groupMembersUpdated( group, Collections.singletonMap( userID, membership ), Collections.emptyMap() ) );
    }

    /**
     * @param groupID the ID of a group
     * @return the names of the permissions granted to the group
     */
    public Set<String> getPermissions( GUID groupID ) {
        return split( read( groupID ).getProperty( PERMISSIONS ) );
    }

    /**
     * Creates a group; the users and groups management of the host calls it.
     *
     * @param name the name
     * @param members the IDs of the members
     * @return the new group
     */
    public UserGroupInfo createGroup( String name, Set<GUID> members ) {
        GUID id = GUID.generateNew();
        update( id, values -> {
            values.setProperty( "name", name );
            values.setProperty( MEMBERS, members.stream().map( GUID::toString ).collect( Collectors.joining( "," ) ) );
        } );
        UserGroupInfo group = getGroup( id );
        listeners.forEach( listener -> listener.groupCreated( group ) );
        return group;
    }

    /**
     * Sets a value of a field of a group; the users and groups management of the host calls it.
     *
     * @param groupID the ID of a group
     * @param field the field
     * @param value the value, null to remove it
     * @param <T> the value type
     */
    public <T> void setValue( GUID groupID, UserGroupField<T> field, @Nullable T value ) {
        update( groupID, values -> {
            String text = field.toText( value );
            if( text == null ) {
                values.remove( field.getKey() );
            } else {
                values.setProperty( field.getKey(), text );
            }
        } );
        UserGroupInfo group = getGroup( groupID );
        listeners.forEach( listener -> listener.groupDataUpdated( group ) );
    }

    private synchronized void update( GUID id, java.util.function.Consumer<Properties> change ) {
        Properties values = read( id );
        change.accept( values );
        try {
            StringWriter writer = new StringWriter();
            values.store( writer, null );
            entry( id ).setString( writer.toString() );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    private static PersistenceEntry entry( GUID id ) {
        return Persistence.getInstance().resolve( "groups/" + id + "/fields.properties" );
    }

    private static Properties read( GUID id ) {
        Properties values = new Properties();
        try {
            String text = entry( id ).getString();
            if( text != null ) {
                values.load( new StringReader( text ) );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        return values;
    }

    private static Set<String> split( @Nullable String list ) {
        Set<String> set = new LinkedHashSet<>();
        if( list != null && !list.isEmpty() ) {
            set.addAll( Arrays.asList( list.split( "," ) ) );
        }
        return set;
    }
}
