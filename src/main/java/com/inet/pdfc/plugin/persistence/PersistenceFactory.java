package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Interface to create ComparePersistence.
 */
@InternalApi
public interface PersistenceFactory extends NamedExtension
{
    /**
     * Wrapper to allow IDE code completion
     */
    @InternalApi
    public enum TAG{

        /**
         * The first string of each tag is the key used by getTag(String). Several keys equal
         * ComparePersistence constants, for example "title" (KEY_TITLE), "owner.id" (KEY_OWNER_ID)
         * and "differences.count" (KEY_DIFFERENCES_COUNT). Keys must stay unique across constants,
         * because the lookup map keeps only the last constant for a repeated key.
         */
        GUID(new PersistenceSearchTag("id", SearchDataType.ID, false, 11, "search.tag.guid", false)),
        SIZE(new PersistenceSearchTag("size", SearchDataType.Long, false, 5, "search.tag.size", true)),
        OWNER(new PersistenceSearchTag("owner.id", SearchDataType.ID, false, 10, "search.tag.ownerid", false)),
        NAME(new PersistenceSearchTag("title", SearchDataType.String, true, 1, "search.tag.name", true)),
        MODIFIED(new PersistenceSearchTag("modified", SearchDataType.Date, false, 6, "search.tag.modified", true)),
        CREATED(new PersistenceSearchTag("created", SearchDataType.Date, false, 7, "search.tag.created", true)),
        PUBLIC(new PersistenceSearchTag("share.mode", SearchDataType.Integer, false, 8, "search.tag.public", false)),
        /**
         * The value must be a Collection<String>; a value of any other type fails with
         * ClassCastException. The phrase matches if any single element matches the inherited
         * check. An empty collection never matches.
         */
        PUBLIC_GROUPS(new PersistenceSearchTag("share.groups", SearchDataType.ID, true, 9, "search.tag.public.groups", false){
            @Override
            public boolean isPhraseContainsIn( String normalizePhrase, Object val ) {
                for (String s : (Collection<String>) val) {
                    if(super.isPhraseContainsIn( normalizePhrase, s )){
                        return true;
                    }
                }
                return false;
            }
        }),
        /**
         * Same rule as PUBLIC_GROUPS: the value is a Collection<String>, a match on any element
         * suffices, and an empty collection matches nothing.
         */
        PUBLIC_USERS(new PersistenceSearchTag("share.users", SearchDataType.ID, true, 12, "search.tag.public.users", false){
            @Override
            public boolean isPhraseContainsIn( String normalizePhrase, Object val ) {
                for (String s : (Collection<String>) val) {
                    if(super.isPhraseContainsIn( normalizePhrase, s )){
                        return true;
                    }
                }
                return false;
            }
        }),
        DIFFERENCES(new PersistenceSearchTag("differences.count", SearchDataType.Integer, false, 4, "search.tag.differences", true)),
        DOCUMENT_1(new PersistenceSearchTag("first.name", SearchDataType.String, false, 2, "search.tag.document1", true)),
        DOCUMENT_2(new PersistenceSearchTag("second.name", SearchDataType.String, false, 3, "search.tag.document2", true)),
        ;
        private SearchTag tag;

        private TAG( SearchTag tag )
        {
            this.tag = tag;
        }

        /**
         * @return the tag. Never null
         */
        public SearchTag getTag()
        {
            return tag;
        }

        /**
         * Filled on the first call to getTag(String) and reused by every later call.
         */
        private static Map<String, TAG> tagsByKey;

        /**
         * Returns the serialized TAG for a key
         *
         * @param key of the tag
         * @return the TAG
         */
        public static TAG getTag( String key )
        {
            if( tagsByKey == null )
            {
                // The map is filled completely before it is assigned to tagsByKey, so the null
                // check above only skips building once tagsByKey holds all constants.
                Map<String, TAG> map = new HashMap<>();
                for( TAG e : TAG.values() )
                {
                    // Keyed by the tag's string key, not by the enum name. "owner.id" finds OWNER,
                    // while "OWNER" finds nothing.
                    map.put( e.getTag().getTag(), e );
                }
                tagsByKey = map;
            }
            // Unknown keys return null. "share.users" gives PUBLIC_USERS, while "foo" gives null.
            return tagsByKey.get( key );
        }

    }

    /**
     * An observer that can be registered via {@link PersistenceFactory#addGlobalObserver}. It is called for all
     * persistence.
     */
    @InternalApi
    public interface GlobalPersistenceObsever
    {

        /**
         *
         * @param guid
         * @param eventType
         * @param eventData
         * @param runtimeEvent
         * @param <T>
         */
        <T> void changed( GUID guid, PersistenceObserver.EventType<T> eventType, T eventData, boolean runtimeEvent );
    }

    /**
     * Creates a new persistence for an id or return the currently created persistence. This will only work if a previous
     * persistence was removed with {@link #remove(GUID, boolean)}. This persistence should always be released immediately
     * to allow others to use it.
     *
     * @param guid
     * @return the aqcuired persistence. Never null.
     * @throws AccessDeniedException if the current user has no access to this persistence.
     * @throws IOException if the current persistence was (anonymous) removed
     */
    public ComparePersistence getPersistence( GUID guid ) throws AccessDeniedException, IOException;

    /**
     * Creates a new persistence for an id or return the currently created persistence. This will only work if a previous
     * persistence was removed with {@link #remove(GUID, boolean)}.
     * <p>
     * This method tries to ignore permissions. It should only be used to execute internal tasks like deprecated persistence
     * removal.
     *
     * @param guid
     * @return the acquired persistence. Never null.
     * @throws IOException if the persistence does not exist with the id
     */
    public ComparePersistence getPersistenceSystemAccess( GUID guid ) throws IOException;

    /**
     * Loops over all persistence that are (still) present on the system, but not necessarily ready to use.
     *
     * @param consumer
     *
     * @throws IOException if the persistence could not read all available GUIDs.
     */
    public void forEachGUID( Consumer<GUID> consumer ) throws IOException;

    /**
     * Tests if there is data for the given id.
     *
     * @param guid
     * @return true if there is data
     */
    public boolean hasComparison( GUID guid );

    /**
     * Returns the GUID of the creator. If a comparison is still stored on disk, but the metadata cannot be read for some
     * reason, the data of the creator isn't accessible anymore.
     *
     * @param guid the guid of the persistence
     * @return the creator GUID or null
     */
    public GUID getOwner( GUID guid );

    /**
     * Removes this persistence if all users are currently removed. If the persistence is not in use, the persistence is
     * removed immediately, but the data must be removed later with a deletion-task.
     *
     * @param guid the guid of the persistence
     * @param forceRemove true if the data should be removed no matter if a persistence exist or not.
     * @throws AccessDeniedException if a user tries to remove a persistence without access.
     * @throws IOException if the persistence result is locked
     */
    public void remove( GUID guid, boolean forceRemove ) throws AccessDeniedException, IOException;

    /**
     * Creates a new persistence and registers it.
     *
     * @param compareID the id of the new persistence
     * @param user the user session of the owner
     * @param creator the creator
     * @return the new ComparePersistence. Never null.
     * @throws AccessDeniedException if a user tries to create a persistence without access.
     * @throws IllegalArgumentException if the guid is currently used.
     * @throws IOException if a server error occurred.
     * @throws QuotaExceededException if there is not enough space to save the document
     */
    public default ComparePersistence createPersistence( GUID compareID, UserSession user, String creator )
        throws AccessDeniedException, IllegalArgumentException, IOException, QuotaExceededException
    {
        // The short form always registers the new persistence. Callers who want to delay
        // registration must use the four-argument form with register set to false.
        return createPersistence( compareID, user, creator, true );
    }

    /**
     * Creates a new persistence.
     *
     * @param guid
     * @param userSession the user session of the owner
     * @param creator the creator
     * @param register the new ComparePersistence will be registered, otherwise the user must call
     *            {@link ComparePersistence#getResult()} to register it
     * @return the new ComparePersistence. Never null.
     * @throws AccessDeniedException if a user tries to create a persistence without access.
     * @throws IllegalArgumentException if the guid is currently used.
     * @throws IOException if a server error occurred.
     * @throws QuotaExceededException if there is not enough space to save the document
     */
    public ComparePersistence createPersistence( GUID guid, UserSession userSession, String creator, boolean register )
        throws AccessDeniedException, IllegalArgumentException, IOException, QuotaExceededException;

    /**
     * Close all JSSession that are held by persistences. Calling this will free file locks after a test without clearing all
     * persistences. Should be used in tests only.
     */
    public void closeAllSessions();

    /**
     * all {@link ComparePersistence} needed for the quick search is stored in a index.
     *
     * @return the current index
     */
    public IndexSearchEngine<GUID> getSearchIndex();

    /**
     * Add an Observer getting all data for all persistence. This Observer can also call {@link ComparePersistence} methods.
     * The compare admin permission is needed.
     *
     * @param observer
     */
    void addGlobalObserver( GlobalPersistenceObsever observer );

    /**
     * Remove a GlobalObsever.
     * The compare admin permission is needed.
     *
     * @param observer
     */
    void removeGlobalObserver( GlobalPersistenceObsever observer );

}
