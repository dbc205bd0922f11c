/*
 * Builds events about one comparison and sends them to a web client over a websocket connection:
 * short status events, the full initial data snapshot, and later batches of diff groups. The
 * constructor fixes the client locale once, from the websocket session, else the HTTP session,
 * else the current thread. sendInitialData reads the comparison result under the polling
 * observer's queue lock and switches that observer to queueing. It then assembles and sends the
 * InitialData, sends the remaining diff group sequences, and tells the observer how many diffs of
 * its snapshot are already covered. In every case it ends by flushing the observer's pending
 * events.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.Settings.METAOPTION;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.server.persistence.ContingentManager.QUOTA_TYPE;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.events.data.InitialData;
import com.inet.pdfc.webgui.server.events.data.OwnerData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * Class to send all event to the client
 */
public class CompareEventSender
{

    /**
     * Comparison whose data is sent. It may be null: then createDocumentData and sendInitialData
     * throw IllegalArgumentException, while the four status events never read it.
     */
    private ComparePersistence persistence;

    /**
     * Target of every event. The constructor accepts null, but every send method dereferences it
     * without a check.
     */
    private WebsocketConnection connection;

    /**
     * Client locale, resolved once in the constructor and passed to createCompareProfiles for
     * localized profile names and descriptions. It stays null when the session that is consulted
     * holds no locale entry.
     */
    private Locale locale;

    /**
     * Only the first available source is consulted. If a websocket session exists, the HTTP
     * session is not checked, even when the websocket session has no locale. A found locale is
     * also set as the thread locale, so later code on this thread that reads ClientLocale sees the
     * client's locale.
     */
    public CompareEventSender( ComparePersistence persistence, WebsocketConnection connection )
    {
        this.persistence = persistence;
        this.connection = connection;

        // get locale from connection session user locale
        if( connection != null && connection.getSession() != null )
        {
            locale = (Locale)connection.getSession().getUserProperties().get( Locale.class.getName() );
            if( locale != null )
            {
                ClientLocale.setThreadLocale( locale );
            }
        }
        else if( connection != null && connection.getHttpSession() != null )
        {
            locale = (Locale)connection.getHttpSession().getAttribute( Locale.class.getName() );
            if( locale != null )
            {
                ClientLocale.setThreadLocale( locale );
            }
        }
        else
        {
            // Without a connection or session, the locale already set on the current thread is
            // adopted, and the thread locale is left unchanged.
            locale = ClientLocale.getThreadLocale();
        }
    }

    /**
     * Notifies the client that he/she is not allowed to see this comparison
     * 
     * @throws IOException send error
     */
    public void sendForbidden() throws IOException
    {
        // The payload is "true" or "false": whether the current user holds the permission to own
        // comparisons. The other three status events send the same flag under their own event
        // names.
        connection.sendEvent( "forbidden",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * sends that the comparison is not found
     * 
     * @throws IOException send error
     */
    public void sendNotFound() throws IOException
    {
        // Same payload as sendForbidden, under the event name "notfound".
        connection.sendEvent( "notfound",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * Sent to the client when he is not allowed to create comparisons
     * 
     * @throws IOException send error
     */
    public void sendNoOwnerPermission() throws IOException
    {
        connection.sendEvent( "noownerpermission",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * Sent to the client when he is not allowed to create another comparisons, since his quota was exceeded
     * 
     * @throws IOException send error
     */
    public void sendQuotaExceeded() throws IOException
    {
        connection.sendEvent( "quotaexceeded",
                              Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
    }

    /**
     * creates a document data instance with all document related data like size, name, date
     * 
     * @param first true- first document; false- second document
     * @param document the pdf document data
     * @return the document data instance
     * @throws IOException error reading the pdf source
     * @throws IllegalArgumentException if the persistence is null
     */
    public DocumentData createDocumentData( boolean first, PdfSource document ) throws IOException, IllegalArgumentException
    {
        // Checked before any read, so a sender created without persistence can only send status
        // events.
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }

        DocumentData firstDocumentData;
        // An explicitly passed document takes precedence over the one stored in the persistence
        // for that side.
        PdfSource doc = document != null ? document : persistence.getDocument( first );
        if( doc != null )
        {
            // Both values keep their defaults, 0 and false, when the metadata or its keys are
            // absent. A non-numeric "modified" value makes Long.parseLong throw
            // NumberFormatException.
            long modified = 0;
            boolean passwordRequired = false;
            Properties metaData = persistence.getMetaData();
            if( metaData != null )
            {
                String modifiedStr = metaData.getProperty( "modified" );
                if( modifiedStr != null )
                {
                    modified = Long.parseLong( modifiedStr );
                }
                // Each side has its own flag, for example "second.passwordrequired" when first is
                // false.
                String key = first ? "first.passwordrequired" : "second.passwordrequired";
                String password = metaData.getProperty( key );
                if( password != null )
                {
                    passwordRequired = Boolean.parseBoolean( password );
                }
            }

            // A stored password cancels the flag. For example, metadata says
            // "first.passwordrequired=true" and hasPassword(true) returns true, so the flag
            // becomes false.
            if( passwordRequired && persistence.hasPassword( first ) )
            {
                passwordRequired = false;
            }

            // Despite the variable name, this holds the data for whichever side first selects.
            firstDocumentData = new DocumentData( first, persistence.hasPreviewImage( first ), modified, doc.getName(),
                                                  doc.getLastModified(), doc.getSize(), passwordRequired );
        }
        else
        {
            // With no document, a placeholder keeps only the side flag: no preview, null name, and
            // zero dates and sizes.
            firstDocumentData = new DocumentData( first, false, 0, null, 0, 0, false );
        }
        return firstDocumentData;
    }

    /**
     * send the inital data of the comparison
     * 
     * @param observer the polling observer which should listen for new updates
     * @throws IllegalArgumentException if the persistence is null
     * @throws IOException if reading the document failed
     */
    public void sendInitialData( ComparePollingObserver observer ) throws IllegalArgumentException, IOException
    {
        // Checked before the plugin managers are looked up or the try block starts, so this
        // exception skips the final flush.
        if( persistence == null )
        {
            throw new IllegalArgumentException( "Persistence must not be null" );
        }
        ProfilePersistenceManager profilePeristence = ServerPluginManager.getInstance()
                                                                         .getSingleInstance( ProfilePersistenceManager.class );
        // Looked up here but used only near the end, to read the current user's contingent.
        UserPersistenceManager userPersistence = ServerPluginManager.getInstance()
                                                                    .getSingleInstance( UserPersistenceManager.class );
        try
        {
            ViewOptionsData viewOptions = new ViewOptionsData();

            // get user
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            // Thrown inside the try block, so the finally clause still flushes the observer's
            // pending events.
            if( user == null )
            {
                throw new IllegalStateException( "A logged in user is required to send the initial data to" );
            }
            GUID currentuserID = user.getID();
            // The view options are stored as a JSON string in a user field. When the field is
            // absent or unparseable, the default ViewOptionsData built above is kept.
            String viewOptionsString = (String)user.getValue( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS );
            try
            {
                if( viewOptionsString != null )
                {
                    viewOptions = new Json().fromJson( viewOptionsString, ViewOptionsData.class );
                }
            }
            catch( JsonException e )
            {
                // log the exception, keep default settings
                PDFCWebGuiServerPlugin.LOGGER.error( e );
            }

            // Null when no result exists yet. In that case no pages, layers or diffs are produced,
            // and the page lists stay empty.
            ResultModel compareResult = persistence.getResult();
            int diffLimit = DiffLimitProvider.getDiffLimit();
            int pages1 = 0;
            int pages2 = 0;
            List<DiffGroup> diffsGroups;

            // In order to for a new polling observer that starts after this method, the diffs in this method need
            // to be skipped.
            // Therefore the following lines are synchronized on the queue of the observer
            synchronized( observer.getQueue() )
            {
                if( compareResult != null )
                {
                    // Page counts are read under the lock, so the page loops below use the same
                    // snapshot as the diff list.
                    pages1 = compareResult.getPageCount( true );
                    pages2 = compareResult.getPageCount( false );
                    // set diff limit for owner
                    if( currentuserID.equals( persistence.getOwnerID() ) )
                    {
                        Settings settings = compareResult.getSettings();
                        Object currentDiffLimit = settings.getSetting( ResultModelUpdater.DIFF_LIMIT.name() );
                        if( (currentDiffLimit == null && diffLimit >= 0)
                            || (currentDiffLimit instanceof Number && diffLimit != ((Number)currentDiffLimit).intValue()) )
                        {
                            settings.setSetting( diffLimit, ResultModelUpdater.DIFF_LIMIT.name() );
                            // lock the compare result so that no other operation is overwritten
                            synchronized( compareResult )
                            {
                                // Written under the result's own monitor, separate from the queue
                                // lock held here.
                                compareResult.setSetting( settings );
                            }
                        }
                    }
                    // This snapshot feeds the layers and diff groups below. Its size later becomes
                    // the observer's diff offset.
                    diffsGroups = compareResult.getDifferences( true );
                }
                else
                {
                    diffsGroups = new ArrayList<>();
                }
                // Called inside the same lock as the snapshot, so no update through the observer's
                // queue can fall between reading the diffs and starting to queue.
                observer.startQueueing();
            }

            InitialData initialData = new InitialData( persistence.getGUID() );
            initialData.setViewers( persistence.getViewers() );

            Properties metaData = persistence.getMetaData();
            initialData.setMetaData( metaData );
            initialData.setPublished( persistence.isPublic() );

            GUID ownerID = persistence.getOwnerID();

            // The owner flag is true only when the logged-in user is the comparison's owner.
            initialData.setOwner( new OwnerData( ownerID, ownerID.equals( currentuserID ) ) );

            PdfSource document = persistence.getDocument( true );
            if( document != null )
            {
                // The document is passed explicitly, so createDocumentData does not read it from
                // the persistence again.
                initialData.setFirstDocument( createDocumentData( true, document ) );
            }
            document = persistence.getDocument( false );
            if( document != null )
            {
                initialData.setSecondDocument( createDocumentData( false, document ) );
            }

            final List<Page> firstPages = new ArrayList<Page>();
            final List<Page> secondPages = new ArrayList<Page>();

            CompareState state = persistence.getCompareState();
            // The stored progress is narrowed to int for the client.
            initialData.setProgress( new Progress( state.getState(), (int)state.getProgress() ) );
            initialData.setTotalSize( new TotalSize( persistence.getTotalSize() ) );

            DefaultSetting settings;
            if( compareResult != null )
            {
                // The result's settings already include any diff limit updated above.
                settings = (DefaultSetting)compareResult.getSettings();
            }
            else
            {
                // without a result use a copy of the owner's user settings
                settings = (DefaultSetting)new UserSettingsImpl( ownerID ).copy();
            }
            // Also used below for the colors and enabled states of the visibility list.
            initialData.setSettings( SettingsControl.getRawSettings( settings ) );

            if( state.getError() != null )
            {
                // Only the error's message text is sent, not the exception.
                initialData.setError( state.getError().getMessage() );
            }

            // Stays empty when there is no result and is then not sent at all.
            ArrayList<ScrollWindow> scrollWindows = new ArrayList<>();
            final List<List<com.inet.pdfc.webgui.server.events.data.DiffGroup>> diffsGroupSequences = new ArrayList<>();

            // This needs to be synchronized in order to guarantee diff groups are not send twice,
            // else diff groups could be added to the queue of the observer and in this thread.
            // Thereby the diff groups will be send to the client twice.
            synchronized( observer.getQueue() )
            {
                if( compareResult != null )
                {
                    // Page indices start at 0. Each Page carries width, height and the page offset
                    // of its side.
                    for( int i = 0; i < pages1; i++ )
                    {
                        com.inet.pdfc.results.ResultPage page = compareResult.getPage( i, true );
                        firstPages.add( new Page( true, i, page.getWidth(), page.getHeight(), page.getPageOffset() ) );
                    }
                    for( int i = 0; i < pages2; i++ )
                    {
                        com.inet.pdfc.results.ResultPage page = compareResult.getPage( i, false );
                        secondPages.add( new Page( false, i, page.getWidth(), page.getHeight(), page.getPageOffset() ) );
                    }

                    // layer of first document
                    boolean compareFinished = state.getState() != State.COMPARING && state.getState() != State.START;
                    // One layer manager per side, both built from index 0 over the same diff
                    // snapshot.
                    LayerManager leftLayer = ComparePollingObserver.createLayerManager( compareResult, 0, true, diffsGroups,
                                                                                        compareFinished );
                    // layer of second document
                    LayerManager rightLayer = ComparePollingObserver.createLayerManager( compareResult, 0, false, diffsGroups,
                                                                                         compareFinished );

                    scrollWindows = ComparePollingObserver.createScrollWindows( leftLayer, compareResult, pages1, pages2,
                                                                                compareFinished );

                    List<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffs = ComparePollingObserver.createDiffGroups( leftLayer,
                                                                                                                             rightLayer,
                                                                                                                             diffsGroups,
                                                                                                                             compareResult,
                                                                                                                             scrollWindows );

                    // Records where the observer should continue on each side: the bottom of the
                    // last layer, which is its scroll offset plus its max height. For example,
                    // 3000 + 800 gives 3800. With no layers, the observer's offset is left
                    // unchanged.
                    BiConsumer<LayerManager, Boolean> setScrollOffset = ( LayerManager layer, Boolean isLeft ) ->
                    {
                        if( layer.getLayers().size() > 0 )
                        {
                            LayerManager.Layer lastLayer = layer.getLayers().get( layer.getLayers().size() - 1 );
                            observer.setScrollOffset( isLeft, lastLayer.getScrollOffset() + lastLayer.getMaxHeight() );
                        }
                    };
                    setScrollOffset.accept( leftLayer, true );
                    setScrollOffset.accept( rightLayer, false );

                    // create up to 10 sequences of diff groups
                    int sequenceSize = Math.max( 500, (int)Math.ceil( diffs.size() / 10.0 ) );
                    int sequenceCount = (int)Math.ceil( (double)diffs.size() / sequenceSize );
                    for( int i = 0; i < sequenceCount; i++ )
                    {
                        int seqBegin = i * sequenceSize;
                        int seqEnd = Math.min( seqBegin + sequenceSize, diffs.size() );
                        List<com.inet.pdfc.webgui.server.events.data.DiffGroup> tmpDiffs = diffs.subList( seqBegin, seqEnd );
                        // Each slice is copied, so a sequence no longer depends on the backing
                        // diffs list.
                        diffsGroupSequences.add( new ArrayList<>( tmpDiffs ) );
                    }

                    // the first sequence is sent with the initial data
                    ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> firstSequence = new ArrayList<>();
                    if( diffsGroupSequences.size() > 0 )
                    {
                        // The cast holds because every sequence is created as an ArrayList above.
                        // Removing it leaves only the later sequences for the send loop.
                        firstSequence = (ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup>)diffsGroupSequences.remove( 0 );
                    }
                    // The total count is the difference of the two getDifferencesCount calls. The
                    // same value is sent with every later sequence.
                    initialData.setPageDiffs( new PageDiffs( firstSequence, scrollWindows,
                                                             compareResult.getDifferencesCount( false )
                                                                             - compareResult.getDifferencesCount( true ) ) );
                }
                // Set even without a result, then as empty lists.
                initialData.setFirstPages( firstPages );
                initialData.setSecondPages( secondPages );

                initialData.setViewOptions( viewOptions );
                initialData.setSupportedExtensions( DocumentReader.getInstance().getSupportedFileExtensions() );

                // Looked up by name. It is both reported to the client and checked here to decide
                // the boolean passed for public profiles.
                Permission configuration = Permission.valueOf( "configuration" );
                initialData.addPermission( configuration );
                initialData.addPermission( PDFCServerPlugin.PERMISSION_PUBLISH );
                initialData.addPermission( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );

                ArrayList<CompareProfile> compareProfileDatas = createCompareProfiles( profilePeristence, user,
                                                                                       SystemPermissionChecker.checkAccess( configuration ),
                                                                                       locale );

                initialData.setCompareProfiles( compareProfileDatas );

                // set if the document was compared with a predefined profile
                String profileId = null;
                if( metaData != null )
                {
                    String profileId2 = metaData.getProperty( "configuration.guid" );
                    if( profileId2 != null && !profileId2.isEmpty() )
                    {
                        profileId = profileId2;
                    }
                }
                initialData.setConfigurationid( profileId );
                // set if a profile was defined
                initialData.setConfigurationDefined( persistence.getProfile() != null );

                // contingent
                initialData.setContingent( createContingent( userPersistence.getUserContingent( currentuserID ) ) );

                // visibility list
                ArrayList<VisibilitySetting> diffVisibilities = new ArrayList<>();
                // A fresh DefaultSetting supplies the default color and enabled state each entry
                // is compared with.
                DefaultSetting defaultSettings = new DefaultSetting();
                // Adds one entry per visible group type, with its localized name, tooltip, current
                // and default color, and current and default enabled state.
                for( GroupType type : GroupType.valuesVisible() )
                {
                    String name = type.getLocalizedName();
                    String translationKey = type.getTranslationKey();
                    String tooltip = Msg.getMsg( "Settings." + translationKey + ".tooltip" );
                    Color color = settings.getColor( type );
                    Color defaultColor = defaultSettings.getColor( type );
                    // Formats as lowercase "#rrggbb"; for example, Color(255, 0, 16) becomes
                    // "#ff0010". The current color is not null-checked, unlike the default color.
                    String colorString = String.format( "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue() );
                    String defaultColorString = defaultColor == null ? null
                                    : String.format( "#%02x%02x%02x", defaultColor.getRed(), defaultColor.getGreen(),
                                                     defaultColor.getBlue() );
                    boolean visibility = settings.isEnabled( type );
                    boolean defaultVisibility = defaultSettings.isEnabled( type );

                    diffVisibilities.add( new VisibilitySetting( type.name(), type.getTyp(), name, tooltip, colorString,
                                                                 defaultColorString, visibility, defaultVisibility ) );
                }
                // After the group types, one more entry is added for ALLOUTLINEMARKER, using the
                // marker color of AddedOrRemoved. Either marker color may be null, which gives a
                // null string.
                Color ownermarker = settings.getMarkerColor( GroupType.AddedOrRemoved );
                Color defaultOwnermarker = defaultSettings.getMarkerColor( GroupType.AddedOrRemoved );
                String ownermarkerString = ownermarker == null ? null
                                : String.format( "#%02x%02x%02x", ownermarker.getRed(), ownermarker.getGreen(),
                                                 ownermarker.getBlue() );
                String defaultOwnermarkerString = defaultOwnermarker == null ? null
                                : String.format( "#%02x%02x%02x", defaultOwnermarker.getRed(), defaultOwnermarker.getGreen(),
                                                 defaultOwnermarker.getBlue() );
                diffVisibilities.add( new VisibilitySetting( METAOPTION.ALLOUTLINEMARKER.name(), METAOPTION.ALLOUTLINEMARKER.getTyp(),
                                                             Msg.getMsg( "Settings." + METAOPTION.ALLOUTLINEMARKER.getTranslationKey() ),
                                                             Msg.getMsg( "Settings." + METAOPTION.ALLOUTLINEMARKER.getTranslationKey() + ".tooltip" ),
                                                             ownermarkerString, defaultOwnermarkerString,
                                                             settings.isEnabled( METAOPTION.ALLOUTLINEMARKER ),
                                                             defaultSettings.isEnabled( METAOPTION.ALLOUTLINEMARKER ) ) );
                initialData.setDifferenceVisibilities( diffVisibilities );
                // Sent before the remaining sequences, so the client receives the first sequence
                // and the scroll windows first.
                connection.sendEvent( "initialdata", initialData );

                // The remaining sequences go out in order, with null scroll windows, because those
                // went with the initial data. Without a result the list is empty, so the 0
                // fallback is never sent.
                for( List<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffsGroupSequence : diffsGroupSequences )
                {
                    // The raw cast holds because each sequence was created as an ArrayList.
                    sendPageDiffGroups( (ArrayList)diffsGroupSequence, null,
                                        compareResult != null
                                                        ? compareResult.getDifferencesCount( false )
                                                                        - compareResult.getDifferencesCount( true )
                                                        : 0 );
                }
                // The offset is the size of the diff snapshot, which is 0 without a result, so the
                // observer knows how many diffs these events already cover.
                observer.setDiffOffset( diffsGroups.size() );
            }
        }
        finally
        {
            // Runs on success and after any exception raised once the try block was entered,
            // including a missing user or a failed send.
            observer.flushPendingEvents();
        }
    }

    /**
     * Creates one CompareProfile per profile that getAllProfiles returns for the user, in that
     * order, with a scope-specific code and two flags. USER gives 2, true, false; PUBLIC gives 1,
     * hasAllConfigPermission, true; any other scope gives 4, false, true. It is static, so it
     * needs no sender instance.
     */
    public static ArrayList<CompareProfile> createCompareProfiles(
                                                                   ProfilePersistenceManager profilePeristence,
                                                                   UserAccount user,
                                                                   boolean hasAllConfigPermission,
                                                                   Locale locale ) throws IOException
    {
        ArrayList<CompareProfile> compareProfileDatas = new ArrayList<>();
        // Any IOException from loading the profiles propagates to the caller.
        List<? extends ProfilePersistence> profilePersistences = profilePeristence.getAllProfiles( user );
        for( ProfilePersistence pp : profilePersistences )
        {
            // name and description of profile are localized
            switch( pp.getScope() )
            {
                case USER:
                    compareProfileDatas.add( new CompareProfile( 2, pp.getGUID().toString(), pp.getName( locale ),
                                                                 pp.getDescription( locale, true ), pp.getOwnerID(),
                                                                 true, false ) );
                    break;
                case PUBLIC:
                    compareProfileDatas.add( new CompareProfile( 1, pp.getGUID().toString(), pp.getName( locale ),
                                                                 pp.getDescription( locale, true ), pp.getOwnerID(),
                                                                 hasAllConfigPermission, true ) );
                    break;
                default:
                    compareProfileDatas.add( new CompareProfile( 4, pp.getGUID().toString(), pp.getName( locale ),
                                                                 pp.getDescription( locale, true ), pp.getOwnerID(),
                                                                 false, true ) );
            }
        }
        return compareProfileDatas;
    }

    /**
     * Combines the user's measured usage with the quotas from ContingentManager for that user's
     * ID: disk space, comparisons and pages. Pages have a quota here but no usage value.
     */
    private Contingent createContingent( UserContingent userContingent )
    {
        ContingentManager contingentManager = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        long usageHDD = userContingent.getUsedHardDiskSpace();
        long quotaHDD = contingentManager.getQuotaValue( QUOTA_TYPE.hdd, userContingent.getUserID() );
        long usageComparisons = userContingent.getUsedComparison();
        long quotaComparisons = contingentManager.getQuotaValue( QUOTA_TYPE.comparisons, userContingent.getUserID() );
        long quotaPages = contingentManager.getQuotaValue( QUOTA_TYPE.pages, userContingent.getUserID() );
        return new Contingent( usageHDD, quotaHDD, usageComparisons, quotaComparisons, quotaPages );
    }

    /**
     * sends the diff groups
     * 
     * @param diffGroups the diff groups
     * @param scrollWindows the scroll windows
     * @param totalDiffCount the total difference count sent to the client
     */
    public void sendPageDiffGroups( final ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroups,
                                    final ArrayList<ScrollWindow> scrollWindows, int totalDiffCount )
    {
        // scrollWindows may be null, as sendInitialData passes for the sequences after the first.
        connection.sendEvent( "pagediffgroups", new PageDiffs( diffGroups, scrollWindows, totalDiffCount ) );
    }
}
