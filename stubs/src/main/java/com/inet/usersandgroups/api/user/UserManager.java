// Stand-in for the platform's class com.inet.usersandgroups.api.user.UserManager (the maker's platform is not served by any registry).
// There is a single administrator account; a user without login is a guest without account. The data of the account
// are files of the persistence under "users/<ID>".
package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The user accounts and their data.
 */
public class UserManager extends BaseUserManager {

    /** The ID of the administrator account. */
    public static final GUID ADMINISTRATOR_ID = GUID.valueOf( "administrator" );

    private static final UserManager INSTANCE = new UserManager();

    /**
     * @return the instance
     */
    public static UserManager getInstance() {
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
        return ADMINISTRATOR_ID.equals( id ) ? new UserAccount( id, readFields( id ) ) : null;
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
     * @throws IOException if writing fails
     */
    public void storeBinaryData( GUID id, BinaryDataKey key, InputStream data, long length ) throws IOException {
        try( OutputStream out = entry( id, key.getKey() + ".bin" ).getOutputStream() ) {
            data.transferTo( out );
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

    private static Properties readFields( GUID id ) {
        Properties fields = new Properties();
        try {
            String text = entry( id, "fields.properties" ).getString();
            if( text != null ) {
                fields.load( new StringReader( text ) );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        return fields;
    }
}
