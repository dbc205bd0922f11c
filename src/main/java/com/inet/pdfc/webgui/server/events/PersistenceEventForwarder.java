/*
 * Relays change notifications for one stored comparison to one websocket client, converting each
 * event into the matching client message. changed() drops events until the forwarder is ready, or
 * queues them after pause(); resume() replays the queue in arrival order and then lets events pass
 * straight to dispatchEvent. dispatchEvent runs in the scope of the stored user account and
 * reloads the comparison for each event. For partial difference batches it keeps running scroll
 * offsets and a difference offset across calls, so each batch sends only the groups added since
 * the last one. Those groups are sent as layers, page-relative scroll windows and client diff
 * groups, built by the static helpers.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatterGUI;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.LayerManager.InfoColumnGenerator;
import com.inet.pdfc.results.painter.LayerManager.Layer;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.results.painter.ScrollController.Column;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.ComparisonFinished;
import com.inet.pdfc.webgui.server.events.data.Diff;
import com.inet.pdfc.webgui.server.events.data.HighlightChangeData;
import com.inet.pdfc.webgui.server.events.data.Marker;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffRectangle;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.PublishedData;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TextDataChange;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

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
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

/**
 * Forwards all changes by receiving events from the
 * {@link PersistenceObserver} and sending them directly to the client via
 * {@link WebSocketEventData}.
 */
public class PersistenceEventForwarder implements PersistenceObserver
{

    /**
     * Holds one event type and its data, recorded while queuing is on, so that resume() can replay
     * events in the order they arrived.
     */
    private static final class QueuedEvent
    {

        private PersistenceObserver.EventType type;

        private Object data;

        /**
         * Creates a new instance.
         *
         * @param type the event type
         * @param data the event data
         */
        private QueuedEvent( PersistenceObserver.EventType type, Object data )
        {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Identifies the comparison that loadPersistence reads again on every dispatch, so each event
     * sees the current stored state rather than a cached copy.
     */
    private GUID persistenceId;

    /**
     * Key of the websocket connection, used both to look up the connection in isValid and as the
     * target of every event this class sends.
     */
    private String pollingID;

    /**
     * Scroll position in the first column where the layers of the next partial-diff batch start;
     * advanced after each batch to the end of its last layer and reset to 0 when a batch holds all
     * differences.
     */
    private int firstScrollOffset;

    /**
     * Same as firstScrollOffset, for the second column; both can also be set from outside through
     * setScrollOffset.
     */
    private int secondScrollOffset;

    /**
     * Number of current differences already sent, used as the start index of the next partial
     * batch; stays -1 until setDifferenceOffset or a full batch assigns it.
     */
    private int differenceOffset = -1;

    //lazy load
    private PersistenceFactory persistenceFactory;

    /**
     * Becomes true only in resume(); until then changed() never dispatches directly.
     */
    private boolean ready = false;

    /**
     * Set by pause(); events are stored only while this is true and ready is still false, so
     * events that arrive before pause() are dropped.
     */
    private boolean queuing = false;

    /**
     * Besides holding queued events, this list is the monitor that guards ready and queuing and
     * serializes several dispatch branches, so it must stay the same instance for the forwarder's
     * lifetime.
     */
    private ArrayList<QueuedEvent> pendingEvents = new ArrayList<QueuedEvent>();

    /**
     * Account whose scope dispatchEvent enters when the calling thread runs as a different user.
     */
    private GUID userAccountId;

    /**
     * Creates a new instance.
     * 
     * @param pollingID the id of the websocket connection
     * @param persistenceId the id of the observed compare
     * @param userAccountId the user account in whose scope the events are handled
     */
    public PersistenceEventForwarder( String pollingID, GUID persistenceId, GUID userAccountId )
    {
        // Only stores the identifiers; no connection or persistence lookup happens here, and the
        // forwarder stays not ready until resume() is called.
        this.pollingID = pollingID;
        this.persistenceId = persistenceId;
        this.userAccountId = userAccountId;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.plugin.persistence.PersistenceObserver#canTimeout()
     */
    @Override
    public boolean canTimeout()
    {
        // Returning false marks this observer as one that is not subject to timeout.
        return false;
    }

    /**
     * Reads the compare from the persistence.
     * 
     * @return the compare persistence
     */
    private ComparePersistence loadPersistence() throws AccessDeniedException, IOException
    {
        // The factory is looked up once and reused, but the persistence itself is fetched on every
        // call; it may throw AccessDeniedException when the account cannot see the comparison.
        if( persistenceFactory == null )
            persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        return persistenceFactory.getPersistence( persistenceId );
    }

    /**
     * @return Events that have occurred before the first poll has arrived
     */
    public Object getPendingEvents()
    {
        // Returns the live list, not a copy; the synchronized blocks in dispatchEvent lock on this
        // returned object, which is the same monitor that pause, resume and changed use.
        return pendingEvents;
    }

    /**
     * If we have no session, i.e. because it timed out or the user closed the
     * browser tab, then we can no longer send up any more events.
     * 
     * @return Whether we are still connected to the client
     */
    public boolean isValid()
    {
        // A missing connection means the client has gone, so no further events can reach it.
        WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( pollingID );
        if( connection == null )
        {
            return false;
        }
        // A null session does not count as invalid; only a session that rejects access is treated
        // as expired.
        HttpSession httpSession = connection.getHttpSession();
        if( httpSession != null )
        {
            try
            {
                // Per the servlet API, getCreationTime throws IllegalStateException on an
                // invalidated session, which makes it a cheap liveness probe.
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
     * 
     * Pauses the sending of events
     */
    public void pause()
    {
        // Set under the same lock that changed() uses, so an event is either queued or dropped
        // consistently with this flag.
        synchronized ( pendingEvents )
        {
            this.queuing = true;
        }
    }

    /**
     * 
     * Replays the pending events, i. e. because the browser connection has been
     * established
     */
    public void resume()
    {
        // Replay runs while holding the lock, so a concurrent changed() blocks until the queue is
        // empty and its event follows the replayed ones; branches of dispatchEvent that lock the
        // same monitor can re-enter it because Java monitors are reentrant.
        synchronized ( pendingEvents )
        {
            ready = true;
            queuing = false;
            while( pendingEvents.size() > 0 )
            {
                // Removing from the head keeps first-in, first-out order.
                QueuedEvent pop = pendingEvents.remove( 0 );
                dispatchEvent( pop.type, pop.data );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <D> void changed( EventType<D> type, D data, boolean ignoreTimeout )
    {
        // Three outcomes: not ready and queuing stores the event, not ready and not queuing
        // discards it, ready falls through to dispatch.
        synchronized ( this.pendingEvents )
        {
            if( !this.ready )
            {
                if( this.queuing )
                {
                    this.pendingEvents.add( new QueuedEvent( type, data ) );
                }
                return;
            }
        }
        // Dispatch happens outside the lock once ready, so events may be handled concurrently
        // except in the branches that synchronize on pendingEvents themselves.
        dispatchEvent( type, data );
    }

    /**
     * Sends the matching data of the event to the client.
     * 
     * @param type the event type
     * @param data the event data
     */
    private void dispatchEvent( PersistenceObserver.EventType type, Object data )
    {
        // If the thread's current user differs from the stored account, a scope for that account
        // is opened so persistence and settings access run as that user; the finally block closes
        // it.
        UserAccountScope userAccountScope = null;
        if( !userAccountId.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            userAccountScope = UserAccountScope.create( userAccountId );
        }
        try
        {
            ComparePersistence compare;
            // Each event type maps to one branch; types not listed anywhere below fall through the
            // final else without sending anything.
            if( type == EventType.META_CHANGED )
            {
                try
                {
                    // An AccessDeniedException here is answered with a "published" event carrying
                    // mode none and an empty string, which tells the client the comparison is no
                    // longer visible to it.
                    new ComparisonEventSender( loadPersistence(), pollingID ).sendMetaData();
                }
                catch( AccessDeniedException ex )
                {
                    //compare is not shared with this user
                    WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                   () -> new WebSocketEventData( "published", new PublishedData( ComparePersistence.PUBLICATION_MODE.none, "" ) ) );
                }
            }
            else if( type == EventType.SETTINGS_CHANGED )
            {
                // Only the keys of the changed map are used; the values sent are re-read from the
                // raw settings of the current result, so the client gets the stored values, e.g. a
                // change of key K sends K with whatever rawSettings now holds for K.
                Map<String, String> changedSettings = (Map<String, String>)data;
                Map<String, String> updatableSettings = new HashMap<String, String>();
                compare = loadPersistence();
                ResultModel result = compare.getResult();
                // With no result or no changed map, nothing is sent for this event.
                if( result != null && changedSettings != null )
                {
                    Properties rawSettings = SettingsControl.getRawSettings( (DefaultSetting)result.getSettings() );
                    for( Map.Entry<String, String> entry : changedSettings.entrySet() )
                    {
                        updatableSettings.put( entry.getKey(), rawSettings.getProperty( entry.getKey() ) );
                    }
                    new ComparisonEventSender( loadPersistence(), pollingID ).sendSettingUpdate( updatableSettings );
                }
            }
            else if( type == EventType.VISIBILITY_CHANGED )
            {
                // The list of visible group types is passed through unchanged to the client.
                List<DiffGroup.GroupType> visibleDiffGroups = (List<DiffGroup.GroupType>)data;
                new ComparisonEventSender( loadPersistence(), pollingID ).sendVisibilityUpdate( visibleDiffGroups );
            }
            else if( type == EventType.VIEWERS_CHANGED )
            {
                new ComparisonEventSender( loadPersistence(), pollingID ).sendViewers();
            }
            else if( type == EventType.PUBLISHING_CHANGED )
            {
                try
                {
                    new ComparisonEventSender( loadPersistence(), pollingID ).sendPublished();
                }
                catch( AccessDeniedException ex )
                {
                    //compare not shared with this user
                    WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                   () -> new WebSocketEventData( "published", new PublishedData( ComparePersistence.PUBLICATION_MODE.none, "" ) ) );
                }
            }
            else if( type == EventType.PREVIEW_GENERATED )
            {
                // The Boolean event data is handed to sendDocumentData as is.
                new ComparisonEventSender( loadPersistence(), pollingID ).sendDocumentData( (Boolean)data );
            }
            else
            {
                // The remaining types share a sender without a persistence; branches that need
                // comparison data create their own sender with a loaded persistence.
                ComparisonEventSender eventSender = new ComparisonEventSender( null, pollingID );
                if( type == EventType.PAGE_FILTERED )
                {
                    // The page named by the event is looked up in the result model; annotations
                    // and then a highlight update are sent only when it has at least one
                    // highlight.
                    PageFilterDone pageFilterDone = (PageFilterDone)data;
                    ComparePersistence compareResult = loadPersistence();
                    ResultModel resultModel = compareResult.getResult();
                    boolean isFirst = pageFilterDone.isFirst();
                    int pageIndex = pageFilterDone.getPageIndex();
                    ResultPage page = resultModel.getPage( pageIndex, isFirst );
                    List highlighs = page.getHighlights();
                    /**
                     * Send the comparison events
                     **/
                    if( highlighs != null && !highlighs.isEmpty() )
                    {
                        eventSender.sendPageAnnotations( pageIndex, isFirst, highlighs );
                        eventSender.sendHighlightUpdate( new HighlightChangeData( pageIndex, isFirst ) );
                    }
                }
                else if( type == EventType.COMPARISON_SERIALIZED )
                {
                    eventSender.sendComparisonFinished( new ComparisonFinished() );
                }
                else if( type == EventType.DOCUMENT_CHANGED )
                {
                    // Replaces the persistence-less sender because document data needs the loaded
                    // comparison; the total size follows with null instead of a concrete value.
                    eventSender = new ComparisonEventSender( loadPersistence(), pollingID );
                    eventSender.sendDocumentData( (Boolean)data );
                    eventSender.sendTotalSize( null );
                }
                else if( type == EventType.REMOVED )
                {
                    eventSender.sendNotFound();
                }
                else if( type == EventType.TOTAL_SIZE_CHANGED )
                {
                    // The event data must be a Long holding the new total size.
                    eventSender.sendTotalSize( (Long)data );
                }
                else if( type == EventType.COMPARISON_INFO )
                {
                    // Sends nothing to the client; under the shared lock, when a result exists and
                    // the current user owns the comparison, the user's diff limit is written into
                    // the result settings under the DIFF_LIMIT name and stored back.
                    synchronized( this.getPendingEvents() )
                    {
                        compare = loadPersistence();
                        ResultModel result = compare.getResult();
                        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
                        /**
                         * If the result is null, the limits are not updated
                         **/
                        if( result != null && Objects.equals( currentUserAccountID, compare.getOwnerID() ) )
                        {
                            if( result != null )
                            {
                                Settings settings = result.getSettings();
                                settings.setSetting( UserLimits.getDiffLimit(), ResultModelUpdater.DIFF_LIMIT
                                    .name() );
                                result.setSetting( settings );
                            }
                        }
                    }
                }
                else if( type == EventType.PROGRESS )
                {
                    // The progress value is floored to an int before sending, e.g. 42.7 becomes
                    // 42.
                    synchronized( this.getPendingEvents() )
                    {
                        ProgressState progress = (ProgressState)data;
                        eventSender.sendProgress( new Progress( progress.getId(), (int)Math.floor( progress
                            .calculateProgressValue() ) ) );
                        // On FINISHED, the owner's user setting for showing only pages with
                        // differences is copied into the result, so that option takes effect only
                        // after the comparison is done.
                        if( progress.getId() == State.FINISHED )
                        {
                            ComparePersistence compareResult = loadPersistence();
                            UserSettingsImpl userSettingsImpl = new UserSettingsImpl( compareResult.getOwnerID() );
                            if( userSettingsImpl.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
                            {
                                ResultModel result = compareResult.getResult();
                                if( result != null )
                                {
                                    Settings settings = result.getSettings();
                                    settings.setEnabled( true, Settings.OPTION.ONLYPAGESWITHDIFFS );
                                    result.setSetting( settings );
                                }
                            }
                        }
                        /**
                         * On start the option to show only pages with differences
                         * is disabled again
                         **/
                        if( progress.getId() == State.START )
                        {
                            ComparePersistence compareResult = loadPersistence();
                            ResultModel result = compareResult.getResult();
                            if( result != null && result.getSettings().isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
                            {
                                Settings settings = result.getSettings();
                                settings.setEnabled( false, Settings.OPTION.ONLYPAGESWITHDIFFS );
                                result.setSetting( settings );
                            }
                        }
                    }
                }
                else if( type == EventType.ERROR )
                {
                    synchronized( this.getPendingEvents() )
                    {
                        // Only the message of the error is sent, not the exception itself.
                        ErrorData progress = (ErrorData)data;
                        eventSender.sendCompareError( progress.getError().getMessage() );
                    }
                }
                else if( type == EventType.PAGE_PARSED )
                {
                    synchronized( this.getPendingEvents() )
                    {
                        // The page's width, height and page offset come from the freshly loaded
                        // result, which must be non-null at this point.
                        compare = loadPersistence();
                        PageData pagerParsedData = (PageData)data;
                        ResultPage resultPage = compare.getResult()
                            .getPage( pagerParsedData.getPageIndex(), pagerParsedData.isFirst() );
                        new ComparisonEventSender( compare, pollingID ).sendPage(
                                                                                  new Page( pagerParsedData.isFirst(), pagerParsedData.getPageIndex(),
                                                                                            resultPage.getWidth(), resultPage.getHeight(), resultPage.getPageOffset() ) );
                    }
                }
                else if( type == EventType.TEXTINFO_UPDATE )
                {
                    synchronized( this.getPendingEvents() )
                    {
                        // Only the document side and page index are sent, signalling the client
                        // that the text info of that page changed.
                        compare = loadPersistence();
                        PageData pageData = (PageData)data;
                        new ComparisonEventSender( compare, pollingID )
                            .sendTextInfo( new TextDataChange( pageData.isFirst(), pageData.getPageIndex() ) );
                    }
                }
                else if( type == EventType.PARTIAL_DIFFS )
                {
                    synchronized( this.getPendingEvents() )
                    {
                        // Builds the client view of a batch of differences; runs under the shared
                        // lock because it reads and updates the running offsets.
                        compare = loadPersistence();
                        ResultModel resultModel = compare.getResult();
                        PartialDiffs partialDiffData = (PartialDiffs)data;
                        List<? extends DiffGroup> addedGroups = partialDiffData.getList();
                        List<? extends DiffGroup> oldDiffs = ResultModelData.getDifferences( false, true, resultModel );
                        // The list returned by getDifferences(false, true, ...) is compared by
                        // size with the batch; equal sizes mark a batch that covers everything.
                        int oldDiffSize = oldDiffs.size();
                        /**
                         * If the partial list holds all differences, the offsets are
                         * reset
                         **/
                        if( addedGroups.size() == oldDiffSize )
                        {
                            // Full batch: offsets restart at 0, the whole current difference list
                            // is sent, and differenceOffset becomes its size.
                            firstScrollOffset = 0;
                            secondScrollOffset = 0;
                            differenceOffset = 0;
                            List<? extends DiffGroup> currentDiffs = ResultModelData.getDifferences( true, true, resultModel );
                            addedGroups = currentDiffs;
                            differenceOffset = currentDiffs.size();
                        }
                        /**
                         * Else use the previous startDiff offsets
                         **/
                        else
                        {
                            /**
                             * Get the current starting point
                             */
                            List<? extends DiffGroup> currentDiffs = ResultModelData.getDifferences( true, true, resultModel );
                            int currentDiffSize = currentDiffs.size();
                            // Partial batch: only the tail from differenceOffset is sent, e.g.
                            // offset 5 and 8 current differences send indices 5, 6 and 7 and set
                            // the offset to 8.
                            addedGroups = currentDiffs.subList( differenceOffset, currentDiffs.size() );
                            differenceOffset = currentDiffSize;
                        }
                        boolean finished = partialDiffData.isCompleted();
                        /**
                         * Calculate all layers which are (now) there
                         **/
                        LayerManager firstColumn = createLayerManager( resultModel, firstScrollOffset, true, addedGroups,
                                                                       finished );
                        LayerManager secondColmn = createLayerManager( resultModel, secondScrollOffset, false,
                                                                       addedGroups, finished );
                        if( firstColumn.getLayers().size() > 0 )
                        {
                            LayerManager.Layer lastFirstLayer = firstColumn.getLayers().get( firstColumn.getLayers()
                                .size() - 1 );
                            // The next batch starts where the last layer ends, e.g. scroll offset
                            // 1200 plus max height 300 gives 1500.
                            firstScrollOffset = lastFirstLayer.getScrollOffset() + lastFirstLayer.getMaxHeight();
                        }
                        if( secondColmn.getLayers().size() > 0 )
                        {
                            LayerManager.Layer lastSecondLayer = secondColmn.getLayers().get( secondColmn.getLayers()
                                .size() - 1 );
                            secondScrollOffset = lastSecondLayer.getScrollOffset() + lastSecondLayer.getMaxHeight();
                        }
                        /**
                         * create scroll windows for new layers
                         **/
                        ArrayList<ScrollWindow> scrollWindows = PersistenceEventForwarder.buildScrollWindows(
                                                                                                              firstColumn, resultModel, resultModel.getPageCount( true ),
                                                                                                              resultModel.getPageCount( false ), finished );
                        /**
                         * Without layers in the second column the layer managers are
                         * created again from all previous differences
                         */
                        if( partialDiffData.getList().size() > 0 && secondColmn.getLayers().size() == 0 )
                        {
                            firstColumn = PersistenceEventForwarder.createLayerManager( resultModel, firstScrollOffset,
                                                                                        true, oldDiffs, finished );
                            secondColmn = PersistenceEventForwarder.createLayerManager( resultModel, secondScrollOffset,
                                                                                        false, oldDiffs, finished );
                        }
                        ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroups = PersistenceEventForwarder
                            .buildDiffGroups( firstColumn, secondColmn, addedGroups, resultModel, scrollWindows );
                        // The last argument is getDifferencesCount(false) minus
                        // getDifferencesCount(true), e.g. 10 and 7 give 3.
                        new ComparisonEventSender( compare, pollingID ).sendPageDiffGroups( diffGroups,
                                                                                            scrollWindows, resultModel.getDifferencesCount( false ) - resultModel
                                                                                                .getDifferencesCount( true ) );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // Any failure is logged and reported to the client as an "error" event with a
            // user-friendly message; nothing is rethrown to the observer's caller.
            PDFCWebGuiServerPlugin.LOGGER.error( e );
            WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                           () -> new WebSocketEventData( "error", StringFunctions.getUserFriendlyErrorMessage( e ) ) );
        }
        finally
        {
            // Closing the scope here restores the thread's previous user even when a branch
            // failed.
            if( userAccountScope != null )
            {
                userAccountScope.close();
            }
        }
    }

    /**
     * Creates the layer manager for the added groups. For the first column an
     * info column is calculated as well.
     * 
     * @param resultModel the result model
     * @param scrollOffset the current scroll offset
     * @param isFirst true for the first column
     * @param addedGroups the added diff groups
     * @param finished whether the comparison is completed
     * @return the layer manager
     */
    public static LayerManager createLayerManager( final ResultModel resultModel, final int scrollOffset,
                                                   boolean isFirst, List<? extends DiffGroup> addedGroups, boolean finished )
    {
        // Finds the index range of the added groups inside the current difference list, e.g. 10
        // current differences with the last added one at index 9 and 3 added give end 9 and start
        // 7.
        int startDiffIndex = 0;
        int endIndex = 0;
        int diffCount = addedGroups.size();
        if( diffCount > 0 )
        {
            List<? extends DiffGroup> currentDiffs = ResultModelData.getDifferences( true, true, resultModel );
            // lastIndexOf returns -1 when the last added group is not in the current list, which
            // drives start negative; both values are clamped to 0 below.
            endIndex = currentDiffs.lastIndexOf( addedGroups.get( diffCount - 1 ) );
            startDiffIndex = endIndex - diffCount + 1;
        }
        else if( finished )
        {
            /**
             * For finished with 0 partial diffs dummy layers are created
             **/
            endIndex = ResultModelData.getDifferences( true, true, resultModel ).size();
            startDiffIndex = endIndex;
        }
        startDiffIndex = Math.max( startDiffIndex, 0 );
        final int lastDiffIndex = Math.max( endIndex, 0 );
        // Only the first column gets an info column generator; the second column uses a plain
        // LayerManager.
        LayerManager firstColumn = isFirst ? new LayerManager( resultModel, new InfoColumnGenerator()
        {

            // Sums the info column sizes of differences 0 through min(lastDiffIndex, currentDiff)
            // inclusive, e.g. groups with 2, 1 and 3 modifications up to currentDiff 2 give 60 +
            // 30 + 90 = 180.
            public int getIncrementalStart( ResultModel resultModel, int currentDiff )
            {
                int start = 0;
                /**
                 * This will not restrict it to only the start window, but will
                 * also consider the previous windows
                 */
                for( int i = 0; i <= Math.min( lastDiffIndex, currentDiff ); i++ )
                {
                    start += this.getInfoColumnSize(
                                                     ResultModelData.getDifferences( true, true, resultModel )
                                                         .get( i ),
                                                     0, 0 );
                }
                return start;
            }

            @Override
            public int getInfoColumnSize( DiffGroup currentDiff, int firstColumn,
                                          int secondColumn )
            {
                // Each modification of a non-Sync group takes 30 units of height; null groups,
                // Sync groups and groups without a modification list take none, and both column
                // arguments are ignored.
                int localheight = 0;
                if( currentDiff != null && currentDiff.getType() != DiffGroup.GroupType.Sync
                    && currentDiff.getModifications() != null )
                {
                    localheight = currentDiff.getModifications().size() * 30;
                }
                return localheight;
            }
        }, false ) : new LayerManager( resultModel );
        // The layers are computed from the start index, the number of added groups and the scroll
        // offset where they begin.
        firstColumn.updateLayers( startDiffIndex, diffCount, scrollOffset, finished );
        return firstColumn;
    }

    /**
     * Sets the scroll offset of the first or the second column.
     * 
     * @param isFirst true for the first column
     * @param offset the scroll offset
     */
    public void setScrollOffset( boolean isFirst, int offset )
    {
        // Lets a caller set where the next batch's layers begin in either column.
        if( isFirst )
        {
            firstScrollOffset = offset;
        }
        else
        {
            secondScrollOffset = offset;
        }
    }

    /**
     * @param differenceOffset the differenceOffset to set
     */
    public void setDifferenceOffset( int differenceOffset )
    {
        this.differenceOffset = differenceOffset;
    }

    /**
     * Creates a list of scrollWindows based on the layers of the given layer manager.
     * 
     * @param layerManager the layer manager
     * @param resultModel the result model
     * @param rightCount the page count of the first document
     * @param leftCount the page count of the second document
     * @param finished whether a final window is added
     * @return list with {@link ScrollWindow}
     */
    public static ArrayList<ScrollWindow> buildScrollWindows( LayerManager layerManager, ResultModel resultModel,
                                                              int rightCount, int leftCount, boolean finished )
    {
        // One set of windows is added per layer in layer order; a summary window is appended only
        // for a finished comparison where at least one document has pages.
        List<Layer> layers = layerManager.getLayers();
        ArrayList<ScrollWindow> scrollWindows = new ArrayList<ScrollWindow>();
        for( Layer layer : layers )
        {
            addLayerWindows( layer, resultModel, scrollWindows );
        }
        if( rightCount == 0 && leftCount == 0 )
        {
            return scrollWindows;
        }
        if( finished )
        {
            // The summary layer passes each column's total draw height for both of its values and
            // the total scroll height last.
            int firstHeight = layerManager.getTotalDrawHeight( Column.first );
            int secondHeight = layerManager.getTotalDrawHeight( Column.second );
            int infoHeight = layerManager.getTotalDrawHeight( Column.info );
            Layer lastLayer = new Layer( firstHeight, firstHeight, secondHeight, secondHeight, infoHeight, infoHeight,
                                         layerManager.getTotalScrollHeight() );
            Map<Column, Integer> lastSet = new HashMap<Column, Integer>();
            // The summary points at the last page of each document, e.g. 4 and 6 pages give pages
            // 3 and 5; the info column uses page 0.
            lastSet.put( Column.first, rightCount - 1 );
            lastSet.put( Column.second, leftCount - 1 );
            lastSet.put( Column.info, 0 );
            // y1 and y2 are both 0 and the window is a summary gap, so createRectangle places its
            // rectangles at the bottom of the given pages.
            scrollWindows.add( createScrollWindow( lastLayer, 0, 0, lastSet, resultModel, true, true ) );
        }
        return scrollWindows;
    }

    /**
     * Adds scrollWindows for this layer.
     * 
     * @param layer
     *            the layer from which are windows are added
     * @param resultModel
     *            resultModel
     * @param scrollWindows
     *            the list of scrollWindows, in which the windows should get added
     */
    private static void addLayerWindows( Layer layer, ResultModel resultModel, ArrayList<ScrollWindow> scrollWindows )
    {
        // Maps a row in the layer's max-height coordinates to the pages that begin at that row in
        // each column.
        Map<Integer, Map<Column, Integer>> columnsBreaks = new HashMap<Integer, Map<Column, Integer>>();
        collectColumnBreaks( layer, Column.first, resultModel, columnsBreaks );
        collectColumnBreaks( layer, Column.second, resultModel, columnsBreaks );
        if( layer.getStartY( Column.first ) == 0 && layer.getStartY( Column.second ) == 0
            && layer.getStartY( Column.info ) == 0 )
        {
            // A layer starting at 0 in all three columns also gets an info break at row 0, page 0.
            putColumnBreak( Column.info, 0, 0, columnsBreaks );
        }
        int last = 0;
        Map<Column, Integer> rows = new HashMap<Column, Integer>();
        // Walks breaks in ascending row order; each range from the previous break up to this one
        // uses the pages of the previous break, e.g. breaks at 0 and 400 with max height 1000 give
        // ranges 0..400 and 400..1000.
        for( int r : columnsBreaks.keySet().stream().sorted().collect( Collectors.toList() ) )
        {
            addWindowRange( last, r, rows, layer, resultModel, scrollWindows );
            rows = columnsBreaks.get( r );
            last = r;
        }
        // The range after the last break runs to the layer's max height and is only added when it
        // is not empty.
        int r = layer.getMaxHeight();
        if( last < r )
            addWindowRange( last, r, rows, layer, resultModel, scrollWindows );
    }

    /**
     * Adds scrollWindows in a range.
     * 
     * @param last
     *            the last found row irrelevant to columns
     * @param r
     *            the next found row irrelevant to columns
     * @param rows
     *            all rows which have breaks in the range
     * @param layer
     *            the layer in which the scrollWindows are found
     * @param resultModel
     *            the resultModel containing the layout
     * @param scrollWindows
     *            the list of scrollWindows, in which the windows should be added
     */
    private static void addWindowRange( int last, int r, Map<Column, Integer> rows, Layer layer, ResultModel resultModel,
                                        List<ScrollWindow> scrollWindows )
    {
        // A break at the start of the range produces a gap window there; without breaks only the
        // regular window is added.
        if( !rows.isEmpty() )
        {
            scrollWindows.add( createScrollWindow( layer, last, last, rows, resultModel, true, false ) );
        }
        // Zero-length ranges add no regular window, such as the first loop step at row 0 in
        // addLayerWindows.
        if( last == r )
            return;
        scrollWindows.add( createScrollWindow( layer, last, r, rows, resultModel, false, false ) );
    }

    /**
     * Creates a simple scrollWindow.
     * 
     * @param layer
     *            the layer from which the scrollWindow is created
     * @param y1
     *            the starty
     * @param y2
     *            the endy
     * @param rows
     *            all rows which have breaks in the range
     * @param resultModel
     *            the resultModel containing the layout
     * @param isGap
     *            indicates if it is a rectangle between rows
     * @return the scrollWindow
     */
    private static ScrollWindow createScrollWindow( Layer layer, int y1, int y2, Map<Column, Integer> rows,
                                                    ResultModel resultModel, boolean isGap, boolean isSummary )
    {
        // A column without an entry in rows passes a null page, so createRectangle derives the
        // page from the scroll position instead.
        PageDiffRectangle firstRect = createRectangle( layer, y1, y2, rows.get( Column.first ), resultModel, Column.first,
                                                       isGap, isSummary );
        PageDiffRectangle secondRect = createRectangle( layer, y1, y2, rows.get( Column.second ), resultModel,
                                                        Column.second, isGap, isSummary );
        PageDiffRectangle infoRect = createRectangle( layer, y1, y2, rows.get( Column.info ), resultModel, Column.info,
                                                      isGap, isSummary );
        ScrollWindow scrollWindow = new ScrollWindow( firstRect, secondRect, infoRect );
        // Only columns that have a break entry are flagged as gaps.
        if( isGap )
        {
            for( Column col : Column.values() )
            {
                if( rows.containsKey( col ) )
                    scrollWindow.setIsGap( col, true );
            }
        }
        return scrollWindow;
    }

    /**
     * Translates the rowOffset into a scrollOffset in a specific column.
     * 
     * @param y
     *            the rowOffset
     * @param column
     *            Column
     * @param layer
     *            the layer
     * @return the scrollOffset.
     */
    private static int toScrollY( int y, Column column, Layer layer )
    {
        // A zero max height returns the start position and avoids dividing by zero.
        if( layer.getMaxHeight() == 0 )
        {
            return layer.getStartY( column );
        }
        // Maps a row from 0..maxHeight linearly into the column, e.g. start 1000, height 600, max
        // height 300 and row 150 give 1300; the long cast keeps y times height from overflowing
        // int.
        return (int)( layer.getStartY( column ) + ( (long)y * layer.getHeight( column ) / layer.getMaxHeight() ) );
    }

    /**
     * Creates a plain rectangle based on the imformations.
     * 
     * @param column
     *            the column in which the rectangle appears
     * @param scrollY1
     *            the top scrollOffset
     * @param scrollY2
     *            the bottom scrollOffset
     * @param page
     *            page on which the rectangle should be drawn. If null, the page
     *            at the top is used.
     * @param resultModel
     *            the resultModel containing the location.
     * @param isGap
     *            indicates if it is a rectangle between rows
     * @return the plain rectangle
     */
    private static PageDiffRectangle createRectangle( Layer layer, int scrollY1, int scrollY2, Integer page,
                                                      ResultModel resultModel, Column column, boolean isGap,
                                                      boolean isSummary )
    {
        // With a known page, the rectangle starts at the page top and scrollY1 is not used;
        // without one, the page is found at the scroll position of scrollY1.
        int _page;
        int x1;
        int y1;
        int x2;
        int y2;
        if( page != null )
        {
            _page = page.intValue();
            if( column == Column.info )
            {
                x1 = 0;
                // The info column uses a fixed width of 200 and absolute scroll coordinates rather
                // than page-relative ones.
                x2 = 200;
                y1 = isGap && isSummary ? layer.getStartY( column ) + layer.getHeight( column ) : 0;
                y2 = isGap ? y1 : toScrollY( scrollY2, column, layer );
            }
            else
            {
                ResultPage begin = resultModel.getPage( _page, column == Column.first );
                // A page that cannot be found yields an empty rectangle on that page index.
                if( begin == null )
                {
                    return new PageDiffRectangle( _page, 0, 0, 0, 0 );
                }
                x1 = 0;
                x2 = begin.getWidth();
                y1 = isGap && isSummary ? begin.getHeight() : 0;
                // The end is made page-relative and capped at the page height, e.g. offset 2000,
                // height 800 and scroll end 2500 give 500.
                y2 = isGap ? y1 : Math.min( begin.getHeight(), toScrollY( scrollY2, column, layer ) - begin
                    .getPageOffset() );
            }
        }
        else
        {
            y1 = toScrollY( scrollY1, column, layer );
            if( column != Column.info )
            {
                ResultPage begin = resultModel.getPageAt( new Point( 0, y1 ), column == Column.first );
                _page = begin.getPageIndex();
                x1 = 0;
                x2 = begin.getWidth();
                // Converts the absolute start into a position relative to the page found there.
                y1 -= begin.getPageOffset();
                y2 = isGap ? y1 : Math.min( begin.getHeight(), toScrollY( scrollY2, column, layer ) - begin
                    .getPageOffset() );
            }
            else
            {
                _page = 0;
                x1 = 0;
                x2 = 200;
                y2 = isGap ? y1 : toScrollY( scrollY2, column, layer );
            }
        }
        // Taking the larger of y1 and y2 keeps the height non-negative.
        return new PageDiffRectangle( _page, x1, y1, x2, Math.max( y1, y2 ) );
    }

    /**
     * Collects the breaks of  columns in a specific layer.
     * 
     * @param layer
     *            the layer from which the breaks should be collected
     * @param column
     *            the column which breaks should be collected
     * @param resultModel
     *            the resultModel containing the layout
     * @param columnBreaks
     *            map that stores all collected breaks
     */
    private static void collectColumnBreaks( Layer layer, Column column, ResultModel resultModel,
                                             Map<Integer, Map<Column, Integer>> columnBreaks )
    {
        // Breaks are expressed in the layer's max-height rows, while y and the column height are
        // in this column's scroll coordinates.
        int y = layer.getStartY( column );
        int columnDrawHeight = layer.getHeight( column );
        int drawHeight = layer.getMaxHeight();
        boolean isFirst = column == Column.first;
        ResultPage begin = resultModel.getPageAt( new Point( 0, y ), isFirst );
        int beginPage = begin != null ? begin.getPageIndex() : 0;
        // Row 0 becomes a break when the layer starts exactly at a non-empty page's top, or when
        // no page is found there, which then uses page 0.
        if( begin == null || y == begin.getPageOffset() && begin.getHeight() > 0 )
        {
            putColumnBreak( column, beginPage, 0, columnBreaks );
        }
        ResultPage end = resultModel.getPageAt( new Point( 0, y + columnDrawHeight ), isFirst );
        int endPage = end != null ? end.getPageIndex() : 0;
        if( begin != null && ( end == null || beginPage != endPage ) )
        {
            // Each page after the begin page up to the end page adds a break at its offset scaled
            // into rows, e.g. y 1000, column height 2000, max height 500 and offset 1800 give row
            // 200.
            for( int i = beginPage + 1; i <= endPage; i++ )
            {
                ResultPage page = resultModel.getPage( i, isFirst );
                // A missing page ends the collection; zero-height pages are skipped because they
                // occupy no rows.
                if( page == null )
                    return;
                if( page.getHeight() == 0 )
                    continue;
                putColumnBreak( column, i, (int)( (long)( page.getPageOffset() - y ) * drawHeight / columnDrawHeight ),
                                columnBreaks );
            }
        }
    }

    /**
     * Adds a break to a specific row and a specific column.
     * 
     * @param column
     *            the column which break should be added
     * @param page
     *            the page of the break
     * @param y
     *            the row of the break
     * @param columnBreaks
     *            map that stores all collected breaks
     */
    private static void putColumnBreak( Column column, int page, int y, Map<Integer, Map<Column, Integer>> columnBreaks )
    {
        // Creates the row's map on first use; a second break for the same column and row replaces
        // the earlier page.
        Integer rowKey = y;
        Map<Column, Integer> rowBreaks = columnBreaks.get( rowKey );
        if( rowBreaks == null )
        {
            rowBreaks = new HashMap<Column, Integer>();
            columnBreaks.put( rowKey, rowBreaks );
        }
        rowBreaks.put( column, page );
    }

    /**
     * Joins the added diff groups to markers and converts them with their bounds,
     * scroll positions and formatted modifications to diff groups for the client.
     * 
     * @param leftManager the scroll controller of the first column
     * @param rightManager the scroll controller of the second column
     * @param addedGroups the added diff groups
     * @param resultModel the result model
     * @param scrollWindows the scroll windows
     * @return the diffgroups
     */
    public static ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> buildDiffGroups( ScrollController leftManager,
                                                                                                 ScrollController rightManager, List<? extends DiffGroup> addedGroups,
                                                                                                 ResultModel resultModel, ArrayList<ScrollWindow> scrollWindows )
    {
        // Groups whose type is not in valuesVisible() still count toward the running index but get
        // no marker or diffs.
        final List<GroupType> visibleGroups = Arrays.asList( DiffGroup.GroupType.valuesVisible() );
        ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroups = new ArrayList<>();
        if( addedGroups != null )
        {
            // With the added groups at the tail of the current list, offset + i + 1 is the
            // absolute index of added group i, e.g. 10 current and 3 added give offset 6 and
            // indices 7, 8 and 9.
            int offset = ResultModelData.getDifferences( true, true, resultModel ).size() - addedGroups.size() - 1;
            Map<DiffGroup, Integer> differenceIndexes = new HashMap<DiffGroup, Integer>();
            for( int i = 0; i < addedGroups.size(); i++ )
            {
                differenceIndexes.put( addedGroups.get( i ), offset + i + 1 );
            }
            // Added groups are joined into markers; each marker becomes one client diff group with
            // its bounds split per page on each side.
            List<MarkerManager.Marker> markers = MarkerManager.joinMarkers( addedGroups, false );
            for( MarkerManager.Marker marker : markers )
            {
                ArrayList<PageDiffRectangle> boundsLeft = new ArrayList<>();
                ArrayList<PageDiffRectangle> boundsRight = new ArrayList<>();
                Rectangle rect1 = marker.getBoundsLeft();
                Rectangle rect2 = marker.getBoundsRight();
                if( rect1 != null )
                {
                    // Start and end pages are found from the rectangle's top and bottom edges in
                    // that document's scroll coordinates.
                    ResultPage startPage = resultModel.getPageAt( rect1.getLocation(), true );
                    ResultPage endPage = resultModel.getPageAt( new Point( 0, (int)rect1.getMaxY() ), true );
                    addRectangles( resultModel, true, marker.getBoundsLeft(), startPage, endPage, boundsLeft );
                }
                if( rect2 != null )
                {
                    ResultPage startPage = resultModel.getPageAt( rect2.getLocation(), false );
                    ResultPage endPage = resultModel.getPageAt( new Point( 0, (int)rect2.getMaxY() ), false );
                    addRectangles( resultModel, false, marker.getBoundsRight(), startPage, endPage, boundsRight );
                }
                ArrayList<Marker> listMarker = new ArrayList<Marker>();
                ArrayList<Diff> listDiffs = new ArrayList<Diff>();
                List<DiffGroup> markedGroups = marker.getMarkedGroups();
                if( markedGroups != null )
                {
                    // A fresh formatter is used for each marker that has marked groups.
                    DiffFormatter formatter = new DiffFormatter();
                    for( DiffGroup dg : markedGroups )
                    {
                        // offset advances once per marked group, before the visibility check, so
                        // the index passed to the scroll controllers keeps counting through hidden
                        // groups.
                        offset++;
                        if( !visibleGroups.contains( dg.getType() ) )
                            continue;
                        Rectangle scrollLeft = rightManager.getScrollAreaForDiffGroup( dg, offset - 1 );
                        Rectangle scrollRight = leftManager.getScrollAreaForDiffGroup( dg, offset - 1 );
                        Marker.ScrollPositions scrollPosLeft = new Marker.ScrollPositions( scrollLeft.y,
                                                                                           scrollLeft.y + scrollLeft.height );
                        Marker.ScrollPositions scrollPosRight = new Marker.ScrollPositions( scrollRight.y,
                                                                                            scrollRight.y + scrollRight.height );
                        Marker m = new Marker( dg.getType(), scrollPosLeft, scrollPosRight );
                        listMarker.add( m );
                        List<Modification> modifications = dg.getModifications();
                        if( modifications != null )
                        {
                            int idx = 0;
                            for( Modification mod : modifications )
                            {
                                String text = formatter.format( mod );
                                // The diff index comes from differenceIndexes, which is null for a
                                // group that is not among the added groups; idx numbers the
                                // modifications within their group from 0.
                                Diff diff = new Diff( dg.getType(), text, mod.isVisible(), differenceIndexes.get( dg ),
                                                      idx++ );
                                // Bounds of affected elements are attached per side with their
                                // page index; a null element list adds no bounds.
                                List<PagedElement> elementsLeft = mod.getAffectedElements( true );
                                if( elementsLeft != null )
                                {
                                    for( PagedElement elem : elementsLeft )
                                    {
                                        diff.addBounds( true, LocationUtils.getBounds( elem ), elem.getPageIndex() );
                                    }
                                }
                                List<PagedElement> elementsRight = mod.getAffectedElements( false );
                                if( elementsRight != null )
                                {
                                    for( PagedElement elem : elementsRight )
                                    {
                                        diff.addBounds( false, LocationUtils.getBounds( elem ), elem.getPageIndex() );
                                    }
                                }
                                listDiffs.add( diff );
                            }
                        }
                    }
                }
                String tooltip = marker.getDefaultTooltip();
                if( tooltip != null )
                {
                    // HTML line breaks in the tooltip are turned into newlines for the client.
                    tooltip = tooltip.replace( "<br>", "\n" );
                }
                diffGroups
                    .add( new com.inet.pdfc.webgui.server.events.data.DiffGroup( marker.getType(), boundsLeft,
                                                                                 boundsRight, tooltip, listDiffs, listMarker ) );
            }
        }
        return diffGroups;
    }

    /**
     * Creates all rectangles on the pages on a specific region.
     * 
     * @param resultModel
     *             the resultModel
     * @param isFirst
     *             isFirst
     * @param rect
     *             the region
     * @param first
     *             the first page
     * @param end
     *             the last page
     * @param rectangles
     *             the list in which the rectangles are stored
     */
    private static void addRectangles( ResultModel resultModel, boolean isFirst, Rectangle rect, ResultPage first,
                                       ResultPage end, ArrayList<PageDiffRectangle> rectangles )
    {
        // The rectangle argument is modified in place: y becomes relative to the first page and,
        // across pages, height shrinks as pages consume it.
        rect.y -= first.getPageOffset();
        if( first.getPageIndex() == end.getPageIndex() )
        {
            int pageIndex = first.getPageIndex();
            int x1 = Math.max( 0, rect.x );
            int y1 = Math.max( 0, rect.y );
            int x2 = Math.min( first.getWidth(), rect.x + rect.width );
            int y2 = Math.min( first.getHeight(), rect.y + rect.height );
            // A rectangle starting at the left edge with non-zero height is widened to the full
            // page width.
            if( x1 == 0 && y1 != y2 )
            {
                x2 = first.getWidth();
            }
            rectangles.add( new PageDiffRectangle( pageIndex, x1, y1, x2, y2 ) );
        }
        else
        {
            int pFirst = first.getPageIndex();
            int pEnd = end.getPageIndex();
            for( int i = pFirst; i <= pEnd; i++ )
            {
                if( i == pFirst )
                {
                    int x1 = Math.max( 0, rect.x );
                    int y1 = Math.max( 0, rect.y );
                    int x2 = Math.min( first.getWidth(), rect.x + rect.width );
                    int y2 = first.getHeight();
                    if( x1 == 0 )
                    {
                        x2 = first.getWidth();
                    }
                    // The part shown on the first page is subtracted, e.g. page height 1000 and
                    // rect y 800 with height 500 leave 300 for the following pages.
                    rect.height -= first.getHeight() - y1;
                    rectangles.add( new PageDiffRectangle( i, x1, y1, x2, y2 ) );
                }
                else if( i == pEnd )
                {
                    int x1 = Math.max( 0, rect.x );
                    int y1 = 0;
                    int x2 = Math.min( end.getWidth(), rect.x + rect.width );
                    // The last page shows the remaining height from its top, without clamping to
                    // that page's height.
                    int y2 = rect.height;
                    if( x1 == 0 )
                    {
                        x2 = end.getWidth();
                    }
                    rectangles.add( new PageDiffRectangle( i, x1, y1, x2, y2 ) );
                }
                else
                {
                    // Pages between the first and the last are covered completely, and their full
                    // height is consumed.
                    ResultPage middle = resultModel.getPage( i, isFirst );
                    int x1 = 0;
                    int y1 = 0;
                    int x2 = middle.getWidth();
                    int y2 = middle.getHeight();
                    rect.height -= middle.getHeight();
                    rectangles.add( new PageDiffRectangle( i, x1, y1, x2, y2 ) );
                }
            }
        }
    }

    /**
     * Formats modifications and shortens long contents.
     */
    private static class DiffFormatter extends ModificationFormatterGUI
    {

        public DiffFormatter()
        {
            super( true );
        }

        @Override
        protected String getContent( List<PagedElement> elements, boolean isText, ElementType type )
        {
            String content = super.getContent( elements, isText, type );
            // Content up to 110 characters is kept whole; text content is wrapped in single quotes
            // in both cases.
            if( content.length() <= 110 )
            {
                return isText ? "'" + content + "'" : content;
            }
            // Longer content keeps the head up to the first space at or after index 50 and the
            // tail from the first space at or after the last 50 characters, joined by " ... ";
            // when no space is found, indexOf returns -1 and the fixed positions apply, e.g. 200
            // characters with spaces at 53 and 155 keep 0..53 and 155..200.
            int x1 = Math.max( content.indexOf( " ", 50 ), 50 );
            int x2 = Math.max( content.indexOf( " ", Math.max( content.length() - 50, x1 ) ),
                               content.length() - 50 );
            content = content.substring( 0, x1 ) + " ... " + content.substring( x2 );
            return isText ? "'" + content + "'" : content;
        }
    }

    /**
     * @return guid of the ComparePersistence this observer checks
     */
    public GUID getPersistenceId()
    {
        return this.persistenceId;
    }
}
