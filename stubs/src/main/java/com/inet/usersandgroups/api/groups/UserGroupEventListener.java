// Stand-in for the platform's interface com.inet.usersandgroups.api.groups.UserGroupEventListener (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.Map;
import java.util.Set;

/**
 * Informed about the changes of the groups.
 */
public interface UserGroupEventListener {

    /**
     * @param group the new group
     */
    void groupCreated( UserGroupInfo group );

    /**
     * @param formerGroupName the name before
     * @param group the group
     */
    void groupRenamed( String formerGroupName, UserGroupInfo group );

    /**
     * @param group the group with its new parent
     */
    void groupParentChanged( UserGroupInfo group );

    /**
     * @param group the group
     * @param added the added members with their membership
     * @param removed the removed members with their membership
     */
    void groupMembersUpdated( UserGroupInfo group, Map<GUID, Set<MembershipType>> added, Map<GUID, Set<MembershipType>> removed );

    /**
     * @param group the deleted group
     */
    void groupDeleted( UserGroupInfo group );

    /**
     * @param group the deactivated group
     */
    void groupDeactivated( UserGroupInfo group );

    /**
     * @param group the group whose field values changed
     */
    void groupDataUpdated( UserGroupInfo group );
}
