// Stand-in for the platform's class com.inet.usersandgroups.api.user.UserManager (the maker's platform is not served by any registry).
// The administrator account always exists; the host creates and deletes further accounts. A user without login is a
// guest without account. The data of an account are files of the persistence under "users/<ID>"; an account that the
// platform's user persistence (its ID to GUID migration) wrote is "usersandgroups/users/<ID>/data.json".
package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.UserField;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The user accounts and their data.
 */
public class UserManager extends BaseUserManager {

    /** The ID of the administrator account. */
    public static final GUID ADMINISTRATOR_ID = GUID.valueOf( "administrator" );

    /** The field of the display name of an account. */
    /** The ID of the master account, the administrator. */
    public static final GUID MASTER_ACCOUNT_ID = ADMINISTRATOR_ID;

    static final String DISPLAY_NAME = "displayname";

    static final String LAST_NAME = "lastname";

    static final String ACCOUNT_TYPE = "accounttype";

    private static final String LOGIN = "login.";

    private static final String LOGIN_SETTINGS = "settings.";

    private static final String PERMISSIONS = "permissions";

    private static final UserManager INSTANCE = new UserManager();

    private final List<UserEventAdapter> listeners = new CopyOnWriteArrayList<>();

    private IndexSearchEngine<GUID> searchEngine;

    /**
     * @return the instance
     */
    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the instance, also while the host runs in the recovery mode
     */
    public static UserManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    /**
     * @return the account of the current thread: the account of an open {@link UserAccountScope}, else the
     *         administrator if the login is an administrator, else null for a guest
     */
    @Nullable
    public GUID getCurrentUserAccountID() {
        GUID scoped = UserAccountScope.current();
        if( scoped != null ) {
            return scoped;
        }
        LoginProcessor login = LoginProcessor.getCurrent();
        return login != null && login.getUserAccountType() == UserAccountType.Administrator ? ADMINISTRATOR_ID : null;
    }

    /**
     * @param id the ID
     * @return the account or null
     */
    @Nullable
    public synchronized UserAccount getUserAccount( GUID id ) {
        return id != null && (ADMINISTRATOR_ID.equals( id ) || entry( id, "fields.properties" ).exists() || unitEntry( id ).exists()) ? new UserAccount( id, readFields( id ) ) : null;
    }


    /**
     * @param key the key of a field that a plugin registered at the ServerPluginManager
     * @param <T> the value type
     * @return the field, null if none has the key
     */
    @Nullable
    public <T> UserField<T> getField( String key ) {
        for( UserField<?> field : ServerPluginManager.getInstance().get( UserField.class ) ) {
            if( field.getKey().equals( key ) ) {
                return (UserField<T>)field;
            }
        }
        return null;
    }

    /**
     * @return the account of the current thread or null for a guest
     */
    @Nullable
    public UserAccount getCurrentUserAccount() {
        return getUserAccount( getCurrentUserAccountID() );
    }

    /**
     * @return the IDs of all accounts
     */
    public synchronized Set<GUID> getAllUserAccountIDs() {
        Set<GUID> ids = new LinkedHashSet<>();
        ids.add( ADMINISTRATOR_ID );
        for( PersistenceEntry entry : Persistence.getInstance().resolve( "users" ).getChildren() ) {
            if( entry.resolve( "fields.properties" ).exists() ) {
                ids.add( GUID.valueOf( entry.getName() ) );
            }
        }
        return ids;
    }

    /**
     * Searches the accounts.
     *
     * @param phrase a text that the display name contains, empty for all accounts
     * @param conditions the conditions on the values of the fields that all must be met
     * @param order the keys of the fields to sort by; the accounts are in the order of their creation
     * @param maxCount the maximum number of found accounts
     * @param last the entry after which the search continues, null to start at the beginning
     * @return the found accounts
     */
    public SearchResult<GUID> search( String phrase, List<SearchCondition> conditions, List<?> order, int maxCount, @Nullable SearchResultEntry<GUID> last ) {
        List<SearchResultEntry<GUID>> found = new ArrayList<>();
        boolean started = last == null;
        for( GUID id : getAllUserAccountIDs() ) {
            if( !started ) {
                started = id.equals( last.getId() );
                continue;
            }
            UserAccount account = getUserAccount( id );
            Map<String, Object> values = new HashMap<>();
            readFields( id ).forEach( ( key, value ) -> values.put( (String)key, value ) );
            if( account != null && account.getDisplayName().toLowerCase( Locale.ROOT ).contains( phrase.toLowerCase( Locale.ROOT ) )
                            && conditions.stream().allMatch( condition -> condition.matches( values ) ) ) {
                if( found.size() == maxCount ) {
                    return new SearchResult<>( found, false );
                }
                found.add( new SearchResultEntry<>( id ) );
            }
        }
        return new SearchResult<>( found, true );
    }

    /**
     * Creates an account; the users and groups management of the host calls it.
     *
     * @param displayName the display name
     * @return the new account
     */
    public UserAccount createUserAccount( String displayName ) {
        GUID id = GUID.generateNew();
        writeFields( id, new Properties() {
            {
                setProperty( DISPLAY_NAME, displayName );
            }
        } );
        return getUserAccount( id );
    }

    /**
     * Deletes an account with its data after the listeners were informed; the users and groups management of the host
     * calls it.
     *
     * @param id the ID of the account
     * @throws IllegalArgumentException if there is no such account or it is the administrator
     */
    /**
     * Creates a user account.
     *
     * @param type the type of the account
     * @param data the values of the fields
     * @return the account
     */
    public UserAccount createUserAccount( UserAccountType type, MutableUserData data ) {
        GUID id = GUID.generateNew();
        Properties fields = new Properties();
        fields.setProperty( ACCOUNT_TYPE, type.name() );
        data.getValues().forEach( ( key, value ) -> {
            if( value != null ) {
                fields.setProperty( key, value );
            }
        } );
        synchronized( this ) {
            writeFields( id, fields );
        }
        return getUserAccount( id );
    }

    /**
     * @param loginSource the name of the authentication, for example "system"
     * @param loginID the login name
     * @return the account with these login settings or null
     */
    @Nullable
    public synchronized UserAccount findActiveUserAccount( String loginSource, String loginID ) {
        String key = loginKey( loginSource, loginID );
        for( GUID id : getAllUserAccountIDs() ) {
            if( readFields( id ).containsKey( key ) ) {
                return getUserAccount( id );
            }
        }
        return null;
    }

    /**
     * Adds and removes login settings of an account.
     *
     * @param id the account
     * @param add the login settings to add
     * @param remove the login settings to remove
     */
    public synchronized void updateLoginSettings( GUID id, List<LoginSettings> add, List<LoginSettings> remove ) {
        if( getUserAccount( id ) == null ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        Properties fields = readFields( id );
        remove.forEach( login -> {
            fields.remove( loginKey( login.getLoginSource(), login.getLoginID() ) );
            fields.remove( LOGIN_SETTINGS + loginKey( login.getLoginSource(), login.getLoginID() ) );
        } );
        add.forEach( login -> {
            fields.setProperty( loginKey( login.getLoginSource(), login.getLoginID() ), login.getLoginID() );
            if( login.getSettings() != null ) {
                fields.setProperty( LOGIN_SETTINGS + loginKey( login.getLoginSource(), login.getLoginID() ), login.getSettings().toString() );
            }
        } );
        writeFields( id, fields );
    }

    /**
     * @param id the account
     * @param loginSource the name of the authentication
     * @param loginID the login name
     * @return the settings that the login was given, null if none
     */
    @Nullable
    public synchronized String getLoginSettings( GUID id, String loginSource, String loginID ) {
        return readFields( id ).getProperty( LOGIN_SETTINGS + loginKey( loginSource, loginID ) );
    }

    private static String loginKey( String loginSource, String loginID ) {
        return LOGIN + loginSource + '.' + loginID.toLowerCase( Locale.ROOT );
    }

    public void deleteUserAccount( GUID id ) {
        UserAccount account = getUserAccount( id );
        if( account == null || ADMINISTRATOR_ID.equals( id ) ) {
            throw new IllegalArgumentException( "The user account " + id + " can not be deleted" );
        }
        for( UserEventAdapter listener : listeners ) {
            listener.userAccountBeforeDeleted( account );
        }
        synchronized( this ) {
            Persistence.getInstance().resolve( "users/" + id ).deleteTree();
            Persistence.getInstance().resolve( "usersandgroups/users/" + id ).deleteTree();
        }
    }

    /**
     * @param listener informed about the changes of the accounts
     */
    public void registerListener( UserEventAdapter listener ) {
        listeners.add( listener );
    }

    /**
     * @param id the ID of the account
     * @param data the changed fields
     * @throws IllegalArgumentException if there is no such account
     */
    public synchronized void updateUserData( GUID id, MutableUserData data ) {
        if( getUserAccount( id ) == null ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        Properties fields = readFields( id );
        for( Map.Entry<String, String> entry : data.getValues().entrySet() ) {
            if( entry.getValue() == null ) {
                fields.remove( entry.getKey() );
            } else {
                fields.setProperty( entry.getKey(), entry.getValue() );
            }
        }
        writeFields( id, fields );
    }

    /**
     * Changes the value of a field of an account.
     *
     * @param id the ID of the account
     * @param field the field
     * @param update gives the new value from the current one
     * @param <T> the value type
     * @throws IllegalArgumentException if there is no such account
     */
    public synchronized <T> void updateUserData( GUID id, UserField<T> field, Function<T, T> update ) {
        UserAccount account = getUserAccount( id );
        if( account == null ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        MutableUserData data = new MutableUserData();
        data.put( field, update.apply( account.getValue( field ) ) );
        updateUserData( id, data );
    }

    /**
     * Grants and takes away permissions of an account itself, beside the permissions of its groups.
     *
     * @param id the ID of the account
     * @param add the permissions to grant
     * @param remove the permissions to take away
     * @throws IllegalArgumentException if there is no such account
     */
    public synchronized void updateUserPermissions( GUID id, Set<Permission> add, Set<Permission> remove ) {
        if( getUserAccount( id ) == null ) {
            throw new IllegalArgumentException( "No user account " + id );
        }
        Set<String> permissions = getUserPermissions( id );
        add.forEach( permission -> permissions.add( permission.name() ) );
        remove.forEach( permission -> permissions.remove( permission.name() ) );
        Properties fields = readFields( id );
        fields.setProperty( PERMISSIONS, String.join( ",", permissions ) );
        writeFields( id, fields );
    }

    /**
     * @param id the ID of an account
     * @return the names of the permissions of the account itself, without those of its groups
     */
    public synchronized Set<String> getUserPermissions( GUID id ) {
        Set<String> permissions = new LinkedHashSet<>();
        for( String name : readFields( id ).getProperty( PERMISSIONS, "" ).split( "," ) ) {
            if( !name.isEmpty() ) {
                permissions.add( name );
            }
        }
        return permissions;
    }

    /**
     * @return an index of the values of the fields of the accounts, for searches of other parts; the search of this
     *         manager reads the accounts directly
     */
    public synchronized IndexSearchEngine<GUID> getSearchEngine() {
        if( searchEngine == null ) {
            searchEngine = new IndexSearchEngine<>( "users", null, false, GUID.class );
            try {
                searchEngine.setData( new AbstractSearchDataCache<GUID>() {
                    @Override
                    public Iterator<GUID> iterator() {
                        return getAllUserAccountIDs().iterator();
                    }

                    @Override
                    public Map<String, Object> getCacheEntry( Object id ) {
                        Map<String, Object> values = new HashMap<>();
                        readFields( (GUID)id ).forEach( ( key, value ) -> values.put( (String)key, value ) );
                        return values;
                    }
                } );
            } catch( IOException ex ) {
                throw new UncheckedIOException( ex );
            }
        }
        return searchEngine;
    }

    private static void writeFields( GUID id, Properties fields ) {
        try {
            StringWriter writer = new StringWriter();
            fields.store( writer, null );
            entry( id, "fields.properties" ).setString( writer.toString() );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @param id the ID of the account
     * @param key the key of the data
     * @return the data or null if there are none
     */
    @Nullable
    public InputStream getBinaryData( GUID id, BinaryDataKey key ) {
        try {
            return entry( id, key.getKey() + ".bin" ).getInputStream();
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @param id the ID of the account
     * @param key the key of the data
     * @param data the data
     * @param length the length of the data
     * @throws UncheckedIOException if writing fails
     */
    public void storeBinaryData( GUID id, BinaryDataKey key, InputStream data, long length ) {
        try( OutputStream out = entry( id, key.getKey() + ".bin" ).getOutputStream() ) {
            data.transferTo( out );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @param id the ID of the account
     * @param key the key of the data
     */
    public void deleteBinaryData( GUID id, BinaryDataKey key ) {
        entry( id, key.getKey() + ".bin" ).delete();
    }

    private static PersistenceEntry entry( GUID id, String name ) {
        return Persistence.getInstance().resolve( "users/" + id + "/" + name );
    }

    /** The file of an account as the platform's user persistence writes it (see FileSystemPersistenceDirectoryStructure). */
    private static PersistenceEntry unitEntry( GUID id ) {
        return new FileSystemPersistenceDirectoryStructure( Persistence.getInstance().resolve( "usersandgroups/users" ) ).getJsonDataFile( id );
    }

    private static Properties readFields( GUID id ) {
        Properties fields = new Properties();
        try {
            String text = entry( id, "fields.properties" ).getString();
            if( text != null ) {
                fields.load( new StringReader( text ) );
            } else if( unitEntry( id ).exists() ) {
                // an account that the platform's migration wrote: its type, the fields come through the manager
                Map<String, Object> unit = new Json().fromJson( unitEntry( id ).getString(), HashMap.class );
                fields.setProperty( ACCOUNT_TYPE, String.valueOf( unit.get( "accountType" ) ) );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        return fields;
    }
}
