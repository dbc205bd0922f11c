/*
 * Assembles the first full snapshot of a comparison and sends it to a frontend websocket, and also
 * sends one-word status events for the failure outcomes. The constructor resolves the client
 * locale from the websocket or HTTP session and stores it as the thread locale. sendInitialData
 * gathers view options, documents, progress, settings, pages, profiles, quota and colour settings
 * into one InitialData object. It does this in two sections locked on the pusher's pending events
 * and starts the pusher's buffering between them. A finally block flushes that buffer. Static
 * helpers build the adjusted metadata and the profile list.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.drive.api.DrivePermission;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.events.data.InitialData;
import com.inet.pdfc.webgui.server.events.data.OwnerData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageRangeData;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.model.ComparisonLoader;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Sends all required information for the ui when first connected
 *
 */
public class InitialDataSender {
    /**
     * The comparison to describe. It may be null, and then only the status senders can be used,
     * because sendInitialData rejects a null persistence.
     */
    private ComparePersistence persistence;

    private WebsocketConnection connection;

    /**
     * Client locale resolved in the constructor. It stays null when a websocket session exists but
     * stores no locale.
     */
    private Locale locale;

    /**
     * Create the sender for sending first data of a comparison to the ui
     *
     * @param persistence the persistence of the comparison
     * @param connection  the websocket connection to send to
     */
    public InitialDataSender( ComparePersistence persistence, WebsocketConnection connection ) {
        this.persistence = persistence;
        this.connection = connection;
        // Lookup order: websocket session user properties, then the HTTP session attribute, then
        // the current thread locale. A session without a stored locale leaves locale null and the
        // thread locale unchanged, because the later branches are not tried.
        if( connection != null && connection.getSession() != null ) {
            this.locale = (Locale)connection.getSession().getUserProperties().get( Locale.class.getName() );
            if( locale != null ) {
                // Setting the thread locale means later code on this thread that reads
                // ClientLocale uses the client's language.
                ClientLocale.setThreadLocale( locale );
            }
        } else if( connection != null && connection.getHttpSession() != null ) {
            this.locale = (Locale)connection.getHttpSession().getAttribute( Locale.class.getName() );
            if( locale != null ) {
                ClientLocale.setThreadLocale( locale );
            }
        } else {
            this.locale = ClientLocale.getThreadLocale();
        }
    }

    /**
     * Sends a forbidden status event
     *
     * @throws IOException if send failed
     */
    public void sendForbidden() throws IOException {
        // Each status event carries "true" or "false", telling whether the current user holds the
        // own-comparisons permission.
        connection.sendEvent( "forbidden",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * Sends a not found status event
     *
     * @throws IOException if send failed
     */
    public void sendNotFound() throws IOException {
        connection.sendEvent( "notfound",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * Sends that the user has not the permissions to see the owner
     *
     * @throws IOException if send failed
     */
    public void sendNoOwnerPermission() throws IOException {
        connection.sendEvent( "noownerpermission",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * Sends that the quota is exceeded
     *
     * @throws IOException if send failed
     */
    public void sendQuotaExceeded() throws IOException {
        connection.sendEvent( "quotaexceeded",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * Sends all the required changeable data to the frontend
     *
     * @param pusher to inform when data can be pushed
     * @throws IllegalArgumentException if the persistence is null
     * @throws IOException              if send failed
     */
    public void sendInitialData( ComparisonEventPusher pusher ) throws IllegalArgumentException, IOException {
        // This check comes before the try block, so a null persistence throws without locking,
        // buffering or flushing.
        if( persistence == null ) {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }

        ProfilePersistenceManager profilePManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        UserPersistenceManager userPManager = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
        try {
            ViewOptionsData viewOptions = new ViewOptionsData();
            final UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            // A logged-in user is required because the owner check, the profiles and the quota all
            // use this user's ID.
            if( currentUser == null ) {
                throw new IllegalStateException( "A logged in user is required to send the initial data to" );
            }
            GUID currentUserID = currentUser.getID();
            String viewOptionsValue = currentUser.getValue( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS );

            // Get the view options of the user
            try {
                // A missing or unparseable stored value keeps the default ViewOptionsData; parse
                // errors are only logged.
                if( viewOptionsValue != null ) {
                    viewOptions = new Json().fromJson( viewOptionsValue, ViewOptionsData.class );
                }
            } catch( JsonException e ) {
                PDFCWebGuiServerPlugin.LOGGER.error( e );
            }
            ResultModel result = persistence.getResult();
            int pageCount1 = 0;
            int pageCount2 = 0;
            int maxAdaptations = UserLimits.getDiffLimit();
            // The page counts are read and the diff limit is adjusted under the pending-event
            // lock, and only then is buffering started. Pages listed later therefore match the
            // counts taken here.
            synchronized( pusher.getPendingEvents() ) {
                if( result != null ) {
                    pageCount1 = result.getPageCount( true );
                    pageCount2 = result.getPageCount( false );
                    GUID persistenceOwnerID = persistence.getOwnerID();
                    // if the user is the owner of the comparison, synchronize the diff limit of the result settings
                    if( currentUserID.equals( persistenceOwnerID ) ) {
                        Settings settings = result.getSettings();
                        Object compareLimit = settings.getSetting( ResultModelUpdater.DIFF_LIMIT.name() );
                        if( (compareLimit == null && maxAdaptations >= 0 ) || (compareLimit instanceof Number && maxAdaptations != ((Number)compareLimit).intValue()) ) {
                            settings.setSetting( maxAdaptations, ResultModelUpdater.DIFF_LIMIT.name() );
                            // The write is done while holding the result's own monitor, so it does
                            // not interleave with other code that synchronises on the same result.
                            synchronized( result ) {
                                result.setSetting( settings );
                            }
                        }
                    }
                }
                pusher.startBuffering(); // now the next data can be pushed
            }

            ComparisonLoader.ComparisonRecord comparisonRecord = new ComparisonLoader().createComparison( persistence );
            InitialData initialData = new InitialData( persistence.getGUID() );
            initialData.setViewers( persistence.getViewers() ); // add viewers list

            Properties metaData = buildMetaData( persistence );
            initialData.setMetaData( metaData );

            initialData.setPublishing( persistence.getPublicationMode() );
            initialData.setPublishingLabel( comparisonRecord.describePublication( locale ) );
            PageRangeData pageRangeData = new PageRangeData( persistence );
            initialData.setPageRangeData( pageRangeData );
            GUID ownerID = persistence.getOwnerID();
            OwnerData ownerData = new OwnerData( ownerID, ownerID.equals( currentUserID ) );
            initialData.setOwner( ownerData );

            // Document data is read inside a UserAccountScope for the owner's account rather than
            // the viewer's. On any Throwable, a placeholder named "unknown_first" with the current
            // time is used, so the snapshot always has a first document.
            try( UserAccountScope uas = UserAccountScope.create( ownerID ) ) {
                DocumentData firstDocument = ComparisonEventSender.createDocumentData( true, persistence );
                initialData.setFirstDocument( firstDocument );
            } catch( Throwable t ) {
                PDFCCore.LOGGER_CORE.debug( t ); // for debugging only
                DocumentData unknownFirstDocument = new DocumentData( true, false, 0, "unknown_first", System.currentTimeMillis(),
                                                                      System.currentTimeMillis(), 0, false, System.currentTimeMillis() );
                initialData.setFirstDocument( unknownFirstDocument );
            }

            try( UserAccountScope uas = UserAccountScope.create( ownerID ) ) {
                DocumentData secondDocument = ComparisonEventSender.createDocumentData( false, persistence );
                initialData.setSecondDocument( secondDocument );
            } catch( Throwable t ) {
                PDFCCore.LOGGER_CORE.debug( t ); // for debugging only
                DocumentData unknownSecondDocument = new DocumentData( false, false, 0, "unknown_second", System.currentTimeMillis(),
                                                                       System.currentTimeMillis(), 0, false, System.currentTimeMillis() );
                initialData.setSecondDocument( unknownSecondDocument );
            }

            ArrayList<Page> firstPages = new ArrayList<>();
            ArrayList<Page> secondPages = new ArrayList<>();
            CompareState state = persistence.getCompareState();
            // The stored progress value is cast to int, which drops any fraction.
            Progress progress = new Progress( state.getState(), (int)state.getProgress(), state.getStartTime() );
            initialData.setProgress( progress );
            initialData.setTotalSize( new TotalSize( persistence.getTotalSize() ) );
            DefaultSetting effectiveSettings;
            // With a result, its settings are used, so the colours and toggles shown match the
            // run. Without one, a copy of the owner's user settings is used.
            if( result != null ) {
                effectiveSettings = (DefaultSetting)result.getSettings(); // get the settings of the result
            } else {
                effectiveSettings = (DefaultSetting)new UserSettingsImpl( ownerID ).copy(); // get the settings of the owner
            }
            Properties models = new Properties();
            Properties rawSettings = SettingsControl.getRawSettings( effectiveSettings );
            models.putAll( rawSettings );
            Boolean autoRestart = currentUser.getValue( PDFCWebGuiServerPlugin.USERFIELD_AUTO_RESTART );
            // The current user's auto-restart flag is added to the raw settings under its
            // user-field key.
            models.setProperty( PDFCWebGuiServerPlugin.USERFIELD_AUTO_RESTART.getKey(), autoRestart.toString() );
            initialData.setSettings( models );

            if( state.getError() != null ) {
                initialData.setError( state.getError().getMessage() );
            }
            // In the second locked section, the page lists, page diffs and the "initialdata" send
            // all happen while the pending-event lock is held. No other code synchronising on the
            // same pending events can run in between.
            synchronized( pusher.getPendingEvents() ) {
                if( result != null ) {
                    DefaultProfile profile = persistence.getProfile();
                    // Each result page index is mapped back to its page number in the original
                    // document through the profile's page range. Pages that the collapse model
                    // reports as not real are flagged.
                    MultiEnumerationProgress.PageMapper firstPageMapper = new MultiEnumerationProgress.PageMapper( FilterUtils.getPageRange( profile, true ) );
                    MultiEnumerationProgress.PageMapper secondPageMapper = new MultiEnumerationProgress.PageMapper( FilterUtils.getPageRange( profile, false ) );
                    for( int i = 0; i < pageCount1; i++ ) {
                        ResultPage resultPage = result.getPage( i, true );
                        Page page = new Page( true, i, firstPageMapper.mappedToOriginal( i ), resultPage.getWidth(),
                                              resultPage.getHeight(), resultPage.getPageOffset(),
                                              !CollapsePagesModelData.isRealPage( resultPage ) );
                        firstPages.add( page );
                    }
                    for( int i = 0; i < pageCount2; i++ ) {
                        ResultPage resultPage = result.getPage( i, false );
                        Page page = new Page( false, i, secondPageMapper.mappedToOriginal( i ), resultPage.getWidth(),
                                              resultPage.getHeight(), resultPage.getPageOffset(),
                                              !CollapsePagesModelData.isRealPage( resultPage ) );
                        secondPages.add( page );
                    }
                    // the differences of the pages known so far
                    initialData.setPageDiffs( pusher.computePageDiffs( result ) );
                }

                initialData.setFirstPages( firstPages );
                initialData.setSecondPages( secondPages );

                initialData.setViewOptions( viewOptions );
                initialData.setSupportedExtensions( DocumentReader.getInstance().getSupportedFileExtensions() );
                // The configuration, publish and own-comparisons permissions are added on every
                // call. The drive permission is added only when its plugin is loaded, and any
                // failure there is ignored so it cannot stop the snapshot.
                final Permission configurationPermission = Permission.valueOf( "configuration" );
                initialData.addPermission( configurationPermission );
                initialData.addPermission( PDFCServerPlugin.PERMISSION_PUBLISH );
                initialData.addPermission( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );
                if( ServerPluginManager.getInstance().isPluginLoaded( "drive" ) ) {
                    try {
                        // add drive permission
                        addDrivePermission( initialData );
                    } catch( Throwable t ) { /* ignore */ }
                }
                ArrayList<CompareProfile> profiles = buildCompareProfiles( profilePManager, currentUser.getID(),
                                                                           SystemPermissionChecker.checkAccess(
                                                                                   configurationPermission ),
                                                                           locale );
                initialData.setCompareProfiles( profiles );
                // The configuration ID comes from the metadata key "configuration.guid"; a missing
                // or empty value is sent as null.
                String configurationID = null;
                if( metaData != null ) {
                    String metaGUID = metaData.getProperty( "configuration.guid" );
                    if( metaGUID != null && !metaGUID.isEmpty() ) {
                        configurationID = metaGUID;
                    }
                }
                initialData.setConfigurationid( configurationID );
                initialData.setConfigurationDefined( persistence.getProfile() != null );
                UserContingent uc = userPManager.getUserContingent( currentUserID );
                Contingent contingent = buildContingent( uc );
                initialData.setContingent( contingent );

                // visibility settings of the modification types and the outline marker
                ArrayList<VisibilitySetting> visibilitySettings = new ArrayList<>();
                DefaultSetting defaultSettings = new DefaultSetting();
                // There is one entry per visible difference group, with colours as lowercase hex:
                // RGB 255,0,0 gives "#ff0000". A null default colour is sent as null.
                for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() ) {
                    String toolTip = Msg.getMsg( "Settings." + type.getTranslationKey() + ".tooltip" );
                    Color currentColor = effectiveSettings.getColor( type );
                    Color defaultColor = defaultSettings.getColor( type );
                    String colorString = String.format( "#%02x%02x%02x", currentColor.getRed(), currentColor.getGreen(),
                                                        currentColor.getBlue() );
                    String defaultColorString =
                            defaultColor == null ? null : String.format( "#%02x%02x%02x", defaultColor.getRed(),
                                                                         defaultColor.getGreen(), defaultColor.getBlue() );
                    boolean enabled = effectiveSettings.isEnabled( type );
                    boolean enabledDefault = defaultSettings.isEnabled( type );

                    visibilitySettings.add(
                            new VisibilitySetting( type.name(), type.getTyp(), type.getLocalizedName(), toolTip,
                                                   colorString, defaultColorString, enabled, enabledDefault ) );
                }

                // The outline marker is appended last. It uses the AddedOrRemoved marker colours
                // and takes its on/off state from the ALLOUTLINEMARKER option.
                Color currentMarkColor = effectiveSettings.getMarkerColor(DiffGroup.GroupType.AddedOrRemoved);
                Color defaultMarkColor = defaultSettings.getMarkerColor(DiffGroup.GroupType.AddedOrRemoved);
                String colorString = String.format( "#%02x%02x%02x", currentMarkColor.getRed(),
                                                    currentMarkColor.getGreen(), currentMarkColor.getBlue() );
                String defaultColorString = String.format( "#%02x%02x%02x", defaultMarkColor.getRed(),
                                                           defaultMarkColor.getGreen(), defaultMarkColor.getBlue() );
                boolean markerEnabled = effectiveSettings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER );
                boolean markerEnabledDefault = defaultSettings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER );
                visibilitySettings.add( new VisibilitySetting( Settings.METAOPTION.ALLOUTLINEMARKER.name(),
                                                               Settings.METAOPTION.ALLOUTLINEMARKER.getTyp(),
                                                               Msg.getMsg(
                                                                       "Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() ),
                                                               Msg.getMsg( "Settings." +
                                                                           Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() +
                                                                           ".tooltip" ), colorString,
                                                               defaultColorString, markerEnabled, markerEnabledDefault ) );
                initialData.setDifferenceVisibilities( visibilitySettings );

                connection.sendEvent( "initialdata", initialData );
                // Page annotations are sent straight after the snapshot only when the pusher has
                // no diff groups pending. Both sides are called for every index up to the larger
                // of the two page counts.
                if( !pusher.hasPendingDiffGroups() && result != null) {
                    ComparisonEventSender sender = new ComparisonEventSender( persistence, connection.getPollingID() );
                    int maxPageCount = Math.max( result.getPageCount( true ), result.getPageCount( false ) );
                    for( int i = 0; i < maxPageCount; i++ ) {
                        // send the annotations for all existing single pages
                        sender.sendPageAnnotations( i, true, result );
                        sender.sendPageAnnotations( i, false, result );
                    }
                }
                // The connection is registered with the notifier under the comparison GUID as the
                // last step inside the lock.
                ComparisonNotifier.connect( connection, persistence.getGUID() );
            }
        } finally {
            // This runs on every exit from the try block, including exceptions thrown before
            // buffering was started.
            pusher.flushBuffer(); // send pending data
        }
    }

    private void addDrivePermission( final InitialData initialData ) {
        initialData.addPermission( DrivePermission.DRIVE_PERMISSION );
    }

    /**
     * Build the meta data from the persistence, with the modified value adjusted by the page ranges of the profile
     *
     * @param persistence to read meta data
     * @return the metadata
     * @throws IOException if access failed
     */
    static Properties buildMetaData( ComparePersistence persistence ) throws IOException {
        // Returns the persistence's metadata unchanged unless either page range is non-trivial. In
        // that case it returns a copy whose "modified" value is shifted by hashes of the ranges,
        // so a different range yields a different value.
        Properties metaData = persistence.getMetaData();

        List<Pair<Integer>> firstPageRange = FilterUtils.getPageRange( persistence.getProfile(), true );
        List<Pair<Integer>> secondPageRange = FilterUtils.getPageRange( persistence.getProfile(), false );

        // calculate a new modified value if non-trivial page ranges are set
        if( !isTrivialPageRange( firstPageRange ) || !isTrivialPageRange( secondPageRange ) ) {
            String modifiedStr = metaData.getProperty( "modified" );
            long modified = 0;
            if( modifiedStr != null ) {
                try {
                    // A missing or non-numeric "modified" value starts from 0.
                    modified = Long.parseLong( modifiedStr );
                } catch( Exception e ) {
                    // ignore
                }
            }

            if( !isTrivialPageRange( firstPageRange ) ) {
                // Example: a stored modified value of 1000 and a first range (2,5) join to "2_5",
                // whose String hash is 51048, giving 52048. The second range's hash is shifted
                // left by 16 bits before it is added, so the same range adds a different amount on
                // each side.
                modified += firstPageRange.stream()
                                          .map( p -> p.get( true ) + "_" + p.get( false ) )
                                          .collect( Collectors.joining() )
                                          .hashCode();
            }
            if( !isTrivialPageRange( secondPageRange ) ) {
                modified += (long)( secondPageRange.stream()
                                             .map( p -> p.get( true ) + "_" + p.get( false ) )
                                             .collect( Collectors.joining() )
                                             .hashCode() ) << 16;
            }
            // The new value is written to a new Properties object filled from the original, which
            // leaves the object returned by getMetaData unchanged.
            Properties newMetaData = new Properties();
            newMetaData.putAll( metaData );
            metaData = newMetaData;
            metaData.setProperty( "modified", Long.toString( modified ) );
        }
        return metaData;
    }
    
    /**
     * A null or empty list, or exactly one pair that starts at 0 and has a negative end, counts as
     * trivial. For example, [(0,-1)] is trivial, while [(0,4)] and any list of two pairs are not.
     */
    private static boolean isTrivialPageRange(List<Pair<Integer>> pageRange) {
        if(pageRange == null || pageRange.isEmpty()) {
            return true;
        }
        if(pageRange.size() != 1) {
            return false;
        }
        
        Pair<Integer> range = pageRange.get( 0 );
        return range.get( true ) == 0 && range.get( false ) < 0;        
    }

    /**
     * Creates the compare profiles depending on the current users permissions and the
     * profile persistence
     * 
     * @param ppManager the profile persistence manager to read profiles
     * @param currentUserID the user id
     * @param configurationPermission flag if this user has the configuration permission
     * @param locale the locale of the current user
     * @return new compare profiles for the current user
     * @throws IOException when the profile data could not be read
     */
    public static ArrayList<CompareProfile> buildCompareProfiles( ProfilePersistenceManager ppManager,
                                                                  GUID currentUserID, boolean configurationPermission, Locale locale )
                                                                                                                                      throws IOException {
        ArrayList<CompareProfile> profiles = new ArrayList<>( );
        // Produces one CompareProfile for each profile the manager returns for the user, in the
        // manager's order. The permission flag and locale are passed to every conversion.
        List<ProfilePersistence> pps = ppManager.getAllProfiles( currentUserID );
        for( ProfilePersistence p : pps ) {
            CompareProfile profile = CompareProfile.convert( p, configurationPermission, locale );
            profiles.add( profile );
        }
        return profiles;
    }

    /**
     * Used amounts come from the user's contingent, and limits come from ContingentManager for
     * that user's ID. For pages only the limit is reported.
     */
    private Contingent buildContingent( UserContingent uc ) {
        ContingentManager cManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        long hdd = uc.getUsedHardDiskSpace( );
        long hddMax = cManager.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, uc.getUserID() );
        long comparisons = uc.getUsedComparison( );
        long comparisonsMax = cManager.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, uc.getUserID() );
        long pages = cManager.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, uc.getUserID() );
        return new Contingent( hdd, hddMax, comparisons, comparisonsMax, pages );
    }
}
