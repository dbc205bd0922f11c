/*
 * Stores compare profiles from three sources and serves them per user: default profiles supplied
 * by extensions, a shared JSON file of public profiles, and a per-user binary data entry holding
 * each user's private profiles. Two maps act as caches. One maps a profile id to the profile, and
 * the other maps an owner id, or the all-users group id for the public file, to the set of profile
 * ids last loaded for it. A list is served from the cache only when every listed id is still in
 * the profile map. Public profiles are also indexed by title, owner and sharing targets so
 * searchProfiles can tell which ones a user may see, and initIndex must run first or that search
 * always comes back empty. Every change rewrites the whole affected list, refreshes both maps,
 * tells the local listeners and sends a ProfileChangeEvent, which ProfileEventListener turns into
 * cache invalidation.
 */
package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.configurations.PreInstalledProfile;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.ProfilePersistence.SCOPE;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/**
 * Manager for managing the profiles
 */
@InternalApi
public class ProfilePersistenceManagerImpl implements ProfilePersistenceManager
{

    /**
     * relative path in the server for the file with the public profiles
     */
    public static final String PUBLIC_PROFILES_PATH = "persistence/public_profiles.json";

    /**
     * config key to list profiles which are blacklisted.
     */
    public static final ConfigKey COMPARE_PROFILES_BLACKLIST = new ConfigKey( "compareprofiles.blacklist", "[]", Set.class );

    /**
     * Read through get() on every use, so a configuration change takes effect on the next call; it
     * holds profile GUIDs in their string form. Listed extension profiles are hidden by
     * getExtensionProfiles and offered by getRestorableDefaultProfiles.
     */
    private static final ConfigValue<Set<String>> compareProfilesBlacklist =
        new ConfigValue<>( ProfilePersistenceManagerImpl.COMPARE_PROFILES_BLACKLIST );

    /**
     * The key to load and store the profiles in the user profile data store.
     */
    public static final BinaryDataKey PROFILES_KEY = new BinaryDataKey( "pdfc.profiles", true );

    /**
     * Fallback profile that getAllProfiles returns when no other profile is visible to the user.
     */
    private static final ProfilePersistence continuousProfile = PreInstalledProfile.getContinuousProfile();
    static {
        // Set once at class load so the fallback sorts with the defaults and is refused by rename,
        // which only accepts non-DEFAULT profiles.
        continuousProfile.setScope( SCOPE.DEFAULT );
    }

    /**
     * Notified in registration order, both by notifyChange and by ProfileEventListener.
     */
    private List<ProfilePersistenceChangeListener> changeListeners = new ArrayList<>();

    /** index of all profiles */
    private IndexSearchEngine<GUID> indexEngine;

    /** cached profiles from the user or from the public profiles file. */
    private MemoryStoreMap<GUID, ProfilePersistence> profileCache;

    /**
     * Key under which userProfileIds keeps the ids of the public profiles, so public and private
     * lists share one id map.
     */
    private static final GUID allUsersGroupId = UsersAndGroups.GROUPID_ALLUSERS;

    /** id of the profiles per user. */
    private MemoryStoreMap<GUID, Set<GUID>> userProfileIds;

    /**
     * Create the instance of this manager with caching.
     */
    public ProfilePersistenceManagerImpl()
    {
        // Either map can lose an entry on its own; loadPublicProfiles and loadUserProfiles treat a
        // listed id missing from profileCache as a miss and reload the whole list.
        profileCache = new MemoryStoreMap<>( 60 * 60, true );
        userProfileIds = new MemoryStoreMap<>( 60 * 60, true );
    }

    /*
     * Initialize the index structure
     */
    public void initIndex()
    {
        // Makes initIndex run only once, so a second call neither registers another event listener
        // nor builds a second index.
        if( indexEngine != null )
        {
            return;
        }
        // Registered before the index exists, so cache invalidation works even if building the
        // index below fails.
        Persistence.getInstance().registerListener( new ProfileEventListener() );
        indexEngine = new IndexSearchEngine<>( "publicprofiles", null, false, GUID.class, true );
        try
        {
            indexEngine.addTag( titleTag );
            indexEngine.addTag( ownerTag );
            indexEngine.addTag( shareGroupsTag );
            indexEngine.addTag( shareUsersTag );
            // From here on the engine draws its entries from searchDataCache, which lists only
            // public profiles.
            indexEngine.setData( searchDataCache );
            // Keeps profileCache in step with the index: when an entry leaves the search data, the
            // cached profile object is dropped so the next lookup reads it again.
            searchDataCache.addChangeListener( new SearchDataCacheChangeListener<GUID>()
            {

                @Override
                public void entryAdded( @Nonnull GUID obj, Map<String, Object> objParams )
                {
                    // nothing to do
                }

                @Override
                public void entryRemoved( @Nonnull GUID obj, Map<String, Object> objParams )
                {
                    // remove the entry from the profile cache
                    profileCache.remove( obj );
                }

                @Override
                public void entryChanged( @Nonnull GUID obj, Map<String, Object> currentParams, Map<String, Object> newParams )
                {
                    // nothing to do
                }

                @Override
                public void entryRemovedCompletely( @Nonnull GUID obj )
                {
                    // remove the entry from the profile cache
                    profileCache.remove( obj );
                }
            } );
        }
        catch( IllegalStateException | IOException e )
        {
            // A failure while adding the tags is only logged; reindex still runs on whatever was
            // set up.
            PDFCCore.LOGGER_CORE.error( e );
        }

        // Runs a consistency check on the new index and cleans stored defaults out of the public
        // file.
        reindex();
    }

    /**
     * Rebuild the index structure for the profiles.
     */
    @Override
    public void reindex()
    {
        try
        {
            // Bypasses the cache so the check works on the file as it is now stored.
            List<ProfilePersistence> list = loadPublicProfiles( true );
            // The file is rewritten only when some stored default value was actually removed, so
            // an unchanged file is never written back.
            if( removeDefaultProperties( list ) )
            {
                storePublicProfiles( list );
            }
            for( ProfilePersistence persistence : list )
            {
                // Each public profile is looked up as its owner; the first one that cannot be
                // found triggers a single full reIndex, and the break stops checking after that.
                if( getProfile( persistence.getOwnerID(), persistence.getGUID() ) == null )
                {
                    // a public profile could not be found, so rebuild the index
                    indexEngine.reIndex();
                    PDFCCore.LOGGER_CORE.info( "Reindex for profil executed." );
                    break;
                }
            }
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * Strips properties whose stored value equals the built-in default, plus a few legacy keys,
     * from every profile in the list in place; returns true if any key was removed.
     */
    private boolean removeDefaultProperties( List<ProfilePersistence> list )
    {
        // An empty list leaves nothing to strip and needs no rewrite.
        if( list.isEmpty() )
        {
            return false;
        }
        // Legacy keys that PDFCProperty does not resolve; they are dropped only when their stored
        // value is blank.
        String[] emptyStringValues =
            {
              "PAGERANGE_END_DOCUMENT1",
              "PAGERANGE_END_DOCUMENT2",
              "PAGERANGE_DOCUMENT1",
              "PAGERANGE_DOCUMENT2"
            };
        boolean changed = false;
        for( ProfilePersistence holder : list )
        {
            // Removing through the key-set iterator removes the mapping from the profile's
            // properties, which is what makes the change stick.
            for( Iterator<Object> it = holder.getProfile().getProperties().keySet().iterator(); it.hasNext(); )
            {
                String key = it.next().toString();

                // Lookup the property by key
                PDFCProperty property = PDFCProperty.valueOf( key );
                // Keys that PDFCProperty.valueOf does not resolve have no default to compare with,
                // so only the legacy rules below apply to them.
                if( property == null )
                {
                    for( String emptyStringValue : emptyStringValues )
                    {
                        if( key.equals( emptyStringValue ) && holder.getProfile().getString( key ).isBlank() )
                        {
                            it.remove();
                            changed = true;
                            break;
                        }
                    }
                    // A legacy USE_PDF_STRUCTURE key is dropped only when it holds "true"; any
                    // other value keeps it.
                    if( key.equals( "USE_PDF_STRUCTURE" ) )
                    {
                        if( "true".equals( holder.getProfile().getString( key ) ) )
                        {
                            it.remove();
                            changed = true;
                            continue;
                        }
                    }
                    else if( key.equals( "NORMALIZATION_LEVEL" ) )
                    {
                        if( "1".equals( holder.getProfile().getString( key ) ) )
                        {
                            it.remove();
                            changed = true;
                        }
                    }
                    // Unresolved keys never reach the default comparison below.
                    continue;
                }

                String value = holder.getProfile().getString( property );

                // compare with the default value of the PDFCProperty instance
                Object defaultValue = property.getDefaultValue();
                if( defaultValue != null )
                {
                    // The default is compared in its string form, because getString returns the
                    // stored text. For example, a Boolean default false becomes "false", which
                    // equals a stored "false", so the key is removed.
                    defaultValue = defaultValue.toString();
                }
                // A null default matches only a null stored value.
                if( Objects.equals( defaultValue, value ) )
                {
                    it.remove();
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean checkProfileName( GUID userID, String newName ) throws IOException
    {
        if( newName == null || newName.isEmpty() )
        {
            return false;
        }
        List<ProfilePersistence> dataUsers = loadUserProfiles( userID );
        for( ProfilePersistence holder : dataUsers )
        {
            String name = holder.getProfile().getString( "PROFIL_NAME" );
            if( newName.equalsIgnoreCase( name ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate that profile name is unique.
     *
     * @param userGUID the id of the user
     * @param name of the profile
     * @throws IOException if the user profiles could not load.
     * @throws IllegalArgumentException if the name is null, empty or already used
     */
    private void validateProfileName( GUID userGUID, String name ) throws IOException
    {
        // checkProfileName returns false for two reasons; the null-or-empty test here only picks
        // which message to throw.
        if( !checkProfileName( userGUID, name ) )
        {
            if( name == null || name.isEmpty() )
            {
                throw new IllegalArgumentException( "Profilename is null or empty." );
            }
            throw new IllegalArgumentException( "Profilename is duplicated. Name = " + name );
        }
    }

    /**
     * Create the profile data for a user.
     *
     * @param userID the guid of the user.
     * @param configuration the profile data.
     * @return the persistence object for the created profile.
     * @throws IOException if the user profiles could not load.
     */
    @Override
    public ProfilePersistence create( @Nonnull GUID userID, @Nonnull DefaultProfile configuration ) throws IOException
    {
        // The name is read from the new configuration and must be unique among the user's private
        // profiles before anything is stored.
        String name = configuration.getString( "PROFIL_NAME" );
        validateProfileName( userID, name );
        // A fresh GUID is used, so the new profile never replaces an existing one.
        ProfilePersistence holder = new ProfilePersistence( GUID.generateNew(), userID, configuration );
        addUserProfile( userID, holder );
        return holder;
    }

    /**
     * Stores a new profile among the profiles of the user and tells the listeners.
     *
     * @param userID the guid of the user.
     * @param holder the new profile.
     * @throws IOException if the user profiles could not load.
     */
    private void addUserProfile( GUID userID, ProfilePersistence holder ) throws IOException
    {
        // Reads the current list, from cache if complete, appends the new profile and writes the
        // whole list back.
        List<ProfilePersistence> dataUsers = loadUserProfiles( userID );
        dataUsers.add( holder );
        storeUserProfiles( userID, dataUsers );
        // Private profiles are not in the search index, so the index listeners are skipped by
        // passing false.
        notifyChange( holder, ProfilePersistenceManager.ChangeType.ADDED, false );
    }

    private void notifyChange( ProfilePersistence profile, ChangeType type, boolean publicProfileChanged )
    {
        // Only public profile changes reach the search index listeners, and only ADDED and REMOVED
        // fire there; CHANGED, PUBLISHED and UNPUBLISHED fall through to default. Sharing changes
        // reach the index through fireEntryChanged instead.
        if( publicProfileChanged )
        {
            switch( type )
            {
                case ADDED:
                    searchDataCache.fireEntryAdded( profile );
                    break;
                case REMOVED:
                    searchDataCache.fireEntryRemoved( profile );
                    break;
                default:
                // nothing to do
            }

        }
        // Local listeners are called directly, with the same arguments the event handler uses.
        for( ProfilePersistenceChangeListener listener : changeListeners )
        {
            listener.profileChanged( profile, type, publicProfileChanged );
        }
        // The event carries only owner id, profile id and type; ProfileEventListener uses these to
        // invalidate and reload cached lists.
        Persistence.getInstance().sendEvent( new ProfileChangeEvent( profile.getOwnerID(), profile.getGUID(), type ) );
    }

    private List<ProfilePersistence> getExtensionProfiles()
    {
        List<ProfilePersistence> list = new ArrayList<>();
        // Builds a new list on each call. Blacklisted ids are skipped by matching GUID strings,
        // and every kept extension profile is marked DEFAULT.
        List<ProfilePersistence> extensions = DynamicExtensionManager.getInstance().get( ProfilePersistence.class );
        Set<String> blacklist = compareProfilesBlacklist.get();
        for( ProfilePersistence profile : extensions )
        {
            if( blacklist.contains( profile.getGUID().toString() ) )
            {
                continue;
            }
            profile.setScope( SCOPE.DEFAULT );
            list.add( profile );
        }
        return list;
    }

    private void removeCachedProfiles( @Nonnull GUID userID )
    {
        // Drops the owner's id list and every profile object it named; cached profiles not listed
        // under this owner stay.
        Set<GUID> profiles = userProfileIds.remove( userID );
        if( profiles != null )
        {
            profiles.forEach( guid -> profileCache.remove( guid ) );
        }
    }

    private List<ProfilePersistence> loadPublicProfiles( boolean reload ) throws IOException
    {
        List<ProfilePersistence> list = new ArrayList<>();
        // With reload set, the public id list and its profiles are evicted first, so the file is
        // always read again.
        if( reload )
        {
            removeCachedProfiles( allUsersGroupId );
        }
        else
        {
            Set<GUID> profiles = userProfileIds.get( allUsersGroupId );
            if( profiles != null )
            {
                // The cached list is used only when every id is still in profileCache; one missing
                // entry sends the method on to read the file.
                boolean inCache = true;
                for( GUID id : profiles )
                {
                    ProfilePersistence persistence = profileCache.get( id );
                    if( persistence == null )
                    {
                        inCache = false;
                        break;
                    }
                    list.add( persistence );
                }
                if( inCache )
                {
                    return list;
                }
            }
        }
        String string = Persistence.getInstance().resolve( PUBLIC_PROFILES_PATH ).getString();
        // A null string means no public file is stored: the result is empty and no id list is
        // cached, so the next call tries the file again.
        if( string != null )
        {
            list.addAll( Arrays.asList( new Json().fromJson( string, ProfilePersistence[].class, new HashMap<>() ) ) );
            Set<GUID> ids = new HashSet<>();
            list.forEach( profile -> {
                // The scope is set on every load so callers can tell public profiles from private
                // ones.
                profile.setScope( SCOPE.PUBLIC );
                Set<UserOrGroup> publishing = profile.getPublishing();
                // A profile stored without sharing targets is treated as shared with the all-users
                // group, so both the index and isPublicToAll see it as visible to everyone.
                if( publishing == null || publishing.isEmpty() )
                {
                    publishing = new HashSet<>();
                    publishing.add( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
                    profile.setPublishing( publishing );
                }
                profileCache.put( profile.getGUID(), profile );
                ids.add( profile.getGUID() );
            } );
            // The id set is replaced as a whole, so ids of profiles no longer in the file stop
            // being served from the cache.
            userProfileIds.put( allUsersGroupId, ids );
        }
        return list;
    }

    /**
     * Looks up a profile for the public path: on a cache miss it loads the public list and
     * retries. Failures are logged and give null.
     */
    private ProfilePersistence getCachedProfile( @Nonnull GUID guid )
    {
        ProfilePersistence persistence = profileCache.get( guid );
        if( persistence == null )
        {
            try
            {
                loadPublicProfiles( false );
                persistence = profileCache.get( guid );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
                return null;
            }
        }
        // Private profiles also live in profileCache, so USER scope results are filtered out here;
        // otherwise another user's private profile would be reachable by id.
        return (persistence == null || persistence.getScope() == SCOPE.USER) ? null : persistence;
    }

    @Nonnull
    private List<ProfilePersistence> loadUserProfiles( GUID userGUID )
    {
        List<ProfilePersistence> list = new ArrayList<>();
        if( userGUID == null || userGUID == BaseUserManager.PRIVILEGED_ACCOUNT_ID )
        {
            return list;
        }

        Set<GUID> profiles = userProfileIds.get( userGUID );
        if( profiles != null )
        {
            // As for public profiles, a complete set of cached ids serves the list without reading
            // the stored data.
            boolean inCache = true;
            for( GUID id : profiles )
            {
                ProfilePersistence persistence = profileCache.get( id );
                if( persistence == null )
                {
                    inCache = false;
                    break;
                }
                list.add( persistence );
            }
            if( inCache )
            {
                return list;
            }
        }

        // try-with-resources closes the stream from the user store whether parsing succeeds or
        // fails.
        try (InputStream stream = UserManager.getInstance().getBinaryData( userGUID, PROFILES_KEY ))
        {
            Set<GUID> ids = new HashSet<>();
            // No stored data gives an empty id set, which is still cached, so the next call serves
            // the empty list without asking the user store again.
            if( stream != null )
            {
                list.addAll( Arrays.asList( new Json().fromJson( new InputStreamReader( stream, StandardCharsets.UTF_8 ),
                                                                 ProfilePersistence[].class,
                                                                 new HashMap<>() ) ) );
                list.forEach( profile -> {
                    // Scope and owner are forced on load, whatever the stored JSON holds, so every
                    // profile from this store belongs to userGUID.
                    profile.setScope( SCOPE.USER );
                    profile.setOwnerID( userGUID );
                    profileCache.put( profile.getGUID(), profile );
                    ids.add( profile.getGUID() );
                } );
            }
            userProfileIds.put( userGUID, ids );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_COMPARE.error( e );
            userProfileIds.remove( userGUID );
        }
        return list;
    }

    @Override
    public ProfilePersistence getUserProfile( GUID userID, String nameOrId ) throws IOException
    {
        List<ProfilePersistence> profiles = getAllProfiles( userID );
        for( ProfilePersistence profile : profiles )
        {
            if( profile.getName().equalsIgnoreCase( nameOrId ) )
            {
                return profile;
            }
            else if( profile.getGUID().toString().equals( nameOrId ) )
            {
                return profile;
            }
            else if( profile instanceof PreInstalledProfile )
            {
                PreInstalledProfile pre = (PreInstalledProfile)profile;
                if( pre.getName( Locale.ENGLISH ).equalsIgnoreCase( nameOrId ) )
                {
                    return profile;
                }
            }
        }

        return null;
    }

    @Override
    public List<ProfilePersistence> getAllProfiles( GUID userID ) throws IOException
    {
        // Extension defaults, public profiles the user can see and the user's private profiles are
        // concatenated and sorted by CompareProfileComparator.
        List<ProfilePersistence> profiles =
            CompareProfileComparator.mergeProfiles( getExtensionProfiles(), getAccessibleProfiles( userID ), loadUserProfiles( userID ) );
        if( profiles.isEmpty() )
        {
            // The merged list is a new ArrayList, so adding the fallback does not touch any cached
            // list.
            profiles.add( continuousProfile );
        }
        return profiles;
    }

    @Override
    public ProfilePersistence getProfile( GUID userID, GUID profileID ) throws IOException
    {
        List<ProfilePersistence> extensionProfiles = getExtensionProfiles();
        for( ProfilePersistence profile : extensionProfiles )
        {
            if( profile.getGUID().equals( profileID ) )
            {
                return profile;
            }
        }
        if( userID != null )
        {
            // A cache hit counts only when the user owns the profile, so another user's cached
            // private profile is not returned here.
            ProfilePersistence persistence = profileCache.get( profileID );
            if( persistence != null && userID.equals( persistence.getOwnerID() ) )
            {
                return persistence;
            }
            List<ProfilePersistence> userProfile = loadUserProfiles( userID );
            for( ProfilePersistence profile : userProfile )
            {
                if( profileID.equals( profile.getGUID() ) )
                {
                    return profile;
                }
            }
        }
        boolean access = false;
        // Administrators may open any public profile; everyone else needs the id among the index
        // search results.
        if( isAdministrator( userID ) )
        {
            // the administrator has full access
            access = true;
        }
        else
        {
            SearchResult<GUID> result = searchProfiles( userID );
            for( SearchResultEntry<GUID> item : result.getEntries() )
            {
                if( item.getId().equals( profileID ) )
                {
                    access = true;
                }
            }
        }
        if( !access )
        {
            return null;
        }
        // Even with access granted, getCachedProfile still filters out USER scope profiles.
        return getCachedProfile( profileID );
    }

    /**
     * Changing the sharing of a public profile is only allowed for its owner or an administrator.
     * @param ownerID the owner of the profile
     * @throws AccessDeniedException if the current user is neither the owner nor an administrator
     */
    private static void checkOwnerOrAdministrator( GUID ownerID )
    {
        // With no current user account the check passes; it throws only when a current user exists
        // who is neither the owner nor an administrator.
        GUID currentUserGUID = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserGUID != null && !currentUserGUID.equals( ownerID ) && !SystemPermissionChecker.isAdministrator() )
        {
            throw new AccessDeniedException( "Current user is neither owner of the profile nor administrator" );
        }
    }

    /**
     * Decides administrator rights by membership in the admin group. A null user is never an
     * administrator, and a group lookup failure is logged at debug level and treated as not an
     * administrator.
     */
    private boolean isAdministrator( GUID userGUID )
    {
        if( userGUID == null )
        {
            return false;
        }
        try
        {
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( userGUID ) )
            {
                if( group.getID().equals( UsersAndGroups.GROUPID_ADMIN ) )
                {
                    return true;
                }
            }
        }
        catch( PersistenceException e )
        {
            PDFCCore.LOGGER_CORE.debug( e );
        }
        return false;
    }

    /**
     * Administrators get every public profile. If loading that list fails, they fall through to
     * the same index search as other users.
     */
    private List<ProfilePersistence> getAccessibleProfiles( GUID userGUID )
    {
        if( isAdministrator( userGUID ) )
        {
            // the administrator has full access
            try
            {
                return loadPublicProfiles( false );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.debug( e );
            }
        }
        SearchResult<GUID> result = searchProfiles( userGUID );
        List<ProfilePersistence> list = new ArrayList<>();
        for( SearchResultEntry<GUID> item : result.getEntries() )
        {
            // Ids whose profile cannot be loaded, or that resolve to a USER scope profile, are
            // skipped rather than returned as null.
            ProfilePersistence persistence = getCachedProfile( item.getId() );
            if( persistence == null )
            {
                continue;
            }
            list.add( persistence );
        }
        return list;
    }

    @Override
    public boolean isPublishedForUser( GUID profileID, GUID userID )
    {
        SearchResult<GUID> result = searchProfiles( userID );
        return result.getEntries().stream().filter( entry -> profileID.equals( entry.getId() ) ).findAny().isPresent();
    }

    /**
     * Search all published profiles which are shared with the given user or one of its groups or which are owned by the user.
     *
     * @param userGUID the id of the user.
     * @return all published profiles which are accessible for the user.
     */
    private SearchResult<GUID> searchProfiles( GUID userGUID )
    {
        // Before initIndex there is no index, and every search result is empty.
        if( indexEngine == null )
        {
            return new SearchResult<>( new ArrayList<>(), false );
        }
        Set<GUID> allAccessibleGroups = new HashSet<>();
        // The all-users group is always included, so a profile shared with everyone matches any
        // caller, including a null user.
        allAccessibleGroups.add( UsersAndGroups.GROUPID_ALLUSERS );
        OrSearchExpression groupExpression = new OrSearchExpression();
        // find all groups for the user
        if( userGUID != null )
        {
            UserGroupManager.getInstance().getGroupsForUser( userGUID ).forEach( group -> {
                allAccessibleGroups.add( group.getID() );
            } );
            // Direct shares match by the user's GUID string.
            groupExpression.add( new SearchCondition( shareUsersTag.getTag(),
                                                      SearchCondition.SearchTermOperator.Equals,
                                                      userGUID.toString() ) );
        }
        // search for all profiles which are accessible for one of the groups
        groupExpression.add( new SearchCondition( shareGroupsTag.getTag(),
                                                  SearchCondition.SearchTermOperator.IN,
                                                  allAccessibleGroups ) );
        // The conditions are OR-ed together. For example, with user U in group G, a profile shared
        // with G matches through the IN condition, and a profile owned by U matches through the
        // owner condition even if it is shared with no one U belongs to.
        groupExpression.add( new SearchCondition( ownerTag.getTag(),
                                                  SearchCondition.SearchTermOperator.Equals,
                                                  userGUID ) );
        return indexEngine.search( new SearchCommand( new SearchExpression[] { groupExpression } ) );
    }

    /**
     * Turns a received ProfileChangeEvent into cache invalidation and reloads, then tells the
     * local listeners about the profile that results.
     */
    private class ProfileEventListener implements PersistenceListener<ProfileChangeEvent>
    {
        public void handleEvent( ProfileChangeEvent event )
        {
            GUID userGUID = event.userID;
            GUID profileID = event.profileID;
            // Both values are read before any cache change so the switch can decide from the state
            // that existed when the event arrived.
            Set<GUID> profileIDs = userProfileIds.get( userGUID );
            ProfilePersistence oldProfile = profileCache.get( profileID );
            boolean publicProfileChanged = false;
            ProfilePersistence profile = oldProfile;
            switch( event.type )
            {
                case ADDED:
                    // If the owner's list is not cached there is nothing stale to refresh, and the
                    // listeners are not called.
                    if( profileIDs == null )
                    {
                        return;
                    }
                    profile = reloadProfile( userGUID, profileID, true );
                    break;
                case REMOVED:
                case CHANGED:
                    // A profile that is not cached cannot be stale here, so the event is ignored.
                    if( oldProfile == null )
                    {
                        return;
                    }
                    if( oldProfile.getScope() == SCOPE.USER )
                    {
                        // For a removed private profile the reload no longer finds it, so profile
                        // becomes null and no listener is called.
                        profile = reloadProfile( userGUID, profileID, true );
                    }
                    else
                    {
                        // For a public profile, both the object and the public id list are
                        // dropped, so the next access reads the file again.
                        profileCache.remove( profileID );
                        removeCachedProfiles( allUsersGroupId );
                        publicProfileChanged = true;
                    }
                    break;
                case PUBLISHED:
                    {
                        // The published profile has left the owner's private list, so that cached
                        // list is dropped before the public file is read again.
                        userProfileIds.remove( userGUID );
                        try
                        {
                            loadPublicProfiles( true );
                        }
                        catch( IOException e )
                        {
                            PDFCCore.LOGGER_CORE.error( e );
                        }
                        profile = profileCache.get( profileID );
                        publicProfileChanged = true;
                    }
                    break;
                case UNPUBLISHED:
                    // only administrator can unpublish other profiles
                    removeCachedProfiles( allUsersGroupId );
                    // The owner's list is reloaded only if it was cached; otherwise profile stays
                    // as it was cached before the event.
                    if( userProfileIds.containsKey( userGUID ) )
                    {
                        profile = reloadProfile( userGUID, profileID, true );
                    }
                    publicProfileChanged = true;
                    break;
            }
            // Listeners hear only about events that resolve to a profile object.
            if( profile != null )
            {
                for( ProfilePersistenceChangeListener listener : changeListeners )
                {
                    listener.profileChanged( profile, event.type, publicProfileChanged );
                }
            }
        }

        @Override
        public void eventReceived( Object event )
        {
            // Casts the raw event to the type this listener is registered for.
            handleEvent( (ProfileChangeEvent)event );
        }
    }

    /**
     * Returns the profile after re-reading the owner's private list; with clearOld the cached list
     * is evicted first, so the stored data is read again instead of the cache.
     */
    private ProfilePersistence reloadProfile( @Nonnull GUID userGUID, @Nonnull GUID profileID, boolean clearOld )
    {
        if( clearOld )
        {
            removeCachedProfiles( userGUID );
        }
        loadUserProfiles( userGUID );
        return profileCache.get( profileID );
    }

    /**
     * JSON payload of the events sent by notifyChange. The no-argument constructor serves
     * deserialization, and the outer listener reads the fields directly.
     */
    @JsonData
    private static class ProfileChangeEvent
    {
        @Nonnull
        private GUID userID;

        @Nonnull
        private GUID profileID;

        @Nonnull
        private ChangeType type;

        public ProfileChangeEvent()
        {
            // for json
        }

        public ProfileChangeEvent( @Nonnull GUID userID, @Nonnull GUID profileID, @Nonnull ChangeType type )
        {
            super();
            this.userID = userID;
            this.profileID = profileID;
            this.type = type;
        }

    }

    /**
     * Orders profiles for display. When exactly one of two profiles is USER scope, the SCOPE enum
     * order decides. Among non-private profiles, those shared with all users come first, followed
     * by a chain of size criteria. Remaining ties, and any two private profiles, are ordered by
     * name ignoring case.
     */
    @InternalApi
    private static class CompareProfileComparator implements Comparator<ProfilePersistence>
    {
        private static List<ProfilePersistence> mergeProfiles( List<ProfilePersistence> list1,
                                                               List<ProfilePersistence> list2,
                                                               List<ProfilePersistence> list3 )
        {
            // The lists are concatenated, not merged by id, so a profile present in two sources
            // appears twice.
            List<ProfilePersistence> merged = new ArrayList<>();
            merged.addAll( list1 );
            merged.addAll( list2 );
            merged.addAll( list3 );
            merged.sort( new CompareProfileComparator() );
            return merged;
        }

        @Override
        public int compare( ProfilePersistence c1, ProfilePersistence c2 )
        {
            SCOPE s1 = c1.getScope();
            SCOPE s2 = c2.getScope();

            // True when exactly one of the two profiles is private.
            if( (s1 == SCOPE.USER) != (s2 == SCOPE.USER) )
            {
                return s1.compareTo( s2 );
            }
            if( c1.getScope() != SCOPE.USER )
            {
                boolean p1 = isPublicToAll( c1 );
                boolean p2 = isPublicToAll( c2 );
                if( p1 != p2 )
                {
                    // Arguments are swapped so that true sorts before false, which puts profiles
                    // public to all first.
                    return Boolean.compare( p2, p1 );
                }

                int state = c1.getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ).compareTo( c2.getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) );
                if( state != 0 )
                {
                    return state;
                }
                String types1 = c1.getProfile().getString( PDFCProperty.COMPARE_TYPES );
                String types2 = c2.getProfile().getString( PDFCProperty.COMPARE_TYPES );
                // Counts entries split at commas or semicolons, so "A,B;C" counts 3. Java returns
                // one element for an empty string, so "" counts 1 while null counts 0.
                int x1 = types1 == null ? 0 : types1.split( "[,;]" ).length;
                int x2 = types2 == null ? 0 : types2.split( "[,;]" ).length;
                if( x1 != x2 )
                {
                    // Fewer compare types sort first; the subtraction cannot overflow for array
                    // lengths.
                    return x1 - x2;
                }

                String filters1 = c1.getProfile().getString( PDFCProperty.FILTERS );
                String filters2 = c2.getProfile().getString( PDFCProperty.FILTERS );
                int f1 = filters1 == null ? 0 : filters1.split( "[,;]" ).length;
                int f2 = filters2 == null ? 0 : filters2.split( "[,;]" ).length;
                if( f1 != f2 )
                {
                    return f1 - f2;
                }

                String filterPatterns1 = c1.getProfile().getString( PDFCProperty.FILTER_PATTERNS );
                String filterPatterns2 = c2.getProfile().getString( PDFCProperty.FILTER_PATTERNS );
                int p1Size = filterPatterns1 == null
                        ? 0
                        : (int) Arrays.asList( filterPatterns1.split( "\r\n" ) ).stream().filter( e -> e.endsWith( "active" ) ).count();
                int p2Size = filterPatterns2 == null
                        ? 0
                        : (int) Arrays.asList( filterPatterns2.split( "\r\n" ) ).stream().filter( e -> e.endsWith( "active" ) ).count();
                if( p1Size != p2Size )
                {
                    return p1Size - p2Size;
                }

                // The last size criterion is the number of stored properties, which
                // removeDefaultProperties reduces.
                int size1 = c1.getProfile().getProperties().size();
                int size2 = c2.getProfile().getProperties().size();
                if( size1 != size2 )
                {
                    return size1 - size2;
                }
            }
            return c1.getName().compareToIgnoreCase( c2.getName() );
        }

        /**
         * DEFAULT profiles are always public to all. PUBLIC profiles are public to all only when
         * the all-users group is among their sharing targets, and USER profiles never are.
         */
        private boolean isPublicToAll( ProfilePersistence profile )
        {
            if( profile.getScope() == SCOPE.USER )
            {
                return false;
            }
            if( profile.getScope() == SCOPE.DEFAULT )
            {
                return true;
            }
            for( UserOrGroup shared : profile.getPublishing() )
            {
                if( shared.getType() == Type.group && UsersAndGroups.GROUPID_ALLUSERS.equals( shared.getId() ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Tag for the profile name, filled from getName in buildEntryMap.
     */
    private static final PersistenceSearchTag titleTag =
        new PersistenceSearchTag( "title", SearchDataType.String, false, 2, "search.tag.name", true );

    /**
     * Tag for the owner id, matched by the owner condition in searchProfiles.
     */
    private static final PersistenceSearchTag ownerTag =
        new PersistenceSearchTag( "owner.id", SearchDataType.ID, false, 3, "search.tag.owner", true );

    /**
     * Tag for shared groups; its value is a collection, so a phrase matches when any element
     * matches.
     */
    private static final PersistenceSearchTag shareGroupsTag =
        new PersistenceSearchTag( "share.groups", SearchDataType.ID, true, 4, "search.tag.public.groups", false )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isPhraseContainsIn( String normalizePhrase, Object val )
            {
                for( String id : (Collection<String>)val )
                {
                    if( super.isPhraseContainsIn( normalizePhrase, id ) )
                    {
                        return true;
                    }
                }
                return false;
            }
        };

    /**
     * Tag for directly shared users; like the group tag, it matches when any element of the
     * collection matches.
     */
    private static final PersistenceSearchTag shareUsersTag =
        new PersistenceSearchTag( "share.users", SearchDataType.ID, true, 5, "search.tag.public.users", false )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isPhraseContainsIn( String normalizePhrase, Object val )
            {
                for( String id : (Collection<String>)val )
                {
                    if( super.isPhraseContainsIn( normalizePhrase, id ) )
                    {
                        return true;
                    }
                }
                return false;
            }
        };

    /**
     * Created with each instance, before initIndex hands it to the index engine.
     */
    private SearchCache searchDataCache = new SearchCache();

    /**
     * Serves the index with public profiles only: it lists their ids and builds their tag values.
     * It also pushes add, remove and sharing-change notices to the index listeners.
     */
    private class SearchCache extends AbstractSearchDataCache<GUID>
    {

        public Map<String, Object> loadEntry( GUID id )
        {
            // Null for an unknown id or a private profile, so such ids get no entry in the index.
            ProfilePersistence persistence = getCachedProfile( id );
            if( persistence == null )
            {
                return null;
            }
            return buildEntryMap( persistence );
        }

        private Map<String, Object> buildEntryMap( ProfilePersistence persistence )
        {
            // Sharing targets are split by type into separate group and user sets for the two
            // share tags.
            Map<String, Object> entry = new HashMap<>();
            entry.put( titleTag.getTag(), persistence.getName() );
            entry.put( ownerTag.getTag(), persistence.getOwnerID() );
            entry.put( shareGroupsTag.getTag(), getPublishingTargets( persistence, true ) );
            entry.put( shareUsersTag.getTag(), getPublishingTargets( persistence, false ) );
            return entry;
        }

        @Override
        public Map<String, Object> getCacheEntry( Object entryID )
        {
            return loadEntry( (GUID)entryID );
        }

        @Override
        public Iterator<GUID> iterator()
        {
            try
            {
                // Lists public ids from the cache when complete; on a read failure an empty
                // iterator is returned, so the index sees no entries instead of an error.
                return loadPublicProfiles( false ).stream().map( ProfilePersistence::getGUID ).iterator();
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
                return new ArrayList<GUID>( 0 ).iterator();
            }
        }

        public void fireEntryAdded( ProfilePersistence holder )
        {
            // The entry reflects the profile's current sharing at the time of the call.
            Map<String, Object> entry = buildEntryMap( holder );
            for( SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                l.entryAdded( holder.getGUID(), entry );
            }
        }

        public void fireEntryRemoved( ProfilePersistence holder )
        {
            // Built from the profile as it was when removed, so listeners can drop the matching
            // values.
            Map<String, Object> oldEntry = buildEntryMap( holder );
            for( SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                l.entryRemoved( holder.getGUID(), oldEntry );
            }
        }

        public void fireEntryChanged( GUID guid, Set<UserOrGroup> oldValues, Set<UserOrGroup> newValues )
        {
            Map<String, Object> oldEntry = new HashMap<>();
            Map<String, Object> newEntry = new HashMap<>();

            // Only tags whose target sets differ are reported. For example, old {group G} and new
            // {group G, user U} report share.users going from {} to {U} and leave share.groups
            // out.
            GuidSet oldUsers = collectTargets( false, oldValues );
            GuidSet newUsers = collectTargets( false, newValues );
            if( !oldUsers.equals( newUsers ) )
            {
                oldEntry.put( shareUsersTag.getTag(), oldUsers );
                newEntry.put( shareUsersTag.getTag(), newUsers );
            }

            GuidSet oldGroups = collectTargets( true, oldValues );
            GuidSet newGroups = collectTargets( true, newValues );
            if( !oldGroups.equals( newGroups ) )
            {
                oldEntry.put( shareGroupsTag.getTag(), oldGroups );
                newEntry.put( shareGroupsTag.getTag(), newGroups );
            }

            // An unchanged sharing set sends no notice at all.
            if( oldEntry.isEmpty() && newEntry.isEmpty() )
            {
                return;
            }

            for( SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                l.entryChanged( guid, oldEntry, newEntry );
            }

        }
    }

    private GuidSet getPublishingTargets( ProfilePersistence persistence, boolean groups )
    {
        // A null profile has no targets.
        if( persistence == null )
        {
            return new GuidSet();
        }
        return collectTargets( groups, persistence.getPublishing() );
    }

    private GuidSet collectTargets( boolean groups, Set<UserOrGroup> shares )
    {
        GuidSet targets = new GuidSet();
        // Null or empty sharing gives an empty set rather than null, so equality checks in
        // fireEntryChanged always compare two sets.
        if( shares == null || shares.isEmpty() )
        {
            return targets;
        }
        shares.stream()
              .filter( sh -> sh.getType() == (groups ? Type.group : Type.user) )
              .forEach( sh -> targets.add( sh.getId() ) );
        return targets;
    }

    /**
     * Typed set of ids used as tag values; equality is plain HashSet equality.
     */
    private static class GuidSet extends HashSet<GUID>
    {
    }

    @Override
    public boolean remove( GUID profileID, GUID userID ) throws IOException
    {
        // Evicted up front so no stale object survives even when the profile is not found.
        profileCache.remove( profileID );
        // Read fresh from the file so the rewrite below starts from the stored list.
        List<ProfilePersistence> profiles = loadPublicProfiles( true );
        if( profiles != null )
        {
            for( Iterator<ProfilePersistence> iterator = profiles.iterator(); iterator.hasNext(); )
            {
                ProfilePersistence profile = iterator.next();
                if( profile.getGUID().equals( profileID ) )
                {
                    // Someone who is neither owner nor holder of the configuration permission
                    // skips the match. The search then moves on to the caller's private list,
                    // which does not hold a public profile, so the result is false.
                    if( !Objects.equals( userID, profile.getOwnerID() ) && !SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ) )
                    {
                        // only the owner and the administrator can delete the profile
                        continue;
                    }
                    // The whole list minus this profile is written back before listeners and the
                    // index hear about the removal.
                    iterator.remove();
                    storePublicProfiles( profiles );
                    notifyChange( profile, ChangeType.REMOVED, true );
                    return true;
                }
            }
        }
        // A private profile can only be removed from the caller's own list.
        List<ProfilePersistence> dataUsers = loadUserProfiles( userID );
        for( Iterator<ProfilePersistence> iterator = dataUsers.iterator(); iterator.hasNext(); )
        {
            ProfilePersistence profile = iterator.next();
            if( profile.getGUID().equals( profileID ) )
            {
                iterator.remove();
                storeUserProfiles( userID, dataUsers );
                notifyChange( profile, ChangeType.REMOVED, false );
                return true;
            }
        }
        return false;
    }

    /**
     * Save profile of a user.
     *
     * @param profile the profile data.
     * @param userID the id of the user.
     * @return true, if the profile save is successful, else false.
     * @throws IOException if the user profiles could not load or the public profiles.
     */
    @Override
    public boolean save( ProfilePersistence profile, GUID userID ) throws IOException
    {
        // Cached before the lists are examined; the store calls below then replace the id lists
        // that include it.
        profileCache.put( profile.getGUID(), profile );
        // Public profiles are tried first, read fresh from the file.
        List<ProfilePersistence> dataPlublics = loadPublicProfiles( true );
        if( dataPlublics != null )
        {
            for( ProfilePersistence oldProfile : dataPlublics )
            {
                if( oldProfile.getGUID().equals( profile.getGUID() ) )
                {
                    // The new object is appended, so the edited profile moves to the end of the
                    // stored list; returning right away keeps the loop from continuing over the
                    // changed list.
                    dataPlublics.remove( oldProfile );
                    dataPlublics.add( profile );
                    storePublicProfiles( dataPlublics );
                    // Listeners receive the old object, and whether this counts as a public change
                    // follows the new object's scope.
                    notifyChange( oldProfile, ChangeType.CHANGED, profile.getScope() != SCOPE.USER );
                    return true;
                }
            }
        }
        // Only the caller's own private list is searched next; false means the profile was found
        // in neither list.
        List<ProfilePersistence> dataUsers = loadUserProfiles( userID );
        if( dataUsers != null )
        {
            for( ProfilePersistence old : dataUsers )
            {
                if( old.getGUID().equals( profile.getGUID() ) )
                {
                    dataUsers.remove( old );
                    dataUsers.add( profile );
                    storeUserProfiles( userID, dataUsers );
                    notifyChange( old, ChangeType.CHANGED, profile.getScope() != SCOPE.USER );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Publish a private profile on the server for users and all user of given groups.
     *
     * @param profileID the id of the profile
     * @param userID the id of the user to check, the current user or the administrator.
     * @param publishFor list of user ids and group ids where profile should be published, or null or empty if the profile should be unpublished.
     * @return false, if the profile to publish was not found, else true.
     * @throws IOException if the user profile could not load or the public profiles not stored.
     * @throws AccessDeniedException if the current user is neither the owner nor an administrator
     */
    @Override
    public boolean publish( GUID profileID, GUID userID, Set<UserOrGroup> publishFor ) throws IOException
    {
        // A non-empty target set publishes a private profile or changes the sharing of a public
        // one; null or empty unpublishes.
        if( publishFor != null && !publishFor.isEmpty() )
        {
            // Only the caller's own private profiles can be published through this branch.
            List<ProfilePersistence> dataUsers = loadUserProfiles( userID );
            if( dataUsers != null )
            {
                for( ProfilePersistence profile : dataUsers )
                {
                    if( profile.getGUID().equals( profileID ) )
                    {
                        dataUsers.remove( profile );
                        // The private list is stored without the profile before the public file is
                        // read and written, so the profile moves from one store to the other.
                        storeUserProfiles( userID, dataUsers );
                        List<ProfilePersistence> plublics = loadPublicProfiles( true );
                        // The index hears about the change from the old sharing targets to the new
                        // ones before the profile object is updated.
                        searchDataCache.fireEntryChanged( profileID, profile.getPublishing(), publishFor );
                        profile.setScope( SCOPE.PUBLIC );
                        profile.setPublishing( publishFor );
                        plublics.add( profile );
                        storePublicProfiles( plublics );
                        notifyChange( profile, ChangeType.PUBLISHED, true );
                        return true;
                    }
                }
            }
            // Otherwise the profile may already be public, and only its sharing targets change.
            List<ProfilePersistence> plublics = loadPublicProfiles( false );
            if( plublics != null )
            {
                for( ProfilePersistence profile : plublics )
                {
                    if( profile.getGUID().equals( profileID ) )
                    {
                        checkOwnerOrAdministrator( profile.getOwnerID() );
                        // update the sharing properties
                        searchDataCache.fireEntryChanged( profileID, profile.getPublishing(), publishFor );
                        profile.setScope( SCOPE.PUBLIC );
                        profile.setPublishing( publishFor );
                        storePublicProfiles( plublics );
                        // Listeners get UNPUBLISHED then PUBLISHED, so a sharing change looks like
                        // withdrawing the profile and publishing it again.
                        notifyChange( profile, ChangeType.UNPUBLISHED, true );
                        notifyChange( profile, ChangeType.PUBLISHED, true );
                        return true;
                    }
                }
            }
            // False only when the profile is in neither the caller's private list nor the public
            // list.
            return false;
        }

        // unpublish is only allowed for the owner of the profile or for administrator
        List<ProfilePersistence> plublics = loadPublicProfiles( false );
        if( plublics != null )
        {
            for( Iterator<ProfilePersistence> iterator = plublics.iterator(); iterator.hasNext(); )
            {
                ProfilePersistence profile = iterator.next();
                GUID profileUserID = profile.getOwnerID();
                if( profile.getGUID().equals( profileID ) )
                {
                    checkOwnerOrAdministrator( profileUserID );
                    // The profile goes back to its owner's private list, which need not be the
                    // caller's.
                    List<ProfilePersistence> dataOwner = loadUserProfiles( profileUserID );
                    profile.setScope( SCOPE.USER );
                    // publishFor is null or empty here, so the index sees every sharing target
                    // removed.
                    searchDataCache.fireEntryChanged( profileID, profile.getPublishing(), publishFor );
                    profile.setPublishing( null );
                    // The owner's list is stored before the profile is removed from the public
                    // file.
                    dataOwner.add( profile );
                    storeUserProfiles( profileUserID, dataOwner );
                    iterator.remove();
                    storePublicProfiles( plublics );
                    notifyChange( profile, ChangeType.UNPUBLISHED, true );

                    return true;
                }
            }
        }
        // Unpublishing reports true even when no public profile has the given id.
        return true;
    }

    @Override
    public String duplicate( String guid, GUID userID, String profileName ) throws IOException
    {
        DefaultProfile profile = null;
        // An id with this prefix names a comparison, and its profile is copied; any other id must
        // name a profile the user can reach through getProfile.
        if( guid.startsWith( "compare_" ) )
        {
            guid = guid.substring( "compare_".length() );
            PersistenceFactory persistenceFactory = PluginManager.getSingleInstance( PersistenceFactory.class );
            ComparePersistence persistence = persistenceFactory.getPersistence( GUID.valueOf( guid ) );
            if( persistence != null )
            {
                profile = persistence.getProfile();
            }
        }
        else
        {
            ProfilePersistence persistence = getProfile( userID, GUID.valueOf( guid ) );
            if( persistence != null )
            {
                profile = persistence.getProfile();
            }
        }
        // The name is checked after the lookup, so a duplicate or empty name throws even when the
        // source was not found.
        validateProfileName( userID, profileName );
        if( profile != null )
        {
            GUID newGuid = GUID.generateNew();
            // The copy gets the new name, an empty description and a modification time in
            // milliseconds, and it becomes a private profile of the caller.
            DefaultProfile dup = new DefaultProfile( profile );
            dup.putValue( "PROFIL_NAME", profileName );
            dup.putValue( "PROFIL_DESCRIPTION", "" );
            ProfilePersistence newProfile = new ProfilePersistence( newGuid, userID, dup );
            newProfile.setMetaProperty( "lastmodified", String.valueOf( System.currentTimeMillis() ) );
            addUserProfile( userID, newProfile );
            return newGuid.toString();
        }
        // Null when the source profile could not be resolved.
        return null;
    }

    private void storePublicProfiles( List<ProfilePersistence> profiles ) throws IOException
    {
        // The cache is refreshed first, then the whole list is written as JSON over the public
        // file.
        updateCache( allUsersGroupId, profiles );
        Persistence.getInstance().resolve( PUBLIC_PROFILES_PATH ).setString( new Json().toJson( profiles ) );
    }

    private void storeUserProfiles( GUID userGUID, List<ProfilePersistence> profiles ) throws IOException
    {
        updateCache( userGUID, profiles );
        // Serialized to bytes first because storeBinaryData needs the length together with the
        // stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new Json().toJson( profiles, baos );
        byte[] bytes = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        UserManager.getInstance().storeBinaryData( userGUID, PROFILES_KEY, bais, bytes.length );
    }

    private void updateCache( GUID userGUID, List<ProfilePersistence> profiles )
    {
        // The old id list and its profiles are evicted before the new set is stored, so profiles
        // missing from the new list no longer come from the cache.
        removeCachedProfiles( userGUID );
        Set<GUID> ids = new HashSet<>();
        profiles.forEach( profile -> {
            ids.add( profile.getGUID() );
            profileCache.put( profile.getGUID(), profile );
        } );
        userProfileIds.put( userGUID, ids );
    }

    @Override
    public boolean update( GUID profileID, DefaultProfile sourceProfile, GUID userID ) throws IOException
    {
        // Looked up by id string among every profile visible to the user, including public and
        // default ones.
        ProfilePersistence profile = getUserProfile( userID, profileID.toString() );
        if( profile == null )
        {
            return false;
        }
        String name = profile.getProfile().getString( "PROFIL_NAME" );
        // The stored name wins over any name in sourceProfile, so update never renames a profile.
        if( name != null && !name.isEmpty() )
        {
            sourceProfile.putValue( "PROFIL_NAME", name );
        }
        if( profile.getScope() == SCOPE.DEFAULT )
        {
            // the default profile is shared by all users: the change is kept in a copy of the user that names it,
            // which resetDefaultProfile removes again
            ProfilePersistence copy = new ProfilePersistence( GUID.generateNew(), userID, sourceProfile );
            copy.setMetaProperty( "sourceDefaultProfileId", profileID.toString() );
            addUserProfile( userID, copy );
            return true;
        }
        // Public and private profiles are changed in place and written through save, which finds
        // them by GUID.
        profile.setProfile( sourceProfile );
        return save( profile, userID );
    }

    @Override
    public boolean rename( GUID profileID, GUID userID, String newName ) throws IOException
    {
        ProfilePersistence profile = getUserProfile( userID, profileID.toString() );
        // Default profiles cannot be renamed; as with update, the profile must be visible to the
        // user.
        if( profile != null && profile.getScope() != SCOPE.DEFAULT )
        {
            profile.getProfile().putValue( "PROFIL_NAME", newName );
            return save( profile, userID );
        }
        return false;
    }

    @Override
    public void addChangeListener( ProfilePersistenceChangeListener listener )
    {
        // Listeners are called by notifyChange and by the event handler.
        changeListeners.add( listener );
    }

    @Override
    public void removeChangeListener( ProfilePersistenceChangeListener listener )
    {
        changeListeners.remove( listener );
    }

    @Override
    public List<ProfilePersistence> getRestorableDefaultProfiles( GUID userID )
    {
        // Lists blacklisted extension profiles, the ones restoreDefaultProfile can bring back,
        // each marked DEFAULT.
        List<ProfilePersistence> list = new ArrayList<>();
        Set<String> blacklist = compareProfilesBlacklist.get();
        for( ProfilePersistence profile : DynamicExtensionManager.getInstance().get( ProfilePersistence.class ) )
        {
            if( blacklist.contains( profile.getGUID().toString() ) )
            {
                profile.setScope( SCOPE.DEFAULT );
                list.add( profile );
            }
        }
        return list;
    }

    @Override
    public boolean restoreDefaultProfile( GUID profileID, GUID userID )
    {
        // A copy is edited so the set returned by the config value is left as it is. For example,
        // a blacklist of {a, b} restoring a stores {b}.
        Set<String> blacklist = new HashSet<>( compareProfilesBlacklist.get() );
        if( !blacklist.remove( profileID.toString() ) )
        {
            // False when the id was not blacklisted, and then the configuration is not written.
            return false;
        }
        ConfigurationManager.getInstance().getCurrent().put( COMPARE_PROFILES_BLACKLIST, new Json().toJson( blacklist ) );
        return true;
    }

    @Override
    public boolean resetDefaultProfile( GUID defaultProfileID, GUID userID ) throws IOException
    {
        boolean removed = false;
        // loadUserProfiles returns a new list, so removals made through remove do not disturb this
        // loop.
        for( ProfilePersistence profile : loadUserProfiles( userID ) )
        {
            if( defaultProfileID.toString().equals( profile.getMetaValue( "sourceDefaultProfileId" ) ) )
            {
                // Every copy made from this default is removed, and the result is true if at least
                // one removal succeeded.
                removed |= remove( profile.getGUID(), userID );
            }
        }
        return removed;
    }

    @Override
    public void forEachWritableProfile( BiConsumer<ProfilePersistence, GUID> action ) throws IOException
    {
        // Public profiles come first with their stored owner, read fresh from the file; then each
        // user account's private profiles follow with that user's id.
        for( ProfilePersistence profile : loadPublicProfiles( true ) )
        {
            action.accept( profile, profile.getOwnerID() );
        }
        for( GUID userID : UserManager.getInstance().getAllUserAccountIDs() )
        {
            for( ProfilePersistence profile : loadUserProfiles( userID ) )
            {
                action.accept( profile, userID );
            }
        }
    }

}
