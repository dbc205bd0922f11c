// Stand-in for the platform's type of user groups (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.groups;

/**
 * A type of user groups, for example the groups that an administrator creates.
 */
public class GroupType {

    private final String name;

    /**
     * @param name the unique name of the type
     */
    public GroupType( String name ) {
        this.name = name;
    }

    /**
     * @return the unique name of the type
     */
    public String getName() {
        return name;
    }
}
