package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.search.SuggestedValue;
import com.inet.usersandgroups.api.ui.Type;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * All data from one pdf comparison.
 * <br>
 * An instance of this must be created by {@link PersistenceFactory#createPersistence}
 */
@InternalApi
public interface ComparePersistence
{
    /**
     * Key to store the name of the first document in the meta data
     */
    public final static String KEY_FIRST = "first.name";

    /**
     * Key to store the name of the second document in the meta data
     */
    public final static String KEY_SECOND = "second.name";

    /**
     * Key to store the url of the first document in the meta data
     */
    public final static String KEY_FIRST_URL = "first.url";

    /**
     * Key to store the url of the second document in the meta data
     */
    public final static String KEY_SECOND_URL = "second.url";

    /**
     * Key to store the last modification date of the first document in the meta data
     */
    public final static String KEY_FIRST_MODIFIED = "first.lastmodified";

    /**
     * Key to store the last modification date of the second document in the meta data
     */
    public final static String KEY_SECOND_MODIFIED = "second.lastmodified";

    /**
     * Key to store if first document requires a password
     */
    public final static String KEY_FIRST_PASSWORDREQUIRED = "first.passwordrequired";

    /**
     * Key to store if second document requires a password
     */
    public final static String KEY_SECOND_PASSWORDREQUIRED = "second.passwordrequired";

    /**
     * Key to store the name of the owner in the meta data
     * @deprecated we use {@link #KEY_OWNER_ID} now
     */
    @Deprecated
    public final static String KEY_OWNER = "owner.name";

    /**
     * Key to store the id ({@link GUID}) of the owner in the meta data
     */
    public final static String KEY_OWNER_ID = "owner.id";

    /**
     * Key to store the creation date in the meta data
     */
    public final static String KEY_CREATED = "created";

    /**
     * Key to store the modification date in the meta data
     */
    public final static String KEY_MODIFIED = "modified";

    /**
     * Key to store the user friendly name
     */
    public final static String KEY_TITLE = "title";

    /**
     * Key to publish the comparison
     */
    public final static String KEY_PUBLIC = "public";

    /**
     * Key to store the share mode
     */
    public final static String KEY_SHARE_MODE = "share.mode";

    /**
     * Key share the comparison with groups or users
     */
    public final static String KEY_SHARE_GROUPS = "share.groups";

    /**
     * Key to store the amount of differences
     */
    public final static String KEY_DIFFERENCES_COUNT = "differences.count";

    /**
     * Key to store the configuration guid
     */
    public final static String KEY_CONFIGURATION_GUID = "configuration.guid";

    /**
     * Key to store the configuration filename
     */
    public final static String KEY_CONFIGURATION_FILENAME = "configuration.filename";

    /**
     * Key to store the creator
     */
    public final static String KEY_CREATOR = "creator";

    /**
     * Shared integer factor exposed to every implementation; changing it changes the value all
     * readers of this constant receive.
     */
    public final static int IMAGE_SCALE = 2;

    /**
     * @return {@link GUID} of the comparison
     */
    public GUID getGUID();

    /**
     * Save one of the pdf documents
     *
     * @param name
     * @param lastModified
     * @param content
     * @param first false if second document
     * @param renderPreview true to render the preview images of the document
     * @throws IOException
     * @throws QuotaExceededException if there is not enough space to save the document
     */
    public void saveDocument( String name, long lastModified, InputStream content, boolean first, boolean renderPreview )
        throws IOException, QuotaExceededException;

    /**
     * Save one of the pdf documents and render its preview images
     *
     * @param name
     * @param lastModified
     * @param content
     * @param first false if second document
     * @throws IOException
     * @throws QuotaExceededException if there is not enough space to save the document
     */
    public default void saveDocument( String name, long lastModified, InputStream content, boolean first )
        throws IOException, QuotaExceededException
    {
        saveDocument( name, lastModified, content, first, true );
    }

    /**
     * Set the document with the current user rights. If the url and user cannot be resolved into pdf content, the
     * content is not set.
     *
     * @param source
     * @param first true if it is the first doc of the comparison
     * @param passwordRequired
     * @throws IOException if something went wrong. if you want to remove an document use
     *             {@link ComparePersistence#clearDocument(boolean)}
     * @throws QuotaExceededException if there is not enough space to save the document
     */
    public void setDocument( URL source, boolean first, boolean passwordRequired ) throws IOException, QuotaExceededException;

    /**
     * Set if local FileServer access should be blocked. When a comparison is created, a convert script could read the
     * created pdfs (and therefore they must not be deleted from disk). This blocker enabled such a 'peeking' feature for
     * a short time before local rendering is done.
     *
     * @param blocked if local FileServer access is blocked or not
     * @param first if the first doc should be blocked
     */
    public void setLocalRenderingBlocked( boolean blocked, boolean first );

    /**
     * Removes a document (if it exists)
     *
     * @param first true if first doc should be removed
     * @throws java.io.IOException
     */
    public void clearDocument( boolean first ) throws IOException;

    /**
     * 
     * @param first true if the first document should be returned
     * @return the requested document (my reflect last url/user access), never null
     * @throws IOException if the document could not be read
     */
    public PdfSource getDocument( boolean first ) throws IOException;

    /**
     * Get the (last known) result of this comparison
     *
     * @return never null
     * @throws IOException
     */
    public ResultModel getResult() throws IOException;

    /**
     * Get the preview image
     *
     * @param first preview of the first or the second document
     * @param size the requested size
     * @return null if not generated
     * @throws IOException if the image could not be read
     */
    public InputStream getPreviewImage( boolean first, PREVIEW_SIZE size ) throws IOException;

    /**
     * Get the preview image of the default size {@link PREVIEW_SIZE#XL}
     *
     * @param first preview of the first or the second document
     * @return null if not generated
     * @throws IOException if the image could not be read
     */
    public default InputStream getPreviewImage( boolean first ) throws IOException
    {
        return getPreviewImage( first, PREVIEW_SIZE.XL );
    }
    
    /**
     * Return true if the comparison has any preview image.
     * 
     * @param user flag if we check for first or second document
     * @return true if preview is available
     */
    public boolean hasPreviewImage( boolean user );

    /**
     * Get all users who have recently accessed the data and are not inactive.
     *
     * @return an empty list if no one is currently online
     */
    public List<UserSession> getViewers();

    public void notifyUserAccess( UserSession userSession, UserState state ) throws IOException;

    /**
     * Get the id of the owner/creator.
     * @return the id of the creator. This value should be set during creation and should not be null in general.
     */
    public GUID getOwnerID();

    /**
     * @return current publishing mode
     */
    public PUBLICATION_MODE getPublicationMode();

    /**
     * Get the profile values recommended for the documents of this comparison.
     *
     * @return the values that should be applied, empty if no values are recommended
     */
    public default Map<PDFCProperty<?>, String> getRecommendedProfileValues()
    {
        return Collections.emptyMap();
    }

    /**
     * @return true if the comparison is published to other users
     */
    public default boolean isPublic()
    {
        return getPublicationMode() != PUBLICATION_MODE.none;
    }

    /**
     * Checks if the current user may view this comparison. By default everybody may.
     *
     * @throws SecurityException if the current user may not view the comparison
     */
    public default void checkViewPermissions()
    {
        // no restrictions
    }

    /**
     * Checks if the current user may view this comparison, the same as {@link #checkViewPermissions()}.
     *
     * @throws SecurityException if the current user may not view the comparison
     */
    public default void checkViewAccess()
    {
        checkViewPermissions();
    }
    
    /**
     * Get the set of {@link com.inet.usersandgroups.api.user.UserAccount accounts} / {@link com.inet.usersandgroups.api.group.UserGroup groups} that can access this persistence.
     * @return the allowed groups if {@link #getPublicationMode() publicationMode} == {@link PUBLICATION_MODE#persistent_hidden persistent_hidden} or an empty collection.
     */
    public Set<UserOrGroup> getAllowedUsersOrGroups();

    /**
     * Set not public
     * @throws IOException
     */
    public void unpublish() throws IOException;

    /**
     * Set public
     * @param publication_Mode current publishing mode
     * @param allowed The set of {@link com.inet.usersandgroups.api.user.UserAccount accounts} / {@link com.inet.usersandgroups.api.group.UserGroup groups} that can access this persistence.
     * @throws IOException if something went wrong
     */
    public void publish( PUBLICATION_MODE publication_Mode, Set<UserOrGroup> allowed ) throws IOException;

    /**
     * Get all custom date that are stored for this comparison
     *
     * @return never null
     */
    public Properties getMetaData();

    /**
     * Get a custom value of the meta data
     *
     * @param key name of the value
     * @return the value or <code>null</code> if it is not set
     */
    public default String getMetaProperty( String key )
    {
        return getMetaData().getProperty( key );
    }

    /**
     * Set a custom value of the meta data
     *
     * @param key
     * @param value
     * @throws IOException
     */
    public void setMetaProperty( String key, String value ) throws IOException;

    /**
     * Set the profile
     *
     * @param profile
     * @throws IOException
     */
    public void setProfile( DefaultProfile profile ) throws IOException;

    /**
     * Set a profile
     *
     * @param profileGUID
     * @throws IOException
     */
    public void setProfile( GUID profileGUID ) throws IOException;

    /**
     * @return the used profile. null if the default should be used.
     */
    public DefaultProfile getProfile() throws IOException;

    /**
     * @return the current settings. never null
     */
    public Settings getSettings();

    /**
     * Set settings
     * 
     * @param settings if null the default values of {@link Settings} should be used
     */
    public void setSettings( Settings settings );

    /**
     * @return the size in bytes of on the disk data or the size of inmemory data
     */
    public long getTotalSize();

    /**
     * Returns the current compare state
     * 
     * @return the state, never null
     */
    public CompareState getCompareState();

    /**
     * Get the image of a page. If the page is not available yet or the document is not valid, null is returned.
     * 
     * @param pageIndex the index of the page
     * @param first true if the page belongs to the first document
     * @param scaleFactor the scale factor of the image
     * @return the image or null
     */
    public BufferedImage getPageImage( int pageIndex, boolean first, double scaleFactor );

    /**
     * Retrieve the page builder data, image, text items, paths, ... every needed data to display a document. This
     * method should only be called if the current browser has no pdf-reader.
     * 
     * @param pageIndex
     * @param first
     * @param indexIsOriginal true if the page index is the one in the document, false if it is the one in the comparison
     * @param scaleFactor, 1 == 72 DPI (AKA no scale)
     * @param enableAnnotation true to draw the annotations of the page
     * @param drawHighlights true to draw the highlights of the differences
     * @return if the comparison is not ready yet, or an invalid document has been set ({@link #hasPassword(boolean)}), null
     */
    public PageGraphicsData getPageGraphicsData( int pageIndex, boolean first, boolean indexIsOriginal, double scaleFactor, boolean enableAnnotation,
                                                 boolean drawHighlights );

    /**
     * Retrieve the page builder data of a page of the comparison with its annotations and highlights.
     *
     * @param pageIndex the page index in the comparison
     * @param first
     * @param scaleFactor, 1 == 72 DPI (AKA no scale)
     * @return if the comparison is not ready yet, or an invalid document has been set ({@link #hasPassword(boolean)}), null
     */
    public default PageGraphicsData getPageGraphicsData( int pageIndex, boolean first, double scaleFactor )
    {
        return getPageGraphicsData( pageIndex, first, false, scaleFactor, true, true );
    }

    /**
     * Start a comparison.
     *
     * @param compareRunner the runner that executes the comparison
     * @throws IOException if the comparison is not possible (data is missing)
     * @throws IllegalStateException if the a run is already in progress or the result is locked fixed.
     * @throws QuotaExceededException if there is not enough space to save the document
     */
    public CompletableFuture<Void> comparePersistence( CompareRunner compareRunner ) throws IOException, IllegalStateException, QuotaExceededException;

    /**
     * Stop running comparison (if any) , blocks till the comparison is stopped if forceCancel is true otherwise
     * the comparisons finishes after the current step and the consumer is executed.
     *
     * @param consumer (can be null) this will be executed if data are not compromised.
     * @param forceCancel if the comparison should be canceled or if the comparison should end after the current step.
     */
    public void cancel( Consumer<GUID> consumer, boolean forceCancel );

    /**
     * The presenter execution of all presenters is done in one call.
     * 
     * @param settings the settings for the presentation
     * @param presenter one or more presenters
     * @throws IOException if the process was not successful
     */
    public void executeImmediatelyPresenters( Settings settings, BasePresenter... presenter ) throws IOException;

    /**
     * Invoke the action if there is no active run and switch this persistence to 'is running'.
     *
     * @param action is called if no compare is running. If this is null, the current {@link ResultModel} is loaded and used.
     * @param waitForOther if true the execution will block till a run is possible
     */
    public void execute( Consumer<ResultModel> action, boolean waitForOther );

    /**
     * Checks whether another comparison can be started on this object. This checks only if a comparison is running. But
     * even if true is returned the next {@link #comparePersistence(CompareRunner)} or {@link #execute(Consumer, boolean)} call can throw an exception.
     *
     * @return true if execute can be called without exception
     */
    public boolean canExecute();

    /**
     * Checks whether a document is encrypted.
     *
     * @param firstDocument
     * @return true if the document contains encrypted data.
     */
    public boolean hasPassword( boolean firstDocument );

    /**
     * Reset the password of an document.
     * If the password is known, the given password is tested and the data of all pages are read.
     *
     * @param firstDocument
     * @param password the current string of the password
     * @return true if the password was correct
     * @throws IOException If the password is wrong, the error state is updated, and false is returned.
     *                 If the state is already in error state, the exception is returned without changing the state.
     */
    public boolean setPassword( boolean firstDocument, char[] password ) throws IOException;

    /**
     * Add an observer
     *
     * @param obsever
     */
    public void addObserver( PersistenceObserver obsever );

    /**
     * Remove an Observer
     *
     * @param observer
     */
    public void removeObserver( PersistenceObserver observer );

    /**
     * Returns a filter for {@link ResultModel} which at least contains the permissions from the current user
     * and can be extended by data from the filterTag
     *
     * @param filterTag
     * @return the filter
     */
    public ResultFilter getResultFilter( String filterTag );

    /**
     * Removes all stored data for the filter tag
     *
     * @param filterTag
     */
    public void removeResultFilter( String filterTag );

    public List<PersistenceObserver> getObservers();
    
    /**
     * Returns the value for an TAG, normally refered by {@link PersistenceFactory.TAG#getTag()}
     * <p>
     * If the tag is a "export" related {@link com.inet.search.SearchDataType} like {@link com.inet.search.SearchDataType#ID}, data must be serializable
     *
     * @param queryTag
     * @return the requested value
     */
    public Object getTagValue( PersistenceFactory.TAG queryTag );
    
    /**
     * Searches if the query phrase appears in the text info.
     *
     * @param phrase to search for
     * @param contextSearchResult a future to notify listeners
     */
    public void searchText( @Nonnull String phrase, @Nonnull CompletableFuture<List<SearchResultChunk>> contextSearchResult );
    
    
    /**
     * Returns a list of suggestions found in comparison.
     *
     * @param phrase to search for
     * @return list of suggestions
     */
    public default List<SuggestedValue> getSuggestedValues( String phrase )
    {
        // A new ArrayList on each call, so callers may add to the result without touching other
        // calls. Implementations without suggestions need not override this.
        return new ArrayList<>();
    }

    /**
     * Contains data to one user or group to make a comparison persistence accessible for others
     */
    @JsonData
    public static class UserOrGroup
    {

        /**
         * type and id together identify one entry. Both feed equals and hashCode, so a Set keeps
         * one element per (id, type) pair. The same GUID under two different types counts as two
         * entries.
         */
        private Type type;

        private GUID id;

        /**
         * Used only for deserialization. Both fields stay null until filled, which equals and
         * hashCode tolerate through Objects.hash and Objects.equals.
         */
        private UserOrGroup()
        {
            // deserialization
        }

        public UserOrGroup( Type type, GUID id )
        {
            this.type = type;
            this.id = id;
        }

        public GUID getId()
        {
            return id;
        }

        public Type getType()
        {
            return type;
        }

        @Override
        public int hashCode()
        {
            // Uses the same two fields as equals, so entries behave correctly in the Set returned
            // by getAllowedUsersOrGroups and passed to publish.
            return Objects.hash( id, type );
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            // instanceof is false for null, so equals(null) returns false without a separate
            // check.
            if( !(obj instanceof UserOrGroup) )
            {
                return false;
            }
            UserOrGroup uog = (UserOrGroup)obj;
            return Objects.equals( id, uog.id ) && type == uog.type;
        }
    }

    @JsonData
    public static class ComparePersistenceMetaData
    {
        /**
         * JSON snapshot of size, publicity, difference count and last modification of one
         * persistence. All four fields start at 0 or false with the no-arg constructor.
         */
        private long lastModified;

        private long size = 0l;

        private boolean isPublic;

        private long differences;

        private long lastComparison;

        /**
         * Constructor for JSON deserialization
         */
        public ComparePersistenceMetaData()
        {
            // deserializing constructor
        }

        public ComparePersistenceMetaData( long lastModified, long size, boolean isPublic, long differences )
        {
            this.lastModified = lastModified;
            this.size = size;
            this.isPublic = isPublic;
            this.differences = differences;
        }

        /**
         * size and isPublic are always overwritten. lastModified and differences change only when
         * their meta property parses as a long; otherwise the previous value stays, which is 0 on
         * a fresh instance. IOException is passed on to the caller.
         */
        public void updateFromPersistence( ComparePersistence persistence ) throws IOException
        {
            size = persistence.getTotalSize();
            // Every mode except none counts as public, including onetime and persistent_hidden.
            isPublic = persistence.getPublicationMode() != PUBLICATION_MODE.none;
            Properties metaData = persistence.getMetaData();
            try
            {
                // A missing key makes getProperty return null, and Long.valueOf then throws
                // NumberFormatException. Non-numeric text throws the same way. The catch keeps the
                // old value: "12345" sets 12345, while "abc" or no entry leaves lastModified
                // unchanged.
                lastModified = Long.valueOf( metaData.getProperty( KEY_MODIFIED ) );
            }
            catch( Exception e )
            {
                // nothing to do
            }
            try
            {
                // Same rule for the difference count: "42" gives 42, and a missing or unparsable
                // entry keeps the previous count.
                differences = Long.valueOf( metaData.getProperty( KEY_DIFFERENCES_COUNT ) );
            }
            catch( Exception e )
            {
                // nothing to do
            }
            try
            {
                lastComparison = Long.valueOf( metaData.getProperty( "last.comparison" ) );
            }
            catch( Exception e )
            {
                // nothing to do
            }
        }

        /**
         * @return the time of the last finished comparison run, 0 if none has finished
         */
        public long getLastComparison()
        {
            return lastComparison;
        }

        /**
         * @return the lastModified
         */
        public long getLastModified()
        {
            return lastModified;
        }

        /**
         * @return the size
         */
        public long getSize()
        {
            return size;
        }

        /**
         * @return the differences
         */
        public long getDifferences()
        {
            return differences;
        }

        /**
         * @return the isPublic
         */
        public boolean isPublic()
        {
            return isPublic;
        }

        /**
         * Value equality over all four fields, so two snapshots of an unchanged persistence
         * compare equal. instanceof also rejects null.
         */
        @Override
        public boolean equals( Object other )
        {
            if( !(other instanceof ComparePersistenceMetaData) )
            {
                return false;
            }
            ComparePersistenceMetaData o = (ComparePersistenceMetaData)other;
            return o.isPublic == isPublic && o.differences == differences && o.size == size && o.lastModified == lastModified
                && o.lastComparison == lastComparison;
        }
    }

    /**
     * Represent how to many PDF contents a text chunk is between or contained in, with indices of the first and last
     * involved PDF content. A PDF content or "text info" is the serialized output of an entry of
     * {@link PageGraphicsData#getTextItems()}
     */
    @InternalApi
    public interface SearchResultChunk
    {
        /**
         * Page within the document selected by isFirst. Together with getTextInfoStartIndex this
         * locates where a match begins. Text infos are counted in the order of
         * PageGraphicsData#getTextItems().
         */
        int getPageIndex();

        boolean isFirst();

        int getTextInfoStartIndex();

        /**
         * For one PDF content only: the amount of characters of element the text info which contains a search result.
         *
         * @return the count of characters
         * @see #getEndIndexInLastTextInfo()
         */
        int getChunkLength();

        /**
         * For one PDF content only: the index in element the text info at which the text info that contains a search
         * result ends.
         *
         * @return the index of the text character
         */
        int getEndIndexInLastTextInfo();
    }

    /**
     * JSON enum for publish mode of a compare persistence.
     */
    @InternalApi
    public enum PUBLICATION_MODE
    {
        /**
         * no public
         */
        none,

        /**
         * one time publishing
         */
        onetime,

        /**
         * persistent comparison, visible for all pdfc users
         */
        persistent_public,

        /**
         * persistent comparison, visible only for specific users/groups
         */
        persistent_hidden;

        /**
         * Return the public mode for the string data which is normally the string data of this enum.
         * The string data can be null or invalid data which can not be matched to any entry in this enum.
         * 
         * @param mode the string data representation of an instance of this enum. Could be
         *        null or invalid data which can not be matched to any entry in this enum.
         * @return the instance of this enum related to the given string data. If no
         *         instance could be identified the "none" instance of the enum will be returned.
         *         If the string data is "true" or "persistent" the instance for "persistent_hidden"
         *         will be returned.
         */
        public static PUBLICATION_MODE getMode( String mode )
        {
            // Checked before valueOf, because Enum.valueOf throws NullPointerException for a null
            // name. A null mode therefore gives none.
            if( mode == null )
            {
                return none;
            }
            try
            {
                // valueOf matches names exactly and case-sensitively. "onetime" gives onetime, but
                // "ONETIME" throws and is handled in the catch below.
                return PUBLICATION_MODE.valueOf( mode );
            }
            catch( Exception ex )
            {
                // the values "true" and "persistent" are mapped to "persistent_hidden"
                if( mode != null && ("true".equalsIgnoreCase( mode ) || "persistent".equalsIgnoreCase( mode )) )
                {
                    // equalsIgnoreCase means "TRUE" and "Persistent" also map to
                    // persistent_hidden.
                    return persistent_hidden;
                }
                // Any other text, such as "yes" or "public", falls back to none. An unknown stored
                // value therefore never publishes a comparison.
                return none;
            }
        }
    }

    /**
     * PREVIEW_SIZE Sizes for preview image
     */
    @InternalApi
    public enum PREVIEW_SIZE
    {
        /**
         * 1/4 Size
         */
        S( 0.25, "small" ),
        /**
         * 1/2 Size
         */
        M( 0.5, "medium" ),
        /**
         * Normal Size
         */
        L( 1, "large" ),
        /**
         * X2 Size
         */
        XL( 2, "" );

        /**
         * multiplicator
         */
        private double scale;

        /**
         * The part of the image name.
         */
        private String namePart;

        /**
         * Constructor
         *
         * @param value
         * @param namePart
         */
        PREVIEW_SIZE( double value, String namePart )
        {
            // scale multiplies the L size. A dimension of 400 at L becomes 100 at S, 200 at M and
            // 800 at XL.
            this.scale = value;
            this.namePart = namePart;
        }

        /**
         * Multiplicator
         *
         * @return get the multiplicator
         */
        public double getScale()
        {
            return this.scale;

        }

        /**
         * @return the name part of the preview image
         */
        public String getNamePart()
        {
            return namePart;
        }
    }
}
