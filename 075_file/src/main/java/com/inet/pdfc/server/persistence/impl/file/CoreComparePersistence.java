package com.inet.pdfc.server.persistence.impl.file;

import static com.inet.pdfc.PDFCCore.LOGGER_COMPARE;
import static com.inet.pdfc.PDFCCore.LOGGER_CORE;

import com.inet.annotations.JsonData;
import com.inet.authentication.AccessForbiddenException;
import com.inet.authentication.base.LoginManager;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.MemoryObserver;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.Chunk.ChunkType;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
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
import com.inet.pdfc.plugin.interfaces.DocumentFactory.PasswordException;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceFactory.TAG;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.VisiblityUpdate;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.TextSearchHandler;
import com.inet.pdfc.plugin.persistence.TextSearchHandler.TextID;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModel.ChangeInfo;
import com.inet.pdfc.results.ResultModel.ResultModelChangeListener;
import com.inet.pdfc.results.ResultModel.STATE_CHANGE_TYPE;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.ServerEvents;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.impl.ComparisonDeletionCheck;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.permissions.AccessDeniedException;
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
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Class representing a persistence (storage and access) of a compare request.
 * Has a compareID and a userID and can run a comparison, so all the data is managed here
 */
public class CoreComparePersistence implements ComparePersistence
{
    /**
     * Time between last check and current time the current state is reset (3 minutes)
     */
    private static final long                  RESET_TIME                       = 3 * 60 * 1000;

    /**
     * Monitor held by storeDocument while an incoming first document is buffered to its temp file,
     * so two uploads for the first slot are buffered one after the other; uploads of the second
     * document use secondWriteLock and are not blocked by this one.
     */
    private final Object                       firstWriteLock                   = new Object();

    /**
     * Counterpart of firstWriteLock for buffering the second document in storeDocument.
     */
    private final Object                       secondWriteLock                  = new Object();

    /**
     * Guards configuration.xml: getProfile reads it and both setProfile variants write it only
     * while holding this monitor, so this instance never reads a profile file that it is still
     * writing.
     */
    private final Object                       profileLock                      = new Object();

    /**
     * The key for the result model in the map
     */
    static final PersistenceKey                resultModelKey                   = PersistenceKey.create("resultmodel");

    /**
     * The key for the result version in the map
     */
    static final PersistenceKey                versionKey                       = PersistenceKey.create("version");

    /**
     * The owner of the comparison
     */
    private GUID                               ownerID;

    /**
     * The mode how public this comparison is (Maps to meta property <i>share.mode</i> )
     */
    private ComparePersistence.PUBLICATION_MODE publicationMode                  = PUBLICATION_MODE.none;

    /**
     * The entry for the comparison folder
     */
    private PersistenceEntry                   rootEntry;

    /**
     * The compareID of this comparison (which is the folder in the persistence, too)
     */
    private GUID                               compareID;

    /**
     * The result model for this comparison
     */
    private ResultModel                        resultModel;

    /**
     * The result model updater
     */
    private ResultModelUpdater                 resultModelUpdater;

    /**
     * size of the comparison folder
     */
    private SizeCounter                        sizeCounter                      = new SizeCounter();

    /**
     * The current state of the comparison
     */
    private CompareState                       compareState;

    /**
     * a queued state; while set it is reported instead of compareState
     */
    private CompareState                       queuedState;

    /**
     * the final state of the running comparison
     */
    private CompareState                       finalState;

    /**
     * Coordinates the phases of a run: comparePersistence calls tryBeginPreparation and
     * awaitComparisonStart, resetRunState releases the preparation, cancel calls requestCancel,
     * and storeDocument, execute, canExecute and executeImmediatelyPresenters take consumer access
     * through it.
     */
    private ComparisonLockManager              lockManager;

    /**
     * the session of this comparison
     */
    private PdfcSession                        pdfcSession;

    /**
     * Runner of the current run; set by comparePersistence and cleared by resetRunState. cancel
     * uses it under this object's monitor to stop a run that has not yet produced a result future.
     */
    private CompareRunner                      compareRunner;

    /**
     * result of the last run
     */
    private CompletableFuture<ResultModel>     resultFuture;

    /**
     * cache for swap memory
     */
    private long                               swapSizeCache                    = -1;

    /**
     * Password for the first document, kept only in memory. It is handed to the source before each
     * run and cleared when the document is cleared or replaced without preservePassword; only the
     * passwordrequired flag reaches the metadata.
     */
    private char[]                             firstPassword                    = null;

    private char[]                             secondPassword                   = null;

    /**
     * URL the first document came from, or null for an upload; restored from first.url by the
     * constructor and used by getDocument to read a storage entry in place or to refresh the
     * downloaded copy.
     */
    private URL                                firstUrl                         = null;

    private URL                                secondUrl                        = null;

    /**
     * Source of the first PDF document to be compared
     */
    private PersistencePdfSource               firstSource                      = null;

    /**
     * Source of the second PDF document to be compared
     */
    private PersistencePdfSource               secondSource                     = null;

    /**
     * Registered observers, the internal one included; every access synchronizes on the list
     * itself, and dispatchToObservers iterates a copy so observers may be added or removed while
     * an event is delivered.
     */
    private List<PersistenceObserver>          observers                        = new ArrayList<>();

    /**
     * Looked up lazily by getContingentManager on first use and then kept.
     */
    private ContingentManager                  contingentManager;

    /**
     * Last total size recorded by updateTotalSize; -1 means unknown, in which case the next update
     * only records the size without firing TOTAL_SIZE_CHANGED.
     */
    private long                               lastTotalSize;

    /**
     * version of the current result
     */
    private int                                resultVersion;

    /**
     * the observer inside the persistence
     */
    private PersistenceObserver                internalObserver;

    /**
     * Set to TRUE on the current thread while applyEvent handles a quiet event;
     * ResultModelListener then skips writing settings.json, so settings read from disk and applied
     * to the model are not written straight back.
     */
    private ThreadLocal<Boolean>               settingsEventGuard               = new ThreadLocal<>();

    /**
     * Periodic task of startStateTimer; non-null while a state check is pending, cleared when the
     * check finishes or when a terminal PROGRESS event reaches applyEvent.
     */
    private DefaultTimerTask                   timeoutTask                      = null;

    /**
     * Users and groups that may view the comparison while the publication mode is not none;
     * persisted as JSON in share.groups.
     */
    private Set<UserOrGroup>                   allowedUsersOrGroups             = new HashSet<>();

    /**
     * Loads, stores and clears the result filters kept in the comparison folder; cleared whenever
     * a document changes.
     */
    private FilterStore                        resultFilterManager;

    /**
     * Creates, serves and deletes the preview images of both documents.
     */
    private PreviewCache                       previewManager;

    /**
     * Produces the page graphics returned by getPageGraphicsData.
     */
    private ComparePageRenderer                pageGraphicsRenderer;

    /**
     * Full-text index of the comparison; with a file persistence its files live in the search
     * subfolder of the comparison folder.
     */
    private TextSearchHandler                  textSearchHandler;

    /**
     * Metadata properties of the comparison folder; in this class every putAndRecord call is
     * followed by save, setAndSave or saveIfChanged to write the store.
     */
    private ComparisonMetadata                 propertyStore;

    /**
     * Tracks the user sessions viewing the comparison; a change it reports can trigger the
     * deletion check in notifyUserAccess.
     */
    private ViewerTracker                      viewerTracker;

    /**
     * Creates a persistence
     *
     * @param rootFolder the folder of the comparison
     * @param compareID the compareID
     * @param ownerID ownerID
     * @throws IOException if the persistence could not be created or used
     * @throws IllegalArgumentException if no owner is given for a new persistence
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Path is based on the selected persistence of the server and thus cannot be manipulated by any user or user input")
    CoreComparePersistence( PersistenceEntry rootFolder, GUID compareID, GUID ownerID )
            throws IOException, IllegalArgumentException
    {
        // compareID and rootEntry are assigned before the lock manager, metadata store and viewer
        // tracker are created with a reference to this instance.
        this.compareID = compareID;
        this.rootEntry = rootFolder;
        this.lockManager = new ComparisonLockManager( this );
        this.propertyStore = new ComparisonMetadata( rootFolder, this );
        this.viewerTracker = new ViewerTracker( rootFolder, this );
        // A folder without a recorded owner is treated as a new comparison: the given owner and
        // the creation and modification times are staged and saved in one step, and the state
        // starts empty.
        if( !propertyStore.hasOwner() )
        {
            // A new comparison needs an owner; an existing one takes it from the metadata and uses
            // the argument only as a consistency check.
            if( ownerID == null )
            {
                throw new IllegalArgumentException( "Cannot create a persistence without an owner. (for GUID " + compareID + ")" );
            }
            this.ownerID = ownerID;

            propertyStore.putAndRecord( "owner.id", String.valueOf( ownerID ) );
            propertyStore.putAndRecord( "created", String.valueOf( System.currentTimeMillis() ) );
            propertyStore.putAndRecord( "modified", String.valueOf( System.currentTimeMillis() ) );
            this.propertyStore.save();
            this.compareState = new CompareState();
        }
        else
        {
            // An existing comparison starts with an unknown total size, so its first
            // updateTotalSize only records a value; a new one keeps 0 and fires on the first size
            // that differs from 0.
            this.lastTotalSize = -1;
            String id = propertyStore.getProperty( "owner.id" );
            // No owner.id means the older layout that stored only owner.name; the name is mapped
            // to an account (created if missing) and the property is replaced by owner.id.
            if( id == null )
            {
                String name = propertyStore.getProperty( "owner.name" );
                if( name == null )
                {
                    throw new IllegalStateException( "Comparison " + compareID + " appears to be corrupt as it has no owner or ownerID." );
                }
                this.ownerID = resolveOwnerId( name );
                propertyStore.putAndRecord( "owner.id", String.valueOf( this.ownerID ) );
                propertyStore.removeProperty( "owner.name" );
                propertyStore.save();
            }
            else
            {
                // A numeric owner.id is the legacy format: for example "42" becomes
                // GUID.generateFor(42) and is written back, so the next load takes the GUID
                // branch.
                try
                {
                    // extract legacy owner
                    this.ownerID = GUID.generateFor( Integer.parseInt( id ) );
                    propertyStore.setAndSave( "owner.id", this.ownerID.toString() );
                }
                catch( NumberFormatException ex )
                {
                    // read the owner ID in the new format
                    this.ownerID = GUID.valueOf( id );
                    // In the GUID branch an owner passed by the caller must match the stored one;
                    // a mismatch marks the folder as corrupt.
                    if( (ownerID != null) && !ownerID.equals( this.ownerID ) )
                    {
                        throw new IllegalStateException(
                                "Comparison " + compareID + " appears to be corrupt as it has a clash in the owner ID." );
                    }

                    // A value that does not parse to a GUID, or an owner account that no longer
                    // exists, also marks the folder as corrupt and the constructor fails.
                    if( (this.ownerID == null) )
                    {
                        throw new IllegalStateException( "Comparison " + compareID + " appears to be corrupt as it has no valid owner ID." );
                    }
                    // check whether the owner still exists
                    if( UserManager.getInstance().getUserAccount( this.ownerID ) == null )
                    {
                        throw new IllegalStateException(
                                "Comparison " + compareID + " appears to be corrupt as it has a clash in the owner ID." );
                    }
                }
            }
            // Legacy property "public": its value moves to share.mode, public is removed, any mode
            // other than none grants the all-users group, and everything is saved once.
            String publicity = propertyStore.getProperty( "public" );
            if( publicity != null )
            {
                // support legacy comparisons, we correct the property from "public" to "share.mode"
                this.publicationMode = PUBLICATION_MODE.getMode( publicity );
                propertyStore.putAndRecord( "share.mode", publicity );
                propertyStore.putAndRecord( "public", null );
                if( publicationMode != PUBLICATION_MODE.none )
                {
                    this.allowedUsersOrGroups.add( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );

                    propertyStore.putAndRecord( "share.groups", new Json().toJson( allowedUsersOrGroups ) );
                }
                propertyStore.save();
            }
            else
            {
                // Current format: share.groups is read only when the comparison is shared at all;
                // with mode none the set stays empty.
                this.publicationMode = PUBLICATION_MODE.getMode( propertyStore.getProperty( "share.mode" ) );
                if( this.publicationMode != PUBLICATION_MODE.none )
                {
                    String groups = propertyStore.getProperty( "share.groups" );
                    if( groups != null )
                    {
                        try
                        {
                            // UserOrGroupSet gives the JSON reader a concrete set class to build.
                            allowedUsersOrGroups = (Set<UserOrGroup>)(new Json().fromJson( groups, UserOrGroupSet.class ));
                        }
                        catch( Exception ex )
                        {
                            PDFCCore.LOGGER_CORE.error(
                                    "Unable to read share groups for comparison " + compareID + ": " + ex.getMessage() );
                            // If share.groups cannot be parsed, a persistent_hidden comparison
                            // falls back to the all-users group and saves that; other modes keep
                            // whatever the set holds after the failed read.
                            if( publicationMode == PUBLICATION_MODE.persistent_hidden )
                            {
                                allowedUsersOrGroups.add( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
                                propertyStore.setAndSave( "share.groups",
                                                          new Json().toJson( allowedUsersOrGroups ) );
                            }
                        }
                        // Older data stored plain group GUID strings; only one element is checked,
                        // and if it is a String every element is turned into a group entry and the
                        // migrated set is saved.
                        if( allowedUsersOrGroups != null && !allowedUsersOrGroups.isEmpty() && allowedUsersOrGroups.stream().findAny()
                                                                                                                   .get() instanceof String )
                        {
                            // data is in the old format, Migration is required
                            UserOrGroupSet migrated = new UserOrGroupSet();
                            allowedUsersOrGroups.forEach( s -> {
                                UserOrGroup entry = new UserOrGroup( Type.group, new GUID( s.toString() ) );
                                migrated.add( entry );
                            } );
                            allowedUsersOrGroups = migrated;
                            String json = new Json().toJson( allowedUsersOrGroups );
                            propertyStore.putAndRecord( "share.groups", json );
                            propertyStore.save();
                        }
                    }
                }
            }
            // The size counter starts with the two stored documents; cached render data is added
            // separately by getTotalSize through getSwapSize.
            sizeCounter.addBytes( getDocumentEntry( true ).size() );
            sizeCounter.addBytes( getDocumentEntry( false ).size() );

            firstUrl = loadDocumentUrl( true );
            secondUrl = loadDocumentUrl( false );
            // compare.state is read as Bon binary first and as JSON second; if neither parses, a
            // fresh state is written so the folder does not stay with an unreadable state.
            byte[] stateData = rootFolder.resolve( "compare.state" ).getBytes();
            if( stateData != null )
            {
                try (InputStream in = new ByteArrayInputStream( stateData ))
                {
                    compareState = new Bon().fromBinary( in, CompareState.class );
                }
                catch( Throwable ex )
                {
                    try (InputStream in = new ByteArrayInputStream( stateData ))
                    {
                        compareState = new Json().fromJson( in, CompareState.class );
                    }
                    catch( Throwable ex2 )
                    {
                        // if the state cannot be parsed, we have to report it since we cannot determine whether a comparison is still running or not.
                        PDFCCore.LOGGER_CORE.warn( "Unable to parse state data in persistence " + getGUID() );
                        PDFCCore.LOGGER_CORE.warn( ex );
                        compareState = new CompareState();
                        saveState();
                    }
                }

                // if we crashed while running, we set it to being canceled
                switch( compareState.getState() )
                {
                    // Each of these states means a run was in progress when the state was written,
                    // so the stored state cannot simply be trusted after a restart.
                    case CANCELING:
                    case COMPARING:
                    case PAUSED:
                    case QUEUED:
                    case START:
                        // tryWriteLock returning null means the comparison's write lock is held
                        // elsewhere, so a run may still be active: the state becomes CLOUDCOMPARE,
                        // which saveState never writes, and the timer checks again later. If the
                        // lock is obtained it is released at once by try-with-resources and the
                        // run is marked CANCELED and saved.
                        boolean hasValidLock;
                        try (ServerLock lock = Persistence.getInstance().tryWriteLock( getGUID().toString() ))
                        {
                            hasValidLock = lock == null;
                        }
                        if( hasValidLock )
                        {
                            // we cannot set it to canceled since we do not change this until we cancel for real without an owner
                            // we start the timer to reset the state correctly as soon as that happened
                            compareState.setState( State.CLOUDCOMPARE );
                            startStateTimer();
                        }
                        else
                        {
                            compareState.setState( State.CANCELED );
                            saveState();
                        }
                        break;
                }
            }
            else
            {
                // No state file: an idle state that is not saved yet.
                compareState = new CompareState();
            }
        }

        // Filters, previews and page rendering are set up only after the owner and the state
        // exist.
        resultFilterManager = new FilterStore( this, rootFolder );
        previewManager = new PreviewCache( this, rootFolder );
        pageGraphicsRenderer = new ComparePageRenderer( this );

        // The search index gets a folder only with a file persistence: for a root path "/abc" it
        // is <persistence folder>/abc/search, the leading slash being stripped; otherwise null is
        // passed.
        File folder = null;
        if( Persistence.isFilePersistence() )
        {
            if( Persistence.getInstance() instanceof FilePersistence )
            {
                Path path = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder();
                folder = new File( path.toFile(), rootFolder.getPath().substring( 1 ) + "/search" );
            }
        }
        textSearchHandler = new TextSearchHandler( this, folder );
    }


    /**
     * Refreshes resultVersion from result.version in the comparison folder.
     */
    private void loadResultVersion()
    {
        resultVersion = readStoredVersion();
    }

    /**
     * A missing or non-numeric result.version counts as 0.
     */
    private int readStoredVersion()
    {
        String data = rootEntry.resolve( "result.version" ).getString();
        try
        {
            return data != null ? Integer.parseInt( data ) : 0;
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * Reads the stored value before incrementing, so the new number builds on what is on disk
     * rather than on the field: stored 3 becomes 4 in both the field and result.version.
     * isVersionCurrent compares against this value.
     */
    private void incrementResultVersion()
    {
        loadResultVersion();
        resultVersion++;
        rootEntry.resolve( "result.version" ).setString( Integer.toString( resultVersion ) );
    }

    /**
     * Finds the user account with the given owner name. If no such user exists, then
     * a new user is created. The ID of this user is returned.
     *
     * @param ownerName a possible owner name
     * @return a new owner, never null
     */
    protected GUID resolveOwnerId( String ownerName )
    {
        // Searches the system, master and guest login sources in that order and returns the first
        // active account with this name.
        UserManager um = UserManager.getRecoveryEnabledInstance();
        UserAccount user = um.findActiveUserAccount( "system", ownerName );
        if( user == null )
        {
            user = um.findActiveUserAccount( "master", ownerName );
        }
        if( user == null )
        {
            user = um.findActiveUserAccount( "guest", ownerName );
        }
        // No match: a new account is created. "administrator" in any letter case becomes an
        // administrator with a master login, the guest account name becomes a guest, any other
        // name a standard account with a system login; the ID of the new account is returned.
        if( user == null )
        {
            UserAccountType type;
            LoginSettings loginSettings;
            if( ownerName.equalsIgnoreCase( "administrator" ) )
            {
                type = UserAccountType.Administrator;
                loginSettings = new LoginSettings( "master", ownerName, null );
            }
            else if( ownerName.equals( LoginManager.getGuestAccountName() ) )
            {
                type = UserAccountType.Guest;
                loginSettings = new LoginSettings( "guest", ownerName, null );
            }
            else
            {
                type = UserAccountType.Standard;
                loginSettings = new LoginSettings( "system", ownerName, null );
            }
            GUID id = um.createUserAccount( type, new MutableUserData() ).getID();
            um.updateLoginSettings( id, Arrays.asList( loginSettings ), Collections.emptyList() );
            return id;
        }
        return user.getID();
    }

    ContingentManager getContingentManager()
    {
        // Fetched from the plugin manager on first use and kept in the field.
        if( contingentManager == null )
        {
            contingentManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        }

        return contingentManager;
    }

    private URL loadDocumentUrl( boolean first )
    {
        // A stored URL that is not well formed is treated as absent, so the document counts as
        // uploaded.
        String url = propertyStore.getProperty( first ? "first.url" : "second.url" );
        URL documentUrl = null;

        if( url != null )
        {
            try
            {
                documentUrl = new URL( url );
            }
            catch( MalformedURLException e )
            {
                documentUrl = null;
            }
        }
        return documentUrl;
    }

    /**
     * Load the session.
     *
     * @return the pdfcSession
     * @throws IOException if the session could not be created
     */
    synchronized PdfcSession getOrCreateSession() throws IOException
    {
        // While maintenance is in progress no session is created, and null is returned if none
        // exists yet. The new session sits on the thread only long enough to initialise the font
        // map; afterwards the thread's previous session, or a new BaseRunnableSession if there was
        // none, is set again.
        if( pdfcSession == null && MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
        {
            try
            {
                PdfcRenderCache renderCache = createRenderCache();
                RunnableSession session;
                if( SessionLocator.exists() )
                {
                    session = SessionLocator.getCurrent();
                }
                else
                {
                    session = new BaseRunnableSession();
                }

                pdfcSession = PdfcSession.createSession( renderCache );
                try
                {
                    pdfcSession.setThreadLocal();
                    renderCache.initFontMap();
                }
                finally
                {
                    pdfcSession.resetThreadLocal();
                    session.setThreadLocal();
                }
            }
            catch( IllegalStateException ex )
            {
                // An IllegalStateException while creating the cache or session is logged and
                // rethrown with the localized Server.nospace message.
                PDFCCore.LOGGER_CORE.error( ex );
                throw new IllegalStateException( Msg.getMsg( "Server.nospace" ) );
            }
        }
        return pdfcSession;
    }

    /**
     * @return the render cache for a new comparison
     * @throws IOException on error
     */
    protected PdfcRenderCache createRenderCache() throws IOException
    {
        // The store map lives under <root>/data, the folder that getSwapSize sums and
        // storeDocument empties when a document changes.
        PersistenceStoreMap cache = new PersistenceStoreMap( rootEntry.getPath() + "/data" );
        return new PdfcRenderCache( (AbstractMap)cache );
    }

    /**
     * Remove the session for finalize.
     *
     * @param clean passed to the store map; if false the observers are informed about the removal
     * @throws IOException if the session could not be cleaned
     */
    void clearForFinalize( boolean clean ) throws IOException
    {
        // Previews are closed first; the store map is cleared only if a session exists, and the
        // total size is then re-reported.
        previewManager.close();
        if( pdfcSession != null )
        {
            pdfcSession.getStoreMap().clearForFinalize( clean );
            updateTotalSize();
        }
        // Observers learn of the removal, with the owner ID, only when clean is false.
        if( !clean )
        {
            notifyEvent( EventType.REMOVED, ownerID );
        }
    }

    public void notifyUserAccess( UserSession session, UserState state ) throws IOException
    {
        // Only when the viewer tracker reports a change is the comparison checked for deletion.
        if( viewerTracker.updateViewer( session, state ) )
        {
            removeIfDeleted();
        }
    }

    private void removeIfDeleted() throws IOException
    {
        // Deletion depends on the server-wide deletion setting and on ComparisonDeletionCheck; the
        // removal itself runs inside a privileged user scope rather than with the current user's
        // rights.
        Boolean checkDeletion = (Boolean)PDFCServerPlugin.COMPARISON_DELETE_VALUE.get();
        if( checkDeletion && ComparisonDeletionCheck.shouldRemove( null, this ) )
        {
            PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
            try (UserAccountScope privUserScope = UserAccountScope.createPrivileged())
            {
                factory.remove( this.getGUID(), false );
            }
        }
    }

    protected static String describeUser( GUID ownerID )
    {
        // Falls back to "user #<id>" when the account no longer exists; used in quota messages.
        String result = "user #" + ownerID;
        UserAccount user = UserManager.getInstance().getUserAccount( ownerID );
        if( user != null )
        {
            result = user.getDisplayName();
        }
        return result;
    }

    @Override
    public GUID getGUID()
    {
        return compareID;
    }

    public void setDocument( final URL url, final boolean firstDocument, boolean generatePreviews )
            throws IOException, QuotaExceededException
    {
        // Two paths. A URL that is not a readable storage entry is recorded and downloaded into
        // the comparison folder. A readable storage entry is not copied: any stored copy, the
        // previews, filters, cached source and runtime data are dropped, the state is reset to
        // IDLE and only the URL is recorded, so getDocument later reads the entry in place.
        StorageEntry storageEntry = resolveStorageEntry( url );

        if( storageEntry == null )
        {
            setDocumentUrl( url, firstDocument );
            downloadDocument( url, firstDocument, false, -1 );
        }
        else
        {
            // clear document
            PersistenceEntry entry = getDocumentEntry( firstDocument );

            if( entry.exists() )
            {
                // The stored copy's size comes off the counter before its value is deleted.
                sizeCounter.changeBytes( -entry.size() );
                entry.deleteValue();
            }

            previewManager.deletePreviews( firstDocument );

            resultFilterManager.clearFilters();

            if( firstDocument )
            {
                firstSource = null;
            }
            else
            {
                secondSource = null;
            }

            // Drops the result model and the session, so the next access rebuilds them from the
            // folder.
            clearRuntimeData();

            // reset state
            updateFromChunk( new ProgressState( State.IDLE ) );
            // Observers receive the IDLE state at once.
            fireStateChange( getCompareState(), false );


            setDocumentUrl( url, firstDocument );
        }

        // check if the previews should be rendered
        previewManager.generatePreviews( firstDocument, generatePreviews, PREVIEW_SIZE.XL, PREVIEW_SIZE.S );
    }

    /**
     * Downloads the document from the URL. The URL is saved. If an error occurs then
     * the document is deleted
     *
     * @param url the url.
     * @param firstDocument true if it is the first document.
     * @param keepPassword true if the password should not reset
     * @param lastModified the last date or -1 if it is not know
     * @throws IOException if the document could not be downloaded or read
     * @throws QuotaExceededException if an quota is hit
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL is filtered to allow only external connections (web API)")
    private void downloadDocument( final URL url, final boolean firstDocument, boolean keepPassword, long lastModified )
            throws IOException, QuotaExceededException
    {
        // The old copy is cleared first, which also checks write access.
        clearDocument( firstDocument );
        final String name = getDocumentName( url );

        URLConnection connection = url.openConnection();
        // A lastModified of -1 is replaced by the server's Last-Modified value, which
        // URLConnection reports as 0 when the header is missing.
        if( lastModified < 0 )
        {
            lastModified = connection.getLastModified();
        }

        // save state to inform when finished
        CompareState oldState = getCompareState();

        // While the stream is stored the state shows UPDATE_DOCUMENT at 0 progress;
        // updateFromChunk saves it, and afterwards the state remembered above is put back and
        // fired again.
        try (InputStream urlStream = connection.getInputStream())
        {
            // inform it has started
            updateFromChunk( new ProgressState( State.UPDATE_DOCUMENT, 0f ) );
            // The PROGRESS event is built from the state just set, so observers see the download
            // begin.
            notifyEvent( EventType.PROGRESS, new ProgressState( compareState.getState(), compareState.getProgress() ) );
            storeDocument( name, lastModified, urlStream, firstDocument, keepPassword );
        }

        // recover old comparison -> this ends the internal counting so the final chunk is sent to the observers
        compareState = oldState;

        // restore state since we have stored the old state
        fireStateChange( oldState, false );
    }

    /**
     * Fires a state change event that reflects the given state.
     * If the state has an error, then the event must differentiated from a regular state change
     *
     * @param infoState the state to signal
     * @param noErrorData not used
     */
    private void fireStateChange( CompareState infoState, boolean noErrorData )
    {
        // An error chunk goes out as ERROR, anything else as PROGRESS; noErrorData does not change
        // the outcome.
        Chunk state = infoState.toChunk();
        if( state.getType() == ChunkType.error )
        {
            notifyEvent( EventType.ERROR, (ErrorData)state );
        }
        else
        {
            notifyEvent( EventType.PROGRESS, (ProgressState)state );
        }
    }

    /**
     * Gets the document name from an URL
     *
     * @param url the url
     * @return the name of the document
     */
    @Nonnull
    private String getDocumentName( @Nonnull URL url )
    {
        // Storage entries supply their own name. Otherwise the URL path is decoded and cut after
        // the last slash: "/docs/a%20b.pdf" gives "a b.pdf". A path ending in a slash is kept
        // whole, and an empty path falls back to the full URL text.
        StorageEntry storageEntry = StorageEntry.resolve( url );
        if( storageEntry != null )
        {
            return storageEntry.getName();
        }

        String name = url.getPath();
        if( StringFunctions.isEmpty( name ) )
        {
            name = url.toString();
        }
        try
        {
            // URLDecoder also turns '+' into a space; UTF-8 is always supported, so the catch is
            // never entered.
            name = URLDecoder.decode( name, "UTF-8" );
        }
        catch( UnsupportedEncodingException ex )
        {
            // can't happen
        }
        int index = name.lastIndexOf( '/' );
        if( index >= 0 && index < name.length() - 1 )
        {
            name = name.substring( index + 1 );
        }

        return name;
    }

    /**
     * Gets the lastModified of a remote file. This can block time!
     *
     * @param url the url
     * @return the modification date of the remote file. 0 if the date cannot be found.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL is filtered to allow only external connections (web API)")
    private long getRemoteLastModified( URL url )
    {
        // A null URL and any I/O failure give 0, as does a server without a Last-Modified header;
        // getDocument treats 0 as unknown and downloads again.
        if( url == null )
        {
            return 0;
        }
        try
        {
            URLConnection connection = url.openConnection();
            return connection.getLastModified();
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    /**
     * Gets a file from the same file stoage. This value can be used to compare files witout copying them.
     *
     * @param url the url
     * @return a {@link StorageEntry}
     */
    private StorageEntry resolveStorageEntry( URL url )
    {
        // Only a URL that resolves to a storage entry and can be opened for reading is returned;
        // for null, callers treat the URL as external and download it.
        StorageEntry storageEntry = StorageEntry.resolve( url );
        if( storageEntry == null )
        {
            return null;
        }

        // Opening and closing a random access read is the readability test.
        try (RandomAccessRead ra = storageEntry.getRandomAccessRead())
        {
            // test read access
        }
        catch( IOException e )
        {
            return null;
        }
        return storageEntry;
    }

    /**
     * Saves a document
     *
     * @param name the document name
     * @param inputStream the document InputStream
     * @param firstDocument true if its first document
     * @param generatePreview to renderPreview image
     * @throws IOException if the document could not be read
     * @throws QuotaExceededException if a quota is reached
     * @throws IllegalArgumentException if the document is not a readable for pdfc
     */
    public void saveDocument( String name, long changedDate, InputStream inputStream, boolean firstDocument, boolean generatePreview )
            throws IOException, QuotaExceededException, IllegalArgumentException
    {
        // Requires the permission for own comparisons; storeDocument then also checks that the
        // current user owns the comparison or is an administrator.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            throw new IllegalStateException( "User " + UserManager.getInstance().getCurrentUserAccount().getDisplayName()
                    + " does not have the required permission to set the documents of a comparison" );
        }

        storeDocument( name, changedDate, inputStream, firstDocument, false );

        // check if the file should rendered
        previewManager.generatePreviews( firstDocument, generatePreview, PREVIEW_SIZE.XL, PREVIEW_SIZE.S );
    }

    /**
     * Sets the URL. null is allowed
     *
     * @param documentURL URL of the document to compare or null for setting it to null
     * @param firstDocument flag if its first document
     * @throws IOException if the operation failed
     */
    private void setDocumentUrl( URL documentURL, boolean firstDocument ) throws IOException
    {
        // file and persistence URLs are refused for non-administrators before anything is
        // recorded.
        checkUrlAccess( documentURL );

        String key;
        String nameKey;
        if( firstDocument )
        {
            firstUrl = documentURL;
            key = "first.url";
            nameKey = "first.name";
        }
        else
        {
            secondUrl = documentURL;
            key = "second.url";
            nameKey = "second.name";
        }
        // The URL is staged and then saved together with the document name derived from it.
        propertyStore.putAndRecord( key, documentURL != null ? documentURL.toString() : null );

        String name = documentURL != null ? getDocumentName( documentURL ) : null;
        propertyStore.setAndSave( nameKey, name );
    }

    /**
     * Saves a document
     *
     * @param name the document name
     * @param lastModified the lastModified value to code into the metadata
     * @param inputStream the document content
     * @param firstDocument true if its first document
     * @param preservePassword if password should be checked only and not removed
     * @throws IOException if the document could not be read
     * @throws QuotaExceededException if a quotaexceeded occur
     * @throws IllegalArgumentException if the document is not readable for pdfc
     */
    private void storeDocument( String name, long lastModified, InputStream inputStream, boolean firstDocument, boolean preservePassword )
            throws IOException, QuotaExceededException, IllegalArgumentException
    {
        // Uploads are refused during maintenance.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // Rejected because the service is down for maintenance.
            throw new IllegalStateException( "The server is currently in maintenance mode. Data manipulation is deactivated." );
        }

        // available() is only an estimate and is 0 for streams of unknown length; the check inside
        // the copy loop covers that case.
        long newBytes = inputStream.available(); // files with unknown length may return 0
        GUID ownerID = checkWriteAccess();
        // Registers as a consumer for the whole store; the finally block below removes it again.
        lockManager.tryAddConsumer();
        boolean setMetaData = false;
        try
        {
            PersistenceEntry entry = getDocumentEntry( firstDocument );
            long oldBytes = 0;
            if( entry.exists() )
            {
                // When a document is replaced only the growth counts: an old copy of 3 MB and 5 MB
                // available give 2 MB, while a smaller new document gives a negative value that
                // skips the early quota check.
                oldBytes = entry.size();
                newBytes = inputStream.available() - oldBytes;
            }

            ContingentManager contingentManager = getContingentManager();
            // The early check runs only when the document grows and the owner has no free space
            // left. The shortfall is reported in whole MiB: used 95 MiB, new 10 MiB and quota 100
            // MiB give (95 + 10 - 100) = 5.
            if( newBytes > 0 && !contingentManager.hasFreeHDDSpace( ownerID ) )
            {
                UserPersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
                UserContingent userContingent = manager.getUserContingent( ownerID );
                long quota = userContingent.getUsedHardDiskSpace();
                long needed = quota + newBytes - getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, ownerID );
                needed /= 1024 * 1024;
                throw new QuotaExceededException(
                        Msg.getMsg( "Server.save.successful.not", name ) + " "
                                + Msg.getMsg( "Server.quotaexceeded.hdd", describeUser( ownerID ), needed ) );
            }

            CryptoAlgorithm algorithm = null;
            try
            {
                // The document is encrypted with getOwnerKey as password and getEncryptionKey for
                // this slot; if the algorithm cannot be created the failure is logged and the
                // document is stored unencrypted.
                algorithm = Crypto.create( getOwnerKey(), getEncryptionKey( firstDocument ), (EncryptionData)null );
            }
            catch( GeneralSecurityException ex )
            {
                PDFCCore.LOGGER_CORE.error( ex );
            }

            // The stream is buffered to a temp file so it can be checked before the stored copy is
            // touched.
            File temp = File.createTempFile( "PDFC_", ".buffer" );
            // Remaining hard disk quota with the old copy's size credited back; Long.MAX_VALUE
            // means unlimited and disables the check in the loop.
            long quotaHDD = computeAvailableQuota( oldBytes );
            synchronized( firstDocument ? firstWriteLock : secondWriteLock )
            {
                // Closing this tracking stream adds the temp file's length to the size counter;
                // the encrypting stream wraps it, so the counted bytes are the encrypted ones.
                OutputStream out = new SizeTrackingFileOutputStream( temp, false );
                boolean tempConsumed = false;
                try
                {
                    if( algorithm != null )
                    {
                        out = algorithm.getEncryptingStream( out );
                    }

                    byte[] buffer = new byte[64 * 1024];
                    int len = 0;
                    long total = 0;
                    // Copies in 64 KiB blocks and compares the running total with the quota after
                    // every block, which also catches streams whose available() was 0.
                    while( (len = inputStream.read( buffer )) >= 0 )
                    {
                        out.write( buffer, 0, len );
                        total += len;

                        if( quotaHDD != Long.MAX_VALUE && total > quotaHDD )
                        {
                            // On exceeding the quota the bytes read so far are subtracted, the
                            // close in finally then adds the temp file's length, and the temp file
                            // is deleted.
                            sizeCounter.changeBytes( -total );
                            tempConsumed = true;
                            throw new QuotaExceededException(
                                    Msg.getMsg( "Server.save.successful.not", name ) + " "
                                            + Msg.getMsg( "Server.quotaexceeded.hdd.general", describeUser( ownerID ) ) );
                        }
                    }
                }
                finally
                {
                    // The caller's stream is closed here in every outcome, and the output is
                    // closed before the temp file may be deleted.
                    out.close();
                    inputStream.close();
                    if( tempConsumed )
                    {
                        temp.delete();
                    }
                }
            }

            // document tests
            try (RandomAccessRead ra = algorithm != null ? algorithm.getDecryptRA( new FileRandomAccessRead( temp ) )
                    : new FileRandomAccessRead( temp ))
            {
                // First check: the decrypted buffer must be a format DocumentReader accepts;
                // otherwise its size is taken off the counter again, the buffer is deleted and the
                // error names the length.
                if( !DocumentReader.getInstance().canRead( name, ra ) )
                {
                    long fileLength = temp.length();
                    sizeCounter.changeBytes( -fileLength );
                    temp.delete();
                    throw new IllegalArgumentException( Msg.getMsg( "Server.error.invaliddocument", getGUID(), name, fileLength ) );
                }
            }

            // test and reduce document
            try (RandomAccessRead ra = algorithm != null ? algorithm.getDecryptRA( new FileRandomAccessRead( temp ) )
                    : new FileRandomAccessRead( temp ))
            {
                // remove page data for save
                String pw = (preservePassword && getPassword( firstDocument ) != null) ? new String( getPassword( firstDocument ) ) : null;
                // Second check: a reduced read of text, meta data and shapes must succeed. A held
                // password is used only with preservePassword; a PasswordException is accepted so
                // protected documents can still be stored, while any other read error undoes the
                // size, deletes the buffer and becomes an IllegalArgumentException.
                Document document = DocumentReader.getInstance()
                        .readDocumentReduced( name, ra, pw,
                                              new DocumentFactory.FEATURE[] { DocumentFactory.FEATURE.text, DocumentFactory.FEATURE.meta,
                                                      DocumentFactory.FEATURE.shapes } );
                if( document != null )
                {
                    document.close();
                }
            }
            catch( PdfcException ex )
            {
                if( !(ex instanceof PasswordException) )
                {
                    long fileLength = temp.length();
                    sizeCounter.changeBytes( -fileLength );
                    temp.delete();
                    PDFCCore.LOGGER_CORE.error( ex );
                    String msg = Msg.getMsg( "Server.error.readdocument",
                                             new Object[] {
                                                     getGUID(),
                                                     name,
                                                     fileLength,
                                                     ex.getMessage() } );
                    throw new IllegalArgumentException( msg );
                }
            }

            // inform it has stopped
            updateFromChunk( new ProgressState( State.IDLE ) );
            // From here the new document has passed both checks; the state has gone back to IDLE
            // and observers are told.
            fireStateChange( getCompareState(), false );

            // invalidate previews
            previewManager.deletePreviews( firstDocument );
            // From this point the finally block saves the staged metadata; a failure before here
            // leaves the metadata unsaved.
            setMetaData = true;

            // store the last modified meta data
            propertyStore.putAndRecord( firstDocument ? "first.lastmodified" : "second.lastmodified", Long.toString( lastModified ) );
            // passwordrequired is removed, leaving the password state of the new document open
            // until setPassword or markPasswordRequired runs.
            propertyStore.putAndRecord( firstDocument ? "first.name" : "second.name", name );
            propertyStore.putAndRecord( firstDocument ? "first.passwordrequired" : "second.passwordrequired", null );

            // Cached render data belongs to the old document: a live session's store map is
            // cleared, otherwise the data folder is emptied and the cached swap size set to 0.
            if( pdfcSession != null )
            {
                pdfcSession.getStoreMap().clear();
            }
            else
            {
                // clear persistent renderercache
                List<PersistenceEntry> entries = rootEntry.resolve( "data" ).getChildren();
                if( entries != null )
                {
                    entries.forEach( e -> e.deleteTree() );
                }
                swapSizeCache = 0;
            }

            // this possibly adds negative bytes if the new file is smaller then the old
            sizeCounter.changeBytes( -entry.size() );
            // Together with the tracking close above, the net change is the new stored size: old
            // copy 4 MB, buffer 5 MB and an h-byte header give +5 MB - 4 MB + h.
            entry.deleteValue(); // delete old content
            // write new document
            try (InputStream in = new FileInputStream( temp );
                    OutputStream out = entry.getOutputStream())
            {
                // An encrypted copy starts with the algorithm's file header followed by the
                // encrypted buffer; readerFromTempFile reads this header back to find where the
                // encrypted data begins.
                if( algorithm != null )
                {
                    byte[] header = algorithm.getEncryptionData().getFileHeader();
                    sizeCounter.changeBytes( header.length );
                    out.write( header );
                }
                IOFunctions.copyData( in, out );
            }
            temp.delete();

            // The cached source now points at the new stored copy.
            if( firstDocument )
            {
                firstSource = new PersistencePdfSource( name, lastModified, entry, getOwnerID(), getGUID(), firstDocument );
            }
            else
            {
                secondSource = new PersistencePdfSource( name, lastModified, entry, getOwnerID(), getGUID(), firstDocument );
            }
            // Without preservePassword the held password is dropped together with the replaced
            // document.
            if( !preservePassword )
            {
                if( firstDocument )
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
            // Runs for success and failure alike: consumer access is released, filters are cleared
            // and DOCUMENT_CHANGED is fired.
            lockManager.removeConsumer();
            resultFilterManager.clearFilters();
            notifyEvent( EventType.DOCUMENT_CHANGED, firstDocument );
            if( setMetaData )
            {
                // store the document specific meta data
                propertyStore.saveIfChanged();
            }
        }

        // Only a successful store reaches this server event.
        ServerEvents.DocumentChanged.fire( compareID, firstDocument ? "first" : "second" );
    }

    byte[] getEncryptionKey( boolean firstDocument )
    {
        // The key bytes are the text of the comparison ID; the second document uses the same bytes
        // reversed, for example "ab12" becomes "21ba", so the two documents get different keys.
        // PersistencePdfSource.documentKey builds the same keys and must stay in line with this.
        byte[] compareIDBytes = getGUID().toString().getBytes();
        if( firstDocument )
        {
            return compareIDBytes;
        }
        return reverseBytes( compareIDBytes );
    }

    private static byte[] reverseBytes( byte[] compareIDBytes )
    {
        // Reverses in place and returns the same array; with an odd length the middle byte stays
        // put. Every caller passes a freshly created array.
        for( int i = 0; i < compareIDBytes.length / 2; i++ )
        {
            byte b = compareIDBytes[i];
            compareIDBytes[i] = compareIDBytes[compareIDBytes.length - i - 1];
            compareIDBytes[compareIDBytes.length - i - 1] = b; // NOSONAR
        }
        return compareIDBytes;
    }

    char[] getOwnerKey()
    {
        // The owner's GUID text, used as the crypto password for both documents.
        return getOwnerID().toString().toCharArray();
    }

    private long computeAvailableQuota( long oldBytes )
    {
        UserPersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
        // A negative quota means unlimited. Otherwise quota 100 MB, used 80 MB and an old copy of
        // 5 MB give 25 MB available for the new copy.
        long quotaHDD = getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, ownerID );
        if( quotaHDD < 0 )
        {
            quotaHDD = Long.MAX_VALUE;
        }
        else
        {
            UserContingent userContingent = manager.getUserContingent( ownerID );
            quotaHDD = quotaHDD - userContingent.getUsedHardDiskSpace() + oldBytes;
        }
        return quotaHDD;
    }

    /**
     * Deletes a document
     *
     * @param firstDocument the document type flag
     * @throws IOException if the document could not be deleted
     */
    public void clearDocument( final boolean firstDocument ) throws IOException
    {
        // During maintenance the call silently does nothing.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // Rejected because the service is down for maintenance.
            return;
        }
        checkWriteAccess();
        PersistenceEntry entry = getDocumentEntry( firstDocument );

        // invalidate previews
        previewManager.deletePreviews( firstDocument );
        // Cached sources delete their temp copies before being dropped.
        if( firstDocument && firstSource != null )
        {
            firstSource.cleanUp();
            firstSource = null;
        }
        if( !firstDocument && secondSource != null )
        {
            secondSource.cleanUp();
            secondSource = null;
        }

        // The entry's size is taken off the counter before the entry is deleted.
        sizeCounter.changeBytes( -entry.size() );
        entry.deleteTree();
        if( firstDocument )
        {
            firstUrl = null;
            firstPassword = null;
        }
        else
        {
            secondUrl = null;
            secondPassword = null;
        }
        propertyStore.putAndRecord( firstDocument ? "first.name" : "second.name", null );
        propertyStore.setAndSave( firstDocument ? "first.passwordrequired" : "second.passwordrequired", null );
        resultFilterManager.clearFilters();
        notifyEvent( EventType.DOCUMENT_CHANGED, firstDocument );
    }

    /**
     * Marks that the document requires a password
     *
     * @param firstDocument true if first document should be checked.
     * @throws IOException on error
     */
    /* package */ void markPasswordRequired( boolean firstDocument ) throws IOException
    {
        // clear password
        if( firstDocument )
        {
            // Drops the held password and flags the document; setMetaProperty checks write access
            // and saves.
            firstPassword = null;
        }
        else
        {
            secondPassword = null;
        }

        setMetaProperty( firstDocument ? "first.passwordrequired" : "second.passwordrequired",
                         Boolean.TRUE.toString() );
    }

    /**
     * Gets the first or the second document
     *
     * @param first if the first document should be used in comparison otherwise second is used
     * @return a PdfSource of the requested document, or <code>null</code> if the document was not set.
     * @throws IOException on error
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "File references are available for administrators only and required to support local batch comparisons")
    public PdfSource getDocument( final boolean first ) throws IOException // NOSONAR
    {
        // Returns null during maintenance, which callers treat as no document.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // Rejected because the service is down for maintenance.
            // The returned value null is treated as no document found.
            return null;
        }
        // A cached source is returned first, with the owner's page limit applied again on each
        // call.
        if( first && (firstSource != null) )
        {
            applyPageLimit( firstSource );
            return firstSource;
        }
        if( !first && (secondSource != null) )
        {
            applyPageLimit( secondSource );
            return secondSource;
        }

        URL url = first ? firstUrl : secondUrl;
        if( url != null )
        {
            // URLs are checked on every access. A readable storage entry is read in place through
            // a new StorageEntryPdfSource that is not cached.
            checkUrlAccess( url );
            StorageEntry storageEntry = resolveStorageEntry( url );
            if( storageEntry != null )
            {
                StorageEntryPdfSource source = new StorageEntryPdfSource( storageEntry, url );
                applyPageLimit( source );
                return source;
            }
            // No local copy yet: download it, keeping the held password.
            if( !getDocumentEntry( first ).exists() )
            {
                try
                {
                    downloadDocument( url, first, true, -1 );
                }
                catch( QuotaExceededException e )
                {
                    throw new IOException( e );
                }
            }
            // check if the document is not too old
            else
            {
                // A local copy exists: once the stored value is more than 60 ms in the past the
                // remote Last-Modified is fetched, and the copy is downloaded again when the
                // remote value is unknown or differs. The new copy is stamped with the remote
                // value, or with the current time when unknown.
                long lastModified = getStoredLastModified( first );
                if( System.currentTimeMillis() - 60 > lastModified )
                {
                    long remoteModified = getRemoteLastModified( url );
                    if( remoteModified <= 0 || remoteModified != lastModified )
                    {
                        try
                        {
                            downloadDocument( url, first, true, remoteModified > 0 ? remoteModified : System.currentTimeMillis() );
                        }
                        catch( QuotaExceededException e )
                        {
                            // Cached sources release their temp files before the quota error is
                            // rethrown as an IOException.
                            if( first && (firstSource != null) )
                            {
                                firstSource.cleanUp();
                            }
                            if( !first && (secondSource != null) )
                            {
                                secondSource.cleanUp();
                            }
                            throw new IOException( e );
                        }
                    }
                }
            }
        }
        // Builds and caches a source for the stored copy; the name falls back to first.pdf or
        // second.pdf.
        if( getDocumentEntry( first ).exists() )
        {
            String name = getPropertyStore().getProperty( first ? "first.name" : "second.name",
                                                          first ? "first.pdf" : "second.pdf" );
            long lastModified = getStoredLastModified( first );
            PersistencePdfSource source = new PersistencePdfSource( name, lastModified, getDocumentEntry( first ), getOwnerID(), getGUID(),
                                                                    first );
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
        // The owner's page quota is applied, cast to int.
        source.setPageLimit( (int)ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class )
                .getQuotaValue( ContingentManager.QUOTA_TYPE.pages, ownerID ) );
    }

    /**
     * Check a url for not allowed files.
     * 
     * @param url the url that reads from a document only.
     */
    private void checkUrlAccess( URL url )
    {
        // Both file and persistence URLs, in any letter case, are allowed for administrators only.
        String protocol = url.getProtocol();
        if( ("file".equalsIgnoreCase( protocol )) && !SystemPermissionChecker.isAdministrator() )
        {
            throw new AccessForbiddenException(
                    "Only adminstrators are allowed to compare local files. Please use a procotol for external files or upload the document for the comparison." );
        }
        if( ("persistence".equalsIgnoreCase( protocol )) && !SystemPermissionChecker.isAdministrator() )
        {
            throw new AccessForbiddenException(
                    "Only adminstrators are allowed to compare local files. Please use a procotol for external files or upload the document for the comparison." );
        }
    }

    private long getStoredLastModified( boolean firstDocument )
    {
        // A missing or unparsable value gives 0, which makes getDocument treat the stored copy as
        // outdated.
        String lastModified = getPropertyStore().getProperty( firstDocument ? "first.lastmodified" : "second.lastmodified" );
        try
        {
            return lastModified != null ? Long.parseLong( lastModified ) : 0;
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * Gets the document entry
     */
    private PersistenceEntry getDocumentEntry( final boolean firstDocument )
    {
        // Fixed entry names first.pdf and second.pdf inside the comparison folder.
        String name = firstDocument ? "first.pdf" : "second.pdf";
        return rootEntry.resolve( name );
    }

    @Override
    public ResultModel getResult() throws IOException
    {
        // load=true lets the model be read from disk when it is not in memory.
        return loadResultModel( true );
    }

    synchronized ResultModel loadResultModel( boolean load ) throws IOException
    {
        // resultModel is only set while a run builds a model; otherwise the model is fetched from
        // the session's store map on each call and not kept in the field. Nothing is loaded during
        // maintenance or while the state is CLOUDCOMPARE; the field is returned instead.
        if( resultModel == null && (MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS) && compareState.getState() != State.CLOUDCOMPARE )
        {
            // load from persistence

            ResultModelContainer resultModelContainer = null;
            boolean isNew = false;
            try
            {
                PersistenceEntry persistenceFolderEntry = rootEntry.resolve( "data" );
                // Without a session, or when the model is not in memory: load=true goes on to read
                // it from disk, load=false returns null, which lets setSettings avoid a disk read.
                if( pdfcSession == null || !getOrCreateSession().getStoreMap().isInMemory( resultModelKey ) )
                {
                    if( load )
                    {
                        isNew = true;
                    }
                    else
                    {
                        if( LOGGER_COMPARE.isDebug() )
                        {
                            LOGGER_COMPARE.debug( getGUID() + ": getResult() - no result found, data folder "
                                    + (persistenceFolderEntry.exists() ? "exists" : "does not exist") );
                        }
                        return null;
                    }
                }
                // small optimization, check if the persistence exists
                if( persistenceFolderEntry.exists() )
                {
                    // MemoryObserver.checkMemory runs before a model that is not in memory is
                    // read.
                    if( isNew )
                    {
                        MemoryObserver.checkMemory();
                    }
                    // load from persistence
                    if( LOGGER_COMPARE.isDebug() )
                    {
                        LOGGER_COMPARE.debug( getGUID() + ": getResult() - reading from persistence map" );
                    }
                    PdfcRenderCache storeMap = getOrCreateSession().getStoreMap();
                    // isNew is recomputed from the store map right before the read: true exactly
                    // when the model has to come back from disk.
                    isNew = !storeMap.isInMemory( resultModelKey );
                    resultModelContainer = (ResultModelContainer)storeMap.getCacheContent( resultModelKey );
                    if( LOGGER_COMPARE.isDebug() )
                    {
                        LOGGER_COMPARE.debug( getGUID() + ": getResult() - reading from persistence map "
                                + (resultModelContainer != null ? "SUCCESS" : "FAILED") );
                    }
                }
                else
                {
                    if( LOGGER_COMPARE.isDebug() )
                    {
                        LOGGER_COMPARE.debug( getGUID() + ": getResult() - no result folder found" );
                    }
                }

            }
            catch( Throwable t )
            {
                // log and continue without a result
                PDFCCore.LOGGER_CORE.error( "Could not load result model of GUID " + getGUID() );
                // Any failure is logged and the method carries on as if no result existed.
                PDFCCore.LOGGER_CORE.error( t );
            }

            // return the result
            if( resultModelContainer != null )
            {
                // Only a freshly loaded model gets the current settings, a change listener and its
                // filters; a model already in memory has them.
                if( isNew )
                {
                    resultModelContainer.model.setSetting( getSettings() );
                    resultModelContainer.model.addChangeListener( new ResultModelListener() );

                    // load filters
                    resultFilterManager.loadFilters( resultModelContainer.model );
                }
                // A temporary updater gives the model the comparison ID and the current store map
                // as image cache.
                ResultModelUpdater tempUpdater = new ResultModelUpdater( resultModelContainer.model );
                tempUpdater.setComparisonID( compareID );
                tempUpdater.setImageCache( getOrCreateSession().getStoreMap() );
                return resultModelContainer.model;
            }
            else
            {
                return null;
            }
        }
        return resultModel;
    }

    public ResultFilter getResultFilter( String filterGUID )
    {
        return resultFilterManager.getResultFilter( filterGUID );
    }

    public void removeResultFilter( String filterGUID )
    {
        resultFilterManager.removeResultFilter( filterGUID );
    }

    /**
     * Gets if the first or second document has a password
     *
     * @param first true if the first document should be asked
     * @return true true if a password is set
     */
    public boolean hasPassword( boolean first )
    {
        return (first ? firstPassword : secondPassword) != null;
    }

    /**
     * Gets the password of the first or second document
     *
     * @param first true if the first document should be changed
     * @return the password, can be null.
     */
    /* package */ char[] getPassword( boolean first )
    {
        return first ? firstPassword : secondPassword;
    }

    /**
     * Sets a password for the document
     *
     * @param first if the first document should be used in comparison otherwise second is used
     * @param pw PW to be set
     * @return true if the document could be read with the password
     * @throws IOException on error
     */
    public boolean setPassword( final boolean first, char[] pw ) throws IOException
    {
        // The password is checked first; only one that reads the first page is kept.
        boolean checkResult = verifyPassword( first, pw );
        boolean regeneratePreview = false;
        if( checkResult )
        {
            if( first )
            {
                // Objects.equals on char arrays compares references, so any new array counts as a
                // change even with the same characters, and previews are requested again.
                regeneratePreview = !Objects.equals( pw, this.firstPassword );
                firstPassword = pw;
            }
            else
            {
                regeneratePreview = !Objects.equals( pw, this.secondPassword );
                secondPassword = pw;
            }
            // eventually regenerate preview since old preview had no password
            if( regeneratePreview )
            {
                // true is passed only when no small preview exists yet.
                boolean doPreview = !hasPreviewImage( first );
                previewManager.generatePreviews( first, doPreview, PREVIEW_SIZE.XL, PREVIEW_SIZE.S );
            }
            // The flag records the outcome in the metadata and needs write access.
            setMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired",
                             Boolean.FALSE.toString() );
        }
        else
        {
            // reset password required flag
            setMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired",
                             Boolean.TRUE.toString() );
        }
        return checkResult;
    }

    private boolean verifyPassword( final boolean first, char[] pw )
    {
        // The test read runs on a temporary session with an in-memory store map, leaving the
        // comparison's render cache alone; the thread's previous session is detached first and set
        // again in finally.
        GUID oldID = UserManager.getInstance().getCurrentUserAccountID();
        boolean hadSession = SessionLocator.exists();
        RunnableSession current = hadSession ? SessionLocator.getCurrent() : null;

        // test pw by load first page
        PdfcSession tempSession = PdfcSession.createSession( () -> {
            return new PdfcRenderCache( new MemoryStoreMap( 0, true ) );
        } );
        try
        {
            try
            {
                if( current != null )
                {
                    current.resetThreadLocal();
                }
                else
                {
                    current = new BaseRunnableSession();
                }
                tempSession.setThreadLocal();

                PdfSource pdfSource = getDocument( first );
                // The trial password stays on the shared source only for this read; the previous
                // one is put back afterwards.
                String oldPassword = pdfSource.getPassword();
                pdfSource.setPassword( String.valueOf( pw ) );
                try (Document doc = DocumentReader.getInstance().readDocument( pdfSource ))
                {
                    // Reading the first page is the test; a PasswordException from opening or page
                    // reading returns false, any other failure is logged and still counts as
                    // success.
                    EnumerationProgress pages = doc.getPages( null, 0 );
                    if( pages.hasMoreElements() )
                    {
                        pages.nextElement();
                    }
                }
                finally
                {
                    pdfSource.setPassword( oldPassword );
                }
                // page read without error
            }
            catch( DocumentFactory.PasswordException ex )
            {
                // read error on pages or open error
                return false;
            }
            catch( Throwable ex )
            {
                PDFCCore.LOGGER_CORE.error( ex );
            }
        }
        finally
        {
            tempSession.cleanUp();
            tempSession.resetThreadLocal();
            if( current != null )
            {
                current.setThreadLocal();
            }
        }
        // The user bound to the thread must be the same before and after the session switching;
        // otherwise an IllegalStateException names both IDs.
        GUID newID = UserManager.getInstance().getCurrentUserAccountID();
        if( !Objects.equals( newID, oldID ) )
        {
            throw new IllegalStateException(
                    "Consistency error in comparison '" + compareID + "': User access account has switched from " + oldID + " to " + newID
                            + ". Session was " + (hadSession ? "re-used" : "new") );
        }

        return true;
    }

    public InputStream getPreviewImage( final boolean first, PREVIEW_SIZE size ) throws IOException
    {
        return previewManager.getPreviewImage( first, size );
    }

    public boolean hasPreviewImage( final boolean first )
    {
        // Only the small preview is checked.
        return previewManager.previewExists( first, PREVIEW_SIZE.S );
    }

    /**
     * @return true if a session for this compare persistence is loaded
     */
    public boolean isSessionActive()
    {
        // True once getOrCreateSession or a run has set a session; clearRuntimeData removes it.
        return pdfcSession != null;
    }

    public BufferedImage getPageImage( int pageIndex, boolean firstDocument, double zoomEnd )
    {
        // The thread's previous session is remembered and restored in the outer finally whatever
        // happens.
        RunnableSession current = null;
        if( SessionLocator.exists() )
        {
            current = SessionLocator.getCurrent();
        }
        try
        {

            RunnableSession stream;
            if( SessionLocator.exists() )
            {
                stream = SessionLocator.getCurrent();
            }
            else
            {
                stream = new BaseRunnableSession();
            }

            // The comparison's session is put on the thread for the render call and replaced by
            // the current or a new base session afterwards.
            PdfcSession pdfcSession = getOrCreateSession();
            try
            {
                pdfcSession.setThreadLocal();
                return pdfcSession.getStoreMap().getPageImage( firstDocument, pageIndex, zoomEnd, zoomEnd );
            }
            finally
            {
                pdfcSession.resetThreadLocal();
                stream.setThreadLocal();
            }
        }
        catch( IllegalStateException ex )
        {
            // session is lost
            return null;
        }
        catch( Exception ex )
        {
            // log only if the result version is still current
            if( isVersionCurrent() )
            {
                // Errors are logged only while this instance's result version is still the stored
                // one; after a newer run has started they are dropped. A lost session, seen as
                // IllegalStateException, also returns null without logging.
                PDFCCore.LOGGER_CORE.error( ex );
            }
            return null;
        }
        finally
        {
            if( current != null )
            {
                current.setThreadLocal();
            }
        }
    }

    public PageGraphicsData getPageGraphicsData( int pageIndex, boolean firstDocument, double zoomEnd, boolean enableAnnotation )
    {
        return pageGraphicsRenderer.fetchPageGraphics( pageIndex, firstDocument, zoomEnd, enableAnnotation, false );
    }

    /**
     * Check if the current version is stored
     *
     * @return true if the version is present in the storage
     */
    boolean isVersionCurrent()
    {
        // False once result.version was incremented after this instance last read it, that is
        // after a newer run started.
        return resultVersion == readStoredVersion();
    }

    public List<UserSession> getViewers()
    {
        return viewerTracker.getViewers();
    }

    public void refreshViewers()
    {
        viewerTracker.reloadViewers();
    }

    @Override
    public GUID getOwnerID()
    {
        return ownerID;
    }

    @Override
    public PUBLICATION_MODE getPublicationMode()
    {
        return publicationMode;
    }

    @Override
    public Set<UserOrGroup> getAllowedUsersOrGroups()
    {
        // Returns the live set while shared and a new empty set when the mode is none.
        return publicationMode != PUBLICATION_MODE.none ? allowedUsersOrGroups : new HashSet<>();
    }

    /**
     * Sets the public property (share mode) of the comparison.
     * 
     * @param mode the publication mode.
     * @param allowedGroups a set of groups or users that are allowed to see the comparisoin.
     *                      Users can be included that have deeper access to the comparison.
     *                      Not used if the mode is {@link PUBLICATION_MODE#none}.
     * @throws IOException on error
     */
    private void setPublication( PUBLICATION_MODE mode, Set<UserOrGroup> allowedGroups ) throws IOException
    {
        // Needs the publish permission and write access. The mode is set in memory before the
        // properties are written, and PUBLISHING_CHANGED is fired in finally even if writing
        // fails.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_PUBLISH ) )
        {
            throw new AccessDeniedException( PDFCServerPlugin.PERMISSION_PUBLISH );
        }

        checkWriteAccess();
        this.publicationMode = mode;
        try
        {
            propertyStore.putAndRecord( "share.mode", mode.toString() );

            // The set is cleared and refilled in place; with mode none allowedGroups is not read,
            // so unpublish can pass null.
            allowedUsersOrGroups.clear();
            if( mode != PUBLICATION_MODE.none )
            {
                allowedUsersOrGroups.addAll( allowedGroups );
            }

            propertyStore.setAndSave( "share.groups", new Json().toJson( allowedUsersOrGroups ) );
        }
        finally
        {
            notifyEvent( EventType.PUBLISHING_CHANGED, mode );
        }
    }

    @Override
    public void publish( PUBLICATION_MODE mode, Set<UserOrGroup> allowedGroups ) throws IOException
    {
        setPublication( mode, allowedGroups );
        // The server event follows only a successful setPublication.
        ServerEvents.ComparisonPublished.fire( compareID );
    }

    /**
     * Unpublishes the comparison, sets its publication mode to private.
     * 
     * @throws IOException on error
     * @see #setPublication(PUBLICATION_MODE, Set)
     */
    public void unpublish() throws IOException
    {
        setPublication( PUBLICATION_MODE.none, null );
        ServerEvents.ComparisonUnpublished.fire( compareID );
    }

    /**
     * Gets the meta properties of this comparison (Persistence is not locked!)
     *
     * @return the meta data or an empty store, never <code>null</code>
     */
    public ComparisonMetadata getPropertyStore()
    {
        return propertyStore;
    }

    /**
     * Checks if the current user has access to this comparison and its data like result filters
     * and result sets
     *
     * @throws AccessForbiddenException if the access is not allowed
     */
    public void checkViewAccess()
    {
        // Access order: the owner, then any administrator, then, for a shared comparison, a user
        // entry with the account's ID or a group entry for one of the account's groups. Everyone
        // else, and a thread without an account, gets AccessForbiddenException.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();

        // no user can read out something
        if( account != null )
        {
            GUID persistenceOwner = getOwnerID();
            if( Objects.equals( account.getID(), persistenceOwner ) )
            {
                // owner can read always
                return;
            }
            if( account.getAccountType() == UserAccountType.Administrator )
            {
                // administrator has general privileges
                return;
            }

            // check publication
            if( getPublicationMode() != PUBLICATION_MODE.none )
            {
                // The account's group IDs are collected once, so each entry below is a set lookup.
                Set<GUID> assignedGroups = UserGroupManager.getInstance()
                        .getGroupsForUser( account.getID() )
                        .stream()
                        .map( u -> u.getID() )
                        .collect( Collectors.toSet() );

                for( UserOrGroup entity : getAllowedUsersOrGroups() )
                {
                    if( (entity.getType() == Type.user && account.getID().equals( entity.getId() ))
                            || (entity.getType() == Type.group && assignedGroups.contains( entity.getId() )) )
                    {
                        return;
                    }
                }
            }
        }
        throw new AccessForbiddenException( "User '" + ((account != null) ? account.getDisplayName() : "<none>")
                + "' is not the owner of the private session '" + compareID + "'" );
    }

    /**
     * Adds a meta property
     *
     * @param key the key
     * @param value the value
     * @throws IOException on error
     */
    public void setMetaProperty( String key, String value ) throws IOException
    {
        // Write access: owner or administrator.
        checkWriteAccess();
        propertyStore.setAndSave( key, value );
    }

    void setProperty( String key, String value ) throws IOException
    {
        // Only view access is needed, so viewers can update properties such as modified when they
        // save settings.
        checkViewAccess();
        propertyStore.setAndSave( key, value );
    }

    /**
     * Gets the profile
     *
     * @return the profile
     * @throws IOException on error
     */
    @Override
    public DefaultProfile getProfile() throws IOException
    {
        // Returns null when no configuration.xml exists; the profile is read under profileLock.
        synchronized( profileLock )
        {
            try (InputStream inputStream = rootEntry.resolve( "configuration.xml" ).getInputStream())
            {
                if( inputStream == null )
                {
                    return null;
                }

                return new SourceProfile( inputStream, "configuration.xml" );
            }
        }
    }

    /**
     * Set the profile
     *
     * @param profile to use
     * @throws IOException on error
     */
    public void setProfile( DefaultProfile profile ) throws IOException
    {
        // Checks write access and the own-comparisons permission before anything changes.
        checkWriteAccess();
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            throw new IllegalStateException( "User " + UserManager.getInstance().getCurrentUserAccount().getDisplayName()
                    + " does not have the required permission to set the profile of a comparison" );
        }
        // Clearing configuration.guid marks the stored profile as no longer taken from a saved
        // profile.
        propertyStore.setAndSave( "configuration.guid", null );
        synchronized( profileLock )
        {
            try (OutputStream outputStream = rootEntry.resolve( "configuration.xml" ).getOutputStream())
            {
                profile.getProperties().storeToXML( outputStream, "" );
            }
        }

        // The event names the profile by PROFIL_NAME, or "<unnamed configuration>".
        String profileName = profile.getString( "PROFIL_NAME" );

        ServerEvents.ProfileChanged.fire( compareID, profileName != null ? profileName : "<unnamed configuration>" );
    }

    /**
     * Changes the profile to a given profile
     *
     * @param guid the profile guid
     * @throws IOException on error
     */
    public void setProfile( GUID guid ) throws IOException
    {
        checkWriteAccess();
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            throw new IllegalStateException( "User " + UserManager.getInstance().getCurrentUserAccount().getDisplayName()
                    + " does not have the required permission to set the profile of a comparison" );
        }

        // Only the owner's profiles are searched; no profile list or an unknown GUID leaves
        // everything unchanged.
        List<ProfilePersistence> profiles = PluginManager.getSingleInstance( ProfilePersistenceManager.class )
                .getAllProfiles( ownerID );
        if( profiles == null )
        {
            return;
        }

        for( ProfilePersistence persistence : profiles )
        {
            if( persistence.getGUID().equals( guid ) )
            {
                synchronized( profileLock )
                {
                    // The XML is rewritten even when the GUID is the current one; the event and
                    // the configuration.guid update happen only when it differs.
                    try (OutputStream outputStream = rootEntry.resolve( "configuration.xml" ).getOutputStream())
                    {
                        persistence.getProfile().getProperties().storeToXML( outputStream, "" );
                    }
                }

                String configName = persistence.getName();
                if( Objects.equals( guid.toString(), getPropertyStore().getProperty( "configuration.guid" ) ) )
                {
                    // no change
                    return;
                }

                ServerEvents.ProfileChanged.fire( compareID, configName != null ? configName : "<unnamed configuration>" );

                propertyStore.setAndSave( "configuration.guid", guid.toString() );
                return;
            }
        }
    }

    public Settings getSettings()
    {
        // Source order: the live model of a running comparison, then settings.json, then the
        // owner's default user settings; a read error is logged and falls through to the defaults.
        if( resultModel != null )
        {
            return resultModel.getSettings();
        }

        PersistenceEntry entry = rootEntry.resolve( "settings.json" );
        try (InputStream is = entry.getInputStream())
        {
            if( is != null )
            {
                return new Json().fromJson( is, DefaultSetting.class );
            }
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.error( ex );
        }

        return new UserSettingsImpl( ownerID );
    }

    public void setSettings( Settings setting )
    {
        // null means the owner's default settings.
        if( setting == null )
        {
            setting = new UserSettingsImpl( ownerID );
        }
        // During a run only the live model is updated; settings.json is not written here.
        if( resultModel != null )
        {
            resultModel.setSetting( setting );
            return;
        }

        try
        {
            // Otherwise the model is taken only from memory (load=false); without one, a temporary
            // model with a change listener receives the new settings so model listeners run, and
            // saveSettings then writes the file.
            ResultModel tempModel = loadResultModel( false );
            if( tempModel == null )
            {
                tempModel = new ResultModel();
                tempModel.setSetting( getSettings() );
                tempModel.addChangeListener( new ResultModelListener() );
            }
            tempModel.setSetting( setting );
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.error( ex );
        }

        saveSettings( setting );
    }

    private void saveSettings( Settings setting )
    {
        // Only an exact DefaultSetting is serialized as is; any other Settings class is copied
        // first and the copy is written.
        if( setting.getClass() != DefaultSetting.class ) // NOSONAR getClass() needed to find actual saved class
        {
            setting = (Settings)setting.copy();
        }
        try (OutputStream os = rootEntry.resolve( "settings.json" ).getOutputStream())
        {
            new Json().toJson( setting, os );
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.error( ex );
        }
        try
        {
            // Updating modified goes through setProperty and so needs view access.
            setProperty( "modified", String.valueOf( System.currentTimeMillis() ) );
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.error( ex );
        }
    }

    public CompletableFuture<Void> comparePersistence( CompareRunner runner ) throws IOException, QuotaExceededException
    {
        // Needs the own-comparisons permission; the message differs for a thread without an
        // account.
        if( !SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) )
        {
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            if( account != null )
            {
                throw new IllegalStateException( "User " + account.getDisplayName()
                        + " does not have the required permission to run a comparison" );
            }
            else
            {
                throw new IllegalStateException( "A user account is required to run a comparison" );
            }
        }
        // Only one preparation at a time; a second call while a run is prepared or running fails
        // immediately.
        if( !lockManager.tryBeginPreparation() )
        {
            throw new IllegalStateException(
                    "Comparison " + getGUID() + " is already running. Terminate the existing job to start a new one!" );
        }

        resultFuture = null;
        this.compareRunner = runner;

        PdfcSession oldSession;
        synchronized( this )
        {
            // If a session exists, a new PdfcSession over the same store map is made for the
            // worker thread, under the monitor that guards pdfcSession.
            oldSession = pdfcSession != null ? PdfcSession.createSession( pdfcSession.getStoreMap() ) : null;
        }

        // Observers are told the old result is being replaced before the quota check runs.
        notifyEvent( EventType.COMPARISON_RESET, Boolean.TRUE );

        // check quotas
        try
        {
            ContingentManager contingentManager = getContingentManager();
            UserContingent contingent = contingentManager.getUserContingent( getOwnerID() );
            if( !contingentManager.hasFreeHDDSpace( getOwnerID() ) )
            {
                // This comparison's cached render data is subtracted from the used space.
                // Shortfall in whole MiB: 120 MiB left against a 100 MiB quota gives 20 and fails;
                // zero or less passes.
                long used = contingent.getUsedHardDiskSpace() - getSwapSize();
                long needed = (used - getContingentManager().getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, getOwnerID() )) / (1024 * 1024);
                if( needed > 0 )
                {
                    throw new QuotaExceededException(
                            Msg.getMsg( "Server.quotaexceeded.hdd", describeUser( getOwnerID() ), needed ) );
                }
            }
        }
        catch( RuntimeException | QuotaExceededException | Error ex )
        {
            // reset state
            lockManager.resetState();
            // Any failure in the check resets the lock manager before rethrowing, so the next run
            // is not blocked.
            throw ex;
        }

        // the internal future that will be completed when the comparison is finished
        // cancel cancels the comparison
        CompletableFuture<Void> runnerFuture = new CompletableFuture<Void>()
        {
            // Cancelling the returned future cancels the comparison itself before cancelling the
            // future.
            @Override
            public boolean cancel( boolean mayInterruptIfRunning )
            {
                CoreComparePersistence.this.cancel( null, false );
                return super.cancel( mayInterruptIfRunning );
            }
        };

        // The run happens on a pool thread bound to this comparison's session; exceptions escaping
        // the task are logged by startTask.
        ThreadPool.Work<Object> work = startTask( () -> {
            ChunkListener chunkListener = new ChunkListener();
            try
            {
                // If a previous session existed, its copy becomes the thread's session before the
                // documents are read.
                if( oldSession != null )
                {
                    oldSession.setThreadLocal();
                }
                // Both documents must exist; held passwords are handed to the sources, and a
                // missing profile is replaced by a default one.
                PdfSource first = getDocument( true );
                PdfSource second = getDocument( false );
                if( first == null )
                {
                    throw new IllegalArgumentException( "Didn't find first document for the guid = " + getGUID() );
                }
                if( second == null )
                {
                    throw new IllegalArgumentException( "Didn't find second document for the guid = " + getGUID() );
                }
                if( firstPassword != null )
                {
                    first.setPassword( String.valueOf( firstPassword ) );
                }
                if( secondPassword != null )
                {
                    second.setPassword( String.valueOf( secondPassword ) );
                }
                DefaultProfile profile = getProfile();
                if( profile == null )
                {
                    profile = new DefaultProfile();
                }

                runner.setProfile( profile );
                // The ChunkListener replaces the runner's data listener, so every chunk reaches
                // updateFromChunk, the result model and the observers.
                runner.overrideDataGeneratorListener( chunkListener );

                // Blocks until the lock manager lets this run start; false means it was cancelled
                // while waiting, and the run state is reset.
                if( !lockManager.awaitComparisonStart() )
                {
                    // comparison was canceled
                    resetRunState();
                    return;
                }

                // get new session
                PdfcSession newSession = (PdfcSession)SessionLocator.getCurrent();
                // A store map that already holds data from an earlier result is cleared from disk
                // or memory and replaced by a fresh render cache.
                PdfcRenderCache oldCache = newSession.getStoreMap();
                // A new result version is recorded, which makes isVersionCurrent false for any
                // instance still holding the older number.
                incrementResultVersion();

                // Check if comparison was executed with a default session
                if( oldCache.size() > 0 )
                {
                    // clear old data from disk or memory
                    oldCache.clearForFinalize( false );
                    newSession.replaceStoreMap( createRenderCache() );
                }

                synchronized( this )
                {
                    // Set under the monitor, as getOrCreateSession reads the field under the same
                    // monitor.
                    pdfcSession = newSession;
                }

                ServerEvents.ComparisonStarted.fire( compareID );

                // runner.compare returns the future of the result; null means the runner already
                // ended in a cancelled or error state.
                resultFuture = runner.compare( first, second );
            }
            catch( RuntimeException | Error | IOException ex )
            {
                // A failure before the run started fails the returned future, resets the run
                // state, records the error in compareState, fires and saves it, then rethrows.
                runnerFuture.completeExceptionally( ex );
                resetRunState();
                // finalState is dropped so the error set on compareState is the state that
                // remains.
                finalState = null;
                compareState.setError( ExceptionDataFactory.createExceptionData( ex ) );
                fireStateChange( getCompareState(), false );
                try
                {
                    saveState();
                }
                catch( IOException e )
                {
                    PDFCCore.LOGGER_CORE.warn( e );
                }
                throw ex;
            }
            // No result future: nothing to wait for, only the run state is reset.
            if( resultFuture == null )
            {
                // state was set to canceled or error, no run was used
                resetRunState();
                return;
            }
            // The completion handler stores the result, applies the final state and starts writing
            // the cache to disk; it runs once the runner's future completes, successfully or not.
            resultFuture = resultFuture.whenComplete( ( r, t ) -> {
                // Captured before the finally block calls resetRunState, which nulls the field.
                CompletableFuture<ResultModel> runningFuture = resultFuture;

                // Duration in whole seconds rounded up: 2,300 ms gives 3.
                ServerEvents.ComparisonFinished.fire( compareID,
                                                      Long.toString(
                                                                    (long)Math.ceil( (System.currentTimeMillis() - chunkListener.startTime)
                                                                            / 1000.0 ) ) );
                try
                {
                    // resultModel is read here, before finally resets it; the model and the
                    // application version go into the store map under their keys, and the
                    // difference count is saved as metadata.
                    if( resultModel != null )
                    {
                        if( pdfcSession != null )
                        {
                            pdfcSession.getStoreMap().putData( resultModelKey, new ResultModelContainer( resultModel ) );
                            pdfcSession.getStoreMap().putData( versionKey, new VersionSerializable( getApplicationVersion() ) );
                        }
                        setMetaProperty( "differences.count",
                                         String.valueOf( resultModel.getDifferencesCount( false ) ) );
                    }
                }
                catch( IOException ex )
                {
                    PDFCCore.LOGGER_CORE.error( ex );

                }
                catch( Throwable ex )
                {
                    // Unexpected errors fail both futures and return; the finally block still
                    // runs, but the completion at the end of the handler is skipped.
                    try
                    {
                        // fire exception to possible listeners
                        runningFuture.completeExceptionally( ex );
                    }
                    catch( Throwable c )
                    {
                        PDFCCore.LOGGER_CORE.error( c );

                    }
                    try
                    {
                        runnerFuture.completeExceptionally( ex );
                    }
                    catch( Throwable c )
                    {
                        PDFCCore.LOGGER_CORE.error( c );
                    }
                    return;
                }
                finally
                {
                    // Ends the run by freeing the preparation lock and the live model; the final
                    // state collected from FINISHED or error chunks then becomes compareState and
                    // is fired and saved.
                    resetRunState();

                    if( finalState != null )
                    {
                        fireStateChange( finalState, false );
                        compareState = finalState;
                        try
                        {
                            saveState();
                        }
                        catch( IOException ex )
                        {
                            LOGGER_COMPARE.error( ex );
                        }
                    }

                    // The whole cache is swapped to disk on a separate thread; the serial lock is
                    // released and COMPARISON_SERIALIZED fired only after that write, even if it
                    // failed.
                    PdfcRenderCache oldCache = pdfcSession.getStoreMap();
                    Thread syncThread = new Thread( () -> {
                        try
                        {
                            if( LOGGER_COMPARE.isDebug() )
                            {
                                LOGGER_COMPARE.debug( getGUID() + ": Start final swapping of " + oldCache.size() + " elements" );
                            }
                            oldCache.swapAll();
                            if( LOGGER_COMPARE.isDebug() )
                            {
                                LOGGER_COMPARE.debug( getGUID() + ": Comparison data written" );
                            }
                        }
                        catch( IOException ex1 )
                        {
                            LOGGER_COMPARE.error( ex1 );

                        }
                        // release the lock after the data was written
                        lockManager.releaseSerialLock();
                        notifyEvent( EventType.COMPARISON_SERIALIZED, Boolean.TRUE );

                    }, "Cloud sync " + getGUID() );
                    syncThread.start();
                }

                // The caller's future completes last, after the final state has been applied.
                if( t != null )
                {
                    runningFuture.completeExceptionally( t );
                    runnerFuture.completeExceptionally( t );
                }
                else
                {
                    runningFuture.complete( null );
                    runnerFuture.complete( null );
                }
            } );
        } );

        // null means the task could not be started; the lock manager is reset and the returned
        // future fails.
        if( work == null )
        {
            lockManager.resetState();
            runnerFuture.completeExceptionally( new IllegalStateException( "Failed to start comparison since no session was set." ) );
        }
        return runnerFuture;
    }


    Version getApplicationVersion()
    {
        // Version of the running application, stored with each result.
        return ((ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )).getVersion();
    }

    public void cancel( Consumer<GUID> completion, boolean wait )
    {
        // The lock manager records the cancel request first, whatever the state.
        lockManager.requestCancel();

        // Terminal states, IDLE and CLOUDCOMPARE need no action; CANCELING falls through and is
        // handled like a running state.
        switch( getCompareState().getState() )
        {
            case CANCELED:
            case ERROR:
            case FINISHED:
            case IDLE:
            case CLOUDCOMPARE:
                // nothing to do, state should not be changed and no CompareRunner is active anyway
                return;
            case CANCELING:
            default:
        }
        // cancel of comparison
        if( resultFuture == null )
        {
            // waiting state of comparison

            synchronized( this )
            {
                // No result future yet: a prepared runner is cancelled; without a runner the
                // visible state goes straight to CANCELED, as no background run will report it.
                // completion is called at once.
                if( compareRunner != null )
                {
                    compareRunner.cancel();
                }
                else
                {
                    // set the UI state directly, since there is no background handling
                    switch( getCompareState().getState() )
                    {
                        case QUEUED:
                        case PAUSED:
                        case CANCELING:
                        case COMPARING:
                        case START:
                            fireState( State.CANCELED );
                            break;
                        default:
                            // this are no states that have to change
                    }

                }
            }
            // must be inform about the change
            if( completion != null )
            {
                completion.accept( compareID );
            }
        }
        else
        {
            // set the cancel state directly since it is done by a background thread anyway

            fireState( State.CANCELING );

            // A run with a result future: the state shows CANCELING, and this flag is set by a
            // completion callback so the caller can wait for the run to end.
            final AtomicBoolean canceled = new AtomicBoolean( false );
            synchronized( this )
            {
                // completion is called when the future completes; if the future is gone already,
                // waiting is skipped and a CANCELING state becomes CANCELED.
                if( resultFuture != null )
                {
                    // wait for future result
                    resultFuture.whenComplete( ( model, error ) -> {
                        synchronized( canceled )
                        {
                            canceled.set( true );
                            canceled.notifyAll();
                        }
                    } );
                    if( completion != null )
                    {
                        resultFuture.whenComplete( ( model, error ) -> completion.accept( compareID ) );
                    }
                }
                else
                {
                    // comparison is set to a different status
                    wait = false;
                    if( getCompareState().getState() == State.CANCELING )
                    {
                        fireState( State.CANCELED );
                    }
                }
            }
            synchronized( this )
            {
                // The runner is cancelled separately; without a runner the same fallback applies.
                if( compareRunner != null )
                {
                    compareRunner.cancel();
                }
                else
                {
                    // comparison is set to a different status
                    wait = false;
                    if( getCompareState().getState() == State.CANCELING )
                    {
                        fireState( State.CANCELED );
                    }
                }
            }
            // With wait, checks every 500 ms until the future has completed; interrupts are logged
            // and the loop keeps waiting.
            if( wait )
            {
                synchronized( canceled )
                {
                    while( !canceled.get() )
                    {
                        try
                        {
                            canceled.wait( 500 );
                        }
                        catch( InterruptedException ex )
                        {
                            PDFCCore.LOGGER_CORE.debug( ex );
                        }
                    }
                }

            }
        }
    }

    private void fireState( State state )
    {
        try
        {
            // State update and event in one step; a failed save is only logged.
            updateFromChunk( new ProgressState( state ) );
            fireStateChange( getCompareState(), false );
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.warn( ex );

        }
    }

    public boolean canExecute()
    {
        // CANCELED, ERROR and IDLE can run. FINISHED can when a session is loaded, or when
        // consumer access can be taken; that lock is closed at once, it is only a probe. Any other
        // state cannot.
        switch( getCompareState().getState() )
        {
            case CANCELED:
            case ERROR:
            case IDLE:
                // can be executed
                return true;
            case FINISHED:
                // fast check if a session is active, otherwise
                // try to exclusively access session from persistence
                if( isSessionActive() )
                {
                    return true;
                }
                else
                {
                    try (ServerLock ra = lockManager.startConsumer())
                    {
                        return true;
                    }
                    catch( IllegalStateException ex )
                    {
                        return false;
                    }
                }
            default:
                return false;
        }
    }

    public void execute( Consumer<ResultModel> executor, boolean asynchron )
    {
        try
        {
            // Consumer access is held until the executor has finished, and closed here if loading
            // the result or session fails.
            ServerLock access = lockManager.startConsumer();
            ResultModel model;
            PdfcSession session;
            try
            {
                model = getResult();
                session = getOrCreateSession();
            }
            catch( IOException | RuntimeException ex )
            {
                access.close();
                throw ex;
            }
            if( asynchron )
            {
                // Asynchronous: the executor runs on a pool thread bound to the comparison's
                // session, its errors are logged and the access is closed when it ends.
                ThreadPool.DEFAULT.startSubThread( () -> {
                    try
                    {
                        executor.accept( model );
                    }
                    catch( Exception ex )
                    {
                        PDFCCore.LOGGER_CORE.error( ex );
                    }
                    finally
                    {
                        access.close();
                    }
                }, session );
            }
            else
            {
                // Synchronous: the comparison's session is put on the thread and the previous one
                // restored afterwards, unless both are the same session.
                RunnableSession oldSession = null;
                if( SessionLocator.exists() )
                {
                    oldSession = SessionLocator.getCurrent();
                }
                try
                {
                    session.setThreadLocal();
                    executor.accept( model );
                }
                finally
                {
                    if( oldSession != session )
                    {
                        session.resetThreadLocal();
                        if( oldSession != null )
                        {
                            oldSession.setThreadLocal();
                        }
                    }
                    access.close();
                }
            }
        }
        catch( IOException ex )
        {
            // I/O errors from loading are rethrown unchecked.
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Executes presenters directly
     * 
     * @param customSettings the settings to use in executation
     * @param presenters presents to execute
     * @throws IOException on read error
     */
    @Override
    public void executeImmediatelyPresenters( Settings customSettings, BasePresenter... presenters ) throws IOException
    {
        // Consumer access is held until the task has finished; if it cannot be taken, the
        // IllegalStateException is swallowed and nothing runs.
        try (ServerLock access = lockManager.startConsumer())
        {

            ThreadPool.Work<Object> work = startTask( () -> {
                // load files
                DefaultProfile profile = getProfile();
                // profile can get removed by other code in between, protect against it
                if( profile == null )
                {
                    profile = new DefaultProfile();
                }

                // Without a stored result there is nothing to present.
                ResultModel result = getResult();
                if( result == null )
                {
                    return;
                }

                // create copy to protect old result and filters
                ResultModelData modelData = new ResultModelUpdater( result ).getModelData();
                // The presenters work on a copy of the uncollapsed data from getOriginalData, so
                // the live result and its filters stay untouched.
                if( modelData instanceof CollapsePagesModelData )
                {
                    modelData = ((CollapsePagesModelData)modelData).getOriginalData();
                }
                ResultModel model = new ResultModel( modelData.createCopy() );
                model.setSetting( customSettings );

                // Document info for the copy is rebuilt from metadata alone: name, stored
                // last-modified and stored size with empty content bytes, plus the page counts and
                // profile of the existing info.
                InfoData infoData = model.getComparisonParameters();
                long firstContentLengt = getDocumentEntry( true ).size();
                long secondContentLengt = getDocumentEntry( false ).size();

                ResultModelUpdater updater = new ResultModelUpdater( model );
                updater.addData( model.getComparisonParameters() );
                DocumentRO first = new DocumentRO( getPropertyStore().getProperty( "first.name" ),
                                                   getStoredLastModified( true ), new byte[] {}, firstContentLengt );
                DocumentRO second = new DocumentRO( getPropertyStore().getProperty( "second.name" ),
                                                    getStoredLastModified( false ), new byte[] {}, secondContentLengt );
                updater = new ResultModelUpdater( model );
                updater.addData( new InfoData( first, second, infoData.getFirstPageCount(), infoData.getSecondPageCount(),
                                               infoData.getProfile() ) );

                // do presentation
                for( BasePresenter presenter : presenters )
                {
                    // Each presenter is configured with the comparison's profile and then given
                    // the copied model.
                    presenter.configure( profile );
                    presenter.executeImmediately( model );
                }
            } );
            if( work == null )
            {
                return;
            }

            try
            {
                // Blocks until the task ends; an interrupt stops the waiting.
                work.join();
            }
            catch( InterruptedException ex )
            {
                // ignore
            }
        }
        catch( IllegalStateException ex )
        {
            // access failed
            return;
        }
    }

    private ThreadPool.Work<Object> startTask( ThrowingTask task ) throws IOException
    {
        try
        {
            // Exceptions thrown by the task are logged on the pool thread and never reach the
            // caller. If starting is rejected with an IllegalArgumentException it is logged and
            // null returned, which callers treat as not started.
            return ThreadPool.DEFAULT.startSubThread( () -> {
                try
                {
                    task.execute();
                }
                catch( Exception e )
                {
                    LOGGER_CORE.error( e );
                }
            }, getOrCreateSession() );
        }
        catch( IllegalArgumentException e )
        {
            LOGGER_CORE.error( e );
        }
        return null;
    }

    /**
     * Dispatches an event to the observers.
     * 
     * @param type the type.
     * @param data the event data
     */
    <T> void notifyEvent( EventType<T> type, T data )
    {
        // Local events are never quiet, so the internal observer receives them too.
        dispatchToObservers( type, data, false );
    }

    @Override
    public Object getTagValue( TAG tag ) throws IllegalArgumentException
    {
        return propertyStore.getTagValue( tag );
    }

    <T> void applyEvent( EventType<T> type, T data, boolean quietSession )
    {
        // Without observers nothing is processed at all, not even the reloads below.
        if( observers.size() == 0 )
        {
            return;
        }

        // Quiet events are handled here before being forwarded; the thread guard makes
        // ResultModelListener skip saving settings meanwhile.
        if( quietSession )
        {
            try
            {
                settingsEventGuard.set( Boolean.TRUE );

                // META_CHANGED re-reads the sharing settings in case another process changed them.
                if( type == EventType.META_CHANGED )
                {
                    // try to refresh the publication mode in the meta props by reading them;
                    // since some other process might have updated them
                    reloadPublicationMode();
                }

                // react to special event types
                if( type == EventType.PROGRESS )
                {
                    ProgressState progState = (ProgressState)data;
                    // A START from elsewhere starts the state timer once, forwards START and then
                    // a CLOUDCOMPARE state, which is also put into compareState; the method
                    // returns without the normal dispatch.
                    if( progState.getId() == State.START && timeoutTask == null )
                    {
                        startStateTimer();
                        // forward the start event as is so the client can reload at the end of the comparison
                        dispatchToObservers( type, data, true );

                        // forward the cloudcompare state to the next event so the next chunk does not send an Invalid Transition
                        ProgressState cloudState = new ProgressState( State.CLOUDCOMPARE );
                        compareState.setFromProgressState( cloudState );
                        dispatchToObservers( EventType.PROGRESS, cloudState, true );

                        // not need to fire since we already send a start
                        return;
                    }
                    // A terminal state ends the pending timer.
                    if( timeoutTask != null && (progState.getId() == State.CANCELED || progState.getId() == State.ERROR
                            || progState.getId() == State.FINISHED) )
                    {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                }
                else if( type == EventType.TOTAL_SIZE_CHANGED )
                {
                    // A size different from the last recorded one triggers a recount of the
                    // documents from disk; in every case both size caches are reset so the next
                    // query recomputes them, and the event is still forwarded.
                    boolean forward = ((Number)data).longValue() != lastTotalSize;
                    // request new value for next call
                    lastTotalSize = -1;
                    swapSizeCache = -1;
                    if( forward )
                    {
                        // update size from disc
                        sizeCounter.totalBytes.set( 0 );
                        sizeCounter.addBytes( getDocumentEntry( true ).size() );
                        sizeCounter.addBytes( getDocumentEntry( false ).size() );
                    }
                }
                else if( type == EventType.VIEWERS_CHANGED )
                {
                    // The viewer list is re-read from storage.
                    viewerTracker.reloadViewers();
                }
                else if( type == EventType.SETTINGS_CHANGED )
                {
                    // settings internally saved and then event fired for all other observers
                    ResultModel model = resultModel;
                    // Settings changed elsewhere are applied to the model in memory: the live
                    // model, or the one held in the session's store map. Without a model nothing
                    // happens and the event is not forwarded.
                    try
                    {
                        if( pdfcSession != null )
                        {
                            if( pdfcSession.getStoreMap().isInMemory( resultModelKey ) )
                            {
                                model = ((ResultModelContainer)getOrCreateSession().getStoreMap().getCacheContent( resultModelKey )).model;
                            }
                        }
                    }
                    catch( Throwable t )
                    {
                        PDFCCore.LOGGER_CORE.error( "Could not load result model of GUID " + getGUID() );
                        PDFCCore.LOGGER_CORE.error( t );
                    }

                    if( model == null )
                    {
                        // no settings in memory
                        return;
                    }


                    PersistenceEntry entry = rootEntry.resolve( "settings.json" );
                    try (InputStream is = entry.getInputStream())
                    {
                        if( is != null )
                        {
                            DefaultSetting readSetting = new Json().fromJson( is, DefaultSetting.class );
                            DefaultSetting modelSetting = (DefaultSetting)model.getSettings();

                            // only put if value is different
                            Properties newProps = SettingsControl.getRawSettings( readSetting );
                            // Raw properties are compared so the model is only updated on a real
                            // difference; once settings.json has been read the event is not
                            // forwarded from here.
                            Properties oldProps = SettingsControl.getRawSettings( modelSetting );
                            if( !oldProps.equals( newProps ) )
                            {
                                model.setSetting( readSetting );
                            }
                            return;
                        }
                    }
                    catch( IOException ex )
                    {
                        PDFCCore.LOGGER_CORE.error( ex );
                    }
                }
            }
            finally
            {
                // Reset to false, which ResultModelListener treats the same as not set.
                settingsEventGuard.set( false );
            }
        }

        dispatchToObservers( type, data, quietSession );
    }

    /**
     * A timer that resets the current state after a given time
     */
    private synchronized void startStateTimer()
    {
        // At most one timer at a time. It first runs after RESET_TIME, 3 minutes, and then every 3
        // minutes until it cancels itself.
        if( timeoutTask != null )
        {
            return;
        }
        timeoutTask = new DefaultTimerTask()
        {
            public void runImpl() throws Throwable
            {
                try
                {
                    // A check runs only when this instance obtains the comparison's write lock;
                    // otherwise the next period tries again.
                    try (ServerLock test = Persistence.getInstance().tryWriteLock( getGUID().toString() ))
                    {
                        // we can run a state check
                        if( test != null )
                        {
                            // The state is re-read from storage, dropping queued and final states.
                            // Terminal states are fired as they are; a stored active state becomes
                            // CANCELED, saved through updateFromChunk and fired. As reloadState
                            // clears queuedState, oldState2 is compareState itself, so the fired
                            // state is the new CANCELED one.
                            reloadState();

                            CompareState oldState2 = getCompareState();
                            switch( oldState2.getState() )
                            {
                                case CANCELED:
                                case ERROR:
                                case FINISHED:
                                    fireStateChange( oldState2, true );
                                    break;
                                case CANCELING:
                                case COMPARING:
                                case QUEUED:
                                case START:
                                    // set a reset state
                                    ProgressState resetState = new ProgressState( State.CANCELED, oldState2.getProgress() );
                                    updateFromChunk( resetState );
                                    fireStateChange( oldState2, false );
                                    break;
                                case CLOUDCOMPARE:
                                case IDLE:
                                default:
                            }
                            // Other states, PAUSED, CLOUDCOMPARE and IDLE included, are left
                            // unchanged; the timer stops after any completed check.
                            cancel();
                            timeoutTask = null;
                        }
                    }
                }
                catch( Exception ex )
                {
                    // timer errors. Throw away timer and exit run.
                    cancel();
                    // Any error also ends the timer.
                    timeoutTask = null;
                }
            }
        };
        DefaultTimer.getInstance().schedule( timeoutTask, RESET_TIME, RESET_TIME );
    }

    public void setLocalRenderingBlocked( boolean first, boolean blocked )
    {
        previewManager.setLocalRenderingBlocked( first, blocked );
    }

    private <T> void dispatchToObservers( EventType<T> type, T data, boolean quietSession )
    {
        if( observers.size() == 0 )
        {
            return;
        }

        List<PersistenceObserver> observerList;
        synchronized( observers )
        {
            // A copy is iterated, so observers added or removed during delivery do not affect this
            // round.
            observerList = new ArrayList<>( observers );
        }

        // react to special events that can be triggered normal and internal
        if( type == EventType.DOCUMENT_CHANGED )
        {
            // A document change from elsewhere (quiet) blocks local rendering of that document and
            // a local one unblocks it; CREATED does the same for both documents.
            setLocalRenderingBlocked( (Boolean)data, quietSession );
        }

        if( type == EventType.CREATED )
        {
            setLocalRenderingBlocked( true, quietSession );
            setLocalRenderingBlocked( false, quietSession );
        }

        List<PersistenceObserver> removedObservers = null;
        for( PersistenceObserver observer : observerList )
        {
            // The internal observer only sees local events.
            if( quietSession && observer == internalObserver )
            {
                // internal observers are not informed about quiet events
                continue;
            }

            try
            {
                // Invalid observers are collected and removed after the loop, also when they
                // throw; exceptions from valid observers are only logged.
                if( observer.isValid() )
                {
                    observer.changed( type, data, quietSession );
                }
                else
                {
                    if( removedObservers == null )
                    {
                        removedObservers = new ArrayList<>();
                    }
                    removedObservers.add( observer );
                }
            }
            catch( Throwable ex )
            {
                if( !observer.isValid() )
                {
                    if( removedObservers == null )
                    {
                        removedObservers = new ArrayList<>();
                    }
                    removedObservers.add( observer );
                }
                else
                {
                    // internal observer exception
                    PDFCCore.LOGGER_CORE.error( ex );
                }
            }
        }
        if( removedObservers != null )
        {
            synchronized( observers )
            {
                for( PersistenceObserver observer : removedObservers )
                {
                    observers.remove( observer );
                }
            }
        }
    }

    @Override
    public long getTotalSize()
    {
        // Stored document bytes plus cached render data.
        return sizeCounter.getTotalBytes() + getSwapSize();
    }

    void updateTotalSize()
    {
        // The first size after an unknown (-1) value is only recorded; later changes fire
        // TOTAL_SIZE_CHANGED: -1 then 10 records 10 silently, then 12 fires 12.
        long size = getTotalSize();
        if( size != lastTotalSize )
        {
            boolean forward = lastTotalSize >= 0;
            lastTotalSize = size;
            if( forward )
            {
                notifyEvent( EventType.TOTAL_SIZE_CHANGED, Long.valueOf( lastTotalSize ) );
            }
        }
    }

    private long getSwapSize()
    {
        // With a session the store map reports the size; otherwise the sizes of the data folder's
        // children are summed once and cached until applyEvent or storeDocument resets the cache.
        // During maintenance the cached value is returned even while it is still -1.
        if( pdfcSession != null )
        {
            return pdfcSession.getStoreMap().getSwapSize();
        }
        else
        {
            // without an active session the size of the swapped data is summed up and cached
            if( swapSizeCache >= 0 || (MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS) )
            {
                return swapSizeCache;
            }

            List<PersistenceEntry> files = rootEntry.resolve( "data" ).getChildren();
            if( files != null && !files.isEmpty() )
            {
                swapSizeCache = files.stream().mapToLong( f -> f.size() ).sum();
            }
            else
            {
                swapSizeCache = 0;
            }
            return swapSizeCache;
        }

    }

    @Override
    public CompareState getCompareState()
    {
        // A queued state hides the underlying one until a later progress chunk or CANCELED removes
        // it.
        return queuedState != null ? queuedState : compareState;
    }

    void reloadState()
    {
        // Replaces the state with the stored one and discards the queued and final states held in
        // memory.
        compareState = readStateFromStorage();
        queuedState = null;
        finalState = null;
    }

    private CompareState readStateFromStorage()
    {
        byte[] stateData = null;
        CompareState stateResult = null;
        stateData = rootEntry.resolve( "compare.state" ).getBytes();
        if( stateData != null )
        {
            // Same parsing as the constructor: Bon binary, then JSON, then a fresh state that is
            // written back.
            try (InputStream in = new ByteArrayInputStream( stateData ))
            {
                stateResult = new Bon().fromBinary( in, CompareState.class );
            }
            catch( Throwable ex )
            {
                try (InputStream in = new ByteArrayInputStream( stateData ))
                {
                    stateResult = new Json().fromJson( in, CompareState.class );
                }
                catch( Throwable ex2 )
                {
                    // if the state cannot be parsed, we have to report it since we cannot determine whether a comparison is still running or not.
                    // that means that the comparison store is corrupt

                    PDFCCore.LOGGER_CORE.warn( "Unable to parse state data in persistence " + getGUID() );
                    PDFCCore.LOGGER_CORE.warn( ex );
                    stateResult = new CompareState();
                    try
                    {
                        saveState();
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.warn( e );
                    }
                }
            }
        }
        else
        {
            stateResult = new CompareState();
        }
        return stateResult;
    }

    /**
     * Re-reads the properties of this persistence from disk and updates
     * publicationMode and allowedUsersOrGroups if those properties are present.
     */
    void reloadPublicationMode()
    {
        // Applied only if the store reports that it reloaded; a missing share.groups keeps the
        // current set.
        boolean reloaded = propertyStore.reload();
        if( reloaded )
        {
            publicationMode = PUBLICATION_MODE.getMode( propertyStore.getProperty( "share.mode" ) );
            String groups = propertyStore.getProperty( "share.groups" );
            if( groups != null )
            {
                allowedUsersOrGroups = (Set<UserOrGroup>)new Json().fromJson( groups, UserOrGroupSet.class );
            }
        }
    }

    /**
     * Store the state in the persistence
     * 
     * @throws FileNotFoundException ...
     * @throws IOException ...
     */
    private synchronized void saveState() throws FileNotFoundException, IOException
    {
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // Called during maintenance mode.
            return;
        }
        if( compareState.getState() == State.CLOUDCOMPARE )
        {
            // Don't store the temporarily cloud state.
            return;
        }
        try (OutputStream out = rootEntry.resolve( "compare.state" ).getOutputStream())
        {
            // Always written as Bon binary; JSON is only read, for older files.
            new Bon().toBinary( compareState, out );
        }
    }

    /**
     * Checks if the current user has owner rights. Administrators can always modify a session
     *
     * @return the checked owner id, never null.
     * @throws AccessForbiddenException if the owner is no allowed to change comparison data
     */
    GUID checkWriteAccess()
    {
        // Passes for the owner and for any administrator; returns the comparison owner's ID, not
        // the caller's, so quota checks charge the owner.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( (account != null && Objects.equals( account.getID(), ownerID )) || SystemPermissionChecker.isAdministrator() )
        {
            return ownerID;
        }
        throw new AccessForbiddenException( "Cannot modify session '" + compareID + "' since the current user '"
                + ((account != null) ? account.getDisplayName() : "<none>") + "' is not the owner." );
    }

    /**
     * Creates a result model for the given result
     *
     * @param data the result data, never null
     * @return the model
     * @throws IOException on error
     */
    protected ResultModel createResultModel( ResultModelData data ) throws IOException
    {
        // create a new model
        ResultModel resModel = new ResultModel( data );
        // The model gets its own copy of the settings, a listener that saves and forwards changes,
        // and the filters stored for the comparison; the updater is kept in resultModelUpdater for
        // the ChunkListener.
        resModel.setSetting( getSettings().copy() );
        resModel.addChangeListener( new ResultModelListener() );
        this.resultModelUpdater = createUpdater( resModel );

        resultFilterManager.loadFilters( resModel );

        return resModel;
    }

    /**
     * Creates the updater for the result model. The updater can be overridden to provide a decorator
     *
     * @param model the new result model
     * @return the updater, never null
     */
    protected ResultModelUpdater createUpdater( ResultModel model ) throws IOException
    {
        // The updater caches images in the session's store map.
        ResultModelUpdater updater = new ResultModelUpdater( model );
        updater.setImageCache( getOrCreateSession().getStoreMap() );
        updater.setComparisonID( compareID );
        return updater;
    }

    /**
     * Reset the state of the class to break calculation of a comparison.
     */
    public synchronized void resetRunState()
    {
        // The preparation lock is released only if a run was active, so a second call finds both
        // fields null and releases nothing.
        boolean needsLockRelease = compareRunner != null || resultFuture != null;
        this.compareRunner = null;
        this.resultFuture = null;
        this.resultModel = null;
        this.resultModelUpdater = null;
        if( needsLockRelease )
        {
            lockManager.releasePreparation();
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Releases a pending run, discards the session's data and deletes source temp files when
        // the object is collected.
        resetRunState();
        if( pdfcSession != null )
        {
            pdfcSession.cleanUp();
            pdfcSession.getStoreMap().clearForFinalize( true );
            pdfcSession = null;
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

    /**
     * Clears the current runtime data like result model, session, ...
     */
    void clearRuntimeData()
    {
        // The session is dropped without clearing its store map; source temp files are deleted but
        // the source fields stay set.
        this.resultModel = null;
        this.resultModelUpdater = null;

        if( pdfcSession != null )
        {
            pdfcSession.cleanUp();
            pdfcSession = null;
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

    void clearTextSearch()
    {
        textSearchHandler.clear();
    }

    @Override
    public void addObserver( PersistenceObserver observer )
    {
        synchronized( observers )
        {
            // null and duplicates are ignored.
            if( observer != null && !observers.contains( observer ) )
            {
                observers.add( observer );
            }
        }
    }

    /**
     * Components that are integral part of the ComparePersistence can set internal observer. They
     * received event updates exactly as other observers, but they are *not*
     * informed about quiet events.
     */
    void setInternalObserver( PersistenceObserver observer )
    {
        synchronized( observers )
        {
            // Replaces the previous internal observer; it also sits in the normal list so it
            // receives local events.
            if( internalObserver != null )
            {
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
        synchronized( observers )
        {
            // Returns a copy.
            return new ArrayList<>( observers );
        }
    }

    public void searchText( String searchString, CompletableFuture<List<SearchResultChunk>> result )
    {
        // Runs on a pool thread with a new base session and completes the future there:
        // exceptionally if the search or loading the result fails, with an empty list when nothing
        // matched.
        ThreadPool.DEFAULT.startSubThread( () -> {
            // find matches
            List<List<TextID>> searchResult;
            try
            {
                searchResult = textSearchHandler.search( searchString );
            }
            catch( Throwable t )
            {
                PDFCCore.LOGGER_CORE.error( t );
                result.completeExceptionally( t );
                return;
            }
            List<SearchResultChunk> resultList = new ArrayList<>();
            if( searchResult.isEmpty() )
            {
                // nothing found
                result.complete( resultList );
                return;
            }

            // transform result for the front end
            ResultModel model;
            try
            {
                model = getResult();
            }
            catch( IOException e )
            {
                result.completeExceptionally( e );
                return;
            }
            int lastPage = -1;
            boolean lastFirstDoc = true;
            List<TextInfo> textInfos = null;
            // Each match is a list of word IDs; the chunk starts at the first word, spans the
            // match's word count and carries the character count of the last word. A match of 3
            // words whose last word has 5 characters gives length 3 and last width 5.
            for( List<TextID> matchList : searchResult )
            {
                TextID first = matchList.get( 0 );
                TextID last = matchList.get( matchList.size() - 1 );

                // Text infos are loaded for the page and document of the match's last word.
                if( last.getPageIndex() != lastPage || last.isFirst() != lastFirstDoc )
                {
                    // load the text of the page
                    textInfos = TextSelectionUtil.getTextInfos( model.getPage( last.getPageIndex(), last.isFirst() ) );
                }

                TextInfo lastInfo = textInfos.get( last.getWordIndex() );
                SearchResultChunk chunk = new FileSearchResultChunk( first.getPageIndex(), first.isFirst(), first.getWordIndex(),
                                                                     matchList.size(), lastInfo.getCharWidth().length );
                resultList.add( chunk );
            }

            // finish
            result.complete( resultList );
        }, new BaseRunnableSession() );

    }

    public List<SuggestedValue> getSuggestedValues( String searchString )
    {
        return textSearchHandler.getSuggestedValues( searchString );
    }

    boolean updateFromChunk( Chunk chunk ) throws IOException
    {
        // Applies a state chunk to compareState, queuedState or finalState and saves when needed;
        // returns false when the chunk only touched a transient or final state, true otherwise.
        boolean save = true;
        boolean result = true;
        // Exact class match only: ErrorData goes into finalState, which takes effect when the run
        // ends; saveState still writes compareState.
        if( chunk.getClass() == ErrorData.class )
        {
            if( finalState == null )
            {
                finalState = new CompareState();
            }
            finalState.setFromErrorData( (ErrorData)chunk );
        }
        else if( chunk.getClass() == ProgressState.class )
        {
            ProgressState progress = (ProgressState)chunk;
            switch( progress.getId() )
            {
                // CANCELING and PAUSED update the current state without saving.
                case CANCELING:
                case PAUSED:
                    save = false;
                    result = false;
                    compareState.setFromProgressState( progress );
                    break;
                // QUEUED is kept apart in queuedState so getCompareState reports it; nothing is
                // saved.
                case QUEUED:
                    if( queuedState == null )
                    {
                        queuedState = new CompareState();
                    }
                    queuedState.setFromProgressState( progress );
                    save = false;
                    result = false;
                    break;
                // CANCELED while queued only removes the queued state, without saving and
                // returning false; in both cases compareState becomes CANCELED, saved when nothing
                // was queued.
                case CANCELED:
                    if( queuedState != null )
                    {
                        // remove Queued State and remove state to prevent an unnecessary fire event
                        queuedState = null;
                        save = false;
                        result = false;
                    }
                    compareState.setFromProgressState( progress );
                    break;
                // FINISHED is held in finalState until the completion handler applies it;
                // CLOUDCOMPARE chunks are ignored.
                case FINISHED:
                    if( finalState == null )
                    {
                        finalState = new CompareState();
                    }
                    finalState.setFromProgressState( progress );
                    return false;
                case CLOUDCOMPARE:
                    return false;
                default:
                    // Any other state becomes current, ends a queued state and is saved: QUEUED
                    // followed by COMPARING shows COMPARING.
                    compareState.setFromProgressState( progress );
                    queuedState = null;
                    break;
            }
        }
        else
        {
            // Chunks that are not state chunks leave the state untouched.
            return true;
        }
        if( save )
        {
            saveState();
        }
        return result;
    }

    @Override
    public Properties getMetaData()
    {
        // The metadata store is returned as the Properties view.
        return getPropertyStore();
    }

    private final class ResultModelListener implements ResultModelChangeListener
    {
        public void modelChanged( ChangeInfo source )
        {
            // Changes during maintenance are ignored.
            if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
            {
                // Called during maintenance mode.
                return;
            }
            // Filter and settings changes are written to settings.json unless a quiet settings
            // event is being applied on this thread; SETTINGS_CHANGED is fired with the changed
            // settings either way.
            if( source.getType() == STATE_CHANGE_TYPE.FILTER_CHANGE )
            {
                if( settingsEventGuard.get() != Boolean.TRUE )
                {
                    saveSettings( source.getSource().getSettings() );
                }
                notifyEvent( EventType.SETTINGS_CHANGED, source.getChangedSettings() );
            }
            if( source.getType() == STATE_CHANGE_TYPE.VISIBILITY_CHANGE )
            {
                // Visibility updates are addressed by group index in getDifferences(true) and
                // modification index within the group: a hidden second modification of the third
                // group gives (2, 1, false).
                Map<DiffGroup, Set<Modification>> changedVisibility = source.getVisibilityChanges();
                List<DiffGroup> dataList = source.getSource().getDifferences( true );
                List<VisiblityUpdate> updates = new ArrayList<>();
                if( changedVisibility != null )
                {
                    for( int i = 0; i < dataList.size(); i++ )
                    {
                        DiffGroup group = dataList.get( i );
                        Set<Modification> changedList = changedVisibility.get( group );
                        if( changedList != null )
                        {
                            List<Modification> modList = group.getModifications();
                            for( int j = 0; j < modList.size(); j++ )
                            {
                                Modification mod = modList.get( j );
                                if( changedList.contains( mod ) )
                                {
                                    // this mod has changed its visibility
                                    updates.add( new VisiblityUpdate( i, j, mod.isVisible() ) );
                                }
                            }
                        }
                    }
                }
                // Fired even when no entries changed.
                notifyEvent( EventType.VISIBILITY_CHANGED, updates );
            }
        }

        public boolean errorOcurred( ExceptionData exceptionData, boolean stopGeneration, ERROR_SOURCE source )
        {
            // Errors reported by the model are not handled here.
            return false;
        }
    }

    private class ChunkListener implements DataGeneratorListener
    {
        /**
         * Start of the run, taken on the START chunk with value 0; used for the duration in the
         * finished event.
         */
        private long startTime;

        public void addData( Chunk chunk )
        {
            // The first chunk of a run creates the model and its updater.
            if( resultModel == null )
            {
                // create a new model
                try
                {
                    resultModel = createResultModel( new ResultModelData() );
                }
                catch( IOException ex )
                {
                    PDFCCore.LOGGER_CORE.error( ex );
                }
            }

            // get model data
            ResultModelData modelData = resultModelUpdater.getModelData();
            if( chunk.getType() == ChunkType.progress )
            {
                try
                {
                    // Progress chunks update the state first.
                    updateFromChunk( chunk );

                    // set state of the comparison (cancel by interruption is also a state change)
                    if( getCompareState().getState() == State.START && ((ProgressState)chunk).getValue() == 0 )
                    {
                        // START at 0 marks the beginning of a run: the start time is taken, an
                        // error from an earlier run removed and old model data cleared.
                        startTime = System.currentTimeMillis();
                        // if state is START and another comparison has failed, then remove the error state
                        compareState.setError( null );
                        modelData.clear();
                    }

                    // fire the current or the final state data
                    if( ((ProgressState)chunk).getId() != State.ERROR )
                    {
                        // Non-error progress is replaced by the effective state, the final state
                        // when set, so observers and the model see the state this persistence
                        // reports.
                        if( finalState != null )
                        {
                            chunk = finalState.toChunk();
                        }
                        else
                        {
                            chunk = getCompareState().toChunk();
                        }
                    }
                }
                catch( IOException ex )
                {
                    PDFCCore.LOGGER_CORE.error( ex );
                }
            }
            else if( chunk.getType() == ChunkType.error && ((ErrorData)chunk).isInterrupt() )
            {
                // end comparison by exception
                try
                {
                    // Interrupting errors are recorded in finalState.
                    updateFromChunk( chunk );
                }
                catch( IOException ex )
                {
                    PDFCCore.LOGGER_CORE.error( ex );
                }
            }

            // update model data
            if( resultModelUpdater != null )
            {
                // The model receives the chunk as possibly replaced above.
                resultModelUpdater.addData( chunk );
            }

            // call observers directly from datageneratorlistener
            switch( chunk.getType() )
            {
                // Each chunk type maps to one observer event; an unknown type throws.
                case error:
                    notifyEvent( EventType.ERROR, (ErrorData)chunk );
                    break;
                case highlight:
                    notifyEvent( EventType.HIGHLIGHT, (HighlightData)chunk );
                    break;
                case info:
                    notifyEvent( EventType.COMPARISON_INFO, (InfoData)chunk );
                    break;
                case pageAnalyzed:
                    notifyEvent( EventType.PAGE_ANALYZED, (PageReadDone)chunk );
                    break;
                case pageFiltered:
                    notifyEvent( EventType.PAGE_FILTERED, (PageFilterDone)chunk );
                    break;
                case pageParsed:
                    notifyEvent( EventType.PAGE_PARSED, (PageDataImpl)chunk );
                    break;
                case partialDiffs:
                    notifyEvent( EventType.PARTIAL_DIFFS, (PartialDiffs)chunk );
                    break;
                case progress:
                    notifyEvent( EventType.PROGRESS, (ProgressState)chunk );
                    break;
                case textInfoUpdate:
                    notifyEvent( EventType.TEXTINFO_UPDATE, (PageDataImpl)chunk );
                    break;
                default:
                    throw new IllegalStateException( "Unknown chunk type: " + chunk.getType() );
            }

            // After an interrupting error a PROGRESS with the final, or else the current, state
            // follows so observers see the run end.
            if( chunk.getType() == ChunkType.error && ((ErrorData)chunk).isInterrupt() )
            {
                // fire the final state change
                // use the original final state or use the current state if the finalState is not filled
                CompareState fireState = finalState != null ? finalState : compareState;
                notifyEvent( EventType.PROGRESS, new ProgressState( fireState.getState(), fireState.getProgress() ) );
            }
        }
    }

    /**
     * Task body for startTask that may throw checked exceptions.
     */
    private interface ThrowingTask
    {
        void execute() throws Exception;
    }

    /**
     * Accumulate the file size of the comparison and its sources.
     */
    private class SizeCounter
    {
        /**
         * Atomic so concurrent updates need no lock.
         */
        private AtomicLong totalBytes = new AtomicLong();

        /**
         * Same effect as changeBytes: both add the given signed amount.
         */
        private void addBytes( long addedTotalBytes )
        {
            totalBytes.addAndGet( addedTotalBytes );
        }

        private void changeBytes( long changeBytes )
        {
            totalBytes.addAndGet( changeBytes );
        }

        private long getTotalBytes()
        {
            return totalBytes.get();
        }
    }

    /**
     * Wrapping class of a document taken from a persistence
     */
    @JsonData
    private static class PersistencePdfSource extends PdfSource
    {
        /**
         * Set once the stored content has been copied to tempFile; later reads use that file.
         */
        private transient boolean copied;

        private transient File tempFile;

        /**
         * Only the entry's path survives serialization; readObject resolves it again.
         */
        private transient PersistenceEntry document; // NOSONAR a class can only directly be serialized if it is a class

        private transient GUID ownerID;

        private transient GUID persistenceID;

        private transient boolean first;

        /**
         * Creates a new wrapping source.
         *
         * @param name the name of the document
         * @param lastModified the last modification date
         * @param document the document in the persistence
         * @param ownerID the owner of the comparison
         * @param comparisonID the ID of the comparison
         * @param firstDocument true if it is the first document
         */
        public PersistencePdfSource( String name, long lastModified, PersistenceEntry document, GUID ownerID, GUID comparisonID,
                boolean firstDocument )
        {
            // The superclass receives the entry's path and current size.
            super( name, document.getPath(), lastModified, document.size() );
            this.document = document;
            this.ownerID = ownerID;
            this.persistenceID = comparisonID;
            this.first = firstDocument;
        }

        @Override
        public String getPath()
        {
            return document.getPath();
        }

        public long getSize()
        {
            // Size and last-modified are read from the source's meta properties, 0 when absent.
            return Long.parseLong( (String)getMetaProperties().getOrDefault( "size", "0" ) );
        }

        public long getLastModified()
        {
            return Long.parseLong( (String)getMetaProperties().getOrDefault( "lastModified", "0" ) );
        }

        public RandomAccessRead getContent() throws IOException
        {
            // Content order: the temp copy if one exists, null for a missing entry, else a random
            // access read of the decrypting entry.
            if( copied )
            {
                return readerFromTempFile();
            }
            if( !document.exists() )
            {
                return null;
            }
            try
            {
                return getCryptoDocument().getRandomAccessRead();
            }
            catch( UnsupportedOperationException ex )
            {
                // If the entry offers no random access, documents over 1,000,000 bytes are copied
                // still encrypted to a temp file and decrypted from there, smaller ones are
                // decrypted fully into memory.
                if( document.size() > 1000000 )
                {
                    try (InputStream in = document.getInputStream())
                    {
                        if( in == null )
                        {
                            return null; // NOSONAR close of temp file is done in clear
                        }
                        tempFile = File.createTempFile( "PDFC_", ".temp" );
                        try (OutputStream out = new FileOutputStream( tempFile, false ))
                        {
                            IOFunctions.copyData( in, out );
                        }
                        // The temp file takes the document's last-modified value.
                        tempFile.setLastModified( getLastModified() );
                    }
                    catch( IOException ex2 )
                    {
                        PDFCCore.LOGGER_CORE.error( ex2 );
                    }
                    // file needs to be cleaned up
                    copied = true;
                    return readerFromTempFile();
                }
                else
                {
                    // Wrap the data directly to RandomAccessRead
                    return RandomAccessRead.wrap( getCryptoDocument().getBytes() );
                }
            }
        }

        private PersistenceEntry getCryptoDocument()
        {
            // Uses the same owner password and per-document key as storeDocument, which is what
            // lets stored documents be decrypted.
            byte[] compareIDBytes = documentKey();
            return document.getCryptoInstance( ownerID.toString().toCharArray(), compareIDBytes );
        }

        private byte[] documentKey()
        {
            // Builds a new byte array on each call, since reverseBytes works in place.
            byte[] key = persistenceID.toString().getBytes();
            return first ? key : reverseBytes( key );
        }

        private RandomAccessRead readerFromTempFile() throws IOException, FileNotFoundException
        {

            // Reads the encryption header from the start of the temp copy. If encrypted, an offset
            // reader skips the header and the rest is decrypted with the document's keys;
            // otherwise the raw file is returned. A crypto failure closes the reader and becomes
            // an IOException.
            EncryptionData encryptionData = null;
            try (InputStream b = new FileInputStream( tempFile ))
            {
                encryptionData = EncryptionData.get( b );
            }

            RandomAccessRead result = new FileRandomAccessRead( tempFile );
            if( encryptionData != null && encryptionData.isEncrypted() )
            {
                result = new OffsetRandomAccessRead( result, encryptionData.getHeaderSize() );
                try
                {
                    result = Crypto.create( ownerID.toString().toCharArray(),
                                            documentKey(),
                                            encryptionData )
                            .getDecryptRA( result );
                }
                catch( GeneralSecurityException ex )
                {
                    result.close();
                    throw new IOException( ex );
                }
            }
            return result;
        }

        private void writeObject( ObjectOutputStream out )
                throws IOException
        {
            // All other fields are transient; only the path follows the default data.
            out.defaultWriteObject();
            out.writeObject( document.getPath() );
        }

        private void readObject( ObjectInputStream in )
                throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            String path = (String)in.readObject();
            // Resolves the entry again in the current persistence.
            document = Persistence.getInstance().resolve( path );
        }

        public void cleanUp()
        {
            // Deletes the temp copy if one was made.
            if( tempFile != null )
            {
                tempFile.delete();
            }
        }
    }

    /**
     * RandomAccessRead that adds an offset to every access.
     */
    private static class OffsetRandomAccessRead extends com.inet.persistence.RandomAccessRead
    {

        /**
         * Reader positioned after a header of offset bytes.
         */
        private RandomAccessRead wrapped;

        private long offset;

        /**
         * new instance
         * 
         * @param wrapped the read to wrap.
         * @param offset to add to each position in wrapped
         */
        public OffsetRandomAccessRead( RandomAccessRead wrapped, long offset )
        {
            this.wrapped = wrapped;
            this.offset = offset;
            try
            {
                // Reading starts right after the header; an IOException is handed to
                // ErrorCode.throwAny.
                wrapped.seek( offset );
            }
            catch( IOException ex )
            {
                ErrorCode.throwAny( ex );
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
            // Length without the header: 1,048 bytes with a 48-byte header give 1,000.
            return wrapped.length() - offset;
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            // Reads pass through unchanged, as the wrapped position already includes the offset.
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
            if( pos < 0 )
            {
                throw new IOException( "Negative seek offset" );
            }
            // Positions are shifted by the offset: seek(0) moves the wrapped reader to byte 48 in
            // the example above.
            wrapped.seek( pos + offset );
        }

    }

    /**
     * File output stream that counts for the size of a comparison
     */
    private class SizeTrackingFileOutputStream extends FileOutputStream
    {
        private File file;

        /**
         * The size is reported only on the first close.
         */
        private boolean needsSizeCheck = true;

        /**
         * File length before the stream opened; with append false the file is truncated on
         * opening.
         */
        private long initialLength = 0L;

        /**
         * Initialize FileOutputStream. Will set size to 0 bytes if not appending!
         *
         * @param file the file to write
         * @param append true to append to the file
         * @throws FileNotFoundException if the file cannot be opened
         */
        public SizeTrackingFileOutputStream( File file, boolean append ) throws FileNotFoundException
        {
            // file.length() is evaluated as an argument before the super constructor opens and
            // truncates the file, so the old length is recorded.
            this( file, append, file.length() );
        }

        private SizeTrackingFileOutputStream( File file, boolean append, long initLength ) throws FileNotFoundException
        {
            super( file, append );
            this.file = file;
            initialLength = initLength;
        }

        @Override
        public void close() throws IOException
        {
            super.close();
            if( needsSizeCheck )
            {
                // update of size only once per stream
                needsSizeCheck = false;
                long newSize = file.length();
                if( newSize != initialLength )
                {
                    // Adds the change in length: a new temp file grown from 0 to 5 MB adds 5 MB,
                    // while a 2 MB file rewritten with 1 MB subtracts 1 MB.
                    sizeCounter.changeBytes( newSize - initialLength );
                }
            }
        }
    }

    /**
     * fromJson target for share.groups in the constructor and in reloadPublicationMode.
     */
    static class UserOrGroupSet extends HashSet<UserOrGroup>
    {
        // concrete set type for the JSON deserialization
    }
}
