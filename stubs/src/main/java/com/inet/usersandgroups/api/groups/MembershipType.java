// Stand-in for the platform's enum com.inet.usersandgroups.api.groups.MembershipType (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.groups;

/**
 * How a user belongs to a group.
 */
public enum MembershipType {
    /** A member of the group. */
    Member
}
