package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/**
 * Interface to provide additional functionality beyond commons persistence.
 */
@InternalApi
public interface ProfilePersistenceManager {

    /**
     * Rebuild the whole search index of the profiles.
     */
    void reindex();

    /**
     * Creates a new {@link ProfilePersistence} instance, but doesn't save it yet.
     *
     * @param guid of that profile
     * @param profile to wrap.
     * @return the new {@link ProfilePersistence} instance.
     * @throws IOException could not access the store.
     */
    ProfilePersistence create( @Nonnull GUID guid, @Nonnull DefaultProfile profile ) throws IOException;

    /**
     * Get the profile of a given client.
     *
     * @param clientID the user that the profile is belongs of.
     * @param profileName the name of the profile.
     * @return the searched {@link ProfilePersistence} of <tt>null</tt> if not found.
     * @throws IOException could not read the store.
     */
    ProfilePersistence getUserProfile( GUID clientID, String profileName ) throws IOException;

    /**
     * Get all profiles for the client, including default ones.
     *
     * @param userID - The client that wants to access the profiles.
     * @return All user profiles for the client, or an empty list. Will
     *         never return null.
     * @throws IOException could not access the store.
     */
    List<ProfilePersistence> getAllProfiles( GUID userID ) throws IOException;

    /**
     * Checks whether the profile is published for the given client.
     *
     * @param profileID ID of the profile
     * @param clientID - The client that wants to access the profile.
     * @return true if the profile is published for the client
     */
    boolean isPublishedForUser( GUID profileID, GUID clientID );

    /**
     * Get a profile with the given id.
     *
     * @param userID the user that the profile is belongs of.
     * @param profileID identifies the profile that should be found.
     * @return the searched {@link ProfilePersistence} of <tt>null</tt> if not found.
     * @throws IOException could not read the store.
     */
    ProfilePersistence getProfile( GUID userID, GUID profileID ) throws IOException;

    /**
     * Removes the profile and all kind of references to that profile. The user
     * has to be owner of the profile to remove that.
     *
     * @param userID - The client that wants to remove the profile.
     * @param guidToRemove - The id of the profile that should be removed.
     * @return true, if the profile could be found and removed, false otherwise.
     * @throws IOException could not read the store.
     */
    boolean remove( GUID userID, GUID guidToRemove ) throws IOException;

    /**
     * Saves the given profile.
     *
     * @param nec - {@link ProfilePersistence} to save.
     * @param userID - The client that wants to save the profile.
     * @return true, if the profile was saved successfully, false otherwise (no
     *         userID, for example).
     * @throws IOException could not access the store.
     */
    boolean save( ProfilePersistence nec, GUID userID ) throws IOException;

    /**
     * Updates the profile stored for the given id.<br>
     * Will throw an {@link IllegalArgumentException} if the given user is not
     * the owner of the profile. A default profile stays unchanged: the values are stored in a new copy of the user
     * whose meta value "sourceDefaultProfileId" names it (see {@link #resetDefaultProfile(GUID, GUID)}).
     *
     * @param guid of the profile to update.
     * @param profile to store.
     * @param user which tries to update the profile.
     * @return true, if the profile was found and could be updated, otherwise false.
     * @throws IOException could not access the store.
     */
    boolean update( GUID guid, DefaultProfile profile, GUID user ) throws IOException;

    /**
     * Renames the profile for the given id.<br>
     * Will throw an {@link IllegalArgumentException} if the given user is not
     * the owner of the profile, or if the user is not null and the profile is
     * a default profile!
     *
     * @param inetId - The ID of the profile that should be renamed.
     * @param clientId user that tries to update the profile.
     * @param newName - The new name of the profile.
     * @return true, if the profile was found and could be renamed, otherwise false.
     * @throws IOException could not access the store.
     */
    boolean rename( GUID inetId, GUID clientId, String newName ) throws IOException;

    /**
     * Change the publishing settings. Users and groups which can see a profile.
     *
     * @param inetId ID of the profile to change
     * @param userId user that tries to publish the profile; {@code null} mean admin
     * @param publishInfo the new publishing information
     * @return true if the requested change was successfully.
     * @throws IOException could not access the store.
     */
    boolean publish( GUID inetId, GUID userId, Set<ComparePersistence.UserOrGroup> publishInfo ) throws IOException;

    /**
     * Create a clone of a profile.
     *
     * @param sourceName name of the source profile
     * @param clientId user that tries to update the profile.
     * @param newName new name of the target profile
     * @return a non empty String will be returned on success, which will be the
     *         name of the target profile.<br>
     *         An empty String will be returned if userID is null and
     *         sourceProfileName is not the default profile.<br>
     *         Will return {@code null} if no profile could be found, or if a
     *         profile with the given name already exists.
     * @throws IOException could not access the store.
     */
    String duplicate( String sourceName, GUID clientId, String newName ) throws IOException;

    /**
     * Checks if a profile can be created with given name.
     *
     * @param userID
     *            the user to create the profile for
     * @param name
     *            of the profile.
     * @return {@code true} if already available.
     * @throws IOException
     *             could not access server
     */
    boolean checkProfileName( GUID userID, String name ) throws IOException;

    /**
     * Listener for profile changes.
     *
     */
    @InternalApi
    interface ProfilePersistenceChangeListener {

        /**
         * Informs about existing, changed or removed profile.
         *
         * @param persistence
         *            profile that is affected by this change
         * @param changeType
         *            type of the change.
         * @param isPassive
         *            true, if this change should only passively updated
         */
        void profileChanged( ProfilePersistence persistence, ChangeType changeType, boolean isPassive );
    }

    /**
     * Type of the change to indicate what happened.
     */
    @InternalApi
    enum ChangeType {
        /**
         * Originally there was an existing comparison configuration that is now deleted.
         */
        REMOVED,
        /**
         * A new comparison configuration was added to the server.
         */
        ADDED,
        /**
         * The comparison configuration has changed. For example the name, description, settings.
         */
        CHANGED,
        /** comparison has been published to other users */
        PUBLISHED,
        /** comparison has no longer been published to other users */
        UNPUBLISHED
    }

    /**
     * Adds a listener that informs about changes.
     * @param changeListener to add
     */
    void addChangeListener(ProfilePersistenceChangeListener changeListener);

    /**
     * Removes a listener that informs about changes.
     * @param changeListener to remove
     */
    void removeChangeListener(ProfilePersistenceChangeListener changeListener);

    /**
     * Calls the action for every stored profile that can be changed: the public profiles and the profiles of all
     * users, but not the preinstalled ones.
     * @param action gets the profile and the id of the user to {@link #save(ProfilePersistence, GUID) save} it with
     * @throws IOException if the profiles can not be read
     */
    void forEachWritableProfile( BiConsumer<ProfilePersistence, GUID> action ) throws IOException;

    /**
     * Resets a default profile for a user: the user's changed copies of it, the profiles whose meta value
     * "sourceDefaultProfileId" names it, are removed.
     * @param defaultProfileID the id of the default profile
     * @param userID the id of the user
     * @return true if a copy was removed
     * @throws IOException if the profiles can not be read or stored
     */
    boolean resetDefaultProfile( GUID defaultProfileID, GUID userID ) throws IOException;

    /**
     * Gets the default profiles that are hidden and can be restored.
     * @param userID the id of the user
     * @return the hidden default profiles
     */
    List<ProfilePersistence> getRestorableDefaultProfiles( GUID userID );

    /**
     * Shows a hidden default profile again.
     * @param profileID the id of the default profile
     * @param userID the id of the user
     * @return true if the profile was hidden
     */
    boolean restoreDefaultProfile( GUID profileID, GUID userID );

}
