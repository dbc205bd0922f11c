// Stand-in for the platform's class com.inet.usersandgroups.api.user.UserAccount (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.UserField;

import java.util.Properties;

/**
 * A user account with the values of its fields.
 */
public class UserAccount {

    private final GUID id;

    private final Properties values;

    /**
     * @param id the ID
     * @param values the values of the fields
     */
    UserAccount( GUID id, Properties values ) {
        this.id = id;
        this.values = values;
    }

    /**
     * @return the ID
     */
    public GUID getID() {
        return id;
    }

    /**
     * @param field the field
     * @param <T> the value type
     * @return the value or null
     */
    public <T> T getValue( UserField<T> field ) {
        return field.toValue( values.getProperty( field.getKey() ) );
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return values.getProperty( UserManager.DISPLAY_NAME,
                        values.getProperty( UserManager.LAST_NAME, UserManager.ADMINISTRATOR_ID.equals( id ) ? "Administrator" : id.toString() ) );
    }

    /**
     * @return the type of the account
     */
    public UserAccountType getAccountType() {
        return UserManager.ADMINISTRATOR_ID.equals( id ) ? UserAccountType.Administrator
                        : UserAccountType.valueOf( values.getProperty( UserManager.ACCOUNT_TYPE, UserAccountType.Standard.name() ) );
    }

    /**
     * @return the time of the last change of the fields of the account, 0 if they were never stored
     */
    public long getLastModified() {
        return Persistence.getInstance().resolve( "users/" + id + "/fields.properties" ).lastModified();
    }
}
