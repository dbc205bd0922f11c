package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.authentication.AccessForbiddenException;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.internal.MemoryObserver;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ArrayPdfSource;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.analysis.ProfileRecommendationData;
import com.inet.pdfc.generator.analysis.ProfileRecommendationMerger;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.TextSearchHandler;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.server.ComparisonEvent;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.impl.UserComparisonManager;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.StorageEntry;
import com.inet.persistence.crypto.Crypto;
import com.inet.persistence.crypto.CryptoAlgorithm;
import com.inet.persistence.crypto.EncryptionData;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FileRandomAccessRead;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SuggestedValue;
import com.inet.shared.utils.Version;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.ServerLock;
import com.inet.thread.SessionLocator;
import com.inet.thread.ThreadPool;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Persistence for comparisons
 */
public class CoreComparePersistence implements ComparePersistence
{

    /**
     * Lock for writing the first document.
     */
    private final Object writeLockFirst = new Object();

    /**
     * Lock for writing the second document.
     * @see #writeLockFirst
     */
    private final Object writeLockSecond = new Object();

    /**
     * Serializes reads and writes of configuration.xml.
     */
    private final Object profileLock = new Object();

    /**
     * Key of the finished result in the render cache.
     */
    @Nonnull
    static final PersistenceKey resultModelKey = PersistenceKey.create( "resultmodel" );

    /**
     * Key of the application version stored with the result.
     */
    @Nonnull
    static final PersistenceKey versionKey = PersistenceKey.create( "version" );

    @Nonnull
    private GUID ownerID;

    private PUBLICATION_MODE publicationMode = PUBLICATION_MODE.none;

    private PersistenceEntry rootEntry;

    @Nonnull
    private GUID comparisonId;

    private ResultModel resultModel;

    private ResultModelUpdater resultUpdater;

    private SizeCounter sizeCounter = new SizeCounter();

    @Nonnull
    private CompareState compareState = new CompareState();

    /**
     * Set only while queued; shadows compareState in getCompareState.
     */
    private CompareState pendingState;

    /**
     * Collects the FINISHED or error state until the comparison future completes.
     */
    private CompareState finishedState;

    /**
     * The lock handler controlling access.
     */
    private ComparisonLocks lockHandler;

    /**
     * The current session used to load the data when active
     */
    private PdfcSession session;

    /**
     * Runner to execute a comparison
     */
    private CompareRunner compareRunner;

    /**
     * The current running future for the comparison. Contains the ResultModel after the
     * comparison has finished.
     */
    private CompletableFuture<ResultModel> compareFuture;

    /**
     * −1 means unknown and is recomputed on the next getCachedDataSize.
     */
    private long cachedDataSize = -1;

    /**
     * Passwords are held only in memory; only the passwordrequired flags are written to the
     * properties.
     */
    private char[] firstPassword = null;

    private char[] secondPassword = null;

    /**
     * URL of the original document
     */
    private URL firstUrl = null;

    /**
     * URL of the original document
     */
    private URL secondUrl = null;

    /**
     * Currently used first document
     */
    private PersistencePdfSource firstSource = null;

    /**
     * Currently used second document
     */
    private PersistencePdfSource secondSource = null;

    /**
     * Guarded by its own monitor; notifyObservers iterates over a copy.
     */
    private List<PersistenceObserver> observers = new ArrayList<>();

    private ContingentManager contingentManager;

    /**
     * −1 suppresses the first TOTAL_SIZE_CHANGED event.
     */
    private long lastTotalSize;

    /**
     * Compared with the stored value to tell whether a new comparison has started since.
     */
    private int resultVersion;

    private PersistenceObserver internalObserver;

    /**
     * Per thread, so a mirrored event on one thread does not suppress saves on another.
     */
    private ThreadLocal<Boolean> notifying = new ThreadLocal<>();

    private DefaultTimerTask stateTimer = null;

    @Nonnull
    private Set<UserOrGroup> allowedUsersOrGroups = new HashSet<>();

    private ResultFilterStore resultFilterStore;

    @Nonnull
    private PreviewManager previewManager;

    private ComparePageRenderer graphicsCache;

    private TextSearchHandler textSearch;

    @Nonnull
    private ComparisonMetadata propertyStore;

    private ViewerSessionStore viewerTracker;

    /**
     * Creates a new persistence for comparisons.
     * 
     * @param rootFolder Folder to use as root (containing property file)
     * @param compareID ID of the comparison
     * @param ownerID ID of a considered owner
     * @throws IOException if the folder is not accessible
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Path is based on the selected persistence of the server and thus cannot be manipulated by any user or user input" )
    CoreComparePersistence( @Nonnull PersistenceEntry rootFolder, @Nonnull GUID compareID, GUID ownerID )
            throws IOException, IllegalArgumentException
    {
        this.comparisonId = compareID;
        this.rootEntry = rootFolder;
        lockHandler = new ComparisonLocks( this );
        propertyStore = new ComparisonMetadata( rootFolder, this );
        viewerTracker = new ViewerSessionStore( rootFolder, this );

        // When no property file exists yet, a new persistence is created; otherwise the stored one
        // is loaded and checked.
        if( !propertyStore.reload() )
        {
            // new persistence
            if( ownerID == null )
            {
                // Every persistence must have an owner; the owner's ID is part of the document
                // encryption key.
                throw new IllegalArgumentException(
                                                    "Cannot create a persistence without an owner. (for GUID " + compareID + ")" );
            }
            this.ownerID = ownerID;
            propertyStore.putMeta( "owner.id", String.valueOf( ownerID ) );
            propertyStore.putMeta( "created", String.valueOf( System.currentTimeMillis() ) );
            propertyStore.putMeta( "modified", String.valueOf( System.currentTimeMillis() ) );
            // Version 2 makes createRenderCache use the newer store layout.
            propertyStore.putMeta( "persistence.version", String.valueOf( 2 ) );
            propertyStore.saveAndNotify();
            compareState = new CompareState();
        }
        else
        {
            // An unknown total makes the first updateTotalSize record the size without firing an
            // event.
            lastTotalSize = -1;
            String ownerStr = propertyStore.getProperty( "owner.id" );
            if( ownerStr == null || ownerStr.isEmpty() )
            {
                throw new IllegalStateException( "Comparison " + compareID + " appears to be corrupt as it has no ownerID." );
            }
            // Older files store a numeric owner ID. It is converted to a GUID and written back, so
            // this branch runs once per persistence. A GUID string makes parseInt throw and goes
            // to the catch.
            try
            {
                // legacy
                this.ownerID = GUID.generateFor( Integer.parseInt( ownerStr ) );
                propertyStore.setAndSave( "owner.id", this.ownerID.toString() );
            }
            catch( NumberFormatException nex )
            {
                // GUID.valueOf may yield null for an unusable value, which is checked after the
                // clash test.
                GUID newOwnerID = GUID.valueOf( ownerStr );
                // the stored owner must match a given owner
                if( ownerID != null && !ownerID.equals( newOwnerID ) )
                {
                    throw new IllegalStateException(
                                                     "Comparison " + compareID
                                                             + " appears to be corrupt as it has a clash in the owner ID." );
                }
                // the stored value may not be a valid ID
                if( newOwnerID == null )
                {
                    throw new IllegalStateException(
                                                     "Comparison " + compareID
                                                             + " appears to be corrupt as it has no valid owner ID." );
                }
                this.ownerID = newOwnerID;
                // The owner account must still exist, or the persistence is treated as corrupt.
                if( UserManager.getRecoveryEnabledInstance().getUserAccount( this.ownerID ) == null )
                {
                    throw new IllegalStateException(
                                                     "Comparison " + compareID
                                                             + " appears to be corrupt as it has a clash in the owner ID." );
                }
            }
            publicationMode = PUBLICATION_MODE.getMode( propertyStore.getProperty( "share.mode" ) );
            if( publicationMode != PUBLICATION_MODE.none )
            {
                String allowedJson = propertyStore.getProperty( "share.groups" );
                if( allowedJson != null )
                {
                    try
                    {
                        // UserOrGroupSet is used because a class literal cannot carry the element
                        // type of a generic set.
                        allowedUsersOrGroups = new Json().fromJson( allowedJson, UserOrGroupSet.class );
                    }
                    catch( Exception e )
                    {
                        PDFCCore.LOGGER_CORE.error( "Unable to read share groups for comparison " + compareID + ": "
                                                              + e.getMessage() );
                        // the groups can not be read, a hidden published session is then shared with all users,
                        // the creator can change this.
                        if( publicationMode == PUBLICATION_MODE.persistent_hidden )
                        {
                            // Only the hidden mode falls back to sharing with all users. Other
                            // modes keep an empty set.
                            allowedUsersOrGroups.add( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
                            propertyStore.setAndSave( "share.groups",
                                                      new Json().toJson( allowedUsersOrGroups ) );
                        }
                    }
                    // convert old String based allowed group entries to a UserOrGroup object
                    if( allowedUsersOrGroups != null && !allowedUsersOrGroups.isEmpty()
                            && ( (Object)allowedUsersOrGroups.stream().findAny().get() ) instanceof String )
                    {
                        // old entries are always groups
                        UserOrGroupSet newgroups = new UserOrGroupSet();
                        // Only the first element is checked to detect old String entries, so a set
                        // is assumed to be entirely old or entirely new. The cast to Object in the
                        // condition is what lets the compiler accept instanceof String.
                        for( Object gid : allowedUsersOrGroups )
                        {
                            newgroups.add( new UserOrGroup( Type.group, new GUID( gid.toString() ) ) );
                        }
                        allowedUsersOrGroups = newgroups;
                        String jsonStr = new Json().toJson( allowedUsersOrGroups );
                        // update the stored groups
                        propertyStore.putMeta( "share.groups", jsonStr );
                        // The converted form is saved, so the conversion runs only once.
                        propertyStore.saveAndNotify();
                    }
                }
            }
            // The counter starts with the two stored document entries; cached data is added
            // separately by getCachedDataSize.
            sizeCounter.increaseSize( getDocumentEntry( true ).size() );
            sizeCounter.increaseSize( getDocumentEntry( false ).size() );

            // extract the original urls for the documents
            firstUrl = loadUrl( true );
            // A stored URL that no longer parses yields null, and the document is then served only
            // from the persisted copy.
            secondUrl = loadUrl( false );

            // load comparison state
            byte[] data = rootFolder.resolve( "compare.state" ).getBytes();
            // A missing state file leaves a fresh state. Binary data is tried first, then JSON,
            // then a reset that overwrites the corrupt file.
            if( data != null )
            {
                try (InputStream in = new ByteArrayInputStream( data ))
                {
                    CompareState state = new Bon().fromBinary( in, CompareState.class );
                    if( state != null )
                    {
                        compareState = state;
                    }
                }
                catch( Throwable t )
                {
                    // fall back to the JSON format
                    try (InputStream in = new ByteArrayInputStream( data ))
                    {
                        compareState = new Json().fromJson( in, CompareState.class );
                    }
                    catch( Throwable t2 )
                    {
                        PDFCCore.LOGGER_CORE.warn( "Unable to parse state data in persistence " + getGUID() );
                        PDFCCore.LOGGER_CORE.warn( t );
                        compareState = new CompareState();
                        saveState();
                    }
                }
                // A stored running state means a run did not end on this instance.
                switch( compareState.getState() )
                {
                    case START :
                    case QUEUED :
                    case CANCELING :
                    case PAUSED :
                    case COMPARING :
                        // check if another server currently owns this persistence
                        boolean is_owned;
                        // Try-with-resources accepts a null resource and skips closing it. A null
                        // lock here means another holder has it.
                        try (ServerLock lock = Persistence.getInstance().tryWriteLock( getGUID().toString() ))
                        {
                            is_owned = lock == null;
                        }
                        if( is_owned )
                        {
                            // CLOUDCOMPARE is never saved, so the stored running state stays for
                            // the timer to resolve.
                            compareState.setState( State.CLOUDCOMPARE );
                            // this timer will silently check if the compare job is finished and restore that state.
                            scheduleStateTimer();
                        }
                        else
                        {
                            // unclean stop of a running persistence
                            compareState.setState( State.CANCELED );
                            // This instance got the lock, so nobody runs the job and the
                            // interrupted run is recorded as cancelled.
                            saveState();
                        }
                        break;
                    default :
                        break;
                }
            }
            else
            {
                compareState = new CompareState();
            }
        }
        resultFilterStore = new ResultFilterStore( this, rootFolder );
        previewManager = new PreviewManager( this, rootFolder );
        graphicsCache = new ComparePageRenderer( this );
        File searchIndexRoot = null;
        // The search index lives next to the data only for file persistence; otherwise
        // TextSearchHandler gets a null root.
        if( Persistence.isFilePersistence() && Persistence.getInstance() instanceof FilePersistence )
        {
            Path root = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder();
            // substring(1) drops the leading separator of the entry path so it resolves below the
            // persistence folder.
            searchIndexRoot = new File( root.toFile(), rootFolder.getPath().substring( 1 ) + "/search" );
        }
        textSearch = new TextSearchHandler( this, searchIndexRoot );
    }

    /**
     * Load and cache the current result version.
     */
    private void loadResultVersion()
    {
        resultVersion = readResultVersion();
    }

    /**
     * Read the current result version.
     */
    private int readResultVersion()
    {
        PersistenceEntry entry = rootEntry.resolve( "result.version" );
        String version = entry.getString();
        try
        {
            // A missing or unparseable version counts as 0.
            return version != null ? Integer.parseInt( version ) : 0;
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * Increments the cached persisted result version and saves the new version.
     */
    private void incrementResultVersion()
    {
        // The stored value is reloaded first, so a version written elsewhere is not overwritten.
        // Example: cached 3 and stored 5 gives 6.
        loadResultVersion();
        resultVersion++;
        PersistenceEntry entry = rootEntry.resolve( "result.version" );
        entry.setString( Integer.toString( resultVersion ) );
    }

    ContingentManager getContingentManager()
    {
        // Looked up lazily and not synchronized; a race only repeats the lookup.
        if( contingentManager == null )
        {
            contingentManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        }
        return contingentManager;
    }

    private URL loadUrl( boolean first )
    {
        String urlString = propertyStore.getProperty( first ? "first.url" : "second.url" );
        if( urlString != null )
        {
            try
            {
                return new URL( urlString );
            }
            catch( MalformedURLException e )
            {
                // file is considered to not exists anymore
            }
        }
        return null;
    }

    /**
     * Gets the stored session or creates a new one.
     * 
     * @return the current opened session
     * @throws IOException if the internal data can not be accessed
     */
    synchronized PdfcSession getSession() throws IOException
    {
        if( session == null )
        {
            // During maintenance no session is created and null is returned; callers must handle
            // that.
            if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
            {
                return session;
            }

            try
            {
                session = PdfcSession.createSession( createRenderCache() );
            }
            catch( IllegalStateException ex )
            {
                PDFCCore.LOGGER_CORE.error( ex );
                // A failure to create the store is reported to the user as an out-of-space
                // message.
                throw new IllegalStateException( Msg.getMsg( "Server.nospace" ) );
            }
        }
        return session;
    }

    protected @Nonnull PdfcRenderCache createRenderCache() throws IOException
    {
        String path = rootEntry.getPath() + "/data";
        String versionStr = propertyStore.getProperty( "persistence.version" );
        // A missing or unparseable version means the legacy layout (1).
        int version = 1;
        if( versionStr != null )
        {
            try
            {
                version = Integer.parseInt( versionStr );
            }
            catch( Exception e )
            {
                version = 1;
            }
        }
        if( version <= 1 )
        {
            // Legacy data is opened through a PersistenceStoreMap, and resetDocumentStore and
            // initializeComparison check isReadOnly before writing.
            PersistenceStoreMap map = new PersistenceStoreMap( path );
            return new PdfcRenderCache( map );
        }
        else
        {
            PdfcRenderCache map = new PdfcRenderCache( path );
            // The page mapping comes from the comparison profile, which may be null.
            map.setPageMapping( getProfile() );
            // ensure that the documents meta data is persisted
            if( getMetaProperty( "first.name" ) != null && !map.get( true ).hasKey( DocumentCache.KEY_META_DATA ) )
            {
                // Metadata is backfilled only when a document name is known and the cache lacks
                // it.
                map.get( true ).putData( DocumentCache.KEY_META_DATA, createMetaData( true ) );
            }
            if( getMetaProperty( "second.name" ) != null && !map.get( false ).hasKey( DocumentCache.KEY_META_DATA ) )
            {
                map.get( false ).putData( DocumentCache.KEY_META_DATA, createMetaData( false ) );
            }
            return map;
        }
    }

    private @Nonnull DocumentCache.DocumentMetaData createMetaData( boolean firstDocument )
    {
        String name = getMetaProperty( firstDocument ? "first.name" : "second.name" );
        long size;
        try
        {
            size = Long.parseLong( getMetaProperty( firstDocument ? "first.size" : "second.size" ) );
        }
        catch( Exception e )
        {
            // Missing or unparseable size and time are recorded as −1.
            size = -1;
        }
        long lastModified;
        try
        {
            lastModified = Long.parseLong( getMetaProperty( firstDocument ? "first.lastmodified" : "second.lastmodified" ) );
        }
        catch( Exception e )
        {
            lastModified = -1;
        }
        return new DocumentCache.DocumentMetaData( name, size, lastModified );
    }

    void closeStores( boolean keepData ) throws IOException
    {
        // Preview generation is cancelled only when the data is being removed.
        if( !keepData )
        {
            previewManager.cancelGeneration();
        }
        // close the current stores
        previewManager.close();
        if( session != null )
        {
            session.getStoreMap().clearForFinalize( keepData );
            updateTotalSize();
        }
        if( !keepData )
        {
            // REMOVED is fired only when the data is discarded.
            fireEvent( EventType.REMOVED, ownerID );
        }
    }

    public void notifyUserAccess( UserSession user, UserState newSate ) throws IOException
    {
        // A true result from registerViewer triggers the orphan check.
        if( viewerTracker.registerViewer( user, newSate ) )
        {
            removeIfOrphaned();
        }
    }

    private void removeIfOrphaned() throws IOException
    {
        // Removal of abandoned comparisons is controlled by a server setting.
        if( !PDFCServerPlugin.COMPARISON_DELETE_VALUE.get() )
        {
            return;
        }
        if( UserComparisonManager.isAbandoned( null, this ) )
        {
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                                                                       .getSingleInstance( PersistenceFactory.class );
            // Removal runs privileged because the current user may not be the owner.
            try (UserAccountScope privileged = UserAccountScope.createPrivileged())
            {
                persistenceFactory.remove( getGUID(), false );
            }
        }
    }

    /**
     * Helper method to create a human readable version of this user
     * 
     * @param userID the userID
     * @return the name (or user id) of that user
     */
    protected static String describeUser( @Nonnull GUID userID )
    {
        String userString = "user #" + userID;
        UserAccount ua = UserManager.getRecoveryEnabledInstance().getUserAccount( userID );
        if( ua != null )
        {
            userString = ua.getDisplayName();
        }
        return userString;
    }

    /**
     * Gets the ID of the comparison.
     */
    @Override
    public GUID getGUID()
    {
        return comparisonId;
    }

    /**
     * Sets one of two document for the comparison. This document must be accessible
     * through the given {@link URL}.
     * 
     * @param source identify the {@link PdfSource}
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @param renderPreview <code>true</code> to render the preview images
     * @throws IOException if the document can not be read
     * @throws QuotaExceededException if setting the document would exceeds the quota
     */
    public void setDocument( @Nonnull URL source, boolean first, boolean renderPreview ) throws IOException, QuotaExceededException
    {
        // Documents can only be set while no comparison runs here or elsewhere.
        switch( getCompareState().getState() )
        {
            case CANCELING : // can not set any result while canceling execution
            case COMPARING : // can not set any result while running execution
            case PAUSED : // can not set any result while in pause from running execution
            case QUEUED : // can not set any result while in pause from running execution
            case START : // can not set any result while in start from running execution
            case CLOUDCOMPARE : // can not set any result while this session is accessed from another server
                throw new ClientMessageException( Msg.getMsg( "error.comparisonrunning" ) );
            default :
                break;
        }
        StorageEntry storageEntry = resolveStorageEntry( source );
        // A URL that is not a readable storage entry is downloaded into the persistence.
        if( storageEntry == null )
        {
            // the url is not a local storage entry
            setDocumentUrl( source, first );
            // load the url's content into the persistence
            loadDocumentFromUrl( source, first, false, -1 );
        }
        else
        {
            PersistenceEntry documentEntry = getDocumentEntry( first );
            // A storage entry is read in place, so any copy stored before is removed and its size
            // taken out of the counter.
            if( documentEntry.exists() )
            {
                // clean up old document
                sizeCounter.adjustSize( -documentEntry.size() );
                documentEntry.deleteValue();
            }
            // Filters belong to the old document pair, so they are dropped.
            resultFilterStore.clearFilters();
            if( first )
            {
                firstSource = null;
            }
            else
            {
                secondSource = null;
            }
            resetDocumentStore( first );

            // Any previous result state is reset to IDLE once the document changes.
            handleChunkState( new ProgressState( State.IDLE ) );
            PdfcSession session = getSession();
            if( session != null )
            {
                session.getStoreMap().clearDocument( first );
            }

            // Size and time are stored so isEntryChanged can later detect changes to the storage
            // entry.
            String modifiedString = Long.toString( storageEntry.lastModified() );
            propertyStore.putMeta( first ? "first.lastmodified" : "second.lastmodified", modifiedString );
            propertyStore.putMeta( first ? "first.size" : "second.size", Long.toString( storageEntry.size() ) );
            propertyStore.putMeta( first ? "first.id" : "second.id", Long.toString( System.currentTimeMillis() ) );
            propertyStore.putMeta( first ? "first.name" : "second.name", storageEntry.getName() );
            // A new document needs its password requirement determined again.
            propertyStore.putMeta( first ? "first.passwordrequired" : "second.passwordrequired", null );

            sendState( getCompareState(), false );

            setDocumentUrl( source, first );
        }
        // Previews are generated for both branches, with sizes XL and S.
        previewManager.generatePreviews( first, renderPreview, PREVIEW_SIZE.XL, PREVIEW_SIZE.S );
    }

    /**
     * Loads the document with a {@link URLConnection}. The lastModified information of
     * the connection is persisted alongside the document.
     * 
     * @param url that identifies the document to load.
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @param keepPassword keep the provided password if the document is further handled
     * @param lastModified last modification time of the url or a value &lt;0 to use the
     *            one of the connection
     * @throws FileNotFoundException if a file should be loaded that it not available
     * @throws QuotaExceededException if setting the document would exceeds the quota
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "URL is filtered to allow only external connections (web API)" )
    private void loadDocumentFromUrl( @Nonnull URL url, boolean first, boolean keepPassword, long lastModified )
            throws IOException, QuotaExceededException
    {
        String name = getNameFromUrl( url );
        // The connection is opened before the old document is touched.
        URLConnection connection = url.openConnection();
        // fallback to the connections last modified time
        if( lastModified < 0 )
        {
            // A negative time means "use the connection's"; its value may be 0 when the server
            // sends none.
            lastModified = connection.getLastModified();
        }
        CompareState mainState = getCompareState();
        try (InputStream in = connection.getInputStream())
        {
            // The old document is cleared only after the connection delivered a stream, so a
            // missing source leaves the previous copy in place.
            clearDocument( first );
            // indicate that the document is being updated
            handleChunkState( new ProgressState( State.UPDATE_DOCUMENT, 0 ) );
            fireEvent( EventType.PROGRESS, new ProgressState( compareState.getState(), compareState.getProgress() ) );
            storeDocument( name, lastModified, in, first, keepPassword );
        }
        catch( FileNotFoundException e )
        {
            String errorMessage = PDFCServerPlugin.MSG.getMsg(
                                                               first ? "pdfc.comparison.missingfirst"
                                                                     : "pdfc.comparison.missingsecond",
                                                               getTagValue( first ? PersistenceFactory.TAG.DOCUMENT_1
                                                                                  : PersistenceFactory.TAG.DOCUMENT_2 ),
                                                               getGUID() );
            // A missing source is reported with the document's tag value and comparison ID; other
            // I/O errors propagate unchanged.
            throw new FileNotFoundException( errorMessage );
        }
        // The state captured before the update is restored and published.
        compareState = mainState;
        sendState( mainState, false );
    }

    private void sendState( CompareState mainState, boolean force )
    {
        // Error states go out as ERROR events, all others as PROGRESS.
        Chunk chunk = mainState.toChunk();
        if( chunk.getType() == Chunk.ChunkType.error )
        {
            fireEvent( EventType.ERROR, (ErrorData)chunk );
        }
        else
        {
            fireEvent( EventType.PROGRESS, (ProgressState)chunk );
        }
    }

    private @Nonnull String getNameFromUrl( @Nonnull URL url )
    {
        StorageEntry resolve = StorageEntry.resolve( url );
        if( resolve != null )
        {
            return resolve.getName();
        }
        String name = url.getPath();
        if( name == null || StringFunctions.isEmpty( name ) )
        {
            name = url.toString();
        }
        // try to get the file name from the url and remove encoded path information
        try
        {
            // Decoding happens before the cut below, so an encoded slash also counts as a
            // separator.
            name = URLDecoder.decode( name, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // just ignore and work with none decoded name
        }
        // Kill any path elements and use just the file name
        int pathSeparatorPos = name.lastIndexOf( '/' );
        // Example: "/docs/a%20b.pdf" gives "a b.pdf". A path ending in '/' such as "/docs/" is
        // kept whole.
        if( pathSeparatorPos >= 0 && pathSeparatorPos < name.length() - 1 )
        {
            name = name.substring( pathSeparatorPos + 1 );
        }
        return name;
    }

    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "URL is filtered to allow only external connections (web API)" )
    private long getUrlLastModified( URL url )
    {
        // 0 means unknown, which makes getDocument reload the document.
        if( url == null )
        {
            return 0;
        }
        else
        {
            try
            {
                return url.openConnection().getLastModified();
            }
            catch( IOException e )
            {
                // just assume to re-load the document
                return 0;
            }
        }
    }

    private StorageEntry resolveStorageEntry( URL url )
    {
        StorageEntry entry = StorageEntry.resolve( url );
        if( entry == null )
        {
            return null;
        }
        // An entry counts only if a reader can actually be opened; otherwise the URL is treated as
        // external.
        try (RandomAccessRead ra = entry.getRandomAccessRead())
        {
            if( ra == null )
            {
                return null;
            }
        }
        catch( IOException e )
        {
            return null;
        }
        return entry;
    }

    /**
     * Saves a document in this persistence. The document is stored encrypted. Records
     * the documents name, size, and last modification date.
     * 
     * @param name name of the document
     * @param lastModified last modification time given as timestamp in milliseconds
     * @param content document data as an {@link InputStream}.
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @param renderPreview <code>true</code> to render the preview images
     * @throws IOException if the document can not be read
     * @throws QuotaExceededException if setting the document would exceeds the quota
     * @throws IllegalArgumentException if the document is not a valid pdf file
     */
    public void saveDocument( String name, long lastModified, InputStream content, boolean first, boolean renderPreview )
            throws IOException, QuotaExceededException, IllegalArgumentException
    {
        // any user needs the permission to own comparisons to modify a comparison persistence
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
            throw new IllegalStateException(
                                             "User " + ( currentUser != null ? currentUser.getDisplayName() : "<none>" )
                                                     + " does not have the required permission to set the documents of a comparison" );
        }
        switch( getCompareState().getState() )
        {
            case CANCELING : // can not set any result while canceling execution
            case COMPARING : // can not set any result while running execution
            case PAUSED : // can not set any result while in pause from running execution
            case QUEUED : // can not set any result while in pause from running execution
            case START : // can not set any result while in start from running execution
            case CLOUDCOMPARE : // can not set any result while this session is accessed from another server
                throw new ClientMessageException( Msg.getMsg( "error.comparisonrunning" ) );
            default :
                break;
        }
        storeDocument( name, lastModified, content, first, false );
        previewManager.generatePreviews( first, renderPreview, PREVIEW_SIZE.XL, PREVIEW_SIZE.S );
    }

    /**
     * Set the document URL to the persistence properties, this also validates the URL
     * 
     * @param url the URL to persist
     * @param first first or second document
     * @throws IOException
     */
    private void setDocumentUrl( URL url, boolean first ) throws IOException
    {
        // Access is checked before any state changes, so a refused URL changes nothing.
        checkUrlAccess( url );
        String urlKey;
        String nameKey;
        if( first )
        {
            firstUrl = url;
            urlKey = "first.url";
            nameKey = "first.name";
        }
        else
        {
            secondUrl = url;
            urlKey = "second.url";
            nameKey = "second.name";
        }
        propertyStore.putMeta( urlKey, url != null ? url.toString() : null );
        // The name is derived from the URL, the same way as for downloaded documents.
        propertyStore.setAndSave( nameKey, url != null ? getNameFromUrl( url ) : null );
    }

    /**
     * Stores the content of documents encrypted in the persistence independent of the
     * source.
     * 
     * @param name name of the document
     * @param lastModified time when the document was modified last
     * @param data stream of the document content
     * @param first indicates if the first or second document is replaced
     * @param keepPassword <code>true</code> if the document should keep a provided
     *            password even if it is not known for sure
     * @throws IOException if an I/O error occurs
     * @throws QuotaExceededException if the user exceeds the quota limit by adding this
     *             file
     * @throws IllegalArgumentException if the document is not a valid pdf file
     */
    private void storeDocument( String name, long lastModified, InputStream data, boolean first, boolean keepPassword )
            throws IOException, QuotaExceededException, IllegalArgumentException
    {
        // must be only called when the server is not in maintenance mode
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            throw new IllegalStateException( "The server is currently in maintenance mode. Data manipulation is deactivated." );
        }
        // available() reports only the bytes readable without blocking, so this is an estimate.
        // The binding quota check happens while the stream is copied.
        long dataSize = data.available();

        // the owner of the comparison, fails if the current user may not modify the comparison
        GUID ownerInfo = checkModifyPermission();

        boolean success = false;
        boolean changed = false;
        lockHandler.tryAcquireUse();
        try
        {

            PersistenceEntry pdfEntry = getDocumentEntry( first );
            long oldSize = 0;
            if( pdfEntry.exists() )
            {
                // if we are just replacing a document, the size of the old document data is not added
                oldSize = calculateSize( pdfEntry ) + calculateSize( rootEntry.resolve( "data/" + ( first ? "doc1" : "doc2" ) ) ) + calculateSize( rootEntry.resolve( "data/result" ) );
                // oldSize covers the stored document, its cached render data and the result data,
                // all treated as freed by the replacement. Example: old document 4 MB, doc data 2
                // MB, result 1 MB, and a new stream reporting 5 MB give dataSize = −2 MB. The
                // free-space check below is then skipped.
                dataSize = data.available() - oldSize;
            }
            // check limitations of the user.
            ContingentManager contingentManager = getContingentManager();
            // The early check only runs when the upload adds data. The exact limit is still
            // enforced during the copy.
            if( dataSize > 0 && !contingentManager.hasFreeHDDSpace( ownerInfo ) )
            {
                UserContingent contingent = ServerPluginManager.getInstance()
                                                                                         .getSingleInstance( UserPersistenceManager.class ).getUserContingent( ownerInfo );
                long totalUsedSpace = contingent.getUsedHardDiskSpace();
                long maxAllowedSpace = getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, ownerInfo );
                // The bytes over quota are converted to whole MB by truncating integer division.
                // Example: 95 MB used, 10 MB new and 100 MB allowed give (104,857,600 + 10,485,760
                // − 104,857,600) / 1024 / 1024 = 5.
                long exceedingMB = ( totalUsedSpace + dataSize - maxAllowedSpace ) / 1024 / 1024;
                throw new QuotaExceededException(
                                                  Msg.getMsg( "Server.save.successful.not", new Object[]{name} ) + ' ' +
                                                          Msg.getMsg( "Server.quotaexceeded.hdd",
                                                                      new Object[]{describeUser( ownerInfo ), exceedingMB} ) );
            }

            // use an encrypted stream to directly store the data encrypted.
            CryptoAlgorithm cryptoAlgorithm = null;
            try
            {
                // If the algorithm cannot be created, cryptoAlgorithm stays null. The document is
                // then stored without encryption and without a header.
                cryptoAlgorithm = Crypto.create( getOwnerIdChars(), getDocumentKey( first ), (EncryptionData)null );
            }
            catch( GeneralSecurityException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }

            // buffer the data in a temp file and check the quota while writing
            File tempFile = File.createTempFile( "PDFC_", ".buffer" );
            // oldSize is taken out of the used space, so the data being replaced counts as free.
            // Example: quota 100 MB and 90 MB used, of which 20 MB belong to the old document and
            // its data. That leaves 100 − (90 − 20) = 30 MB for the new upload.
            long availableQuota = getAvailableQuota( oldSize );
            // Each document slot has its own lock, so two writes to the same slot never interleave
            // while first and second can be written in parallel.
            synchronized( first ? writeLockFirst : writeLockSecond )
            {
                OutputStream out = new TempFileOutputStream( tempFile, false );
                boolean failure = true;
                try
                {
                    if( cryptoAlgorithm != null )
                    {
                        out = cryptoAlgorithm.getEncryptingStream( out );
                    }
                    int len = 0;
                    byte[] copyBuffer = new byte[65536];
                    long tempSize = 0L;
                    while( ( len = data.read( copyBuffer ) ) >= 0 )
                    {
                        out.write( copyBuffer, 0, len );
                        tempSize += len;
                        // The limit is enforced on the bytes actually read, not on available().
                        // The close of the temp stream in the finally block adds the written file
                        // length to the size counter. The subtraction here offsets that before the
                        // exception leaves. A quota of Long.MAX_VALUE means unlimited and is never
                        // checked.
                        if( availableQuota != Long.MAX_VALUE && tempSize > availableQuota )
                        {
                            // undo the size that was counted for the written data
                            sizeCounter.adjustSize( -tempSize );
                            throw new QuotaExceededException( Msg.getMsg( "Server.save.successful.not", new Object[]{name} ) + ' ' +
                                                                      Msg.getMsg( "Server.quotaexceeded.hdd.general",
                                                                                  new Object[]{describeUser( ownerInfo )} ) );
                        }
                    }
                    failure = false;
                }
                finally
                {
                    out.close();
                    // The caller's stream is always closed here, on success and on failure alike.
                    data.close();
                    if( failure )
                    {
                        tempFile.delete();
                    }
                }
            }
            // first only check if the document is accessible
            try (RandomAccessRead ra = cryptoAlgorithm != null ? cryptoAlgorithm.getDecryptRA( new FileRandomAccessRead( tempFile ) )
                                                               : new FileRandomAccessRead( tempFile ))
            {
                // This checks the decrypted temp copy before anything stored is touched. A
                // rejected document leaves the previous document and its metadata unchanged.
                if( !DocumentReader.getInstance().canRead( name, ra ) )
                {
                    long length = tempFile.length();
                    sizeCounter.adjustSize( -length );
                    tempFile.delete();
                    throw new IllegalArgumentException(
                                                        Msg.getMsg( "Server.error.invaliddocument", new Object[]{getGUID(), name,
                                                                length} ) );
                }
            }
            // if the document is accessible, check if it can be read
            try (RandomAccessRead ra = cryptoAlgorithm != null ? cryptoAlgorithm.getDecryptRA( new FileRandomAccessRead( tempFile ) )
                                                               : new FileRandomAccessRead( tempFile ))
            {
                // A password is only tried when keepPassword is set. A fresh upload is opened
                // without one.
                char[] knownPassword = getPassword( first );
                // if the stored password should be kept it is used to read the document
                String password = keepPassword && knownPassword != null ? new String( knownPassword ) : null;
                Document document = DocumentReader.getInstance()
                                                   .readDocumentReduced( name, ra, password,
                                                                         DocumentFactory.FEATURE.text,
                                                                         DocumentFactory.FEATURE.meta,
                                                                         DocumentFactory.FEATURE.shapes );
                // close the document, no access to pages needed
                if( document != null )
                {
                    document.close();
                }
            }
            catch( PdfcException e )
            {
                // ignore if it is a password error
                if( !( e instanceof DocumentFactory.PasswordException ) )
                {
                    // A PasswordException is accepted because a password can be supplied later
                    // through setPassword. Any other read failure rejects the upload and reverses
                    // the size counted for the temp file.
                    long length = tempFile.length();
                    sizeCounter.adjustSize( -length );
                    tempFile.delete();
                    PDFCCore.LOGGER_CORE.error( e );
                    throw new IllegalArgumentException( Msg.getMsg( "Server.error.readdocument", new Object[]{getGUID(), name,
                            length, e.getMessage()} ) );
                }
            }

            // Rendering of this document stays locked until the finally block. The success flag
            // ensures unlockRendering runs only when this lock was taken.
            previewManager.lockRendering( first );
            success = true;
            handleChunkState( new ProgressState( State.IDLE ) );
            sendState( getCompareState(), false );

            // Previews and cached render data of the old document are dropped before the entry is
            // replaced. Nothing derived from the old content survives.
            resetDocumentStore( first );
            long oldLength = pdfEntry.size();
            pdfEntry.deleteValue();
            // A value that still exists after deleteValue means the entry could not be replaced.
            // The upload is abandoned and the temp file removed.
            if( pdfEntry.exists() )
            {
                tempFile.delete();
                throw new IOException( "Cannot replace document while its persistence entry is still open: "
                        + getGUID() + " first=" + first );
            }
            // streams are already correctly adjusted
            sizeCounter.adjustSize( -oldLength );
            try (InputStream in = new FileInputStream( tempFile );
                 OutputStream out = pdfEntry.getOutputStream())
            {
                // the encryption header is stored in plain before the content of the file
                if( cryptoAlgorithm != null )
                {
                    // The header is written in plain ahead of the encrypted body, and only into
                    // the persistence entry; the temp file holds the body alone.
                    // PersistencePdfSource.readerFromTempFile depends on this layout: it parses
                    // the header with EncryptionData.get and skips getHeaderSize() bytes before
                    // decrypting.
                    byte[] encryptionData = cryptoAlgorithm.getEncryptionData().getFileHeader();
                    sizeCounter.adjustSize( encryptionData.length );
                    out.write( encryptionData );
                }
                IOFunctions.copyData( in, out );
            }
            tempFile.delete();

            // The new length includes the plain header, so the stored first.size or second.size is
            // the size on disk.
            long newLength = pdfEntry.size();

            changed = true;
            // store the last modified information to be able to check if the file has changed
            propertyStore.putMeta( first ? "first.lastmodified" : "second.lastmodified", Long.toString( lastModified ) );
            propertyStore.putMeta( first ? "first.id" : "second.id", Long.toString( System.currentTimeMillis() ) );
            propertyStore.putMeta( first ? "first.name" : "second.name", name );
            propertyStore.putMeta( first ? "first.passwordrequired" : "second.passwordrequired", null );
            propertyStore.putMeta( first ? "first.size" : "second.size", Long.toString( newLength ) );
            if( session != null )
            {
                // if the session is in memory, update the size and data of the meta data object.
                session.getStoreMap().get( first ).putData( DocumentCache.KEY_META_DATA,
                                                            new DocumentCache.DocumentMetaData( name, newLength, lastModified ) );
            }

            if( first )
            {
                firstSource = new PersistencePdfSource( name, lastModified, pdfEntry, getOwnerID(), getGUID(), first );
            }
            else
            {
                secondSource = new PersistencePdfSource( name, lastModified, pdfEntry, getOwnerID(), getGUID(), first );
            }
            if( !keepPassword )
            {
                if( first )
                {
                    firstPassword = null;
                }
                else
                {
                    secondPassword = null;
                }
            }
        }
        finally
        {
            try
            {
                // clean caches always, this must be done also on exception state
                lockHandler.releaseUse();
                // Filters are cleared even when the upload failed, because the old document may
                // already have been removed at that point.
                resultFilterStore.clearFilters();

                // the changed notification must be done after the persistence is unlocked.
                fireEvent( EventType.DOCUMENT_CHANGED, first );

                // Properties are written only when the new document was actually stored.
                if( changed )
                {
                    propertyStore.saveIfChanged();
                }
            }
            finally
            {
                if( success )
                {
                    previewManager.unlockRendering( first );
                }
            }
        }
        // Only reached when no exception left the method, so failed uploads are not logged as
        // changes.
        ComparisonEvent.DocumentChanged.logEvent( comparisonId, first ? "first" : "second" );
    }

    private void resetDocumentStore( boolean first ) throws IOException
    {
        previewManager.deletePreviews( first );

        if( session != null )
        {
            PdfcRenderCache storeMap = session.getStoreMap();
            if( storeMap.isReadOnly() )
            {
                storeMap.clear();
                propertyStore.putMeta( "persistence.version", String.valueOf( 2 ) );
                propertyStore.saveAndNotify();
                PdfcRenderCache newStore = createRenderCache();
                session.replaceStoreMap( newStore );
            }
            else
            {
                try (PdfcSession.DocumentScope scope = session.createScope( first ))
                {
                    storeMap.clearDocument( first );
                }
            }
        }
        else
        {
            // remove any cached data of the comparison
            rootEntry.resolve( "data" ).getChildren().forEach( childEntry -> childEntry.deleteTree() );
            cachedDataSize = 0;
        }
    }

    /**
     * Gets an "encryption key" based on the {@link #getGUID() comparisonID}. The key is
     * chosen in such a way that it is different for the first and second document: for
     * the second document the bytes are reversed.
     * 
     * @return key for encryption or decryption
     */
    byte[] getDocumentKey( boolean firstDocument )
    {
        // The key is derived from the comparison ID; the second document uses the same bytes
        // reversed. PersistencePdfSource.documentKey derives the key the same way, and both
        // must stay in step or stored documents can no longer be decrypted.
        byte[] key = getGUID().toString().getBytes();
        return firstDocument ? key : reverseBytes( key );
    }

    /**
     * The array is reversed in place and returned, so callers must pass an array they own.
     * String.getBytes returns a fresh array on every call. For odd lengths the middle byte stays
     * put: with length 5, indexes 0↔4 and 1↔3 are swapped and 2 is kept.
     */
    private static byte[] reverseBytes( byte[] inputBuffer )
    {
        // reverse the buffer in place
        for( int revPos = 0; revPos < inputBuffer.length / 2; revPos++ )
        {
            byte tmp = inputBuffer[revPos];
            inputBuffer[revPos] = inputBuffer[inputBuffer.length - revPos - 1];
            inputBuffer[inputBuffer.length - revPos - 1] = tmp;
        }
        return inputBuffer;
    }

    /**
     * Gets an "encryption key" based on the ID of the owner.
     * 
     * @return key for encryption or decryption
     */
    char[] getOwnerIdChars()
    {
        return getOwnerID().toString().toCharArray();
    }

    /**
     * Gets the available quota for this persistence.
     * 
     * @param oldSpace that should not count to the size, since the current size is
     *            already included
     * @return the current quota relevant for the comparison session
     */
    private long getAvailableQuota( long oldSpace )
    {
        UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
        long maxAllowedSpace = getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, ownerID );
        // A negative quota value means no limit. Long.MAX_VALUE is the marker that the copy loop
        // in storeDocument tests for.
        if( maxAllowedSpace < 0 )
        {
            return Long.MAX_VALUE;
        }
        // The result may be zero or negative when the owner is already over quota. The copy loop
        // then rejects the upload on its first read that returns data.
        long totalUsedSpace = userPersistenceManager.getUserContingent( ownerID ).getUsedHardDiskSpace() - oldSpace;
        return maxAllowedSpace - totalUsedSpace;
    }

    /**
     * Removes a document from this persistence.
     * 
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @throws IOException if the document can not be removed.
     */
    public void clearDocument( final boolean first ) throws IOException
    {
        // must be only called when the server is not in maintenance mode
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // During maintenance this returns silently without clearing anything.
            return;
        }

        // only the owner may clear the documents
        checkModifyPermission();

        // Previews and sources are dropped before the entry; the size is read before deleteTree
        // removes the entry.
        PersistenceEntry pdfEntry = getDocumentEntry( first );
        previewManager.deletePreviews( first );
        if( first && firstSource != null )
        {
            firstSource.cleanUp();
            firstSource = null;
        }
        if( !first && secondSource != null )
        {
            secondSource.cleanUp();
            secondSource = null;
        }
        sizeCounter.adjustSize( -pdfEntry.size() );
        // deletes the tree of the document
        pdfEntry.deleteTree();
        if( first )
        {
            firstUrl = null;
            firstPassword = null;
        }
        else
        {
            secondUrl = null;
            secondPassword = null;
        }
        propertyStore.putMeta( first ? "first.name" : "second.name", null );
        propertyStore.setAndSave( first ? "first.passwordrequired" : "second.passwordrequired", null );
        resultFilterStore.clearFilters();
        fireEvent( EventType.DOCUMENT_CHANGED, first );
    }

    void markPasswordRequired( final boolean first ) throws IOException
    {
        if( first )
        {
            firstPassword = null;
        }
        else
        {
            secondPassword = null;
        }
        setMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired", Boolean.TRUE.toString() );
    }

    /**
     * Gets a document as a source suitable for the serverside filtering.
     * 
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @return the requested document
     * @throws IOException if the document can not be accessed
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "File references are available for administrators only and required to support local batch comparisons" )
    @Override
    public PdfSource getDocument( boolean first ) throws IOException
    {
        // During maintenance no document is provided.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            return null;
        }

        // return the current active document when created
        if( first && firstSource != null )
        {
            // The page limit is applied on every request, so a changed quota takes effect on the
            // next comparison.
            applyPageLimit( firstSource );
            return firstSource;
        }
        if( !first && secondSource != null )
        {
            applyPageLimit( secondSource );
            return secondSource;
        }

        // check the original URL of the document
        URL url = first ? firstUrl : secondUrl;
        // Lookup order: cached source, readable storage entry, download when missing, reload when
        // changed, then the stored copy.
        if( url != null )
        {
            // validate the access to the URL
            checkUrlAccess( url );

            // return if an entry is resolved
            StorageEntry entry = resolveStorageEntry( url );
            if( entry != null )
            {
                PdfSource source = new StorageEntryPdfSource( entry, url );
                applyPageLimit( source );
                return source;
            }

            // load the document if it was not stored yet
            if( !getDocumentEntry( first ).exists() )
            {
                try
                {
                    loadDocumentFromUrl( url, first, true, -1 );
                }
                catch( QuotaExceededException e )
                {
                    throw new IOException( e );
                }
            }
            else
            {
                // The source is only checked when the stored time lies more than 60 ms before now;
                // a stored time of 0 always passes.
                long lastModified = getLastModifiedMeta( first );
                // reload the document if it was modified
                if( System.currentTimeMillis() - 60 > lastModified )
                {
                    long modified = getUrlLastModified( url );
                    // An unknown time (≤ 0) always reloads; otherwise the document is reloaded
                    // only when the times differ.
                    if( modified <= 0 || modified != lastModified )
                    {
                        try
                        {
                            // keepPassword is set so a password already given is tried on the
                            // refreshed copy; an unknown time is replaced by now.
                            loadDocumentFromUrl( url, first, true, modified > 0 ? modified : System.currentTimeMillis() );
                        }
                        catch( QuotaExceededException e )
                        {
                            // A reload refused by the quota drops the temp copy of the cached
                            // source before the error is raised.
                            if( first && firstSource != null )
                            {
                                firstSource.cleanUp();
                            }
                            if( !first && secondSource != null )
                            {
                                secondSource.cleanUp();
                            }
                            throw new IOException( e );
                        }
                    }
                }
            }
        }

        // The stored copy falls back to "first.pdf" or "second.pdf" as name when none is recorded.
        if( getDocumentEntry( first ).exists() )
        {
            String name = getPropertyStore().getProperty( first ? "first.name"
                                                                : "second.name",
                                                          first ? "first.pdf"
                                                                : "second.pdf" );
            long lastModified = getLastModifiedMeta( first );
            PersistencePdfSource source = new PersistencePdfSource( name, lastModified, getDocumentEntry( first ), getOwnerID(),
                                                                    getGUID(), first );
            if( first )
            {
                firstSource = source;
            }
            else
            {
                secondSource = source;
            }
            applyPageLimit( source );
            return source;
        }
        return null;
    }

    private void applyPageLimit( PdfSource source )
    {
        ContingentManager contingentManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        // The page quota is cast to int before it is applied.
        int pageLimit = (int)contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, ownerID );
        source.setPageLimit( pageLimit );
    }


    private void checkUrlAccess( URL url )
    {
        String protocol = url.getProtocol();
        // Local file URLs need the configuration permission and persistence URLs need an
        // administrator; other protocols pass.
        if( "file".equalsIgnoreCase( protocol ) && !SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) )
        {
            // only users with the configuration permission can access local files
            throw new AccessForbiddenException(
                                                "Only administrators are allowed to compare local files. Please use a procotol for external files or upload the document for the comparison." );
        }
        if( "persistence".equalsIgnoreCase( protocol ) && !SystemPermissionChecker.isAdministrator() )
        {
            // only admins have the permission to access other persistence files
            throw new AccessForbiddenException(
                                                "Only administrators are allowed to compare local files. Please use a procotol for external files or upload the document for the comparison." );
        }
    }

    /**
     * Gets the last modified information for the given document.
     * 
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @return the last modified information when known
     */
    private long getLastModifiedMeta( boolean first )
    {
        String lastModifiedString = getMetaProperty( first ? "first.lastmodified"
                                                           : "second.lastmodified" );
        try
        {
            // A missing or unparseable time counts as 0.
            return lastModifiedString != null ? Long.parseLong( lastModifiedString ) : 0;
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    private void reloadIfChanged( boolean first ) throws IOException, QuotaExceededException
    {
        URL url = first ? firstUrl : secondUrl;
        if( url == null )
        {
            return;
        }
        // return if an entry is resolved
        StorageEntry entry = resolveStorageEntry( url );
        if( entry != null )
        {
            // Only storage entries are checked; downloaded documents are reloaded in getDocument.
            if( isEntryChanged( entry, first ) )
            {
                setDocument( url, first, false );
                return;
            }
            return;
        }
    }

    private boolean isEntryChanged( StorageEntry entry, boolean first )
    {
        long storedSize = getMetaLong( first ? "first.size" : "second.size", -1 );
        long entrySize = entry.size();
        // Sizes are compared only when both are known (≥ 0).
        if( storedSize >= 0 && entrySize >= 0 && storedSize != entrySize )
        {
            return true;
        }
        long storedModified = getMetaLong( first ? "first.lastmodified" : "second.lastmodified", 0 );
        long entryModified = entry.lastModified();
        // Times are compared only when both are positive.
        return storedModified > 0 && entryModified > 0 && storedModified != entryModified;
    }

    private long getMetaLong( String key, long fallback )
    {
        String value = getMetaProperty( key );
        if( value == null )
        {
            return fallback;
        }
        try
        {
            return Long.parseLong( value );
        }
        catch( NumberFormatException e )
        {
            return fallback;
        }
    }

    private PersistenceEntry getDocumentEntry( boolean first )
    {
        String filePath = first ? "first.pdf" : "second.pdf";
        return rootEntry.resolve( filePath );
    }

    /**
     * Gets the result of a comparison. The result will try to load the result from
     * the stored data or resolve it from live data.
     * 
     * @return result of the comparison
     * @throws IOException if the result can not be restored
     */
    @Override
    public ResultModel getResult() throws IOException
    {
        return getResultModel( true );
    }

    /**
     * @param resolve if <code>false</code> this method will only return the in memory
     *            result, otherwise tries to resolve a new result
     * @return the result
     * @throws IOException if the result can not be read
     */
    synchronized ResultModel getResultModel( boolean resolve ) throws IOException
    {
        // Loading is skipped during maintenance and while another server runs the comparison; the
        // live field, possibly null, is returned then.
        if( resultModel == null
                && MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS
                && compareState.getState() != State.CLOUDCOMPARE )
        {
            ResultModelContainer model = null;
            boolean loadModel = false;
            try
            {
                PersistenceEntry dataFolder = rootEntry.resolve( "data" );
                // Without a session, or with the result not in memory, resolve=false returns null
                // without reading storage.
                if( session == null || !getSession().getStoreMap().isInMemory( resultModelKey ) )
                {
                    if( !resolve )
                    {
                        // result must be resolved or already present in session 
                        if( PDFCCore.LOGGER_COMPARE.isDebug() )
                        {
                            PDFCCore.LOGGER_COMPARE.debug( getGUID() + ": getResult() - no result found, data folder "
                                    + ( dataFolder.exists() ? "exists" : "does not exist" ) );
                        }
                        return null;
                    }
                    // the resultModel was not loaded yet
                    loadModel = true;
                }
                if( dataFolder.exists() )
                {
                    if( loadModel )
                    {
                        // check the memory before loading
                        MemoryObserver.checkMemory();
                    }
                    PdfcRenderCache renderStore = getSession().getStoreMap();
                    // do not try to load model twice
                    loadModel = !renderStore.isInMemory( resultModelKey );
                    // loadModel stays true only if this call deserializes the model, so listeners,
                    // settings and filters are attached once.
                    model = (ResultModelContainer)renderStore.getResultContent( resultModelKey );
                }
                else
                {
                    if( PDFCCore.LOGGER_COMPARE.isDebug() )
                    {
                        PDFCCore.LOGGER_COMPARE.debug( getGUID() + ": getResult() - no result folder found" );
                    }
                }

            }
            catch( Throwable e )
            {
                // data could not be loaded, do not return a model
                PDFCCore.LOGGER_CORE.error( "Could not load result model of GUID " + getGUID() );
                PDFCCore.LOGGER_CORE.error( e );
            }
            // Any failure while loading was logged above and yields null here.
            if( model != null )
            {
                if( loadModel )
                {
                    model.model.setSetting( getSettings() );
                    model.model.addChangeListener( new ResultChangeListener() );
                    resultFilterStore.applyFilters( model.model );
                }
                ResultModelUpdater updater = new ResultModelUpdater( model.model );
                updater.setComparisonID( comparisonId );
                updater.setImageCache( getSession().getStoreMap() );
                // The loaded model is not stored in resultModel; later calls find it through the
                // in-memory check of the render store.
                return model.model;
            }
            return null;
        }
        return resultModel;
    }

    public ResultFilter getResultFilter( String filterName )
    {
        return resultFilterStore.getResultFilter( filterName );
    }

    public void removeResultFilter( String filterName )
    {
        resultFilterStore.removeResultFilter( filterName );
    }

    /**
     * Indicates if a password is set for the given document (first/second).
     * 
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @return <code>true</code> if a password is set for the requested document
     */
    public boolean hasPassword( boolean first )
    {
        return ( first ? firstPassword : secondPassword ) != null;
    }

    /**
     * Gets the password of the given document (if known).
     * 
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @return the password of the document
     */
    char[] getPassword( boolean first )
    {
        return first ? firstPassword : secondPassword;
    }

    /**
     * Sets the password of the given document (first if <code>first</code> is true).
     * When a password is given this password is validated and refused if no read was
     * possible with it. The password may be also set to null to accept that the
     * document has no password.
     * 
     * @param first <code>true</code> to set the first document password, otherwise
     *            <code>false</code>
     * @param password the new password
     * @return <code>true</code> if the password can decrypt the file.
     * @throws IOException if the validation is not possible
     */
    public boolean setPassword( boolean first, char[] password ) throws IOException
    {
        boolean success = true;
        boolean isNewPW = false;
        // null is accepted without a check and means the document has no password.
        success = success && ( password == null || checkPassword( first, password ) );
        if( success )
        {
            if( first )
            {
                // Objects.equals compares char arrays by reference, so a new array with the same
                // content counts as a new password.
                isNewPW = !Objects.equals( password, firstPassword );
                firstPassword = password;
            }
            else
            {
                isNewPW = !Objects.equals( password, secondPassword );
                secondPassword = password;
            }
            if( isNewPW )
            {
                //  if the password has changed, ensure to generate previews
                boolean makeThumb = !hasPreviewImage( first );
                previewManager.generatePreviews( first, makeThumb, PREVIEW_SIZE.XL, PREVIEW_SIZE.S );
            }
            // A successful check records that no further password is required.
            setMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired",
                             Boolean.FALSE.toString() );
        }
        else
        {
            setMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired",
                             Boolean.TRUE.toString() );
        }
        return success;
    }

    private boolean checkPassword( boolean first, char[] password )
    {
        // We should check that the user does not switch accounts during password check.
        // This might introduce a severe security issue.
        GUID firstAccountID = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();
        // The thread's current session is remembered and reattached in the finally block.
        boolean restoreSession = SessionLocator.exists();
        RunnableSession oldSession = restoreSession ? SessionLocator.getCurrent() : null;
        // create a temporary session to not affect our source objects
        PdfcSession session = PdfcSession.createSession(
                                                         (Supplier<PdfcRenderCache>)() -> new PdfcRenderCache( true ) );
        // The check uses a temporary in-memory session, so the persistence's own stores are not
        // touched.
        try
        {
            try (PdfcSession.DocumentScope scope = session.createScope( first ))
            {
                if( oldSession != null )
                {
                    // detach the old session from this thread
                    oldSession.resetThreadLocal();
                }
                else
                {
                    oldSession = new BaseRunnableSession();
                }
                // set the correct thread for the following parts
                session.setThreadLocal();
                PdfSource source = getDocument( first );
                String oldPassword = source.getPassword();
                source.setPassword( String.valueOf( password ) );
                try (Document document = DocumentReader.getInstance()
                                                        .readDocumentReduced( source.getName(),
                                                                              source.getContent(),
                                                                              String.valueOf( password ),
                                                                              DocumentFactory.FEATURE.text,
                                                                              DocumentFactory.FEATURE.meta,
                                                                              DocumentFactory.FEATURE.shapes ))
                {
                    // The first page is fetched so the check goes beyond opening the file; a
                    // document without pages passes.
                    EnumerationProgress<?> pages = document.getPages( null, 0, 1 );
                    if( pages.hasMoreElements() )
                    {
                        pages.nextElement();
                    }
                }
                finally
                {
                    // restore old password
                    source.setPassword( oldPassword );
                }
            }
            catch( DocumentFactory.PasswordException e )
            {
                // Only a PasswordException rejects the password.
                return false;
            }
            catch( Throwable t )
            {
                // Other failures are logged and the method still returns true below.
                PDFCCore.LOGGER_CORE.error( t );
            }
        }
        finally
        {
            session.cleanUp();
            // reset temporary session
            session.resetThreadLocal();
            // restore old session
            if( oldSession != null )
            {
                oldSession.setThreadLocal();
            }
        }
        // Security check.
        GUID secondAccountID = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();
        // The current account must be the same before and after the session swap.
        if( !Objects.equals( secondAccountID, firstAccountID ) )
        {
            throw new IllegalStateException( "Consistency error in comparison '" + comparisonId + "': "
                    + "User access account has switched from " + firstAccountID + " to " + secondAccountID
                    + ". Session was " + ( restoreSession ? "re-used" : "new" ) );
        }
        return true;
    }

    /**
     * Gets a thumbnail of one of the original documents (first/second)
     */
    public InputStream getPreviewImage( boolean first, PREVIEW_SIZE size ) throws IOException
    {
        return previewManager.getPreviewImage( first, size );
    }

    /**
     * Indicates if the given document (first/second) has a preview.
     * 
     * @param first <code>true</code> to set the first document, otherwise
     *            <code>false</code>
     * @return <code>true</code> if a preview is provided
     */
    public boolean hasPreviewImage( boolean first )
    {
        return previewManager.isPreviewAvailable( first, PREVIEW_SIZE.S )
                || previewManager.isPreviewAvailable( first, PREVIEW_SIZE.XL );
    }

    /**
     * @return <code>true</code> if a core session is currently stored
     */
    public boolean hasSession()
    {
        return session != null;
    }

    public BufferedImage getPageImage( int page, boolean first, double scale )
    {
        // An IllegalStateException yields null without logging; other failures are logged only
        // while the result version is current.
        try
        {
            PdfcSession session = getSession();
            try (PdfcSession.DocumentScope scope = session.createScope( first ))
            {
                return session.getStoreMap().get().getPageImage( page, scale, scale );
            }
        }
        catch( IllegalStateException ise )
        {
            // ignore
            return null;
        }
        catch( Exception e )
        {
            // only log if the result version did not change
            if( isResultVersionCurrent() )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
            return null;
        }
    }

    public PageGraphicsData getPageGraphicsData( int pageIndex, boolean first, boolean indexIsOriginal, double scale,
                                                 boolean enableAnnotation, boolean drawHighlights )
    {
        return graphicsCache.renderComparePage( pageIndex, first, indexIsOriginal, scale, enableAnnotation,
                                                drawHighlights, false );
    }

    /**
     * A new comparison increments the stored version, so errors from reads of outdated data can be
     * told apart.
     */
    boolean isResultVersionCurrent()
    {
        return resultVersion == readResultVersion();
    }

    public List<UserSession> getViewers()
    {
        return viewerTracker.getViewers();
    }

    /**
     * Reloads the list of viewers.
     */
    public void refreshViewers()
    {
        viewerTracker.reloadViewers();
    }

    @Override
    public @Nonnull GUID getOwnerID()
    {
        return ownerID;
    }

    @Override
    public PUBLICATION_MODE getPublicationMode()
    {
        return publicationMode;
    }

    @Override
    public Set<ComparePersistence.UserOrGroup> getAllowedUsersOrGroups()
    {
        // The live set is returned when published; otherwise a new empty set.
        return publicationMode != PUBLICATION_MODE.none ? allowedUsersOrGroups : new HashSet<>();
    }

    private void applyPublication( @Nonnull PUBLICATION_MODE mode,
                                   @Nonnull Set<UserOrGroup> allowedUsersOrGroups ) throws IOException
    {
        // Publishing needs the publish permission and the right to modify this comparison.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) )
        {
            throw new AccessDeniedException( PDFCServerPlugin.PERMISSION_PUBLISH );
        }
        checkModifyPermission();

        publicationMode = mode;
        try
        {
            // first we have to persist this so reloads get the correct mode
            propertyStore.putMeta( "share.mode", mode.toString() );
            // The set is cleared and refilled in place rather than replaced; for mode none it
            // stays empty.
            this.allowedUsersOrGroups.clear();
            if( mode != PUBLICATION_MODE.none )
            {
                this.allowedUsersOrGroups.addAll( allowedUsersOrGroups );
            }
            String jsonString = new Json().toJson( this.allowedUsersOrGroups );
            propertyStore.setAndSave( "share.groups", jsonString );
        }
        finally
        {
            // notify the observers in any case
            fireEvent( EventType.PUBLISHING_CHANGED, mode );
        }
    }

    @Override
    public void publish( @Nonnull PUBLICATION_MODE mode, @Nonnull Set<UserOrGroup> allowedGroups ) throws IOException
    {
        applyPublication( mode, allowedGroups );
        ComparisonEvent.ComparisonPublished.logEvent( comparisonId );
    }

    public void unpublish() throws IOException
    {
        applyPublication( PUBLICATION_MODE.none, new HashSet<>() );
        ComparisonEvent.ComparisonUnpublished.logEvent( comparisonId );
    }

    public ComparisonMetadata getPropertyStore()
    {
        return propertyStore;
    }

    @Nonnull PreviewManager getPreviewManager()
    {
        return previewManager;
    }

    /**
     * Checks if the current user may view this comparison. The owner, administrators
     * and the users the comparison is published to are allowed.
     * 
     * @throws AccessForbiddenException if the access is forbidden for the current
     *             user
     */
    public void checkViewPermissions()
    {
        UserAccount currentUser = UserManager.getRecoveryEnabledInstance()
                                             .getCurrentUserAccount();
        if( currentUser != null )
        {
            GUID ownerID = getOwnerID();
            // Owners and administrators always pass; others need a matching user entry or group
            // membership.
            if( Objects.equals( currentUser.getID(), ownerID )
                    || currentUser.getAccountType() == UserAccountType.Administrator )
            {
                return;
            }
            PUBLICATION_MODE pubMode = getPublicationMode();
            if( pubMode != PUBLICATION_MODE.none )
            {
                // get the group IDs of the current user
                Set<GUID> userGroupIDs = UserGroupManager.getInstance()
                                                         .getGroupsForUser( currentUser.getID() )
                                                         .stream()
                                                         .map( UserGroupInfo::getID )
                                                         .collect(
                                                                   Collectors.toSet() );
                // check against the allowed users and groups
                for( UserOrGroup userOrGroupId : getAllowedUsersOrGroups() )
                {
                    if( ( userOrGroupId.getType() == Type.user && currentUser.getID()
                                                                             .equals( userOrGroupId.getId() ) )
                            || ( userOrGroupId.getType() == Type.group && userGroupIDs.contains( userOrGroupId.getId() ) ) )
                    {
                        return;
                    }
                }
            }
        }
        // A request without a user account is always refused.
        throw new AccessForbiddenException(
                                            "User '" + ( currentUser != null ? currentUser.getDisplayName()
                                                                             : "<none>" )
                                                    + "' is not the owner of the private session '"
                                                    + comparisonId + "'" );
    }

    /**
     * Modifies a property of this persistence.
     * 
     * @param key name of the metadata
     * @param value new value (or <code>null</code> to remove it)
     * @throws IOException if the properties can not be stored
     */
    public void setMetaProperty( @Nonnull String key, String value ) throws IOException
    {
        // any modification of the comparison properties requires to be the owner
        checkModifyPermission();
        // Any change needs owner or administrator rights.
        propertyStore.setAndSave( key, value );
    }

    /**
     * @param key name of the metadata
     * @return the value or <code>null</code> if it is not set
     */
    public String getMetaProperty( @Nonnull String key )
    {
        return propertyStore.getProperty( key );
    }

    /**
     * Set the property with checking if the current user is able to view this
     * comparison.
     * 
     * @param name name of the property
     * @param value value to set
     * @throws IOException if the properties can not be stored
     */
    void setMetaChecked( @Nonnull String name, String value ) throws IOException
    {
        // Only view rights are needed, so viewers can update the modified timestamp.
        checkViewPermissions();
        propertyStore.setAndSave( name, value );
    }

    @Override
    public DefaultProfile getProfile() throws IOException
    {
        synchronized( profileLock )
        {
            // read the profile from the storage
            try (InputStream in = rootEntry.resolve( "configuration.xml" ).getInputStream())
            {
                // A missing configuration.xml yields null; comparePersistence then uses a default
                // profile.
                if( in == null )
                {
                    return null;
                }
                return new SourceProfile( in, "configuration.xml" );
            }
        }
    }

    /**
     * Get recommended profile values based on the used documents.
     * 
     * @return the values that should be applied, empty if no values are requested
     */
    public @Nonnull Map<PDFCProperty<?>, String> getRecommendedProfileValues()
    {
        try
        {
            PdfcRenderCache cache = getSession().getStoreMap();
            // get both recommendations (if available)
            Map<PDFCProperty<?>, String> first = getRecommendedValues( cache.get( true ) );
            Map<PDFCProperty<?>, String> second = getRecommendedValues( cache.get( false ) );
            // Both documents without recommendations give an empty map.
            if( first == null && second == null )
            {
                return Collections.emptyMap();
            }
            return ProfileRecommendationMerger.mergeDocumentRecommendations( first, second );
        }
        catch( IOException | RuntimeException e )
        {
            // Failures only give an empty map and a debug log.
            PDFCCore.LOGGER_CORE.debug( e );
            return Collections.emptyMap();
        }
    }

    /**
     * Get the recommendation object for the document and convert it into a map of profile
     * values.
     * 
     * @param cache the document cache to get the content from
     * @return the recommended values, may be <code>null</code> if the document data is
     *         currently not available.
     */
    private Map<PDFCProperty<?>, String> getRecommendedValues( @Nonnull DocumentCache cache )
    {
        ProfileRecommendationData data = (ProfileRecommendationData)cache.getFilterContent( "profileRecommendations",
                                                                                            ProfileRecommendationData.KEY_VALUES );
        return data == null ? null : data.toProfileValues();
    }

    /**
     * Saves new profile properties for this persistence.
     * 
     * @param configuration profile to be saved.
     * @throws IOException if the file can not be read or created.
     */
    public void setProfile( DefaultProfile configuration ) throws IOException
    {
        // any modification of the comparison properties requires to be the owner
        checkModifyPermission();
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
            throw new IllegalStateException(
                                             "User " + ( currentUser != null ? currentUser.getDisplayName() : "<none>" )
                                                     + " does not have the required permission to set the profile of a comparison" );
        }
        // The content no longer belongs to a stored profile, so the link is cleared.
        propertyStore.setAndSave( "configuration.guid", null );
        synchronized( profileLock )
        {
            try (OutputStream out = rootEntry.resolve( "configuration.xml" ).getOutputStream())
            {
                // store the whole properties into a xml file
                configuration.getProperties().storeToXML( out, "" );
            }
        }
        String newName = configuration.getString( "PROFIL_NAME" );
        ComparisonEvent.ProfileChanged.logEvent( comparisonId,
                                                 newName != null ? newName : "<unnamed configuration>" );
    }

    /**
     * Saves a new profile via its GUID for this persistence.
     * 
     * @param profileGUID the guid of the profile
     * @throws IOException if the file can not be read or created.
     */
    public void setProfile( GUID profileGUID ) throws IOException
    {
        // any modification of the comparison properties requires to be the owner
        checkModifyPermission();
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
            throw new IllegalStateException(
                                             "User " + ( currentUser != null ? currentUser.getDisplayName() : "<none>" )
                                                     + " does not have the required permission to set the profile of a comparison" );
        }
        ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        // Only profiles of the owner are searched; an unknown GUID changes nothing.
        List<ProfilePersistence> profiles = manager.getAllProfiles( ownerID );
        if( profiles != null )
        {
            for( ProfilePersistence persistence : profiles )
            {
                if( persistence.getGUID().equals( profileGUID ) )
                {
                    synchronized( profileLock )
                    {
                        try (OutputStream out = rootEntry.resolve( "configuration.xml" ).getOutputStream())
                        {
                            // store the whole properties into a xml file
                            persistence.getProfile().getProperties().storeToXML( out, "" );
                        }
                    }
                    String newName = persistence.getName();
                    if( Objects.equals( newName, getPropertyStore().getProperty( "configuration.guid" ) ) )
                    {
                        return;
                    }
                    ComparisonEvent.ProfileChanged.logEvent( comparisonId,
                                                             newName != null ? newName
                                                                             : "<unnamed configuration>" );
                    propertyStore.setAndSave( "configuration.guid", profileGUID.toString() );
                    break;
                }
            }
        }
    }

    /**
     * Gets the compare settings of the persistence.
     * 
     * @return the compare settings
     */
    public Settings getSettings()
    {
        // Lookup order: live model, settings.json, then the owner's defaults.
        if( resultModel != null )
        {
            return resultModel.getSettings();
        }
        else
        {
            PersistenceEntry settingsFile = rootEntry.resolve( "settings.json" );
            try (InputStream in = settingsFile.getInputStream())
            {
                if( in != null )
                {
                    return new Json().fromJson( in, DefaultSetting.class );
                }
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        return new UserSettingsImpl( ownerID );
    }

    /**
     * Modifies the compare settings of the persistence. If the persistence has a live
     * {@link ResultModel} attached, only the model is changed. Otherwise the settings
     * are applied to the stored result and saved.
     * 
     * @param settings new comparison settings
     */
    public void setSettings( Settings settings )
    {
        // null means the owner's defaults.
        if( settings == null )
        {
            settings = new UserSettingsImpl( ownerID );
        }
        // With a live model only the model is updated; settings.json is not written here.
        if( resultModel != null )
        {
            resultModel.setSetting( settings );
            return;
        }
        else
        {
            // result is not in cache so we just try to resolve the result and set
            // the settings
            try
            {
                // resolve=false loads nothing new; without a model in memory a fresh one holds the
                // settings.
                ResultModel localModel = getResultModel( false );
                if( localModel == null )
                {
                    // no model stored in memory or persistence
                    // create a new one to store the settings into
                    localModel = new ResultModel();
                    localModel.setSetting( getSettings() );
                    localModel.addChangeListener( new ResultChangeListener() );
                }
                localModel.setSetting( settings );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        saveSettings( settings );
    }

    private void saveSettings( Settings settings )
    {
        // Settings of another class are written through their copy.
        if( settings.getClass() != DefaultSetting.class )
        {
            settings = settings.copy();
        }
        PersistenceEntry settingsFile = rootEntry.resolve( "settings.json" );
        try (OutputStream out = settingsFile.getOutputStream())
        {
            new Json().toJson( settings, out );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }

        // update the modified timestamp
        try
        {
            // The timestamp is set with view rights only, so viewers' filter changes can be saved.
            setMetaChecked( "modified", String.valueOf( System.currentTimeMillis() ) );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    public CompletableFuture<Void> comparePersistence( CompareRunner runner ) throws IOException, QuotaExceededException
    {
        // any user needs the permission to own comparisons to change a comparison
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
            if( currentUser != null )
            {
                throw new IllegalStateException( "User " + currentUser.getDisplayName()
                        + " does not have the required permission to run a comparison" );
            }
            throw new IllegalStateException( "A user account is required to run a comparison" );
        }
        // reload documents which have changed
        reloadIfChanged( true );
        // Storage entries that changed in size or time are re-set before tryStart, because
        // setDocument refuses while a comparison is running.
        reloadIfChanged( false );

        // Only one comparison per persistence can run; a second start fails here instead of
        // queuing.
        if( !lockHandler.tryStart() )
        {
            throw new IllegalStateException( "Comparison " + getGUID()
                    + " is already running. Terminate the existing job to start a new one!" );
        }
        // Leftovers of the previous run are cleared, so cancel and the completion handler see only
        // this run.
        compareFuture = null;
        finishedState = null;
        this.compareRunner = runner;

        previewManager.cancelGeneration();

        // share the store of the current session with the comparison thread
        PdfcSession sessionToActivate;
        // The worker gets its own session over the same store map, so render data cached by this
        // persistence is reused. With no session yet, startTask obtains one through getSession.
        synchronized( this )
        {
            if( session != null )
            {
                sessionToActivate = PdfcSession.createSession( session.getStoreMap() );
            }
            else
            {
                sessionToActivate = null;
            }
        }
        // Observers are reset before the quota check, so they also reset when the start is refused
        // below.
        fireEvent( EventType.COMPARISON_RESET, true );
        try
        {
            // check the quota of the owner
            ContingentManager contingentManager = getContingentManager();
            UserContingent contingent = contingentManager.getUserContingent( getOwnerID() );
            if( !contingentManager.hasFreeHDDSpace( getOwnerID() ) )
            {
                // The value is in bytes until the division below. Cached data is subtracted
                // because the new run replaces it. Example: 120 MB used, 30 MB cached and a 100 MB
                // quota give −10 MB, so the run may start even though hasFreeHDDSpace returned
                // false.
                long exceedingMB = contingent.getUsedHardDiskSpace() - getCachedDataSize() - getContingentManager()
                                                                                                                   .getQuotaValue( ContingentManager.QUOTA_TYPE.hdd,
                                                                                                                                   getOwnerID() );
                if( exceedingMB > 0 )
                {
                    throw new QuotaExceededException( Msg.getMsg( "Server.quotaexceeded.hdd",
                                                                  new Object[]{describeUser( getOwnerID() ),
                                                                          exceedingMB / 1024 / 1024} ) );
                }
            }
        }
        catch( RuntimeException | QuotaExceededException | Error e )
        {
            // reset the operation
            lockHandler.reset();
            // The start lock from tryStart is released first; otherwise every later start would
            // fail as already running.
            throw e;
        }
        CompletableFuture<Void> taskStatus = new CompletableFuture<Void>()
        {
            /**
             * Overrides the default implementation to interrupt the activity by a cancel.
             */
            @Override
            public boolean cancel( boolean mayInterruptIfRunning )
            {
                // Cancelling the returned future cancels the comparison without waiting, then
                // marks this future cancelled.
                CoreComparePersistence.this.cancel( null, false );
                return super.cancel( mayInterruptIfRunning );
            }
        };
        ThreadPool.Work<Object> subThreadTask = startTask( () -> {
            ChunkDataListener dataListener = new ChunkDataListener();
            try
            {
                // The shared store map is attached to the pool thread before any document is read.
                if( sessionToActivate != null )
                {
                    sessionToActivate.setThreadLocal();
                }
                PdfSource firstSource = getDocument( true );
                PdfSource secondSource = getDocument( false );
                if( firstSource == null )
                {
                    String errorMessage = PDFCServerPlugin.MSG.getMsg(
                                                                       "pdfc.comparison.missingfirst",
                                                                       getTagValue( PersistenceFactory.TAG.DOCUMENT_1 ),
                                                                       getGUID() );
                    throw new FileNotFoundException( errorMessage );
                }
                if( secondSource == null )
                {
                    String errorMessage = PDFCServerPlugin.MSG.getMsg(
                                                                       "pdfc.comparison.missingsecond",
                                                                       getTagValue( PersistenceFactory.TAG.DOCUMENT_2 ),
                                                                       getGUID() );
                    throw new FileNotFoundException( errorMessage );
                }
                // Stored passwords are handed to the sources only for this run.
                if( firstPassword != null )
                {
                    firstSource.setPassword( String.valueOf( firstPassword ) );
                }

                if( secondPassword != null )
                {
                    secondSource.setPassword( String.valueOf( secondPassword ) );
                }
                DefaultProfile properties = getProfile();
                if( properties == null )
                {
                    properties = new DefaultProfile();
                }
                runner.setProfile( properties );
                runner.overrideDataGeneratorListener( dataListener );
                // A false result means the run was cancelled while queued. The future then
                // completes with a CancellationException and no comparison starts.
                if( !lockHandler.awaitStart() )
                {
                    // if no start was set, the comparison was canceled during queuing
                    resetRunning();
                    taskStatus.completeExceptionally( new CancellationException() );
                    return;
                }

                // use the session of this thread
                PdfcSession session = (PdfcSession)SessionLocator.getCurrent();
                synchronized( CoreComparePersistence.this )
                {
                    CoreComparePersistence.this.session = session;
                }
                compareFuture = runner.compare( firstSource, secondSource );
            }
            catch( RuntimeException | Error | IOException e )
            {
                // A start failure is recorded as the error state, saved, and rethrown so startTask
                // logs it.
                // also ensure to release all things on exception
                resetRunning();
                finishedState = null;
                ErrorData erroData = new ErrorData( ExceptionDataFactory.createExceptionData( e ), BasePresenter.ERROR_SOURCE.PREPARE.ordinal(), true );
                compareState.setFromErrorData( erroData );
                sendState( getCompareState(), false );
                try
                {
                    saveState();
                }
                catch( IOException e2 )
                {
                    PDFCCore.LOGGER_CORE.warn( e2 );
                }
                // as after a run, a caller waiting on the future sees the error state
                taskStatus.completeExceptionally( e );
                throw e;
            }
            // A null future means the runner started nothing, so only the running fields are
            // reset.
            if( compareFuture == null )
            {
                resetRunning();
                return;
            }
            // compareFuture is replaced by the stage that also runs this bookkeeping, so cancel
            // waits for it to finish.
            compareFuture = compareFuture.whenComplete( ( model, exception ) -> {
                // Captured here because resetRunning in the finally block sets compareFuture to
                // null.
                CompletableFuture<ResultModel> usedFuture = compareFuture;

                // startTime stays 0 when the run never reached START, so a run cancelled while
                // queued logs nothing and stores no result.
                if( dataListener.startTime != 0 )
                {
                    // log the duration and the consumed cpu time
                    String duration = Long.toString( (long)Math.ceil( ( System.currentTimeMillis() - dataListener.startTime ) / 1000.0 ) );
                    // The CPU time is divided by 1,000,000; for example 2,500,000,000 becomes
                    // 2500.
                    String time = Long.toString( session.getConsumedCpuTime() / 1000000 );
                    ComparisonEvent.ComparisonFinished.logEvent( comparisonId, duration, time );
                }

                try
                {
                    ResultModel finishedModel = resultModel;
                    if( dataListener.startTime != 0 && finishedModel != null )
                    {
                        if( session != null )
                        {
                            // The result is stored together with the application version, so a
                            // later load can tell which version wrote it.
                            session.getStoreMap().putResult( resultModelKey, new ResultModelContainer( finishedModel ) );
                            // the version is stored to track the compatibility of the stored result
                            session.getStoreMap().putResult( versionKey, new VersionSerializable( getAppVersion() ) );
                        }
                        // differences.count and last.comparison are written only for a run that
                        // produced a model.
                        propertyStore.putMeta( "differences.count", String.valueOf( finishedModel.getDifferencesCount( false ) ) );
                        propertyStore.putMeta( "last.comparison", String.valueOf( System.currentTimeMillis() ) );
                        propertyStore.storeAndNotify();
                    }
                }
                catch( IOException e )
                {
                    // continue with the notify in any case.
                    PDFCCore.LOGGER_CORE.error( e );
                }
                catch( Throwable t )
                {
                    // an error in the store process must complete exceptionally
                    try
                    {
                        usedFuture.completeExceptionally( t );
                    }
                    catch( Throwable inner )
                    {
                        PDFCCore.LOGGER_CORE.error( inner );
                    }
                    try
                    {
                        taskStatus.completeExceptionally( t );
                    }
                    catch( Throwable inner )
                    {
                        PDFCCore.LOGGER_CORE.error( inner );
                    }
                    // The finally block below still runs before this return, so the lock, state
                    // and serialization steps happen on this path too.
                    return;
                }
                finally
                {
                    // This runs on every path, so the start lock is released even when storing the
                    // result failed.
                    resetRunning();
                    // The state collected from FINISHED or error chunks becomes the visible state
                    // only now, after the result was stored.
                    CompareState mainState = finishedState;
                    if( mainState != null )
                    {
                        sendState( mainState, false );
                        compareState = mainState;
                        try
                        {
                            saveState();
                        }
                        catch( IOException e )
                        {
                            // in worst case, a wrong state is active
                            PDFCCore.LOGGER_COMPARE.error( e );
                        }
                    }
                    // write the data of the comparison in a separate thread
                    PdfcRenderCache storeMap = session.getStoreMap();
                    // Writing the store to the persistence runs on its own thread, so completing
                    // the futures does not wait for disk I/O. Serialization is unlocked and
                    // COMPARISON_SERIALIZED fired even when the write failed.
                    new Thread( () -> {
                        try
                        {
                            if( PDFCCore.LOGGER_COMPARE.isDebug() )
                            {
                                PDFCCore.LOGGER_COMPARE.debug( getGUID() + ": Start final swapping of "
                                        + storeMap.size() + " elements" );
                            }
                            storeMap.swapAll();
                            if( PDFCCore.LOGGER_COMPARE.isDebug() )
                            {
                                PDFCCore.LOGGER_COMPARE.debug( getGUID() + ": Comparison data written" );
                            }
                        }
                        catch( IOException e )
                        {
                            PDFCCore.LOGGER_COMPARE.error( e );
                        }
                        // finished serialization, enable cleanup
                        lockHandler.unlockSerialization();
                        // notify that serialization is finished also when an exception was thrown.
                        fireEvent( EventType.COMPARISON_SERIALIZED, true );
                    }, "Cloud sync " + getGUID() ).start();
                }
                // The futures complete only after the bookkeeping above, so a caller waiting on
                // them sees the final state.
                if( exception != null )
                {
                    usedFuture.completeExceptionally( exception );
                    taskStatus.completeExceptionally( exception );
                }
                else
                {
                    usedFuture.complete( null );
                    taskStatus.complete( null );
                }
            } );
        } );
        // No pool thread could be started: the lock is reset and the failure is reported through
        // the returned future.
        if( subThreadTask == null )
        {
            lockHandler.reset();
            taskStatus.completeExceptionally(
                                              new IllegalStateException( "Failed to start comparison since no session was set." ) );
        }
        return taskStatus;
    }

    /**
     * Gets the current application version (used to handle compatibility of objects).
     * 
     * @return version of the application
     */
    @Nonnull Version getAppVersion()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getVersion();
    }

    /**
     * Cancels any active action (if possible) on this persistence and aborts any
     * running task.
     * 
     * @param action notified on cancel is fully completed, can be <code>null</code>.
     * @param waitForCompletion indicates if the method should block until the cancel finishes.
     */
    public void cancel( Consumer<GUID> action, boolean waitForCompletion )
    {
        // The cancel request is registered first, even for states that return early below.
        lockHandler.requestCancel();
        switch( getCompareState().getState() )
        {
            case CANCELED :
            case ERROR :
            case FINISHED :
            case IDLE :
            case CLOUDCOMPARE :
                // do nothing
                return;
            default :
                break;
        }
        // Without a future the run has not reached runner.compare yet. A known runner is told to
        // cancel; without a runner, an active state is set to CANCELED directly.
        if( compareFuture == null )
        {
            synchronized( this )
            {
                if( compareRunner != null )
                {
                    compareRunner.cancel();
                }
                else
                {
                    switch( getCompareState().getState() )
                    {
                        case CANCELING :
                        case COMPARING :
                        case PAUSED :
                        case QUEUED :
                        case START :
                            publishState( State.CANCELED );
                            break;
                        default :
                            break;
                    }
                }
            }
            // In this branch the callback runs immediately, without waiting for the runner.
            if( action != null )
            {
                action.accept( comparisonId );
            }
        }
        else
        {
            // Observers see CANCELING at once; the final state comes from the runner's completion.
            publishState( State.CANCELING );
            AtomicBoolean waitObject = new AtomicBoolean( false );
            CompletableFuture<ResultModel> localFuture;
            synchronized( this )
            {
                localFuture = compareFuture;
                if( localFuture != null )
                {
                    // The future's completion sets the flag that the wait loop below polls.
                    localFuture.whenComplete( ( r, t ) -> {
                        synchronized( waitObject )
                        {
                            waitObject.set( true );
                            waitObject.notifyAll();
                        }
                    } );
                    if( action != null )
                    {
                        localFuture.whenComplete( ( r, t ) -> {
                            action.accept( comparisonId );
                        } );
                    }
                }
                else
                {
                    // With no future left there is nothing to wait for, so the wait is skipped to
                    // avoid blocking forever.
                    waitForCompletion = false;
                    if( getCompareState().getState() == State.CANCELING )
                    {
                        publishState( State.CANCELED );
                    }
                }
            }
            synchronized( this )
            {
                if( compareRunner != null )
                {
                    compareRunner.cancel();
                }
                else
                {
                    // With no runner left, a CANCELING state would never be resolved by it, so it
                    // is finished here.
                    waitForCompletion = false;
                    if( getCompareState().getState() == State.CANCELING )
                    {
                        publishState( State.CANCELED );
                    }
                }
            }
            if( waitForCompletion )
            {
                synchronized( waitObject )
                {
                    while( !waitObject.get() )
                    {
                        try
                        {
                            // The flag is rechecked every 500 ms. An interrupt is only logged and
                            // the loop keeps waiting until the future completes.
                            waitObject.wait( 500 );
                        }
                        catch( InterruptedException e )
                        {
                            PDFCCore.LOGGER_CORE.debug( e );
                        }
                    }
                }
            }
        }

    }

    private void publishState( State state )
    {
        try
        {
            handleChunkState( new ProgressState( state ) );
            sendState( getCompareState(), false );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.warn( e );
        }
    }

    public boolean canExecute()
    {
        // Only idle, failed, cancelled or finished comparisons can be executed.
        switch( getCompareState().getState() )
        {
            case IDLE :
            case ERROR :
            case CANCELED :
                break;
            case CLOUDCOMPARE :
                return false;
            case FINISHED :
                // check if the session is cached or can still be acquired
                if( hasSession() )
                {
                    break;
                }
                // A finished result is usable only if a consumer lock can be taken; the lock is
                // released immediately.
                try (ServerLock lock = lockHandler.acquireConsumerLock())
                {
                    break;
                }
                catch( IllegalStateException e )
                {
                    // the session cannot be acquired
                    return false;
                }
            default :
                return false;
        }
        return true;
    }

    public void execute( Consumer<ResultModel> work, boolean inPool )
    {
        try
        {
            // The lock is held until the work finishes and is released in the worker or in the
            // finally block below.
            ServerLock lock = lockHandler.acquireConsumerLock();
            ResultModel result;
            PdfcSession session;
            try
            {
                result = getResult();
                session = getSession();
            }
            catch( IOException | RuntimeException e )
            {
                lock.close();
                throw e;
            }
            if( inPool )
            {
                ThreadPool.DEFAULT.startSubThread( () -> {
                    try
                    {
                        work.accept( result );
                    }
                    catch( Exception e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                        return;
                    }
                    finally
                    {
                        lock.close();
                    }
                }, session );
            }
            else
            {
                RunnableSession previousSession = SessionLocator.exists() ? SessionLocator.getCurrent() : null;
                try
                {
                    session.setThreadLocal();
                    work.accept( result );
                }
                finally
                {
                    // restore the previous session of this thread
                    if( previousSession != session )
                    {
                        // The session is detached only if this call attached it.
                        session.resetThreadLocal();
                        if( previousSession != null )
                        {
                            previousSession.setThreadLocal();
                        }
                    }
                    lock.close();
                }
            }
            return;
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public void executeImmediatelyPresenters( Settings customSettings, BasePresenter... presenters ) throws IOException
    {
        try
        {
            try (ServerLock lock = lockHandler.acquireConsumerLock())
            {
                Task task = () -> {
                    ResultModel result = getResult();
                    if( result == null )
                    {
                        return;
                    }
                    // run the presenters on a copy of the result with the custom settings
                    ResultModelData modelData = new ResultModelUpdater( result ).getModelData();
                    if( modelData instanceof CollapsePagesModelData )
                    {
                        modelData = ( (CollapsePagesModelData)modelData ).getOriginalData();
                    }
                    // Presenters run on a copy, so the custom settings do not touch the live
                    // result.
                    ResultModel model = new ResultModel( modelData.createCopy() );
                    model.setSetting( customSettings );
                    InfoData comparisonParameters = model.getComparisonParameters();
                    // The sizes are those of the stored entries, including any encryption header.
                    long firstSize = getDocumentEntry( true ).size();
                    long secondSize = getDocumentEntry( false ).size();
                    new ResultModelUpdater( model ).addData( model.getComparisonParameters() );
                    // These sources carry only name, time and size for the info block, not the
                    // content.
                    PdfSource firstInfo = new ArrayPdfSource( getMetaProperty( "first.name" ), getLastModifiedMeta( true ), new byte[0] )
                    {
                        public long getSize()
                        {
                            return firstSize;
                        }
                    };
                    PdfSource secondInfo = new ArrayPdfSource( getMetaProperty( "second.name" ), getLastModifiedMeta( false ), new byte[0] )
                    {
                        public long getSize()
                        {
                            return secondSize;
                        }
                    };
                    new ResultModelUpdater( model )
                                                   .addData( new InfoData( firstInfo, secondInfo, comparisonParameters.getFirstPageCount(),
                                                                           comparisonParameters.getSecondPageCount(),
                                                                           comparisonParameters.getProfile() ) );
                    for( BasePresenter presenter : presenters )
                    {
                        presenter.executeImmediately( model );
                    }
                };
                // With an HTTP session the task runs on this thread; otherwise on a pool thread,
                // and this call waits for it.
                if( SessionStore.getHttpSession( false ) != null )
                {
                    session = getSession();
                    try
                    {
                        session.setThreadLocal();
                        task.execute();
                    }
                    catch( Exception e )
                    {
                        ErrorCode.throwAny( e );
                        return;
                    }
                    finally
                    {
                        session.resetThreadLocal();
                    }
                    return;
                }
                ThreadPool.Work<Object> work = startTask( task );
                if( work == null )
                {
                    return;
                }
                try
                {
                    work.join();
                    return;
                }
                catch( InterruptedException e )
                {
                    // ignore
                }
            }
            return;
        }
        catch( IllegalStateException e )
        {
            // A consumer lock that cannot be taken ends the call silently.
            return;
        }
    }

    private ThreadPool.Work<Object> startTask( Task task ) throws IOException
    {
        try
        {
            // Exceptions in the task are logged, not rethrown.
            return ThreadPool.DEFAULT.startSubThread( () -> {
                try
                {
                    task.execute();
                }
                catch( Exception e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }, getSession() );
        }
        catch( IllegalArgumentException ex )
        {
            // This error is only reported to the log, the notification of the client must be done in the code
            // calling this method.
            PDFCCore.LOGGER_CORE.error( ex );
            // Null tells the caller to report the failure itself.
            return null;
        }
    }

    <T> void fireEvent( @Nonnull EventType<T> event, T data )
    {
        notifyObservers( event, data, false );
    }

    @Override
    public Object getTagValue( PersistenceFactory.TAG tag ) throws IllegalArgumentException
    {
        return propertyStore.getTagValue( tag );
    }

    <T> void applyEvent( EventType<T> type, @Nonnull T data, boolean forward )
    {
        // With no observers, even the internal state updates below are skipped.
        if( observers.size() == 0 )
        {
            return;
        }
        // first update any internal state
        if( forward )
        {
            // Only events arriving from outside this instance (forward set) update internal state
            // here.
            try
            {
                // While set, ResultChangeListener does not save mirrored settings back to the
                // persistence.
                notifying.set( Boolean.TRUE );
                // check for shared state
                if( type == EventType.META_CHANGED )
                {
                    reloadSharing();
                }
                // check if the state has changed, fire events if it has
                if( type == EventType.PROGRESS )
                {
                    // A START arriving with no timer running means the job runs on another server.
                    // The state is shown as CLOUDCOMPARE, and the timer later detects when that
                    // job ends.
                    ProgressState state = (ProgressState)data;
                    // if a new job is started, but not on this server
                    if( state.getId() == State.START && stateTimer == null )
                    {
                        scheduleStateTimer();
                        // immediately fire the event followed by the state "cloud compare", the internal state is checked by a periodic task.
                        notifyObservers( type, data, true );
                        ProgressState cloudCompareState = new ProgressState( State.CLOUDCOMPARE );
                        compareState.setFromProgressState( cloudCompareState );
                        notifyObservers( EventType.PROGRESS, cloudCompareState, true );
                        return;
                    }
                    // A terminal state ends the polling for a remote run.
                    if( stateTimer != null && ( state.getId() == State.CANCELED
                            || state.getId() == State.ERROR
                            || state.getId() == State.FINISHED ) )
                    {
                        stateTimer.cancel();
                        stateTimer = null;
                    }
                }
                else if( type == EventType.TOTAL_SIZE_CHANGED )
                {
                    // Both caches are reset to −1, so the next updateTotalSize recomputes without
                    // firing the event again. The document sizes are recounted only when the
                    // reported total differs.
                    boolean sizeChanged = ( (Number)data ).longValue() != lastTotalSize;
                    lastTotalSize = -1;
                    cachedDataSize = -1;
                    if( sizeChanged )
                    {
                        sizeCounter.total.set( 0 );
                        sizeCounter.increaseSize( getDocumentEntry( true ).size() );
                        sizeCounter.increaseSize( getDocumentEntry( false ).size() );
                    }
                }
                else if( type == EventType.VIEWERS_CHANGED )
                {
                    viewerTracker.reloadViewers();
                }
                else if( type == EventType.SETTINGS_CHANGED )
                {
                    // compare settings changed, try to apply the settings to the local result model.
                    ResultModel localModel = resultModel;
                    try
                    {
                        if( session != null && getSession().getStoreMap().isInMemory( resultModelKey ) )
                        {
                            localModel = ( (ResultModelContainer)getSession().getStoreMap().getResultContent( resultModelKey ) ).model;
                        }
                    }
                    catch( Throwable e )
                    {
                        // data could not be loaded, do not return a model
                        PDFCCore.LOGGER_CORE.error( "Could not load result model of GUID " + getGUID() );
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                    if( localModel == null )
                    {
                        return;
                    }
                    // update the model with the stored settings, if there are any
                    PersistenceEntry settingsFile = rootEntry.resolve( "settings.json" );
                    try (InputStream in = settingsFile.getInputStream())
                    {
                        if( in != null )
                        {
                            DefaultSetting newSettings = new Json().fromJson( in,
                                                                              DefaultSetting.class );
                            DefaultSetting currentSettings = (DefaultSetting)localModel.getSettings();
                            // Compare the properties because settings does not implement equals.
                            Properties importedProps = SettingsControl.getRawSettings( newSettings );
                            Properties currentProps = SettingsControl.getRawSettings( currentSettings );
                            // Settings are compared through their raw properties because Settings
                            // has no equals. A model already matching is left alone, so no change
                            // event follows.
                            if( !currentProps.equals( importedProps ) )
                            {
                                localModel.setSetting( newSettings );
                            }
                            return;
                        }
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }
            }
            finally
            {
                notifying.set( Boolean.FALSE );
            }
        }
        // forward events to the observers
        notifyObservers( type, data, forward );
    }

    /**
     * Synchronized so that only one timer is ever scheduled per persistence.
     */
    private synchronized void scheduleStateTimer()
    {
        // schedule an update in a certain time
        if( stateTimer != null )
        {
            return;
        }
        stateTimer = new DefaultTimerTask()
        {

            public void runImpl() throws Throwable
            {
                try
                {
                    try (ServerLock lock = Persistence.getInstance().tryWriteLock( getGUID().toString() ))
                    {
                        // A null lock means another holder still has it, so the remote run may
                        // still be active.
                        if( lock == null )
                        {
                            // another server still holds the lock
                            return;
                        }
                        // we reload the state to check against updated external state
                        reloadState();
                        // The freshly read state decides the outcome. A running state read while
                        // the lock is free means the run ended without saving a final state.
                        CompareState detectedState = getCompareState();
                        switch( detectedState.getState() )
                        {
                            case CANCELING :
                            case COMPARING :
                            case QUEUED :
                            case START :
                                // the process was terminated
                                ProgressState termination = new ProgressState( State.CANCELED, detectedState.getProgress() );
                                // Such a run is published as CANCELED, keeping the progress it had
                                // reached.
                                handleChunkState( termination );
                                sendState( detectedState, false );
                                break;
                            case CANCELED :
                            case ERROR :
                            case FINISHED :
                                // A terminal state written by the other server is passed on to the
                                // observers here.
                                sendState( detectedState, true );
                                break;
                            default :
                                break;
                        }
                        // After one decisive check the timer stops; any exception also stops it.
                        cancel();
                        stateTimer = null;
                    }
                }
                catch( Exception e )
                {
                    cancel();
                    stateTimer = null;
                }
            }
        };
        // The first check runs after 180,000 ms (3 minutes), then every 3 minutes until one check
        // succeeds.
        DefaultTimer.getInstance().schedule( stateTimer, 180000, 180000 );

    }

    public void setLocalRenderingBlocked( boolean first, boolean blocked )
    {
        previewManager.setLocalRenderingBlocked( first, blocked );
    }

    /**
     * Updates the preview state for the event and notifies the observers. Invalid
     * observers are removed.
     * 
     * @param <T> parameter type of the event
     * @param event affected by the change
     * @param data details (if any)
     * @param forward the flag passed to the observers, the internal observer is skipped if set
     */
    private <T> void notifyObservers( @Nonnull EventType<T> event, T data, boolean forward )
    {
        if( event == EventType.DOCUMENT_CHANGED )
        {
            // For a forwarded change, local rendering of that document is blocked and its previews
            // marked missing. A local change unblocks rendering.
            boolean first = (Boolean)data;
            setLocalRenderingBlocked( first, forward );
            if( forward )
            {
                previewManager.markPreviewsMissing( first );
            }
        }
        // CREATED affects both documents the same way as DOCUMENT_CHANGED.
        if( event == EventType.CREATED )
        {
            setLocalRenderingBlocked( true, forward );
            setLocalRenderingBlocked( false, forward );
            if( forward )
            {
                previewManager.resetPreviewStates();
            }
        }
        if( forward && event == EventType.PREVIEW_GENERATED )
        {
            // remember available previews
            PersistenceObserver.PreviewData previewData = (PersistenceObserver.PreviewData)data;
            previewManager.setPreviewAvailable( previewData.isFirst(), previewData.getSize(), -1L );
        }
        if( observers.size() == 0 )
        {
            return;
        }
        List<PersistenceObserver> localCopy;
        synchronized( observers )
        {
            // The list is copied, so observers may add or remove observers while being notified.
            localCopy = new ArrayList<>( observers );
        }
        List<PersistenceObserver> errorObservers = null; // to reduce heap footprint the array list is only created on demand
        for( PersistenceObserver observer : localCopy )
        {
            // The internal observer is skipped for forwarded events, so an event received from
            // outside is not sent back.
            if( forward && observer == internalObserver )
            {
                continue;
            }
            try
            {
                // Observers that are no longer valid are collected and removed after the loop, not
                // during it.
                if( observer.isValid() )
                {
                    observer.changed( event, data, forward );
                }
                else
                {
                    if( errorObservers == null )
                    {
                        errorObservers = new ArrayList<>();
                    }
                    errorObservers.add( observer );
                }
            }
            catch( Throwable t )
            {
                // if an observer throws an error and is not valid, remove it else log error
                if( !observer.isValid() )
                {
                    // An exception from a valid observer is only logged and the observer is kept.
                    if( errorObservers == null )
                    {
                        errorObservers = new ArrayList<>();
                    }
                    errorObservers.add( observer );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.error( t );
                }
            }
        }
        if( errorObservers != null )
        {
            synchronized( observers )
            {
                for( PersistenceObserver observer : errorObservers )
                {
                    observers.remove( observer );
                }
            }
        }
    }

    @Override
    public long getTotalSize()
    {
        // the size of the documents plus the size of the cached data
        return sizeCounter.getTotal() + getCachedDataSize();
    }

    /**
     * Checks if the total size has changed and updates it.
     */
    void updateTotalSize()
    {
        long newTotalSize = getTotalSize();
        if( newTotalSize != lastTotalSize )
        {
            // The first computation after the total was unknown (−1) only records the value.
            // Example: −1 → 5,000,000 stores silently; a later 5,200,000 fires TOTAL_SIZE_CHANGED
            // with 5,200,000.
            boolean notify = lastTotalSize >= 0;
            lastTotalSize = newTotalSize;
            if( notify )
            {
                fireEvent( EventType.TOTAL_SIZE_CHANGED, lastTotalSize );
            }
        }
    }

    /**
     * Gets the size of the cached comparison data.
     */
    private long getCachedDataSize()
    {
        // A live session reports the swap size of its store; without one, the size of the data
        // folder is computed once and cached.
        if( session != null )
        {
            return session.getStoreMap().getSwapSize();
        }
        // −1 marks the cache as unknown. During maintenance nothing is computed and −1 is
        // returned.
        if( cachedDataSize < 0 && MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
        {
            cachedDataSize = calculateSize( rootEntry.resolve( "data" ) );
        }
        return cachedDataSize;
    }

    private long calculateSize( @Nonnull PersistenceEntry entry )
    {
        // The size of the entry itself plus all its descendants, computed recursively.
        long size = entry.size();
        List<PersistenceEntry> children = entry.getChildren();
        if( !children.isEmpty() )
        {
            for( PersistenceEntry child : children )
            {
                size += calculateSize( child );
            }
        }
        return size;
    }

    @Override
    public @Nonnull CompareState getCompareState()
    {
        // A queued state takes precedence over the saved state, so callers see QUEUED while the
        // main state still holds the previous result.
        return pendingState != null ? pendingState : compareState;
    }

    void reloadState()
    {
        // All three states are replaced, so a finished or queued state kept from earlier does not
        // override what was read.
        compareState = readState();
        pendingState = null;
        finishedState = null;
    }

    private @Nonnull CompareState readState()
    {
        CompareState tmpState = null;
        // Binary data is tried first with a JSON fallback. Data that neither can parse is replaced
        // by a fresh state and overwritten on disk.
        byte[] data = rootEntry.resolve( "compare.state" ).getBytes();
        if( data != null )
        {
            try (InputStream in = new ByteArrayInputStream( data ))
            {
                tmpState = new Bon().fromBinary( in, CompareState.class );
            }
            catch( Throwable t )
            {
                // fall back to the JSON format
                try (InputStream in = new ByteArrayInputStream( data ))
                {
                    tmpState = new Json().fromJson( in, CompareState.class );
                }
                catch( Throwable t2 )
                {
                    PDFCCore.LOGGER_CORE.warn( "Unable to parse state data in persistence " + getGUID() );
                    PDFCCore.LOGGER_CORE.warn( t );
                    tmpState = new CompareState();
                    try
                    {
                        // overwrite the corrupt data
                        saveState();
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.warn( e );
                    }
                }
            }
        }
        if( tmpState == null )
        {
            tmpState = new CompareState();
        }
        return tmpState;
    }

    void reloadSharing()
    {
        // Sharing is updated only when the properties were actually reloaded.
        if( propertyStore.reload() )
        {
            // the properties were reloaded from the persistence
            publicationMode = PUBLICATION_MODE.getMode( propertyStore.getProperty( "share.mode" ) );
            String allowedJson = propertyStore.getProperty( "share.groups" );
            if( allowedJson != null )
            {
                allowedUsersOrGroups = new Json().fromJson( allowedJson, UserOrGroupSet.class );
            }
        }
    }

    private synchronized void saveState() throws FileNotFoundException, IOException
    {
        // During maintenance nothing is written and the state stays in memory only.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            return;
        }
        // do not store the state while the comparison runs on another server
        if( compareState.getState() == State.CLOUDCOMPARE )
        {
            // A comparison running on another server owns the stored state, so it is not
            // overwritten from here.
            return;
        }
        try (OutputStream out = rootEntry.resolve( "compare.state" ).getOutputStream())
        {
            new Bon().toBinary( compareState, out );
        }
    }

    /**
     * Checks if the current user has the permissions to modify the data that is saved
     * in this persistence. The current user must be the owner of this persistence or an
     * administrator.
     * 
     * @return the ID of the owner
     * @throws AccessForbiddenException if the current user may not modify the data
     */
    @Nonnull GUID checkModifyPermission()
    {
        UserAccount currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
        // Owner or administrator; the owner ID is returned for quota checks.
        if( ( currentUser != null && Objects.equals( currentUser.getID(), ownerID )
                || SystemPermissionChecker.isAdministrator() ) )
        {
            return ownerID;
        }
        String name = "Cannot modify session '" + comparisonId + "' since the current user '"
                + ( currentUser != null ? currentUser.getDisplayName() : "<none>" ) + "' is not the owner.";
        throw new AccessForbiddenException( name );
    }

    /**
     * Sets the temporary result model for this persistence. The change listener is
     * automatically added to notify the persistence.
     * 
     * @param data to create the temporary result model for
     * @return A {@link ResultModel}
     * @throws IOException if the data can not be accessed
     */
    protected ResultModel createResultModel( ResultModelData data ) throws IOException
    {
        ResultModel model = new ResultModel( data );
        // The settings are copied, so changes to the live model do not alter the source object.
        model.setSetting( getSettings().copy() );
        model.addChangeListener( new ResultChangeListener() );
        resultUpdater = createUpdater( model );
        resultFilterStore.applyFilters( model );
        return model;
    }

    /**
     * Creates a new Updater to fill the given model with the data.
     * 
     * @param model to fill
     * @return the new updater
     */
    protected ResultModelUpdater createUpdater( @Nonnull ResultModel model ) throws IOException
    {
        ResultModelUpdater updater = new ResultModelUpdater( model );
        updater.setImageCache( getSession().getStoreMap() );
        updater.setComparisonID( comparisonId );
        return updater;
    }

    /**
     * Resets the running parameters and releases the lock if a comparison was running.
     * This does not touch the {@link DocumentCache}.
     */
    public synchronized void resetRunning()
    {
        // The lock is aborted only if a run was active.
        boolean releaseLock = compareRunner != null || compareFuture != null;
        compareRunner = null;
        compareFuture = null;
        resultModel = null;
        resultUpdater = null;
        if( releaseLock )
        {
            lockHandler.abort();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        resetRunning();
        if( session != null )
        {
            session.cleanUp();
            session.getStoreMap().clearForFinalize( true );
            session = null;
        }
        if( firstSource != null )
        {
            firstSource.cleanUp();
        }
        if( secondSource != null )
        {
            secondSource.cleanUp();
        }
    }

    void clearCaches()
    {
        resultModel = null;
        resultUpdater = null;
        if( session != null )
        {
            session.cleanUp();
            session = null;
        }
        if( firstSource != null )
        {
            firstSource.cleanUp();
        }
        if( secondSource != null )
        {
            secondSource.cleanUp();
        }
    }

    void clearSearchIndex()
    {
        textSearch.clear();
    }

    @Override
    public void addObserver( PersistenceObserver observer )
    {
        synchronized( observers )
        {
            // null and duplicate observers are ignored.
            if( observer != null && !observers.contains( observer ) )
            {
                observers.add( observer );
            }
        }
    }

    void setInternalObserver( PersistenceObserver observer )
    {
        synchronized( observers )
        {
            // remove any existing internal observer
            if( internalObserver != null )
            {
                // Only one internal observer exists at a time.
                observers.remove( internalObserver );
            }
            internalObserver = observer;
            if( observer != null && !observers.contains( observer ) )
            {
                observers.add( observer );
            }
        }
    }

    public void removeObserver( PersistenceObserver observer )
    {
        if( observer != null )
        {
            synchronized( observers )
            {
                observers.remove( observer );
            }
        }
    }

    @Override
    public List<PersistenceObserver> getObservers()
    {
        ArrayList<PersistenceObserver> list;
        synchronized( observers )
        {
            list = new ArrayList<>( observers );
        }
        return list;
    }

    public void searchText( String query, CompletableFuture<List<SearchResultChunk>> resultHandler )
    {
        // Search runs on a pool thread; every result and error goes through the future.
        ThreadPool.DEFAULT.startSubThread( () -> {
            List<List<TextSearchHandler.TextID>> chunks;
            try
            {
                chunks = textSearch.search( query );
            }
            catch( Throwable t )
            {
                PDFCCore.LOGGER_CORE.error( t );
                resultHandler.completeExceptionally( t );
                return;
            }
            List<SearchResultChunk> result = new ArrayList<>();
            if( chunks.isEmpty() )
            {
                resultHandler.complete( result );
                return;
            }
            ResultModel model;
            try
            {
                model = getResult();
            }
            catch( IOException ex )
            {
                resultHandler.completeExceptionally( ex );
                return;
            }

            if( model == null )
            {
                resultHandler.complete( result );
                return;
            }
            int currentPage = -1;
            boolean currentDocument = true;
            List<TextInfo> textInfo = null;
            for( List<TextSearchHandler.TextID> chunk : chunks )
            {
                TextSearchHandler.TextID id = chunk.get( 0 );
                TextSearchHandler.TextID lastID = chunk.get( chunk.size() - 1 );
                // The text infos of the last word's page are fetched only when the page or
                // document differs.
                if( lastID.getPageIndex() != currentPage || lastID.isFirst() != currentDocument )
                {
                    textInfo = TextSelectionUtil.getTextInfos( model.getPage( lastID.getPageIndex(), lastID.isFirst() ) );
                }
                if( textInfo != null )
                {
                    // Each hit reports its first word and word count; the character count is taken
                    // from the info of the last word.
                    TextInfo info = textInfo.get( lastID.getWordIndex() );
                    result.add( new FileSearchResultChunk( id.getPageIndex(), id.isFirst(),
                                                           id.getWordIndex(), chunk.size(), info.getCharWidth().length ) );
                }
            }
            resultHandler.complete( result );
        }, new BaseRunnableSession() );
    }

    public List<SuggestedValue> getSuggestedValues( String phrase )
    {
        return textSearch.getSuggestedValues( phrase );
    }

    /**
     * Handle the data with a state object and stores the changed state if required.
     * 
     * @param data to handle
     * @return <code>false</code> if the state was kept for later or is not forwarded,
     *         otherwise <code>true</code>
     * @throws IOException if anything failed to handle the state
     */
    boolean handleChunkState( Chunk data ) throws IOException
    {
        // The returned flag tells callers whether the chunk should be passed on. The state is
        // written to compare.state only when save stays true.
        boolean save = true;
        boolean cont = true;
        // These are exact class checks. Subclasses of ErrorData or ProgressState take the "nothing
        // to do" path.
        if( data.getClass() == ErrorData.class )
        {
            // Errors go into finishedState and become visible only when the comparison completes.
            // The progress reached so far is kept with the error.
            if( finishedState == null )
            {
                finishedState = new CompareState();
            }
            // keep the last set progress for the error
            finishedState.setProgress( compareState.getProgress() );
            finishedState.setFromErrorData( (ErrorData)data );
        }
        else
        {
            if( data.getClass() != ProgressState.class )
            {
                // nothing to do for any other chunk
                return true;
            }
            ProgressState state = (ProgressState)data;
            switch( state.getId() )
            {
                case CANCELING :
                    // While a comparison is queued, cancelling only updates the pending state, and
                    // the main state stays untouched.
                    if( pendingState != null )
                    {
                        pendingState.setFromProgressState( state );
                        return false;
                    }
                    // CANCELING and PAUSED are not saved, so compare.state keeps the last saved
                    // state while they are active.
                    save = false;
                    cont = false;
                    compareState.setFromProgressState( state );
                    break;
                case PAUSED :
                    save = false;
                    cont = false;
                    compareState.setFromProgressState( state );
                    break;
                case QUEUED :
                    // the queued state is kept as pending state
                    if( pendingState == null )
                    {
                        // The queued state shadows compareState through getCompareState until
                        // another state replaces or drops it.
                        pendingState = new CompareState();
                    }
                    pendingState.setFromProgressState( state );
                    save = false;
                    cont = false;
                    break;
                // A run on another server is not reflected by chunks from this one; they are
                // neither applied nor forwarded.
                case CLOUDCOMPARE :
                    return false;
                case CANCELED :
                    // Cancelled while still queued: dropping the pending state makes the earlier
                    // main state visible again, and nothing is saved.
                    if( pendingState != null )
                    {
                        // canceled while queued
                        pendingState = null;
                        return false;
                    }
                    compareState.setFromProgressState( state );
                    break;
                case FINISHED :
                    // the finished state is applied when the comparison has completed
                    if( finishedState == null )
                    {
                        // FINISHED is held back and applied by the completion handler in
                        // comparePersistence, after the result has been stored.
                        finishedState = new CompareState();
                    }
                    finishedState.setFromProgressState( state );
                    return false;
                default :
                    // Every other state becomes the main state and ends any queued state.
                    compareState.setFromProgressState( state );
                    pendingState = null;
                    break;
            }
        }
        if( save )
        {
            saveState();
        }
        return cont;
    }

    /**
     * Gets the meta data properties.
     * 
     * @return a properties object containing the meta data
     */
    public Properties getMetaData()
    {
        return getPropertyStore();
    }

    /**
     * Observer for changes in the live result model.
     */
    private final class ResultChangeListener implements ResultModel.ResultModelChangeListener
    {

        public void modelChanged( ResultModel.ChangeInfo change )
        {
            // Changes during maintenance are neither saved nor forwarded.
            if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
            {
                // model is changing under maintenance mode
                return;
            }
            if( change.getType() == ResultModel.STATE_CHANGE_TYPE.FILTER_CHANGE )
            {
                // Settings mirrored from another location are not saved again.
                if( notifying.get() != Boolean.TRUE )
                {
                    // persist changed settings (if not mirrored from another location)
                    saveSettings( change.getSource().getSettings() );
                }
                // settings changed, notify listeners
                fireEvent( EventType.SETTINGS_CHANGED, change.getChangedSettings() );
            }
            if( change.getType() == ResultModel.STATE_CHANGE_TYPE.VISIBILITY_CHANGE )
            {
                Map<DiffGroup, Set<Modification>> changes = change.getVisibilityChanges();
                // Indexes refer to the visible differences list, so receivers must use the same
                // list.
                List<DiffGroup> differences = change.getSource().getDifferences( true );
                List<PersistenceObserver.VisiblityUpdate> updates = new ArrayList<>();
                if( changes != null )
                {
                    for( int i = 0; i < differences.size(); i++ )
                    {
                        DiffGroup diffGroup = differences.get( i );
                        Set<Modification> changedMods = changes.get( diffGroup );
                        if( changedMods != null )
                        {
                            List<Modification> modifications = diffGroup.getModifications();
                            for( int j = 0; j < modifications.size(); j++ )
                            {
                                Modification mod = modifications.get( j );
                                if( changedMods.contains( mod ) )
                                {
                                    updates.add( new PersistenceObserver.VisiblityUpdate( i, j, mod.isVisible() ) );
                                }
                            }
                        }
                    }
                }
                fireEvent( EventType.VISIBILITY_CHANGED, updates );
            }
        }

        public boolean errorOcurred( ExceptionData error, boolean interrupted,
                                     BasePresenter.ERROR_SOURCE source )
        {
            return false;
        }

    }

    /**
     * Listener for the data generated by a comparison.
     */
    private class ChunkDataListener implements DataGeneratorListener
    {

        /**
         * Stays 0 until START, marking a run that never began.
         */
        private long startTime;

        private void initializeComparison() throws IOException
        {
            PdfcSession session = PdfcSession.getSession();
            PdfcRenderCache storeMap = session.getStoreMap();
            // the result version changes with every comparison
            incrementResultVersion();

            // The result version changes above for every run.
            if( storeMap.isReadOnly() )
            {
                // the store can not be written, replace it with a new one
                session.cleanUp();
                // A read-only store cannot be cleared in place, so its data is kept on close, the
                // old folder deleted and a version 2 store built.
                closeStores( true );
                Optional<PersistenceEntry> dataFolder = rootEntry.getChildren()
                                                                 .stream()
                                                                 .filter( entry -> entry.getName()
                                                                                        .equals( "data" ) )
                                                                 .findFirst();
                if( dataFolder.isPresent() )
                {
                    PersistenceEntry entry = dataFolder.get();
                    if( entry != null && entry.getChildren().size() > 0 )
                    {
                        // delete all data from the previous run
                        entry.deleteTree();
                    }
                }
                // Set before createRenderCache, so the new layout is chosen.
                propertyStore.setProperty( "persistence.version", "2" );
                session.replaceStoreMap( createRenderCache() );
            }
            else
            {
                // A writable store keeps the document caches and only drops the old result.
                storeMap.clearResult();
            }

            synchronized( CoreComparePersistence.this )
            {
                CoreComparePersistence.this.session = session;
            }
            ComparisonEvent.ComparisonStarted.logEvent( comparisonId );
            resultModel = null;
            resultUpdater = null;
            startTime = System.currentTimeMillis();
        }

        public void addData( Chunk chunk )
        {
            // Before START, queue and cancel states only update the state and never reach the
            // model.
            if( startTime == 0 && chunk instanceof ProgressState )
            {
                ProgressState progress = (ProgressState)chunk;
                if( progress.getId() == State.QUEUED
                        || progress.getId() == State.CANCELING
                        || progress.getId() == State.CANCELED )
                {
                    try
                    {
                        handleChunkState( chunk );
                        sendState( getCompareState(), false );
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                    return;
                }
                else if( progress.getId() == State.START )
                {
                    try
                    {
                        initializeComparison();
                    }
                    catch( IOException e )
                    {
                        throw new UncheckedIOException( e );
                    }
                }
            }
            // create the live result if it does not exist yet
            if( resultModel == null )
            {
                // The model is created on the first chunk after START; createResultModel also sets
                // resultUpdater.
                try
                {
                    resultModel = createResultModel( new ResultModelData() );
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            ResultModelData modelData = resultUpdater.getModelData();
            if( chunk.getType().equals( Chunk.ChunkType.progress ) )
            {
                try
                {
                    handleChunkState( chunk );
                    // START with value 0 clears the model and the previous error.
                    if( getCompareState().getState() == State.START
                            && ( (ProgressState)chunk ).getValue() == 0.0f )
                    {
                        // a start event resets the data of the model
                        startTime = System.currentTimeMillis();
                        compareState.resetError();
                        modelData.clear( false );
                    }
                    // Observers get the persistence's state, not the raw chunk.
                    if( ( (ProgressState)chunk ).getId() != State.ERROR )
                    {
                        // send the state of the persistence instead of the chunk
                        if( finishedState != null )
                        {
                            chunk = finishedState.toChunk();
                        }
                        else
                        {
                            chunk = getCompareState().toChunk();
                        }
                    }
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            else if( chunk.getType().equals( Chunk.ChunkType.error )
                    && ( (ErrorData)chunk ).isInterrupt() )
            {
                try
                {
                    handleChunkState( chunk );
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            if( chunk instanceof PartialDiffs )
            {
                // the result and the observers keep only bounds, type and label of the elements
                for( MutableDiffGroup group : ( (PartialDiffs)chunk ).getList() )
                {
                    ( (CompareDiffGroup)group ).minifyDiffs();
                }
            }
            if( resultUpdater != null )
            {
                resultUpdater.addData( chunk );
            }

            // send an event notification to the registered observers depending on the chunk type
            switch( chunk.getType() )
            {
                case error :
                    fireEvent( EventType.ERROR, (ErrorData)chunk );
                    break;
                case highlight :
                    fireEvent( EventType.HIGHLIGHT, (HighlightData)chunk );
                    break;
                case info :
                    fireEvent( EventType.COMPARISON_INFO, (InfoData)chunk );
                    break;
                case pageAnalyzed :
                    fireEvent( EventType.PAGE_ANALYZED, (PageReadDone)chunk );
                    break;
                case pageFiltered :
                    fireEvent( EventType.PAGE_FILTERED, (PageFilterDone)chunk );
                    break;
                case pageParsed :
                    fireEvent( EventType.PAGE_PARSED, (PageDataImpl)chunk );
                    break;
                case partialDiffs :
                    fireEvent( EventType.PARTIAL_DIFFS, (PartialDiffs)chunk );
                    break;
                case progress :
                    fireEvent( EventType.PROGRESS, (ProgressState)chunk );
                    break;
                case textInfoUpdate :
                    fireEvent( EventType.TEXTINFO_UPDATE, (PageDataImpl)chunk );
                    break;
                default :
                    // Every chunk type must be mapped here, or the run fails.
                    throw new IllegalStateException( "Unknown chunk type: " + chunk.getType() );
            }
            // After an interrupting error the final state is also sent as PROGRESS.
            if( chunk.getType() == Chunk.ChunkType.error && ( (ErrorData)chunk ).isInterrupt() )
            {
                // an interrupting error occurred, thus the CompareState is sent as event to the observers
                CompareState state = CoreComparePersistence.this.finishedState != null
                        ? CoreComparePersistence.this.finishedState
                        : CoreComparePersistence.this.compareState;
                fireEvent( EventType.PROGRESS,
                           new ProgressState( state.getState(), state.getProgress(), state.getStartTime() ) );
            }
        }
    }

    /**
     * A FileOutputStream that adds the growth of its file to the size counter when closed.
     */
    private class TempFileOutputStream extends FileOutputStream
    {

        private File file;

        private boolean open = true;

        private long initialLength = 0;

        /**
         * Create a stream to a file.
         * 
         * @param file the file to write
         * @param append <code>true</code> if the data should be appended to the file
         * @throws FileNotFoundException if the file can not be used
         */
        public TempFileOutputStream( File file, boolean append ) throws FileNotFoundException
        {
            // The current length is taken as the baseline, so only bytes written through this
            // stream are added to the size counter.
            this( file, append, file.length() );
        }

        /**
         * Create a stream to a file.
         *
         * @param file the file to write
         * @param append <code>true</code> if the data should be appended to the file
         * @param initialLength tracked length of the file before starting the stream
         * @throws FileNotFoundException if the file can not be used
         */
        private TempFileOutputStream( File file, boolean append, long initialLength ) throws FileNotFoundException
        {
            super( file, append );
            this.file = file;
            this.initialLength = initialLength;
        }

        /**
         * Close may be called more than once. The open flag makes only the first call count the
         * file growth.
         */
        @Override
        public void close() throws IOException
        {
            super.close();
            if( open )
            {
                open = false;
                long currentLength = file.length();
                if( currentLength != initialLength )
                {
                    // Example: a temp file created empty and closed at 3,145,728 bytes adds
                    // 3,145,728 to the counter.
                    sizeCounter.adjustSize( currentLength - initialLength );
                }
            }
        }

    }

    /**
     * Class counting the on-disk size of the set documents
     */
    private class SizeCounter
    {

        /**
         * Atomic, so adjustments from several threads are not lost; the total may include negative
         * corrections.
         */
        private AtomicLong total = new AtomicLong();

        private void increaseSize( long added )
        {
            total.addAndGet( added );
        }

        private void adjustSize( long correction )
        {
            total.addAndGet( correction );
        }

        private long getTotal()
        {
            return total.get();
        }
    }

    /**
     * A task that is executed within the session of the comparison.
     */
    private interface Task
    {

        void execute() throws Exception;

    }

    /**
     * Implementation of a PDFSource able to be stored in core persistence.
     */
    @JsonData
    private static class PersistencePdfSource extends PdfSource
    {

        private transient boolean copied;

        private transient File tempFile;

        private transient PersistenceEntry document;

        private transient GUID ownerID;

        private transient GUID persistenceID;

        private transient boolean first;

        /**
         * Default constructor.
         * 
         * @param name name of the document
         * @param lastModified set the last modified date of the file
         * @param document the stored document
         * @param ownerID id of the owner of the comparison, required for decryption
         * @param persistenceID persistence id of the comparison, required for decryption
         * @param first flag if the document is the first or second document
         */
        public PersistencePdfSource( String name, long lastModified, PersistenceEntry document, GUID ownerID,
                GUID persistenceID, boolean first )
        {
            // The size passed here is read once, when the source is created.
            super( name, document.getPath(), lastModified, document.size() );
            this.document = document;
            this.ownerID = ownerID;
            this.persistenceID = persistenceID;
            this.first = first;
        }

        @Override
        public String getPath()
        {
            return document.getPath();
        }

        public long getSize()
        {
            // A missing "size" entry gives 0; a non-numeric value throws NumberFormatException.
            return Long.parseLong( getMetaProperties().getOrDefault( "size", "0" ) );
        }

        public long getLastModified()
        {
            return Long.parseLong( getMetaProperties().getOrDefault( "lastModified", "0" ) );
        }

        @Override
        public RandomAccessRead getContent() throws IOException
        {
            // Once a temp copy exists, every later read uses it instead of the stored entry.
            if( copied )
            {
                return readerFromTempFile();
            }
            if( !document.exists() )
            {
                return null;
            }
            try // try to directly read from decrypted stream
            {
                return getCryptoDocument().getRandomAccessRead();
            }
            catch( UnsupportedOperationException uoe ) // stream access is not supported
            {
                // Above 1,000,000 bytes the stored data is copied to a temp file and read from
                // there. Smaller documents are decrypted fully into memory by the return below.
                if( document.size() > 1000000 ) // large file
                {
                    try (InputStream in = document.getInputStream())
                    {
                        if( in == null )
                        {
                            return null;
                        }
                        tempFile = File.createTempFile( "PDFC_", ".temp" );
                        try (OutputStream out = new FileOutputStream( tempFile, false ))
                        {
                            IOFunctions.copyData( in, out );
                        }
                        // The temp copy carries the document's modification time.
                        tempFile.setLastModified( getLastModified() );
                    }
                    catch( IOException ioe )
                    {
                        PDFCCore.LOGGER_CORE.error( ioe );
                    }
                    // Marked as copied so later reads reuse the temp file instead of copying
                    // again.
                    copied = true;
                    return readerFromTempFile();
                }
                return RandomAccessRead.wrap( getCryptoDocument().getBytes() );
            }
        }

        private PersistenceEntry getCryptoDocument()
        {
            byte[] key = documentKey();
            return document.getCryptoInstance( ownerID.toString().toCharArray(), key );
        }

        private byte[] documentKey()
        {
            // This must match getDocumentKey in the outer class: the plain ID bytes for the first
            // document and the reversed bytes for the second.
            byte[] key = persistenceID.toString().getBytes();
            return first ? key : reverseBytes( key );
        }

        private RandomAccessRead readerFromTempFile() throws IOException, FileNotFoundException
        {
            // The temp copy is read as stored, so its header is parsed here to find where the body
            // starts and to rebuild the decryptor.
            EncryptionData header = null;
            try (FileInputStream in = new FileInputStream( tempFile ))
            {
                header = EncryptionData.get( in );
            }
            RandomAccessRead ra = new FileRandomAccessRead( tempFile );
            // Without an encrypted header the temp file is returned as it is.
            if( header != null && header.isEncrypted() )
            {
                // Reads must start behind the plain header. OffsetRandomAccessRead shifts every
                // position by the header size.
                ra = new OffsetRandomAccessRead( ra, header.getHeaderSize() );
                try
                {
                    CryptoAlgorithm cryptoInstance = Crypto.create( ownerID.toString().toCharArray(),
                                                                    documentKey(),
                                                                    header );
                    if( cryptoInstance != null )
                    {
                        ra = cryptoInstance.getDecryptRA( ra );
                    }
                    else
                    {
                        throw new IOException( "No crypto instance for " + ownerID + ":" + persistenceID );
                    }
                }
                catch( GeneralSecurityException e )
                {
                    ra.close();
                    throw new IOException( e );
                }
            }
            return ra;
        }

        private void writeObject( ObjectOutputStream out ) throws IOException
        {
            // Only the path is serialized; readObject resolves it again.
            out.defaultWriteObject();
            // transient fields will be saved manually
            out.writeObject( document.getPath() );
        }

        private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
        {
            stream.defaultReadObject();

            // transient fields will be loaded manually
            String path = (String)stream.readObject();
            if( path != null )
            {
                document = Persistence.getInstance().resolve( path );
            }
        }

        /**
         * Deletes the temporary copy of the document.
         */
        public void cleanUp()
        {
            // Only the temp copy is deleted; the stored document is untouched.
            if( tempFile != null )
            {
                tempFile.delete();
            }
        }
    }

    /**
     * A random access read that offsets the content of another {@link RandomAccessRead}.
     */
    private static class OffsetRandomAccessRead extends RandomAccessRead
    {

        private RandomAccessRead wrapped;

        private long offset;

        public OffsetRandomAccessRead( RandomAccessRead wrapped, long offset )
        {
            super();
            this.wrapped = wrapped;
            this.offset = offset;
            try
            {
                // Positioned past the offset at once, so reads that follow start at the first byte
                // of the body.
                wrapped.seek( offset );
            }
            catch( IOException e )
            {
                ErrorCode.throwAny( e );
            }
        }

        @Override
        public void close() throws IOException
        {
            wrapped.close();

        }

        @Override
        public long length() throws IOException
        {
            // Example: a 1,032 byte file with a 32 byte offset reports a length of 1,000.
            return wrapped.length() - offset;
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            // Reads are relative to the current position, which the constructor and seek already
            // shifted by the offset.
            return wrapped.read( b, off, len );
        }

        @Override
        public int read() throws IOException
        {
            return wrapped.read();
        }

        @Override
        public void seek( long pos ) throws IOException
        {
            // A negative position is rejected before it could land inside the header.
            if( pos < 0 )
            {
                throw new IOException( "Negative seek offset" );
            }
            // Example: seek(0) with a 32 byte offset moves the wrapped reader to byte 32.
            wrapped.seek( pos + offset );
        }

    }

    /**
     * A concrete class, so Json can deserialize elements into UserOrGroup.
     */
    static class UserOrGroupSet extends HashSet<ComparePersistence.UserOrGroup>
    {
    }

}
