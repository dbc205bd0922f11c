/*
 * Exposes stored comparison profiles through the java.util.prefs API, with an integer scope
 * deciding which profiles a node tree can see. The root node, which has an empty name, lists the
 * GUIDs of the profiles that pass the scope filter as its children. Each child node, created with
 * the same scope, resolves to one profile by GUID and reads or writes that profile's properties. A
 * node looks its profile up once and caches the result, even when nothing is found. Writes change
 * the cached profile and save it at once, except under scope 4. Flush, sync and node removal do
 * nothing.
 */
package com.inet.pdfc.server.structure;

import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * {@link AbstractPreferences} implementation mapping configuration scopes to PDFC configuration types.
 *
 */
public class ProfilePreferences extends AbstractPreferences
{

    /**
     * Selects the filter in filterProfilesByScope: 1 matches public profiles, 2 matches user and
     * owned profiles, 4 matches default profiles, and any other value matches none.
     */
    private int scope;

    private ProfilePersistenceManager persistenceManager;

    /**
     * Result of the single lookup in findProfile, and the object that saveProfile writes back.
     */
    private ProfilePersistence cachedProfile;

    /**
     * Set on the first lookup whether or not a profile was found, so a profile that appears later
     * is never seen by this node.
     */
    private boolean profileLoaded = false;

    public ProfilePreferences( ProfilePreferences parent, String name, int scope )
    {
        super( parent, name );
        this.scope = scope;
        // Must be assigned before the lookup below, because findProfile reads it and the scope
        // during construction.
        persistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );

        cachedProfile = findProfile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractPreferences childSpi( String name )
    {
        return new ProfilePreferences( this, name, scope );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException
    {
        // Only the root lists children, so the tree is two levels deep: the root, then one node
        // per profile with no children of its own.
        if( "".equals( name() ) )
        {
            try
            {
                List<ProfilePersistence> profiles = filterProfilesByScope();
                if( profiles != null )
                {
                    List<String> guids = new ArrayList<String>();
                    for( ProfilePersistence persistence : profiles )
                    {
                        // Child names are GUID strings, which findProfile later compares with
                        // name() to find the matching profile.
                        guids.add( persistence.getGUID().toString() );
                    }
                    return guids.toArray( new String[guids.size()] );
                }
            }
            catch( IOException ioe )
            {
                throw new BackingStoreException( ioe );
            }
        }
        return new String[]{};
    }

    /**
     * Return the list of profiles for the scope
     * 
     * @return profiles
     * @throws IOException if the profiles could not be read
     */
    private List<ProfilePersistence> filterProfilesByScope() throws IOException
    {
        List<ProfilePersistence> filteredProfiles = new ArrayList<>();
        // Fetches every profile available to the current user and filters them locally by scope.
        List<ProfilePersistence> profiles = persistenceManager.getAllProfiles( UserManager.getInstance()
                .getCurrentUserAccountID() );
        GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
        for( ProfilePersistence persistence : profiles )
        {
            switch( scope )
            {
                // An owned profile is included whatever its stored scope, so a public profile
                // owned by the current user appears under both scope 1 and scope 2.
                case 2:
                    // user scope: user profiles and profiles owned by the current user
                    if( persistence.getScope() == ProfilePersistence.SCOPE.USER
                            || ( persistence.getOwnerID() != null && persistence.getOwnerID().equals( currentUser ) ) )
                    {
                        filteredProfiles.add( persistence );
                    }
                    break;
                case 1:
                    if( persistence.getScope() == ProfilePersistence.SCOPE.PUBLIC )
                    {
                        filteredProfiles.add( persistence );
                    }
                    break;
                case 4:
                    if( persistence.getScope() == ProfilePersistence.SCOPE.DEFAULT )
                    {
                        filteredProfiles.add( persistence );
                    }
                    break;
                // Unknown scope values add nothing, so the result is an empty list rather than an
                // error.
                default:
                    break;
            }
        }
        return filteredProfiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void flushSpi() throws BackingStoreException
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSpi( String key )
    {
        if( findProfile() != null )
        {
            // Returning null for a missing key lets AbstractPreferences.get fall back to the
            // caller's default.
            return findProfile().getProfile().getProperties().getProperty( key, null );
        }
        return null;
    }

    /**
     * Find the profile
     * 
     * @return the profile
     */
    private ProfilePersistence findProfile()
    {
        if( profileLoaded )
        {
            return cachedProfile;
        }
        // Marked before the lookup, so a lookup that fails with an IOException is not retried on
        // later calls.
        profileLoaded = true;
        try
        {
            List<ProfilePersistence> profiles = filterProfilesByScope();
            if( profiles != null )
            {
                for( ProfilePersistence persistence : profiles )
                {
                    if( persistence.getGUID().toString().equals( name() ) )
                    {
                        cachedProfile = persistence;
                        return cachedProfile;
                    }
                }
            }
        }
        catch( IOException ioe )
        {
            // The failure is only logged and null is returned, so the node behaves as an empty
            // node instead of throwing.
            PDFCCore.LOGGER_CORE.error( "Configuration with GUID '" + name() + "' is nor available." );
            PDFCCore.LOGGER_CORE.error( ioe );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] keysSpi() throws BackingStoreException
    {
        if( findProfile() != null )
        {
            Set<Object> keys = findProfile().getProfile().getProperties().keySet();
            // Every key must be a String, because Properties stores keys as Object and copying
            // them into a String array fails on any other type.
            return keys.toArray( new String[keys.size()] );
        }
        return new String[]{};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void putSpi( String key, String value )
    {
        if( findProfile() != null )
        {
            findProfile().getProfile().putValue( key, value );
            // Each single put triggers a full save of the profile.
            saveProfile();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removeSpi( String key )
    {
        if( findProfile() != null )
        {
            findProfile().getProfile().getProperties().remove( key );
            // Removal edits the Properties directly and, like a put, saves right away.
            saveProfile();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void syncSpi() throws BackingStoreException
    {
        // nothing to do
    }

    /**
     * Save the current profile changes. Profiles of the default scope are not saved here.
     */
    private void saveProfile()
    {
        // Under scope 4 changes stay only on the in-memory profile object.
        if( scope != 4 )
        {
            try
            {
                // cachedProfile is the non-null profile that putSpi or removeSpi just checked
                // through findProfile.
                persistenceManager.save( cachedProfile, UserManager.getInstance().getCurrentUserAccountID() );
            }
            catch( IOException ioe )
            {
                // Save failures are logged and swallowed, so the calling put or remove still
                // returns normally.
                PDFCCore.LOGGER_CORE.error( "Could not save configuration" );
                PDFCCore.LOGGER_CORE.error( ioe );
            }
        }
    }
}
