// Stand-in for the platform's class com.inet.usersandgroups.api.groups.UserGroupInfo (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Properties;
import java.util.Set;

/**
 * A group of users with the values of its fields.
 */
public class UserGroupInfo {

    private final GUID id;

    private final Properties values;

    private final Set<GUID> members;

    /**
     * @param id the ID of the group
     * @param values the values of the fields
     * @param members the IDs of the members
     */
    UserGroupInfo( GUID id, Properties values, Set<GUID> members ) {
        this.id = id;
        this.values = values;
        this.members = members;
    }

    /**
     * @return the ID of the group
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the name of the group
     */
    public String getDisplayName() {
        return values.getProperty( "name", id.toString() );
    }

    /**
     * @return the IDs of the members
     */
    public Set<GUID> getMemberIDs() {
        return members;
    }

    /**
     * @param field a field of the group
     * @param <T> the value type
     * @return the value or the default value of the field
     */
    public <T> T getValue( UserGroupField<T> field ) {
        return field.toValue( values.getProperty( field.getKey() ) );
    }
}
