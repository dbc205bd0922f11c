// Stand-in for the platform's class com.inet.usersandgroups.api.FieldAndGroupTypeAssociation (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api;

import com.inet.usersandgroups.api.groups.GroupType;

import java.util.List;

/**
 * Tells which group fields the groups of a type have.
 */
public class FieldAndGroupTypeAssociation {

    private final String groupType;

    private final List<String> fieldKeys;

    /**
     * @param groupType the type of group
     * @param fieldKeys the keys of the group fields
     */
    public FieldAndGroupTypeAssociation( GroupType groupType, String... fieldKeys ) {
        this.groupType = groupType.getName();
        this.fieldKeys = List.of( fieldKeys );
    }
}
