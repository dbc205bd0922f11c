package com.inet.pdfc.webgui.server.events;

import com.inet.error.ErrorCode;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatterGUI;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.LayerManager.Layer;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.results.painter.ScrollController.Column;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.ComparisonFinished;
import com.inet.pdfc.webgui.server.events.data.Diff;
import com.inet.pdfc.webgui.server.events.data.DiffGroup;
import com.inet.pdfc.webgui.server.events.data.Marker;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffRectangle;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.PublishedData;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TextDataChange;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ComparisonEventPusher implements PersistenceObserver
{
    /**
     * An event held back while buffering, replayed by flushBuffer in arrival order.
     */
    private static final class QueuedEvent
    {
        private QueuedEvent( EventType<?> eventType, Object eventData, boolean passive )
        {
            super();

            this.eventType = eventType;
            this.eventData = eventData;
            this.passive = passive;
        }

        private EventType<?> eventType;

        private Object eventData;

        private boolean passive;
    }

    private GUID comparisonGUID;

    private ComparePersistence persistence;

    private String pollingID;

    /**
     * Scroll position where the next layer of the first column starts; it is advanced after each
     * batch.
     */
    private int firstScrollOffset;

    private int secondScrollOffset;

    /**
     * Number of groups from the full difference list already sent to the client. It is used as the
     * start of the next partial batch.
     */
    private int processedDiffCount = 0;

    private PersistenceFactory persistenceFactory;

    private boolean initialized = false;

    private boolean buffering = false;

    private ArrayList<QueuedEvent> pendingEvents = new ArrayList<>();

    private GUID userAccountID;

    /**
     * Diff group batches not yet fetched by the client; null or empty when none remain.
     */
    private ArrayList<ArrayList<DiffGroup>> pendingDiffGroups;

    /**
     * creates a new EventPusher
     * 
     * @param pollingID the id of the websocket connection
     * @param persistence the persistence of the comparison
     * @param userAccountID the user account the events are dispatched for
     */
    public ComparisonEventPusher( String pollingID, @Nonnull ComparePersistence persistence, GUID userAccountID )
    {
        this.pollingID = pollingID;
        this.persistence = persistence;
        this.comparisonGUID = persistence.getGUID();
        this.userAccountID = userAccountID;
    }

    /**
     * Returns the persistence, loads it from the factory if it is not set,
     * otherwise checks the view permissions.
     * 
     * @return actual persistence instance
     */
    private ComparePersistence getPersistence()
    {
        if( persistenceFactory == null )
        {
            persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        }

        if( persistence == null )
        {
            try
            {
                persistence = persistenceFactory.getPersistence( comparisonGUID );
            }
            catch( Exception e )
            {
                ErrorCode.throwAny( e );
                return null; // won't be executed
            }
        }
        else
        {
            // An already held persistence is checked for view permission on every access, so a
            // revoked permission stops later events.
            persistence.checkViewAccess();
        }

        return persistence;
    }

    /**
     * @return events collected before the buffer was flushed
     */
    public Object getPendingEvents()
    {
        // The returned list is also the lock that serializes buffering, dispatching and the
        // partial diff state.
        return pendingEvents;
    }

    @Override
    public boolean canTimeout()
    {
        return false;
    }

    @Override
    public boolean isValid()
    {
        WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( pollingID );
        if( connection == null )
        {
            return false;
        }
        HttpSession httpSession = connection.getHttpSession();
        if( httpSession != null )
        {
            try
            {
                // getCreationTime throws IllegalStateException on an invalidated session, which
                // marks this pusher as invalid. A connection without an HTTP session stays valid.
                httpSession.getCreationTime();
            }
            catch( IllegalStateException e )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * start collecting events
     */
    public void startBuffering()
    {

        synchronized( pendingEvents )
        {
            buffering = true;
        }
    }

    /**
     * Stop buffering and process all queued events
     */
    public void flushBuffer()
    {
        synchronized( pendingEvents )
        {
            // initialized is set before draining, and the queue is drained while holding the lock.
            // Concurrent changed calls wait until every queued event has been dispatched in its
            // original order.
            initialized = true;
            buffering = false;
            while( pendingEvents.size() > 0 )
            {
                QueuedEvent event = pendingEvents.remove( 0 );
                dispatch( event.eventType, event.eventData, event.passive );
            }
        }
    }

    @Override
    public <T> void changed( EventType<T> eventType, T eventData, boolean passive )
    {
        synchronized( pendingEvents )
        {
            // Before the first flush, events are queued only while buffering is on; otherwise they
            // are dropped. After the flush they are dispatched directly.
            if( !initialized )
            {
                // queue the event until the buffer is flushed
                if( buffering )
                {
                    pendingEvents.add( new QueuedEvent( eventType, eventData, passive ) );
                }
                return;
            }
        }

        dispatch( eventType, eventData, passive );
    }

    /**
     * Dispatch event. Do not call directly because of buffering/flushing
     *
     * @param eventType the type of the event
     * @param eventData the data of the event
     * @param passive whether the event is passive
     */
    @SuppressWarnings( "unchecked" )
    private void dispatch( EventType<?> eventType, Object eventData, boolean passive )
    {
        UserAccountScope userAccountScope = null;
        // The event may arrive on a thread of another account. The scope makes the permission
        // checks and user lookups below run for the account this pusher serves.
        if( !userAccountID.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            userAccountScope = UserAccountScope.create( userAccountID );
        }
        try
        {
            ComparisonEventSender eventSender = new ComparisonEventSender( getPersistence(), pollingID );
            if( eventType == EventType.META_CHANGED )
            {
                try
                {
                    eventSender.sendMetadata();
                }
                catch( AccessDeniedException e )
                {
                    // remove the publish link
                    WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                   ( ) -> new WebSocketEventData( "published",
                                                                                                  new PublishedData( ComparePersistence.PUBLICATION_MODE.none, "" ) ) );
                }
            }
            else if( eventType == EventType.SETTINGS_CHANGED )
            {
                Map<String, String> newKeyValues = (Map<String, String>)eventData;
                Map<String, String> newPropertiesByKey = new HashMap<>();
                ResultModel result = getPersistence().getResult();
                if( result != null && newKeyValues != null )
                {
                    Settings settings = result.getSettings();
                    Properties properties = SettingsControl.getRawSettings( (DefaultSetting)settings );
                    // Only the keys named in the event are sent. Their values are read from the
                    // current raw settings, and a key missing there is sent with a null value.
                    for( Map.Entry<String, String> entry : newKeyValues.entrySet() )
                    {
                        String key = entry.getKey();
                        newPropertiesByKey.put( key, properties.getProperty( key ) );
                    }
                    eventSender.sendSettingUpdate( newPropertiesByKey );
                }
            }
            else if( eventType == EventType.VISIBILITY_CHANGED )
            {
                eventSender.sendVisibilityUpdate( (List<PersistenceObserver.VisiblityUpdate>)eventData );
            }
            else if( eventType == EventType.RECOMMENDATION_READY )
            {
                eventSender.sendEventData( "recommendationready", Map.of( "comparisonId", comparisonGUID.toString() ) );
            }
            else if( eventType == EventType.VIEWERS_CHANGED )
            {
                eventSender.sendViewers();
            }
            else if( eventType == EventType.PUBLISHING_CHANGED )
            {
                try
                {
                    eventSender.sendPublished();
                }
                catch( AccessDeniedException e )
                {
                    // remove the publish link
                    WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                   ( ) -> new WebSocketEventData( "published",
                                                                                                  new PublishedData( ComparePersistence.PUBLICATION_MODE.none, "" ) ) );
                }
            }
            else if( eventType == EventType.PREVIEW_GENERATED )
            {
                PreviewData previewData = (PreviewData)eventData;
                // Only XL previews update the document data on the client.
                if( previewData.getSize() == ComparePersistence.PREVIEW_SIZE.XL )
                {
                    eventSender.sendDocumentData( previewData.isFirst() );
                }
            }
            else if( eventType == EventType.PAGE_FILTERED )
            {
                PageFilterDone pageFilterDone = (PageFilterDone)eventData;
                ResultModel result = getPersistence().getResult();
                if( result != null )
                {
                    final boolean first = pageFilterDone.isFirst();
                    eventSender.sendPageAnnotations( pageFilterDone.getPageIndex(), first, result );
                }
            }
            else if( eventType == EventType.COMPARISON_SERIALIZED )
            {
                eventSender.sendComparisonFinished( new ComparisonFinished() );
            }
            else if( eventType == EventType.DOCUMENT_CHANGED )
            {
                eventSender.sendDocumentData( (Boolean)eventData );
                // Passing null lets the sender determine the total size itself.
                eventSender.sendTotalSize( null );
            }
            else if( eventType == EventType.REMOVED )
            {
                eventSender.sendNotFound();
            }
            else if( eventType == EventType.TOTAL_SIZE_CHANGED )
            {
                eventSender.sendTotalSize( (Long)eventData );
            }
            else if( eventType == EventType.COMPARISON_INFO )
            {
                // set the diff limit for the owner of the comparison
                synchronized( getPendingEvents() )
                {
                    ComparePersistence persistence = getPersistence();
                    ResultModel resultModel = persistence.getResult();
                    GUID session = UserManager.getInstance().getCurrentUserAccountID();
                    if( resultModel != null && Objects.equals( session, persistence.getOwnerID() ) )
                    {
                        Settings settings = resultModel.getSettings();
                        settings.setSetting( UserLimits.getDiffLimit(), ResultModelUpdater.DIFF_LIMIT.name() );
                        resultModel.setSetting( settings );
                    }
                }
            }
            else if( eventType == EventType.PROGRESS )
            {
                // notify the GUI about the progress
                synchronized( getPendingEvents() )
                {
                    ProgressState messagingData = (ProgressState)eventData;
                    // The progress value is rounded down to whole numbers.
                    eventSender.sendProgress( new Progress( messagingData.getId(), (int)Math.floor( messagingData.calculateProgressValue() ), messagingData.getStartTime() ) );
                    if( messagingData.getId() == State.FINISHED )
                    {
                        ComparePersistence persistence = getPersistence();

                        // enable show only pages with differences if the owner has enabled it
                        UserSettingsImpl userSettings = new UserSettingsImpl( persistence.getOwnerID() );
                        if( userSettings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
                        {
                            ResultModel result = persistence.getResult();
                            if( result != null )
                            {
                                Settings settings = result.getSettings();
                                settings.setEnabled( true, Settings.OPTION.ONLYPAGESWITHDIFFS );
                                result.setSetting( settings );
                            }
                        }
                    }
                    // At START the pages-with-differences-only option is switched off; at FINISHED
                    // it is switched back on if the owner's user settings enable it.
                    if( messagingData.getId() == State.START )
                    {
                        ResultModel result = getPersistence().getResult();
                        if( result != null && result.getSettings().isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
                        {
                            Settings settings = result.getSettings();
                            settings.setEnabled( false, Settings.OPTION.ONLYPAGESWITHDIFFS );
                            result.setSetting( settings );
                        }
                        eventSender.sendMetadata();
                        eventSender.sendPageRange();
                    }
                }
            }
            else if( eventType == EventType.ERROR )
            {
                // notify the GUI to show the error message
                synchronized( getPendingEvents() )
                {
                    ErrorData messagingData = (ErrorData)eventData;
                    eventSender.sendCompareError( messagingData.getError().getMessage() );
                }
            }
            else if( eventType == EventType.PAGE_PARSED )
            {
                // notify the GUI to show a new page
                synchronized( getPendingEvents() )
                {
                    ComparePersistence persistence = getPersistence();
                    PageData messagingData = (PageData)eventData;
                    ResultPage page = persistence.getResult().getPage( messagingData.getPageIndex(), messagingData.isFirst() );
                    // Get the page index mapper.
                    MultiEnumerationProgress.PageMapper pageIndexMapper;
                    // Inside a running comparison session the document cache supplies the mapper;
                    // otherwise it is built from the profile's page range, or without a range when
                    // there is no profile.
                    if( PdfcSession.hasSession() )
                    {
                        pageIndexMapper = PdfcSession.getSession().getDocumentCache( messagingData.isFirst() ).getPageMapper();
                    }
                    else
                    {
                        DefaultProfile profile = persistence.getProfile();
                        if( profile != null )
                        {
                            pageIndexMapper = new MultiEnumerationProgress.PageMapper( FilterUtils.getPageRange( profile, messagingData.isFirst() ) );
                        }
                        else
                        {
                            pageIndexMapper = new MultiEnumerationProgress.PageMapper( null );
                        }
                    }
                    // The client receives both the internal index and the page number in the
                    // original document. Pages that are not real pages are flagged.
                    new ComparisonEventSender( persistence, pollingID ).sendPage( new Page( messagingData.isFirst(), messagingData.getPageIndex(),
                                                                                            pageIndexMapper.mappedToOriginal( messagingData.getPageIndex() ), page.getWidth(),
                                                                                            page.getHeight(), page.getPageOffset(), !CollapsePagesModelData.isRealPage( page ) ) );
                }
            }
            else if( eventType == EventType.TEXTINFO_UPDATE )
            {
                // notify the GUI about updated text data of a page
                synchronized( getPendingEvents() )
                {
                    ComparePersistence persistence = getPersistence();
                    PageData messagingData = (PageData)eventData;
                    new ComparisonEventSender( persistence, pollingID ).sendTextInfo( new TextDataChange( messagingData.isFirst(), messagingData.getPageIndex() ) );
                }
            }

            // This is a separate if rather than part of the chain above; PARTIAL_DIFFS matches
            // none of the branches there.
            if( eventType == EventType.PARTIAL_DIFFS )
            {
                synchronized( getPendingEvents() )
                {
                    // A passive notification recomputes and sends the whole result. Page states
                    // are sent here only if no further batches are pending; otherwise they follow
                    // the last batch in sendNextDiffBatch.
                    if( passive )
                    {
                        sendPageDiffs();

                        if( !hasPendingDiffGroups() )
                        {
                            sendInitialPageState();
                        }
                        return;
                    }

                    ComparePersistence persistence = getPersistence();
                    ResultModel originalModel = persistence.getResult();
                    if( originalModel == null )
                    {
                        return;
                    }

                    PartialDiffs messagingData = (PartialDiffs)eventData;
                    List<?> groups = messagingData.getList();
                    List<? extends com.inet.pdfc.generator.model.DiffGroup> differences = ResultModelData.getDifferences( false, true, originalModel);
                    int totalDiffCount = differences.size();

                    final List<? extends com.inet.pdfc.generator.model.DiffGroup> newDiffs;
                    // If the message carries as many groups as the full difference list holds, the
                    // whole result was resent. Offsets and the processed count then restart at 0
                    // and everything is sent again.
                    if( groups.size() == totalDiffCount )
                    {
                        // The complete list was sent, start from the beginning
                        firstScrollOffset = 0;
                        secondScrollOffset = 0;
                        processedDiffCount = 0;

                        newDiffs = ResultModelData.getDifferences( true, true, originalModel);
                        processedDiffCount = newDiffs.size();
                    }
                    else
                    {
                        List<? extends com.inet.pdfc.generator.model.DiffGroup> allDifferences = ResultModelData.getDifferences( true, true, originalModel);
                        totalDiffCount = allDifferences.size();

                        // Only the groups beyond those already sent are new. For example, with 40
                        // processed and 55 present, 15 groups are sent and the count becomes 55.
                        // subList requires processedDiffCount not to exceed the current list size.
                        newDiffs = allDifferences.subList( processedDiffCount, allDifferences.size() );
                        processedDiffCount = totalDiffCount;
                    }

                    boolean lastDiff = messagingData.isCompleted();

                    // create the layer managers for the new differences
                    LayerManager layerManager1 = createLayerManager( originalModel, firstScrollOffset, true, newDiffs, lastDiff );
                    LayerManager layerManager2 = createLayerManager( originalModel, secondScrollOffset, false, newDiffs, lastDiff );

                    // The next partial batch must start below the last layer sent, so the offset
                    // becomes that layer's offset plus its height. The same applies to the second
                    // column below.
                    if( layerManager1.getLayers().size() > 0 )
                    {
                        Layer lastLayer = layerManager1.getLayers().get( layerManager1.getLayers().size() - 1 );
                        firstScrollOffset = lastLayer.getScrollOffset() + lastLayer.getMaxHeight();
                    }
                    if( layerManager2.getLayers().size() > 0 )
                    {
                        Layer lastLayer = layerManager2.getLayers().get( layerManager2.getLayers().size() - 1 );
                        secondScrollOffset = lastLayer.getScrollOffset() + lastLayer.getMaxHeight();
                    }

                    ArrayList<ScrollWindow> sortedScrollWindows = createScrollWindows( layerManager1, originalModel, originalModel.getPageCount( true ),
                                                                                       originalModel.getPageCount( false ), lastDiff );
                    // if there are differences, we should have pages
                    if( messagingData.getList().size() > 0 && layerManager2.getLayers().size() == 0 )
                    {
                        // Create a dummy LayerManager to get the correct information below.
                        layerManager1 = createLayerManager( originalModel, firstScrollOffset, true, differences, lastDiff );
                        layerManager2 = createLayerManager( originalModel, secondScrollOffset, false, differences, lastDiff );
                    }
                    ArrayList<DiffGroup> diffGroups = createDiffGroups( layerManager1, layerManager2, newDiffs, originalModel, sortedScrollWindows );
                    new ComparisonEventSender( persistence, pollingID ).sendPageDiffGroups( diffGroups, sortedScrollWindows, originalModel, false );
                }
            }
        }
        catch( Throwable e )
        {
            PDFCWebGuiServerPlugin.LOGGER.error( e );
            WebSocketEventHandler.getInstance().sendEvent( pollingID, ( ) -> new WebSocketEventData( "error", StringFunctions.getUserFriendlyErrorMessage( e ) ) );
        }
        finally
        {
            // The scope is opened only when the accounts differ and must be closed on every path,
            // including errors.
            if( userAccountScope != null )
            {
                userAccountScope.close();
            }
        }
    }

    /**
     * Computes a list of all layers for document pages.
     * 
     * @param model The result model containing the comparison result
     * @param scrollOffset The scroll position offset to use
     * @param isFirst whether the layer manager is created for the first column, including the info column
     * @param infoGroups the new differences to create the layers for
     * @param isParsingComplete whether the comparison is completed
     * @return {@link LayerManager} with updated layers
     */
    public static LayerManager createLayerManager( @Nonnull ResultModel model, int scrollOffset, boolean isFirst, List<? extends com.inet.pdfc.generator.model.DiffGroup> infoGroups, boolean isParsingComplete )
    {

        final int newDiffs = infoGroups.size();
        int startIndex = 0;
        int endIndex = 0;
        if( newDiffs > 0 )
        {
            // Finds where the new groups sit in the full list. The last new group's position gives
            // the end, and the start is counted back from it. For example, 20 new groups whose
            // last one is at 119 give start 100 and end 119.
            endIndex = ResultModelData.getDifferences( true, true, model).lastIndexOf( infoGroups.get( newDiffs - 1 ) );
            startIndex = endIndex - newDiffs + 1;
        }
        else
        {
            if( isParsingComplete )
            {
                // With no new groups and parsing complete, start and end both point past the last
                // group, so only the trailing part is laid out.
                startIndex = ResultModelData.getDifferences( true, true, model).size();
                endIndex = startIndex;
            }
        }

        // lastIndexOf returns -1 when the group is not in the full list, which would make both
        // indices negative; they are clamped to 0.
        startIndex = Math.max( startIndex, 0 );
        endIndex = Math.max( endIndex, 0 );
        final int incrementalStart = startIndex;
        final int incrementalEnd = endIndex;

        LayerManager layerManager;
        if( isFirst )
        {
            // calculate an initial offset to take info column forward
            layerManager = new LayerManager( model, new LayerManager.InfoColumnGenerator()
            {
                @Override
                public int getIncrementalStart( ResultModel model, int recentDiffGroupIndex )
                {
                    int sum = 0;
                    // Sums the info heights of all groups up to and including the smaller of the
                    // last new index and the given index.
                    for( int i = 0; i <= Math.min( incrementalEnd, recentDiffGroupIndex ); i++ )
                    {
                        com.inet.pdfc.generator.model.DiffGroup diffGroup = ResultModelData.getDifferences( true, true, model).get( i );
                        sum += getInfoColumnSize( diffGroup, 0, 0 );
                    }
                    return sum;
                }

                @Override
                public int getInfoColumnSize( com.inet.pdfc.generator.model.DiffGroup group, int firstHeight, int secondHeight )
                {
                    if( group == null || group.getType() == GroupType.Sync || group.getModifications() == null )
                    {
                        return 0;
                    }
                    // Each modification takes 30 pixels in the info column. Sync groups, null
                    // groups and groups without modifications take none. For example, 4
                    // modifications give 120.
                    return group.getModifications().size() * 30;
                }
            }, false );
        }
        else
        {
            // use standard generator
            layerManager = new LayerManager( model );
        }
        // Lays out only the range of new groups, starting at the given scroll offset, so partial
        // results continue below what the client already has.
        layerManager.updateLayers( incrementalStart, newDiffs, scrollOffset, isParsingComplete );
        return layerManager;
    }

    /**
     * Set the scroll offset for this connection
     *
     * @param firstColumn whether it's first or second layer
     * @param scrollOffset offset to use
     */
    public void setScrollOffset( boolean firstColumn, int scrollOffset )
    {
        if( firstColumn )
        {
            firstScrollOffset = scrollOffset;
        }
        else
        {
            secondScrollOffset = scrollOffset;
        }

    }

    /**
     * Set the diff count for this connection
     *
     * @param processedDiffCount count to use
     */
    public void setProcessedDiffCount( int processedDiffCount )
    {
        this.processedDiffCount = processedDiffCount;
    }

    /**
     * Creates the scroll windows for all layers of the given {@link LayerManager}.
     *
     * @return the scroll windows
     */
    public static ArrayList<ScrollWindow> createScrollWindows( LayerManager layerManager, ResultModel model, int pageCount1, int pageCount2, boolean areGapsLoaded )
    {
        List<Layer> layers = layerManager.getLayers();
        ArrayList<ScrollWindow> sortedScrollWindows = new ArrayList<>();
        for( Layer layer : layers )
        {
            addScrollWindows( layer, model, sortedScrollWindows );
        }

        if( pageCount1 != 0 || pageCount2 != 0 )
        {
            // The closing window is added only once gaps are loaded, i.e. when the caller passes
            // that the comparison is complete.
            if( areGapsLoaded )
            {
                int primaryHeight = layerManager.getTotalDrawHeight( Column.first );
                int secondaryHeight = layerManager.getTotalDrawHeight( Column.second );
                int infoHeigth = layerManager.getTotalDrawHeight( Column.info );

                // add a scroll window from the last scroll position to the end
                Layer layer = new Layer( primaryHeight, primaryHeight, secondaryHeight, secondaryHeight, infoHeigth, infoHeigth,
                                         layerManager.getTotalScrollHeight() );
                Map<Column, Integer> stops = new HashMap<Column, Integer>();
                stops.put( Column.first, pageCount1 - 1 );
                stops.put( Column.second, pageCount2 - 1 );
                stops.put( Column.info, 0 );
                sortedScrollWindows.add( createScrollWindow( layer, 0, 0, stops, model, true, true ) );
            }
        }

        return sortedScrollWindows;
    }

    /**
     * Adds {@link ScrollWindow}s from each {@link Layer} to a list.
     *
     * @param layer the layer to create the windows for
     * @param model which contains the paper of the diffs
     * @param sortedScrollWindows list of added ScrollWindow
     */
    private static void addScrollWindows( Layer layer, ResultModel model, ArrayList<ScrollWindow> sortedScrollWindows )
    {
        /*
         * page stops for different rendering windows for current layer
         * Integer = y
         */
        Map<Integer, Map<Column, Integer>> stops = new HashMap<Integer, Map<Column, Integer>>();
        collectColumnStops( layer, Column.first, model, stops );
        collectColumnStops( layer, Column.second, model, stops );

        // The info column gets its stop only in the very first layer, where all three columns
        // start at 0.
        if( layer.getStartY( Column.first ) == 0 && layer.getStartY( Column.second ) == 0 && layer.getStartY( Column.info ) == 0 )
        {
            putStop( Column.info, 0, 0, stops );
        }

        // create the windows between the sorted stops of this layer
        int currentMin = 0;
        Map<Column, Integer> currentStops = new HashMap<Column, Integer>();
        // The stops live in a HashMap, so they are sorted by y first. Each window then spans from
        // the previous stop to this y and uses the previous stop's pages. The first range starts
        // with no stops.
        List<Integer> sortedKeySet = stops.keySet().stream().sorted().collect( Collectors.toList() );
        for( Integer y : sortedKeySet )
        {
            addWindowsForRange( currentMin, y, currentStops, layer, model, sortedScrollWindows );
            currentMin = y;
            currentStops = stops.get( y );
        }
        int totalHeight = layer.getMaxHeight();
        // Covers the rest of the layer after the last stop. It is skipped when the last stop
        // already lies at the layer's bottom.
        if( currentMin < totalHeight )
        {
            // create final scroll window
            addWindowsForRange( currentMin, totalHeight, currentStops, layer, model, sortedScrollWindows );
        }
    }

    /**
     * Adds up to two {@link ScrollWindow}s to a list.
     *
     * @param primaryYFrom starting primary position
     * @param primaryYTo ending primary position
     * @param currentStops pages to add a window to
     * @param layer the layer of the windows
     * @param model which contains the diffs
     * @param sortedScrollWindows list to added ScrollWindows
     */
    private static void addWindowsForRange( int primaryYFrom, int primaryYTo, Map<Column, Integer> currentStops, Layer layer, ResultModel model, List<ScrollWindow> sortedScrollWindows )
    {
        // A zero-height window placed exactly at the stop position, with its columns marked as
        // gaps, precedes the main window of the range.
        if( !currentStops.isEmpty() )
        {
            // window at the position of the stops
            ScrollWindow currentWindow = createScrollWindow( layer, primaryYFrom, primaryYFrom, currentStops, model, true, false );
            sortedScrollWindows.add( currentWindow );
        }

        // An empty range yields only the stop window, never a main window.
        if( primaryYFrom == primaryYTo )
        {
            return;
        }

        // main scroll window for the range
        ScrollWindow currentWindow = createScrollWindow( layer, primaryYFrom, primaryYTo, currentStops, model, false, false );
        sortedScrollWindows.add( currentWindow );
    }

    /**
     * Create the comparison window
     *
     * @param layer the layer of the window
     * @param primaryYFrom starting primary position
     * @param primaryYTo ending primary position
     * @param currentStops pages to add a window to
     * @param model which contains the diffs
     * @param ignoreGap indicates if it should ignore gaps
     * @param ignoreAll ignore all
     * @return the generated scroll window
     */
    private static ScrollWindow createScrollWindow( Layer layer, int primaryYFrom, int primaryYTo, Map<Column, Integer> currentStops, ResultModel model, boolean ignoreGap, boolean ignoreAll )
    {
        PageDiffRectangle rect1 = createRectangle( layer, primaryYFrom, primaryYTo, currentStops.get( Column.first ), model, Column.first, ignoreGap, ignoreAll );
        PageDiffRectangle rect2 = createRectangle( layer, primaryYFrom, primaryYTo, currentStops.get( Column.second ), model, Column.second, ignoreGap, ignoreAll );
        PageDiffRectangle rect3 = createRectangle( layer, primaryYFrom, primaryYTo, currentStops.get( Column.info ), model, Column.info, ignoreGap, ignoreAll );
        ScrollWindow currentWindow = new ScrollWindow( rect1, rect2, rect3 );
        // With ignoreGap every rectangle has zero height (secTo equals secFrom), so only the
        // columns that have a stop are flagged as gap.
        if( ignoreGap )
        {
            // mark all columns with a stop as gap
            for( Column column : Column.values() )
            {
                if( currentStops.containsKey( column ) )
                {
                    currentWindow.setIsGap( column, true );
                }
            }
        }
        return currentWindow;
    }

    /**
     * Computes the y position within the given column from the scroll
     * offset and the layer.
     *
     * @param primaryY the primary position within the layer
     * @param column the column
     * @param layer the layer
     * @return the y position within the column
     */
    private static int computeScrollY( int primaryY, Column column, Layer layer )
    {
        // A layer with no height would divide by zero below, so it maps every position to the
        // column's start.
        if( layer.getMaxHeight() == 0 )
        {
            return layer.getStartY( column );
        }
        // Maps a position in primary coordinates (0..max height of the layer) linearly onto this
        // column's span of the layer. The product is computed as long so a large height times a
        // large position cannot overflow int. For example, startY 1000, height 600, max height
        // 1200 and primaryY 300 give 1000 + 600 * 300 / 1200 = 1150.
        return (int)( layer.getStartY( column ) + ( (long)layer.getHeight( column ) ) * primaryY / layer.getMaxHeight() );
    }

    /**
     * Get {@link PageDiffRectangle} between two given Positions.
     * 
     * @param layer which holds the given rectangle
     * @param primaryYFrom start Position
     * @param primaryYTo end Position
     * @param page the known page index or null
     * @param model the result model
     * @param column the column of the rectangle
     * @param ignoreGap indicates if it should ignore gap
     * @param ignoreAll ignore all
     */
    private static PageDiffRectangle createRectangle( Layer layer, int primaryYFrom, int primaryYTo, Integer page, ResultModel model, Column column, boolean ignoreGap, boolean ignoreAll )
    {
        // calculate rendering rectangle
        int pageIndex;
        int width;
        int secFrom;
        int secTo;
        if( page != null )
        {
            // page already known
            pageIndex = page;
            // y from
            if( column == Column.info )
            {
                // no SecY
                width = 200; // max info column width
                // With both flags set, the info rectangle sits at the end of the info column in
                // this layer; otherwise it starts at 0.
                secFrom = ignoreAll && ignoreGap ? layer.getStartY( column ) + layer.getHeight( column ) : 0;
                secTo = ignoreGap ? secFrom : computeScrollY( primaryYTo, column, layer );
            }
            else
            {
                ResultPage resultPage = model.getPage( pageIndex, column == Column.first );
                if( resultPage == null )
                {
                    // A page index that the model does not know yields an empty rectangle instead
                    // of failing.
                    return new PageDiffRectangle( pageIndex, 0, 0, 0, 0 );
                }
                width = resultPage.getWidth();
                secFrom = ignoreAll && ignoreGap ? resultPage.getHeight() : 0;
                // The end is converted to page-relative coordinates and clamped to the page
                // height, so the rectangle never reaches past its page.
                secTo = ignoreGap ? secFrom : Math.min( resultPage.getHeight(), computeScrollY( primaryYTo, column, layer ) - resultPage.getPageOffset() );
            }
        }
        else
        {
            // Without a known page, the page is looked up at the scrolled y position of the
            // column, and the y is then made relative to that page.
            secFrom = computeScrollY( primaryYFrom, column, layer );
            if( column != Column.info )
            {
                ResultPage resultPage = model.getPageAt( new Point( 0, secFrom ), column == Column.first );
                pageIndex = resultPage.getPageIndex();
                width = resultPage.getWidth();
                secFrom -= resultPage.getPageOffset();
                secTo = ignoreGap ? secFrom : Math.min( resultPage.getHeight(), computeScrollY( primaryYTo, column, layer ) - resultPage.getPageOffset() );
            }
            else
            {
                pageIndex = 0;
                width = 200; // max info column width
                secTo = ignoreGap ? secFrom : computeScrollY( primaryYTo, column, layer );
            }
        }

        // Using the larger value keeps the rectangle's bottom from lying above its top.
        int maxPerc = Math.max( secFrom, secTo );
        return new PageDiffRectangle( pageIndex, 0, secFrom, width, maxPerc );
    }

    /**
     * Collects the page stops of a column within the given layer.
     * 
     * @param layer the layer to collect the stops for
     * @param column first, second or info column
     * @param model result model containing the pages
     * @param stops y and corresponding pages stops
     */
    private static void collectColumnStops( Layer layer, Column column, ResultModel model, Map<Integer, Map<Column, Integer>> stops )
    {
        final int startY = layer.getStartY( column );
        final int height = layer.getHeight( column );
        final int resultHeight = layer.getMaxHeight();

        // get start page
        boolean first = column == Column.first;
        ResultPage pageStart = model.getPageAt( new Point( 0, startY ), first );
        int pageStartIndex = pageStart != null ? pageStart.getPageIndex() : 0;
        // A stop at primary 0 is added only when the layer starts exactly at the top of a
        // non-empty page, or when no page was found at all; the latter falls back to page 0.
        if( pageStart == null || startY == pageStart.getPageOffset() && pageStart.getHeight() > 0 )
        {
            putStop( column, pageStartIndex, 0, stops );
        }

        // get end page
        ResultPage pageEnd = model.getPageAt( new Point( 0, startY + height ), first );
        int pageEndIndex = pageEnd != null ? pageEnd.getPageIndex() : 0;
        // If no start page was found, or the layer ends on the same page it starts on, there are
        // no page boundaries inside the layer. A missing end page counts as index 0 here.
        if( pageStart == null || pageEnd != null && pageStartIndex == pageEndIndex )
        {
            // no further page stops in this layer
            return;
        }

        // get all page gaps
        for( int i = pageStartIndex + 1; i <= pageEndIndex; i++ )
        {
            ResultPage page = model.getPage( i, first );
            if( page == null )
            {
                return; // stop here, no more information available
            }
            // Pages with zero height produce no stop, so they never open an empty scroll window.
            if( page.getHeight() != 0 )
            {
                // Converts the page top from column coordinates into primary coordinates of the
                // layer, computed as long to avoid int overflow. For example, startY 0, column
                // height 2000, layer max height 3000 and page offset 1000 give a stop at 1500.
                int pageGapPos = (int)( (long)( page.getPageOffset() - startY ) * resultHeight / height );
                putStop( column, i, pageGapPos, stops );
            }
        }
    }

    /**
     * Add the stop type to HashMap
     * 
     * @param column the corresponding column type (first, second or info Column)
     * @param index the page index
     * @param primaryY the position starting from top
     * @param currentStops the document map of gap stops
     */
    private static void putStop( Column column, int index, int primaryY, Map<Integer, Map<Column, Integer>> currentStops )
    {
        Map<Column, Integer> columnStops = currentStops.get( primaryY );
        if( columnStops == null )
        {
            columnStops = new HashMap<Column, Integer>();
            currentStops.put( primaryY, columnStops );
        }
        columnStops.put( column, index );
    }

    /**
     * create markers from given diffs
     * 
     * @param infoGroup1 the scroll controller of the first column
     * @param infoGroup2 the scroll controller of the second column
     * @param diffGroups the differences
     * @param model result model containing the page diffs
     * @param scrollWindows corresponding scroll windows for page synchronization
     * @return the diff groups for the client
     */
    public static ArrayList<DiffGroup> createDiffGroups( ScrollController infoGroup1, ScrollController infoGroup2, List<? extends com.inet.pdfc.generator.model.DiffGroup> diffGroups, ResultModel model, ArrayList<ScrollWindow> scrollWindows )
    {
        List<GroupType> toShow = Arrays.asList( GroupType.valuesVisible() );
        ArrayList<DiffGroup> retVal = new ArrayList<DiffGroup>();
        if( diffGroups != null )
        {
            int index = 0;
            List<? extends com.inet.pdfc.generator.model.DiffGroup> differences = ResultModelData.getDifferences( true, true, model);
            // The new groups are the tail of the full list, so numbering continues after the
            // groups sent before. For example, 120 groups in total with 20 new give a base of 99,
            // so the first visible new group gets number 100.
            index = differences.size() - diffGroups.size() - 1;

            // index of each visible difference
            Map<com.inet.pdfc.generator.model.DiffGroup, Integer> diffIndex = new HashMap<>();
            int diffIndexCounter = 0;
            for( com.inet.pdfc.generator.model.DiffGroup diffGroup : diffGroups )
            {
                // Only non-Sync groups get a number and advance the counter. Diffs of other groups
                // get a null group number.
                if( diffGroup != null && diffGroup.getType() != GroupType.Sync )
                {
                    diffIndexCounter++;
                    diffIndex.put( diffGroup, Integer.valueOf( index + diffIndexCounter ) );
                }
            }

            List<MarkerManager.Marker> markers = MarkerManager.joinMarkers( diffGroups, false );
            for( MarkerManager.Marker mrk : markers )
            {
                ArrayList<PageDiffRectangle> pos1 = new ArrayList<>();
                ArrayList<PageDiffRectangle> pos2 = new ArrayList<>();
                Rectangle boundsLeft = mrk.getBoundsLeft();
                Rectangle boundsRight = mrk.getBoundsRight();
                if( boundsLeft != null )
                {
                    ResultPage resultPage = model.getPageAt( boundsLeft.getLocation(), true );
                    if( resultPage == null )
                    {
                        PDFCWebGuiServerPlugin.LOGGER.debug( "No first page position found a marker " + mrk.getType() + " at " + mrk.getBoundsLeft() + " " + mrk.getBoundsRight() + " for " + mrk.getDefaultTooltip() );
                    }
                    else
                    {
                        addMarkerRectangles( model, true, mrk.getBoundsLeft(), resultPage, model.getPageAt( new Point( 0, (int)boundsLeft.getMaxY() ), true ), pos1 );
                    }
                }
                if( boundsRight != null )
                {
                    ResultPage resultPage = model.getPageAt( boundsRight.getLocation(), false );
                    if( resultPage == null )
                    {
                        PDFCWebGuiServerPlugin.LOGGER.debug( "No second page position found a marker " + mrk.getType() + " at " + mrk.getBoundsLeft() + " " + mrk.getBoundsRight() + " for " + mrk.getDefaultTooltip() );
                    }
                    else
                    {
                        addMarkerRectangles( model, false, mrk.getBoundsRight(), resultPage, model.getPageAt( new Point( 0, (int)boundsRight.getMaxY() ), false ), pos2 );
                    }
                }
                ArrayList<Diff> diffs = new ArrayList<Diff>();
                ArrayList<Marker> markerNav = new ArrayList<Marker>();
                List<com.inet.pdfc.generator.model.DiffGroup> markedGroups = mrk.getMarkedGroups();
                if( markedGroups != null )
                {
                    // add text diffs
                    TruncatingModificationFormatter modificationFormatter = new TruncatingModificationFormatter();
                    int startIndex = 0;
                    for( com.inet.pdfc.generator.model.DiffGroup diffGroup : markedGroups )
                    {
                        // The index advances for every marked group, including types that are not
                        // shown. This keeps it aligned with the group's position for the
                        // scroll-area lookups.
                        index++;
                        if( !toShow.contains( diffGroup.getType() ) )
                        {
                            continue;
                        }
                        // Diff numbering restarts for each group and counts only modifications
                        // whose type is enabled in the settings.
                        startIndex = 0;

                        // scroll areas of the group in both scroll controllers
                        Rectangle rect2 = infoGroup2.getScrollAreaForDiffGroup( diffGroup, index - 1 );
                        Rectangle rect1 = infoGroup1.getScrollAreaForDiffGroup( diffGroup, index - 1 );

                        // Saving the scroll rectangles of the groups
                        final Marker.ScrollPositions positions2 = new Marker.ScrollPositions( rect2.y, rect2.y + rect2.height );
                        final Marker.ScrollPositions positions1 = new Marker.ScrollPositions( rect1.y, rect1.y + rect1.height );

                        markerNav.add( new Marker( diffGroup.getType(), positions2, positions1 ) );
                        List<Modification> modifications = diffGroup.getModifications();
                        if( modifications != null )
                        {
                            for( Modification modification : modifications )
                            {
                                if( !model.getSettings().isEnabled( modification.getSourceType() ) )
                                {
                                    continue;
                                }
                                String diffDescription = modificationFormatter.format( modification );
                                Diff diff = new Diff( modification.getModificationType(), diffDescription, modification.isVisible(),
                                                      diffIndex.get( diffGroup ), startIndex++ );

                                List<PagedElement> t1 = modification.getAffectedElements( true );
                                if( t1 != null )
                                {
                                    for( PagedElement t : t1 )
                                    {
                                        diff.addBounds( true, LocationUtils.getBounds( t ), t.getPageIndex() );
                                    }
                                }
                                List<PagedElement> t2 = modification.getAffectedElements( false );
                                if( t2 != null )
                                {
                                    for( PagedElement t : t2 )
                                    {
                                        diff.addBounds( false, LocationUtils.getBounds( t ), t.getPageIndex() );
                                    }
                                }

                                diffs.add( diff );
                            }
                        }
                    }
                }

                String description = mrk.getDefaultTooltip();
                if( description != null )
                {
                    // The tooltip's HTML line breaks are turned into newlines for the client.
                    description = description.replace( "<br>", "\n" );
                }

                retVal.add( new DiffGroup( mrk.getType(), pos1, pos2, description, diffs, markerNav ) );
            }
        }
        return retVal;
    }

    /**
     * Adds a collection of {@link PageDiffRectangle}s to a given list of page
     * positions corresponding to the given marker.
     *
     *
     * @param model where resultPage1 and resultPage2 come from
     * @param primaryColumn whether the pages are from the first document
     * @param markerBounds bounds of the marker, modified by this method
     * @param resultPage1 page where marker begins
     * @param resultPage2 page where marker ends
     * @param markerDiffRectangles list to add the rectangles to
     */
    private static void addMarkerRectangles( ResultModel model, boolean primaryColumn, Rectangle markerBounds, @Nullable ResultPage resultPage1, @Nullable ResultPage resultPage2,
                                             ArrayList<PageDiffRectangle> markerDiffRectangles )
    {
        if( resultPage1 == null || resultPage2 == null )
        {
            return;
        }
        // Makes the marker's y relative to its start page. This changes the caller's rectangle,
        // and the height is reduced further below for multi-page markers.
        markerBounds.y -= resultPage1.getPageOffset();
        if( resultPage1.getPageIndex() == resultPage2.getPageIndex() )
        {
            // marker on the same page
            int pageIndex = resultPage1.getPageIndex();
            int x1 = Math.max( 0, markerBounds.x );
            int y1 = Math.max( 0, markerBounds.y );
            int x2 = Math.min( resultPage1.getWidth(), markerBounds.x + markerBounds.width );
            int y2 = Math.min( resultPage1.getHeight(), markerBounds.y + markerBounds.height );
            // A marker starting at the left edge with a non-zero height is widened to the full
            // page width.
            if( x1 == 0 && y1 != y2 )
            {
                x2 = resultPage1.getWidth();
            }
            markerDiffRectangles.add( new PageDiffRectangle( pageIndex, x1, y1, x2, y2 ) );
        }
        else
        {
            // marker affects multiple pages
            int min = resultPage1.getPageIndex();
            int last = resultPage2.getPageIndex();
            for( int pageIndex = min; pageIndex <= last; pageIndex++ )
            {
                if( pageIndex == min )
                {
                    // insert top part in marker
                    int x1 = Math.max( 0, markerBounds.x );
                    int y1 = Math.max( 0, markerBounds.y );
                    int x2 = Math.min( resultPage1.getWidth(), markerBounds.x + markerBounds.width );
                    int y2 = resultPage1.getHeight();
                    if( x1 == 0 )
                    {
                        x2 = resultPage1.getWidth();
                    }
                    // The part drawn on the first page is subtracted, so the remaining height
                    // carries over to the following pages. For example, page height 800, marker y
                    // 700 and height 300 give 700..800 on the first page and 0..200 on the last.
                    markerBounds.height -= ( y2 - y1 );
                    markerDiffRectangles.add( new PageDiffRectangle( pageIndex, x1, y1, x2, y2 ) );
                }
                else if( pageIndex == last )
                {
                    // insert bottom part in marker
                    int x1 = Math.max( 0, markerBounds.x );
                    int y1 = 0;
                    int x2 = Math.min( resultPage2.getWidth(), markerBounds.x + markerBounds.width );
                    int y2 = markerBounds.height;
                    if( x1 == 0 )
                    {
                        x2 = resultPage2.getWidth();
                    }
                    markerDiffRectangles.add( new PageDiffRectangle( pageIndex, x1, y1, x2, y2 ) );
                }
                else
                {
                    // insert whole page, marker is bigger then page
                    ResultPage pageInBetween = model.getPage( pageIndex, primaryColumn );
                    int x1 = 0;
                    int y1 = 0;
                    int x2 = pageInBetween.getWidth();
                    int y2 = pageInBetween.getHeight();
                    markerBounds.height -= pageInBetween.getHeight();
                    markerDiffRectangles.add( new PageDiffRectangle( pageIndex, x1, y1, x2, y2 ) );
                }
            }
        }
    }

    /**
     * Formats modifications and shortens long contents.
     */
    private static class TruncatingModificationFormatter extends ModificationFormatterGUI
    {
        /**
         * Passes true to the formatter base class.
         */
        public TruncatingModificationFormatter()
        {
            super( true );
        }

        @Override
        protected String getContent( List<PagedElement> elements, boolean isText )
        {
            String unused = super.getContent( elements, isText );
            // Content longer than 110 characters keeps about 50 characters at each end, joined by
            // " ... ". Each cut is moved to the next space when there is one. If no space follows
            // position 50, the cut stays at 50. The end cut is searched from no earlier than the
            // start cut, so it never lies before it.
            if( unused.length() > 110 )
            {
                int cutStart = Math.max( unused.indexOf( " ", 50 ), 50 );
                int cutEnd = Math.max( unused.indexOf( " ", Math.max( unused.length() - 50, cutStart ) ), unused.length() - 50 );
                unused = unused.substring( 0, cutStart ) + " ... " + unused.substring( cutEnd );
            }
            // Text content is wrapped in single quotes; other content is returned as is.
            return isText ? "'" + unused + "'" : unused;
        }
    }

    /**
     * Gets the guid of the active comparison
     *
     * @return comparison guid
     */
    public GUID getComparisonGUID()
    {
        return comparisonGUID;
    }

    /**
     * set the diffs that should be sent to the client on next request
     *
     * @param diffs diff groups not yet sent to the client
     */
    public void setPendingDiffGroups( @Nullable ArrayList<ArrayList<DiffGroup>> diffs )
    {
        this.pendingDiffGroups = diffs;
    }

    /**
     * @return true if there are pending diff groups that are not yet sent to
     *         the client
     */
    public boolean hasPendingDiffGroups()
    {
        return pendingDiffGroups != null && pendingDiffGroups.size() > 0;
    }

    /**
     * If there are pending diff groups, then send them to the client
     *
     * @throws AccessDeniedException if the comparison can't be viewed
     * @throws IOException if sending fails
     */
    public void sendNextDiffBatch() throws AccessDeniedException, IOException
    {
        if( pendingDiffGroups == null )
        {
            return;
        }
        ComparePersistence persistence = getPersistence();
        ResultModel result = persistence.getResult();
        if( result == null || pendingDiffGroups.isEmpty() )
        {
            return;
        }
        // Sends the next batch. The flag tells the client whether more batches follow; it is
        // evaluated after this batch has been removed.
        ArrayList<DiffGroup> nextDiffGroups = pendingDiffGroups.remove( 0 );
        ComparisonEventSender eventSender = new ComparisonEventSender( persistence, pollingID );
        // the further batches are sent without scroll windows
        eventSender.sendPageDiffGroups( nextDiffGroups, null, result, !pendingDiffGroups.isEmpty() );

        // Send page annotations when all have been sent
        if( pendingDiffGroups.isEmpty() )
        {
            pendingDiffGroups = null;
            sendPageStates( result, eventSender );

            // process the queued events and send further events directly
            flushBuffer();
        }
    }

    /**
     * Send initial page state of the viewer (whether pages are visible, gapped
     * or have diffs)
     *
     * @throws AccessDeniedException if the comparison can't be viewed
     * @throws IOException if sending fails
     */
    public void sendInitialPageState() throws AccessDeniedException, IOException
    {
        ComparePersistence persistence = getPersistence();
        ResultModel result = persistence.getResult();
        if( result == null )
        {
            return;
        }
        sendPageStates( result, new ComparisonEventSender( persistence, pollingID ) );
    }

    /**
     * sends page property state to the viewer
     * @param result page content
     * @param eventSender sends diffs to the client
     */
    private void sendPageStates( @Nonnull ResultModel result, @Nonnull ComparisonEventSender eventSender )
    {
        // Loops up to the larger page count and sends annotations for both documents at each
        // index.
        int totalSize = Math.max( result.getPageCount( true ), result.getPageCount( false ) );
        for( int i = 0; i < totalSize; i++ )
        {
            eventSender.sendPageAnnotations( i, true, result );
            eventSender.sendPageAnnotations( i, false, result );
        }
    }

    /**
     * Compute the page diff data and sent it to the viewer
     */
    public void sendPageDiffs() throws AccessDeniedException, IOException
    {
        ResultModel result = getPersistence().getResult();
        PageDiffs diff = computePageDiffs( result );
        if( diff == null || result == null )
        {
            return;
        }
        new ComparisonEventSender( getPersistence(), pollingID ).sendPageDiffGroups( diff.getPageDiffGroups(), diff.getScrollWindows(), result, diff.hasMore() );
    }

    /**
     * Compute the page diff data and return it as data model
     *
     * @param result the model data to use for the calculation
     * @return the page diff data
     */
    public @Nullable PageDiffs computePageDiffs( ResultModel result )
    {
        // Without a result, the pending batches and the processed count are reset, so later
        // partial diffs start from scratch.
        if( result == null )
        {
            setPendingDiffGroups( (ArrayList<ArrayList<DiffGroup>>)null );
            setProcessedDiffCount( 0 );
            return null;
        }
        synchronized( getPendingEvents() )
        {
            ComparePersistence persistence = getPersistence();
            CompareState compareState = persistence.getCompareState();
            // Every state other than COMPARING or START counts as complete, so error and finished
            // states both close the layout.
            boolean lastDiff = compareState.getState() == State.COMPARING || compareState.getState() == State.START ? false : true;

            int pageCount1 = result.getPageCount( true );
            int pageCount2 = result.getPageCount( false );

            List<? extends com.inet.pdfc.generator.model.DiffGroup> diffGroups = new ArrayList<com.inet.pdfc.generator.model.DiffGroup>( ResultModelData.getDifferences( true, true, result) );

            LayerManager layerManager1 = createLayerManager( result, 0, true, diffGroups, lastDiff );
            LayerManager layerManager2 = createLayerManager( result, 0, false, diffGroups, lastDiff );

            // Scroll windows are built only when both documents have pages; otherwise the list
            // stays empty.
            ArrayList<ScrollWindow> sortedScrollWindows = pageCount1 > 0 && pageCount2 > 0 ? createScrollWindows( layerManager1, result, pageCount1, pageCount2, lastDiff )
                                                                                            : new ArrayList<ScrollWindow>();

            ArrayList<DiffGroup> diffs = createDiffGroups( layerManager1, layerManager2, diffGroups, result, sortedScrollWindows );

            // remember the scroll offsets for following partial diffs
            BiConsumer<LayerManager, Boolean> setScrollOffset = ( lm, first ) -> {
                if( lm.getLayers().size() > 0 )
                {
                    Layer lastLayer = lm.getLayers().get( lm.getLayers().size() - 1 );
                    setScrollOffset( first, lastLayer.getScrollOffset() + lastLayer.getMaxHeight() );
                }
            };
            setScrollOffset.accept( layerManager1, true );
            setScrollOffset.accept( layerManager2, false );

            // split the diff groups into batches
            final int amountPerRequest = Math.min( Math.max( 500, (int)Math.ceil( diffs.size() / 10.0 ) ), 1000 );
            // Number of batches, rounded up. For example, 1234 groups at 500 per batch give
            // ceil(2.468) = 3 batches of 500, 500 and 234. With no groups this is 0 and nothing is
            // queued.
            int tempRequestCount = (int)Math.ceil( (double)diffs.size() / amountPerRequest );
            ArrayList<ArrayList<DiffGroup>> requestDiffs = new ArrayList<>();
            for( int i = 0; i < tempRequestCount; i++ )
            {
                int firstIndex = i * amountPerRequest;
                int lastIndex = Math.min( firstIndex + amountPerRequest, diffs.size() );
                requestDiffs.add( new ArrayList<DiffGroup>( diffs.subList( firstIndex, lastIndex ) ) );
            }

            ArrayList<DiffGroup> currentInitialDiffGroup = new ArrayList<>();
            // remove and send the first batch if it exists
            if( requestDiffs.size() > 0 )
            {
                // The first batch is returned to the caller directly. Only the remaining batches
                // are kept as pending and are fetched later through sendNextDiffBatch.
                currentInitialDiffGroup = requestDiffs.remove( 0 );
            }

            setPendingDiffGroups( requestDiffs );
            // All current groups count as processed, so the next partial message sends only groups
            // added after this point.
            setProcessedDiffCount( diffGroups.size() );
            return new PageDiffs( currentInitialDiffGroup, sortedScrollWindows, result, !requestDiffs.isEmpty() );
        }
    }

}
