package com.inet.pdfc.server.persistence.impl;

import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PUBLICATION_MODE;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class manages all information for a publication that are needed to search all publications visible for a certain user.
 *
 */
public class PublicationIndex
{
    /**
     * Members and publications per group id.
     */
    private Map<GUID,MembershipSets> groupSets = new ConcurrentHashMap<>();

    /**
     * Maps a user id to the ids of persistent_public publications shared with that user directly.
     * Each set is locked while it is changed.
     */
    private Map<GUID,Set<GUID>> userPublications = new ConcurrentHashMap<>();

    /**
     * Adds a listener to group changes.
     *
     * @param userExistsPredicate a predicate to filter member of the updated group
     */
    public void registerGroupListener( Predicate<GUID> userExistsPredicate )
    {
        // The listener is registered before existing groups are seeded below, so group events that
        // arrive during seeding are still handled.
        UserGroupManager.getInstance().registerListener( new UserGroupEventListener()
        {
            @Override
            public void groupRenamed( @Nonnull String formerGroupName, @Nonnull UserGroupInfo group )
            {
                // do nothing
            }

            @Override
            public void groupParentChanged( @Nonnull UserGroupInfo group )
            {
                // no need to index
            }

            @Override
            public void groupMembersUpdated( @Nonnull UserGroupInfo group, @Nonnull Map<GUID,Set<MembershipType>> added,
                                             @Nonnull Map<GUID,Set<MembershipType>> removed )
            {
                // Members are rebuilt from the group's full current member list. The added and
                // removed maps are not used.
                updateGroupMembers( group.getID(), group.getMemberIDs() );
            }

            @Override
            public void groupDeleted( @Nonnull UserGroupInfo group )
            {
                // Dropping the entry also drops the publication ids indexed for this group.
                groupSets.remove( group.getID() );
            }

            @Override
            public void groupDeactivated( @Nonnull UserGroupInfo group )
            {
                groupSets.remove( group.getID() );
            }

            @Override
            public void groupDataUpdated( @Nonnull UserGroupInfo group )
            {
                // no need to index
            }

            @Override
            public void groupCreated( @Nonnull UserGroupInfo group )
            {
                updateGroupMembers( group.getID(), group.getMemberIDs() );
            }

            private void updateGroupMembers( GUID groupID, Set<GUID> memberIDs )
            {
                // The lock makes get-then-put atomic among listener calls, so concurrent events
                // for one group share one MembershipSets.
                synchronized( groupSets )
                {
                    MembershipSets membershipSets = groupSets.get( groupID );
                    if( membershipSets == null )
                    {
                        membershipSets = new MembershipSets();
                        groupSets.put( groupID, membershipSets );
                    }
                    // Only ids accepted by the predicate are kept. The collected set is new, so
                    // the group's own set is never stored.
                    membershipSets.setMembers( memberIDs.stream()
                                                        .filter( id -> userExistsPredicate.test( id ) )
                                                        .collect( Collectors.toSet() ) );
                }
            }
        } );

        // Existing groups start with empty member sets. The containsKey filter keeps any entry a
        // listener event has already filled.
        UserGroupManager.getInstance()
                        .getAllGroups()
                        .stream()
                        .map( UserGroupInfo::getID )
                        .filter( groupID -> !groupSets.containsKey( groupID ) )
                        .forEach( groupID -> {
                            groupSets.put( groupID, new MembershipSets() );
                        } );
    }

    /**
     * Adds informations about a publications into the index if they are not already included.
     *
     * @param persistence
     *            to index
     */
    public void indexPublication( ComparePersistence persistence )
    {
        PUBLICATION_MODE pubMode = persistence.getPublicationMode();
        if( pubMode == PUBLICATION_MODE.none )
        {
            return;
        }

        Set<UserOrGroup> allowedUsersOrGroups = persistence.getAllowedUsersOrGroups();
        if( allowedUsersOrGroups.isEmpty() )
        {
            return;
        }

        // remove deleted users and groups.
        boolean updatePublication = false;
        // Entries are removed from the set returned by getAllowedUsersOrGroups, and that same set
        // is republished below.
        for( Iterator<UserOrGroup> iterator = allowedUsersOrGroups.iterator(); iterator.hasNext(); )
        {
            UserOrGroup userOrGroup = iterator.next();
            if( userOrGroup.getType() == Type.group )
            {
                UserGroupInfo group = UserGroupManager.getInstance().getGroup( userOrGroup.getId() );
                if( group == null )
                {
                    iterator.remove();
                    updatePublication = true;
                }
            }
            else
            {
                if( UserManager.getRecoveryEnabledInstance().getUserAccount( userOrGroup.getId() ) == null )
                {
                    iterator.remove();
                    updatePublication = true;
                }
            }
        }

        if( updatePublication )
        {
            try
            {
                // Republishing with the pruned set drops the removed ids from the stored
                // publication as well. An IOException is only logged and indexing continues.
                persistence.publish( pubMode, allowedUsersOrGroups );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
            // Nothing is left to share with after pruning.
            if( allowedUsersOrGroups.isEmpty() )
            {
                return;
            }
        }

        // Other modes are pruned above but never indexed.
        if( pubMode != PUBLICATION_MODE.persistent_public )
        {
            return;
        }

        for( UserOrGroup userOrGroup : allowedUsersOrGroups )
        {
            if( userOrGroup.getType() == Type.group )
            {
                // A missing group entry is created, so a publication can be indexed before any
                // event for that group arrives.
                MembershipSets membershipSets = getGroupSets( userOrGroup.getId() );
                if( membershipSets == null )
                {
                    membershipSets = new MembershipSets();
                    groupSets.put( userOrGroup.getId(), membershipSets );
                }
                membershipSets.publications.add( persistence.getGUID() );
            }
            else
            {
                addUserPublication( userOrGroup.getId(), persistence.getGUID() );
            }
        }
    }

    /**
     * Adds information about the given user to the groups information.
     *
     * @param userID
     *            the user id
     */
    public void addUserToGroups( GUID userID )
    {
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userID, false, false );
        for( UserGroupInfo group : groups )
        {
            MembershipSets membershipSets = groupSets.get( group.getID() );
            if( membershipSets == null )
            {
                membershipSets = new MembershipSets();
                groupSets.put( group.getID(), membershipSets );
            }

            // addMember replaces the member set with a copy, so callers already holding the old
            // set from getMembers see no change.
            membershipSets.addMember( userID );
        }
    }

    /**
     * Removes the given user from all group member lists. This is used when the user is removed.
     *
     * @param userID
     *            the user which should be removed
     */
    public void removeUserFromGroups( GUID userID )
    {
        // Iterating ConcurrentHashMap values is weakly consistent and does not throw when entries
        // change concurrently.
        for( MembershipSets membershipSets : groupSets.values() )
        {
            membershipSets.removeMember( userID );
        }
    }

    /**
     * @param groupID
     *            the uniqe id of the group
     * @return all publications and group member informations or null if the group was not found
     */
    public MembershipSets getGroupSets( GUID groupID )
    {
        return groupSets.get( groupID );
    }

    /**
     * Removes the given publication from all group lists
     *
     * @param persistenceID
     *            the persistence ID to remove
     */
    public void removeUserPublications( GUID persistenceID )
    {
        // Only group entries are visited; userPublications is left unchanged.
        groupSets.values().forEach( set -> {
            set.removePublication( persistenceID );
        } );
    }

    /**
     * Index this new created publication.
     *
     * @param persistence
     *            the new publication to index
     */
    public void addPublication( ComparePersistence persistence )
    {
        PUBLICATION_MODE pm = persistence.getPublicationMode();
        // Unlike indexPublication, no deleted users or groups are pruned here.
        if( pm != PUBLICATION_MODE.persistent_public )
        {
            return;
        }

        for( UserOrGroup userOrGroup : persistence.getAllowedUsersOrGroups() )
        {
            GUID id = userOrGroup.getId();
            GUID cpId = persistence.getGUID();
            if( userOrGroup.getType() == Type.group )
            {
                addGroupPublication( id, cpId );
            }
            else
            {
                addUserPublication( id, cpId );
            }
        }
    }

    private void addGroupPublication( GUID groupId, GUID cpId )
    {
        MembershipSets membership = getGroupSets( groupId );
        if( membership == null )
        {
            membership = new MembershipSets();
            groupSets.put( groupId, membership );
        }
        // The set is locked while the id is added.
        synchronized( membership.publications )
        {
            membership.publications.add( cpId );
        }
    }

    private void addUserPublication( GUID userId, GUID cpId )
    {
        Set<GUID> map = userPublications.get( userId );
        if( map == null )
        {
            map = new HashSet<>();
            userPublications.put( userId, map );
        }
        synchronized( map )
        {
            map.add( cpId );
        }
    }

    /**
     * Adjust the publication by adding and removing users from and into groups.
     *
     * @param id
     *            the publication id which is relevant
     * @param oldUsersOrGroups
     *            the old entries
     * @param newUsersOrGroups
     *            the new entries
     */
    public void updatePublication( GUID id, Set<UserOrGroup> oldUsersOrGroups, Set<UserOrGroup> newUsersOrGroups )
    {
        // Equal sets leave the index unchanged.
        if( oldUsersOrGroups.equals( newUsersOrGroups ) )
        {
            return;
        }
        // remove the publication from entries that are no longer allowed
        oldUsersOrGroups.stream()
                        .filter( ug -> !newUsersOrGroups.contains( ug ) && ug.getType() == Type.group
                                       && groupSets.containsKey( ug.getId() ) )
                        .forEach( ug -> {
                            groupSets.get( ug.getId() ).removePublication( id );
                        } );
        // The containsKey guard matters because removeUserPublication locks on the user's set and
        // would throw a NullPointerException for a missing entry.
        oldUsersOrGroups.stream()
                        .filter( ug -> !newUsersOrGroups.contains( ug ) && ug.getType() == Type.user
                                       && userPublications.containsKey( ug.getId() ) )
                        .forEach( ug -> {
                            removeUserPublication( ug.getId(), id );
                        } );
        // add the publication to newly allowed entries
        newUsersOrGroups.stream()
                        .filter( ug -> !oldUsersOrGroups.contains( ug ) && ug.getType() == Type.group )
                        .forEach( ug -> {
                            addGroupPublication( ug.getId(), id );
                        } );
        newUsersOrGroups.stream()
                        .filter( ug -> !oldUsersOrGroups.contains( ug ) && ug.getType() == Type.user )
                        .forEach( ug -> {
                            addUserPublication( ug.getId(), id );
                        } );
    }

    /**
     * Removes a publication from the publications of the given user.
     *
     * @param userId
     *            the user id
     * @param cpId
     *            the persistence id to remove
     */
    public void removeUserPublication( GUID userId, GUID cpId )
    {
        Set<GUID> map = userPublications.get( userId );
        // userId must already have an entry; synchronizing on null throws a NullPointerException.
        synchronized( map )
        {
            map.remove( cpId );
        }
    }

    /**
     * A definition for member of a single group, and the publications related to the group
     */
    public static class MembershipSets
    {
        private Set<GUID> members = new HashSet<>();

        private Set<GUID> publications = new HashSet<>();

        /**
         * Remove the given user from the group member list. This is used when a user is removed and all groups need to
         * get cleaned from this user id
         * 
         * @param user the user
         */
        public void removeMember( GUID user )
        {
            synchronized( members )
            {
                if( members.contains( user ) )
                {
                    // Copy-on-write: a new set replaces the old one, so a set returned earlier by
                    // getMembers stays unchanged.
                    Set<GUID> set = new HashSet<>( members );
                    set.remove( user );
                    members = set;
                }
            }
        }

        /**
         * Set the member list if the group was changed.
         * 
         * @param memberIDs the new members
         */
        public void setMembers( Set<GUID> memberIDs )
        {
            synchronized( members )
            {
                // The passed set itself is stored, not a copy, so the caller must not change it
                // afterwards.
                members = memberIDs;
            }
        }

        /**
         * Add a group member if a group was changed.
         * 
         * @param userID the new user
         */
        private void addMember( GUID userID )
        {
            synchronized( members )
            {
                Set<GUID> set = new HashSet<>( members );
                set.add( userID );
                members = set;
            }
        }

        /**
         * The group member of this group.
         * 
         * @return the members
         */
        public Collection<? extends GUID> getMembers()
        {
            // Returns the current set reference. addMember and removeMember replace the field
            // instead of changing this set.
            return members;
        }

        /**
         * Removes the publication from the group list, this is executed if the publication was removed.
         * 
         * @param publication the persistence id to remove
         */
        public void removePublication( GUID publication )
        {
            // The unlocked check avoids taking the lock when the id is absent. The check is
            // repeated under the lock before the copy is made.
            if( !publications.contains( publication ) )
            {
                return;
            }

            synchronized( publications )
            {
                if( publications.contains( publication ) )
                {
                    Set<GUID> set = new HashSet<>( publications );
                    set.remove( publication );
                    publications = set;
                }
            }
        }
    }
}
