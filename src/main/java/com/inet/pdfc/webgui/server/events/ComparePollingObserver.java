/*
 * Forwards persistence events of one comparison to the single websocket client named by the
 * polling ID, turning each event into client messages. Events that arrive before
 * flushPendingEvents are dropped, unless startQueueing was called first; in that case they are
 * buffered and replayed in arrival order. dispatchEvent branches on the event type and mostly
 * builds a CompareEventSender2 for one send call. The PARTIAL_DIFFS branch does the most work: it
 * picks out the diff groups not yet sent, lays them out with LayerManagers, cuts the layers into
 * per-page ScrollWindows and turns markers into page-relative DiffGroup payloads. diffOffset and
 * the two scroll offsets carry state from one PARTIAL_DIFFS event to the next.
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
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatterGUI;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.Diff;
import com.inet.pdfc.webgui.server.events.data.Marker;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffRectangle;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

/**
 * A {@link PersistenceObserver} that forwards the events of a comparison to the client connection
 * with the given polling ID.
 */
public class ComparePollingObserver implements PersistenceObserver
{
  /**
   * Event type and payload captured while the observer is not ready; flushPendingEvents replays
   * them first-in, first-out.
   */
  private static final class QueuedEvent {
    private EventType type;

    private Object data;

    private QueuedEvent( EventType type, Object data )
    {
      this.type = type;
      this.data = data;
    }
  }

  /**
   * Comparison whose persistence getPersistence looks up anew for every dispatched event.
   */
  private GUID compareId;

  /**
   * Key of the websocket connection; isValid checks it and every sender targets it.
   */
  private String pollingID;

  /**
   * Scroll position in the first column at which the next PARTIAL_DIFFS batch is laid out;
   * advanced to the bottom of the batch's last layer and reset to 0 when the whole list is resent.
   */
  private int firstScrollOffset;

  /**
   * Same as firstScrollOffset, for the second column.
   */
  private int secondScrollOffset;

  /**
   * Number of entries of getDifferences(true) already sent, used as the start of the next
   * incremental sublist; -1 until the first PARTIAL_DIFFS event or setDiffOffset sets it.
   */
  private int diffOffset = -1;

  /**
   * Looked up from the plugin manager on first use, then kept.
   */
  private PersistenceFactory persistenceFactory;

  /**
   * Set by flushPendingEvents and not cleared by any shown code; once true, changed dispatches
   * directly.
   */
  private boolean ready = false;

  /**
   * While not ready, decides whether changed buffers an event (true) or drops it (false).
   */
  private boolean queuing = false;

  /**
   * Event buffer, and also the monitor that guards ready and queuing and that the dispatch
   * branches take through getQueue().
   */
  private ArrayList <QueuedEvent> pendingEvents = new ArrayList <QueuedEvent>();

  /**
   * Creates a new ComparePollingObserver.
   * 
   * @param pollingID the unique ID of the polling connection to which the data is to be sent
   * @param compareId GUID of the comparison
   */
  public ComparePollingObserver( String pollingID, GUID compareId )
  {
    this.pollingID = pollingID;
    this.compareId = compareId;
  }

  /**
   * Caches only the factory; the persistence itself is fetched per call, so each event works on
   * the comparison's current persistence. AccessDeniedException and IOException reach
   * dispatchEvent's catch block.
   */
  private ComparePersistence getPersistence() throws AccessDeniedException, IOException
  {
    if( persistenceFactory == null )
    {
      persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }
    return persistenceFactory.getPersistence( compareId );
  }

  /**
   * Hands out the live buffer, which doubles as the lock; code that synchronizes on it runs
   * serialized with changed, startQueueing and flushPendingEvents.
   */
  public Object getQueue()
  {
    return pendingEvents;
  }

  @Override
  public boolean isValid()
  {
    // No registered connection for the polling ID means the client is gone.
    WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( pollingID );
    if( connection == null )
      return false;
    HttpSession vSession = connection.getHttpSession();
    if( vSession != null )
    {
      try
      {
        // On an invalidated session the servlet API throws IllegalStateException here, which marks
        // the observer invalid. A connection with no session at all still counts as valid.
        vSession.getCreationTime();
      }
      catch( IllegalStateException ise )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Starts queuing incoming events until {@link #flushPendingEvents()} is called.
   */
  public void startQueueing()
  {
    // Taken under the buffer lock so the flag cannot flip halfway through a call to changed.
    synchronized( pendingEvents )
    {
      queuing = true;
    }
  }

  /**
   * Sends all pending events to the client. Events received afterwards are sent directly.
   */
  public void flushPendingEvents()
  {
    synchronized( pendingEvents )
    {
      // ready is set before draining while the lock is held. A concurrent changed call blocks
      // until the drain ends and then dispatches directly, so it cannot overtake queued events.
      // Dispatch branches that lock getQueue() again re-enter the same monitor, which Java allows.
      ready = true;
      queuing = false;
      while( pendingEvents.size() > 0 )
      {
        // Removing from the head keeps arrival order.
        QueuedEvent event = pendingEvents.remove( 0 );
        dispatchEvent( event.type, event.data );
      }
    }
  }

  /**
   * justAdded is not used. Not ready and queuing: the event is buffered. Not ready and not
   * queuing: the event is dropped. Ready: the event is dispatched outside the lock here, although
   * some branches take it again.
   */
  @Override
  public <T> void changed( EventType<T> type, T data, boolean justAdded )
  {
    synchronized( pendingEvents )
    {
      if( !ready )
      {
        if( queuing )
        {
          pendingEvents.add( new QueuedEvent( type, data ) );
        }
        return;
      }
    }
    dispatchEvent( type, data );
  }

  /**
   * Types without a branch are ignored. Any Throwable, including a failed cast or a missing
   * persistence, is logged and sent to the client as an "error" event with a user-friendly
   * message; it is never rethrown to the caller of changed.
   */
  private void dispatchEvent( EventType type, Object data )
  {
    try
    {
      if( type == EventType.META_CHANGED )
      {
        CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
        sender.sendMetaData();
      }
      else if( type == EventType.SETTINGS_CHANGED )
      {
        @SuppressWarnings( "unchecked" )
        Map <String, Properties> settingsMap = (Map <String, Properties>)data;
        Map <String, String> rawSettings = new HashMap <>();
        ResultModel result = getPersistence().getResult();
        if( result != null && settingsMap != null )
        {
          // Assumes the result's settings object is a DefaultSetting; any other type fails the
          // cast and ends in the catch block.
          Properties props = SettingsControl.getRawSettings( (DefaultSetting)result.getSettings() );
          for( Map.Entry <String, Properties> entry : settingsMap.entrySet() )
          {
            String key = entry.getKey();
            rawSettings.put( key, props.getProperty( key ) );
          }
          CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
          sender.sendSettingUpdate( rawSettings );
        }
      }
      else if( type == EventType.VISIBILITY_CHANGED )
      {
        @SuppressWarnings( "unchecked" )
        List <Boolean> visibilities = (List <Boolean>)data;
        CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
        sender.sendModificationVisibility( visibilities );
      }
      else if( type == EventType.VIEWERS_CHANGED )
      {
        CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
        sender.sendViewers();
      }
      else if( type == EventType.PUBLISHING_CHANGED )
      {
        CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
        sender.sendPublished();
      }
      else if( type == EventType.PREVIEW_GENERATED )
      {
        CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
        // The payload must be a Boolean; unboxing a null payload throws a NullPointerException
        // that the catch block handles.
        sender.sendDocumentData(((Boolean)data).booleanValue());
      }
      else if( type == EventType.DOCUMENT_CHANGED )
      {
        CompareEventSender2 sender = new CompareEventSender2( getPersistence(), pollingID );
        sender.sendDocumentData(((Boolean)data).booleanValue());
        sender.sendTotalSize((Long)null);
      }
      else if( type == EventType.REMOVED )
      {
        // REMOVED and TOTAL_SIZE_CHANGED build the sender with a null persistence, so these
        // branches never look up the comparison.
        CompareEventSender2 sender = new CompareEventSender2( null, pollingID );
        sender.sendOwnComparisonsAccess();
      }
      else if( type == EventType.TOTAL_SIZE_CHANGED )
      {
        CompareEventSender2 sender = new CompareEventSender2( null, pollingID );
        sender.sendTotalSize( (Long)data );
      }
      else if( type == EventType.COMPARISON_INFO )
      {
        // Sends nothing itself; it writes the DIFF_LIMIT name under the comparison-info key into
        // the result's settings and stores them back on the result.
        synchronized( getQueue() )
        {
          ResultModel result = getPersistence().getResult();
          if( result != null )
          {
            Settings settings = result.getSettings();
            settings.setSetting( CompareSettingKeys.getComparisonInfoKey(), ResultModelUpdater.DIFF_LIMIT.name() );
            result.setSetting( settings );
          }
        }
      }
      else if( type == EventType.PROGRESS )
      {
        synchronized( getQueue() )
        {
          ProgressState progressState = (ProgressState)data;
          CompareEventSender2 sender = new CompareEventSender2( null, pollingID );
          // The progress value is floored to a whole number before sending, e.g. 42.7 becomes 42.
          sender.sendProgress( new Progress( progressState.getId(), (int)Math.floor( progressState.calculateProgressValue() ) ) );

          // When finished, apply the owner's "only pages with differences" setting;
          // at the start of a comparison this filter is switched off.
          if( progressState.getId() == State.FINISHED ) {
            ComparePersistence comparePersistence = getPersistence();
            // On FINISHED the owner's user settings decide, and the option is re-enabled whenever
            // the owner has it on, even if it is already enabled.
            UserSettingsImpl userSettings = new UserSettingsImpl( comparePersistence.getOwnerID() );
            if( userSettings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
            {
              ResultModel resultModel = comparePersistence.getResult();
              if( resultModel != null )
              {
                Settings settings = resultModel.getSettings();
                settings.setEnabled( true, new VisibilitySetting[] { Settings.OPTION.ONLYPAGESWITHDIFFS } );
                resultModel.setSetting( settings );
              }
            }
          }
          if( progressState.getId() == State.START ) {
            ResultModel resultModel = getPersistence().getResult();
            // On START the settings are written back only when the option is actually enabled.
            if( resultModel != null && resultModel.getSettings().isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
            {
              Settings settings = resultModel.getSettings();
              settings.setEnabled( false, new VisibilitySetting[] { Settings.OPTION.ONLYPAGESWITHDIFFS } );
              resultModel.setSetting( settings );
            }
          }
        }
      }
      else if( type == EventType.ERROR )
      {
        synchronized( getQueue() )
        {
          ErrorData state = (ErrorData)data;
          CompareEventSender2 sender = new CompareEventSender2( null, pollingID );
          // Only the message text of the error reaches the client.
          sender.sendCompareError( state.getError().getMessage() );
        }
      }
      else if( type == EventType.PAGE_PARSED )
      {
        synchronized( getQueue() )
        {
          ComparePersistence comparePersistence = getPersistence();

          PageData pageData = (PageData)data;
          // Width, height and page offset come from the stored result; the text infos come from
          // the event payload.
          ResultPage page = comparePersistence.getResult().getPage( pageData.getPageIndex(), pageData.isFirst() );
          CompareEventSender2 sender = new CompareEventSender2( comparePersistence, pollingID );
          sender.sendPage( new Page( pageData.isFirst(), pageData.getPageIndex(), page.getWidth(), page.getHeight(),
              page.getPageOffset(), pageData.getTextInfos() ) );
        }
      }
      else if( type == EventType.PARTIAL_DIFFS )
      {
        synchronized( getQueue() )
        {
          ComparePersistence comparePersistence = getPersistence();

          ResultModel resultModel = comparePersistence.getResult();
          PartialDiffs partialDiffs = (PartialDiffs)data;

          List<DiffGroup> diffGroupsComplete = partialDiffs.getList();
          // if the partial list contains all diffs, start again from the beginning
          List<DiffGroup> diffGroupsFound = resultModel.getDifferences( false );
          // Compared with the size of the event's list to decide between a full resend and an
          // incremental batch.
          int lastSize = diffGroupsFound.size();
          List<DiffGroup> newDiffGroups;
          if( diffGroupsComplete.size() == lastSize )
          {
            firstScrollOffset = 0;
            secondScrollOffset = 0;
            diffOffset = 0;
            // Full resend: both scroll offsets start at 0 and every group of getDifferences(true)
            // is sent, after which all of them count as sent.
            newDiffGroups = resultModel.getDifferences( true );
            diffOffset = newDiffGroups.size();
          }
          else
          {
            List<DiffGroup> allDiffGroups = resultModel.getDifferences( true );
            int newOffset = allDiffGroups.size();
            // Incremental case: only the tail beyond diffOffset is sent. With 5 groups already
            // sent and 8 present, the sublist is 5..8 and diffOffset becomes 8.
            newDiffGroups = allDiffGroups.subList( diffOffset, allDiffGroups.size() );
            diffOffset = newOffset;
          }
          boolean isComplete = partialDiffs.isCompleted();
          // Only the first-column manager gets the info column (addInfo true); each manager
          // continues from its own column's stored offset.
          LayerManager layerManagerFirst = createLayerManager( resultModel, firstScrollOffset, true, newDiffGroups, isComplete );
          LayerManager layerManagerSecond = createLayerManager( resultModel, secondScrollOffset, false, newDiffGroups, isComplete );
          if( layerManagerFirst.getLayers().size() > 0 )
          {
            LayerManager.Layer layer = layerManagerFirst.getLayers().get( layerManagerFirst.getLayers().size() - 1 );
            // The next batch starts below this one: a last layer at offset 1200 with max height
            // 300 moves the offset to 1500.
            firstScrollOffset = layer.getScrollOffset() + layer.getMaxHeight();
          }
          if( layerManagerSecond.getLayers().size() > 0 )
          {
            LayerManager.Layer layer = layerManagerSecond.getLayers().get( layerManagerSecond.getLayers().size() - 1 );
            secondScrollOffset = layer.getScrollOffset() + layer.getMaxHeight();
          }

          // Windows are built from the first-column manager only, with the page counts of both
          // documents.
          ArrayList<ScrollWindow> windows = createScrollWindows( layerManagerFirst, resultModel,
              resultModel.getPageCount( true ), resultModel.getPageCount( false ), isComplete );
          if( partialDiffs.getList().size() > 0 && layerManagerSecond.getLayers().size() == 0 )
          {
            // When the event has diffs but the second column produced no layers, both managers are
            // rebuilt over the getDifferences(false) list at the already advanced offsets. The
            // rebuilt managers are used only for marker scroll positions; the windows above are
            // already fixed.
            layerManagerFirst = createLayerManager( resultModel, firstScrollOffset, true, diffGroupsFound, isComplete );
            layerManagerSecond = createLayerManager( resultModel, secondScrollOffset, false, diffGroupsFound, isComplete );
          }

          ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> diffGroups = createDiffGroups( layerManagerFirst, layerManagerSecond, newDiffGroups, resultModel, windows );
          CompareEventSender2 sender = new CompareEventSender2( comparePersistence, pollingID );
          sender.sendPageDiffGroups( diffGroups, windows,
              resultModel.getDifferencesCount( false ) - resultModel.getDifferencesCount( true ) );
        }
      }
    }
    catch( Throwable t )
    {
      PDFCWebGuiServerPlugin.LOGGER.error( t );
      WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> new WebSocketEventData( "error", StringFunctions.getUserFriendlyErrorMessage( t ) ) );
    }
  }

  /**
   * Locates the batch inside getDifferences(true) through the last index of its final group and
   * assumes the batch is contiguous there. A batch of 3 whose last group sits at index 9 gives
   * start 7. An empty batch maps to the end of the list when complete and to 0 otherwise. A last
   * group that is not found gives -1, and the start is clamped to 0.
   */
  public static LayerManager createLayerManager( ResultModel resultModel, int scrollOffset, boolean addInfo,
      List <? extends DiffGroup> diffGroups, boolean isComplete )
  {
    final int endIndex;
    final int startIndex;
    int size = diffGroups.size();
    if( size > 0 )
    {
      endIndex = resultModel.getDifferences( true ).lastIndexOf( diffGroups.get( size - 1 ) );
      startIndex = endIndex - size + 1;
    }
    else if( isComplete )
    {
      endIndex = startIndex = resultModel.getDifferences( true ).size();
    }
    else
    {
      endIndex = startIndex = 0;
    }

    int safeStartIndex = Math.max( startIndex, 0 );
    int safeEndIndex = Math.max( endIndex, 0 );
    LayerManager layerManager = null;
    if( addInfo )
    {
      // The info column's heights come from modification rows, so the first column's layout
      // reserves room for the diff details.
      layerManager = new LayerManager( resultModel, new LayerManager.InfoColumnGenerator()
      {
        @Override
        public int getIncrementalStart( ResultModel model, int selectedDiff )
        {
          // Sums the info heights of groups 0 through min(safeEndIndex, selectedDiff), the
          // selected one included. Groups with 2, 0 and 3 modifications give 60, 0 and 90, so
          // selectedDiff 2 yields 150.
          int height = 0;
          for( int i = 0; i <= Math.min( safeEndIndex, selectedDiff ); i++ )
          {
            DiffGroup recentlyCompared = model.getDifferences( true ).get( i );
            height += getInfoColumnSize( recentlyCompared, 0, 0 );
          }
          return height;
        }

        @Override
        public int getInfoColumnSize( DiffGroup possibleSelectedDiff, int startContentPane, int endContentPane )
        {
          // Each modification takes a 30-pixel row, so 4 modifications give 120. Sync groups, null
          // groups and groups without a modification list take no space.
          int rowsize = 30;
          if( possibleSelectedDiff != null && possibleSelectedDiff.getType() != DiffGroup.GroupType.Sync
              && possibleSelectedDiff.getModifications() != null )
          {
            return possibleSelectedDiff.getModifications().size() * rowsize;
          }
          return 0;
        }
      }, false );
    }
    else
    {
      layerManager = new LayerManager( resultModel );
    }
    // The layout covers size groups from the clamped start index, beginning at scrollOffset.
    layerManager.updateLayers( safeStartIndex, size, scrollOffset, isComplete );
    return layerManager;
  }

  /**
   * Sets where the next PARTIAL_DIFFS batch begins in one column; true selects the first column.
   */
  public void setScrollOffset( boolean updateFirst, int newScrollOffset )
  {
    if( updateFirst )
    {
      this.firstScrollOffset = newScrollOffset;
    }
    else
    {
      this.secondScrollOffset = newScrollOffset;
    }
  }

  /**
   * Sets how many groups count as already sent; the next incremental batch starts at this index of
   * getDifferences(true).
   */
  public void setDiffOffset( int newDiffOffest )
  {
    this.diffOffset = newDiffOffest;
  }

  /**
   * Cuts each layer into gap and content windows. A closing gap after all layers is added only
   * when the comparison is complete and at least one document has pages.
   */
  public static ArrayList<ScrollWindow> createScrollWindows( LayerManager layerManager, ResultModel model,
      int pageCountFirst, int pageCountSecond, boolean isComplete )
  {
    // create rectangles from layers
    List <LayerManager.Layer> layers = layerManager.getLayers();
    ArrayList <ScrollWindow> pageDiffRectangles = new ArrayList <ScrollWindow>();
    for( LayerManager.Layer layer : layers )
    {
      addLayerWindows( layer, model, pageDiffRectangles );
    }

    if( pageCountFirst != 0 || pageCountSecond != 0 )
    {
      if( isComplete )
      {
        // add a final gap after the end of all layers
        int startY1 = layerManager.getTotalDrawHeight( ScrollController.Column.first );
        int startY2 = layerManager.getTotalDrawHeight( ScrollController.Column.second );
        int startYInfo = layerManager.getTotalDrawHeight( ScrollController.Column.info );
        // Zero-height layer placed at the total draw height of each column, so the closing gap
        // sits below everything drawn.
        LayerManager.Layer layer = new LayerManager.Layer( startY1, startY1, startY2, startY2, startYInfo, startYInfo,
            layerManager.getTotalScrollHeight() );

        Map <ScrollController.Column, Integer> startPageIndexY = new HashMap <ScrollController.Column, Integer>();
        // The closing gap points at each document's last page (12 pages give index 11) and at info
        // index 0.
        startPageIndexY.put( ScrollController.Column.first, pageCountFirst - 1 );
        startPageIndexY.put( ScrollController.Column.second, pageCountSecond - 1 );
        startPageIndexY.put( ScrollController.Column.info, 0 );
        // isCompleteLayout true makes createPageRectangle place this gap at the bottom of the page
        // rather than at its top.
        pageDiffRectangles.add( createScrollWindow( layer, 0, 0, startPageIndexY, model, true, true ) );
      }
    }
    return pageDiffRectangles;
  }

  /**
   * Collects the layer-relative Y positions where a page of either document starts, then walks
   * them in ascending order. Each segment is labelled with the page starts at its upper end.
   * Example: starts at 0 (first column, page 3) and at 400 (second column, page 5), max height
   * 600. The empty segment 0..0 emits nothing, 0..400 gets a gap and content for {first:3}, and
   * the trailing 400..600 gets them for {second:5}.
   */
  private static void addLayerWindows( LayerManager.Layer layer, ResultModel model,
                                       ArrayList <ScrollWindow> pageDiffRectangles )
  {
    final Map <Integer, Map <ScrollController.Column, Integer>> startPageIndexMap = new HashMap <Integer, Map <ScrollController.Column, Integer>>();
    
    collectPageStarts( layer, ScrollController.Column.first, model, startPageIndexMap );
    collectPageStarts( layer, ScrollController.Column.second, model, startPageIndexMap );
    // The info column gets a page start only when the layer begins at 0 in all three columns, that
    // is, for the topmost layer.
    if( layer.getStartY( ScrollController.Column.first ) == 0 && layer.getStartY( ScrollController.Column.second ) == 0 &&
        layer.getStartY( ScrollController.Column.info ) == 0 )
    {
      putPageStart( ScrollController.Column.info, 0, 0, startPageIndexMap );
    }

    int startY = 0, endY = 0;
    Map <ScrollController.Column, Integer> startPageIndexY = new HashMap <ScrollController.Column, Integer>();
    final List <Integer> sortedYs = startPageIndexMap.keySet().stream().sorted().collect( Collectors.toList() );
    for( Integer y : sortedYs )
    {
      startY = endY;
      endY = y.intValue();
      addWindows( startY, endY, startPageIndexY, layer, model, pageDiffRectangles );
      startPageIndexY = startPageIndexMap.get( y );
    }

    // Covers the rest of the layer below the last page start.
    int layerEndY = layer.getMaxHeight();
    if( endY < layerEndY )
    {
      startY = endY;
      endY = layerEndY;
      addWindows( startY, endY, startPageIndexY, layer, model, pageDiffRectangles );
    }
  }

  /**
   * The gap window has zero height at startY and marks only the columns that have a page start
   * there; an empty span emits no content window.
   */
  private static void addWindows( int startY, int endY, Map <ScrollController.Column, Integer> startPageIndexY,
                                  LayerManager.Layer layer, ResultModel model, List <ScrollWindow> pageDiffRectangles )
  {
    if( !startPageIndexY.isEmpty() )
    {
      // gap window marking the start of new pages
      pageDiffRectangles.add( createScrollWindow( layer, startY, startY, startPageIndexY, model, true, false ) );
    }

    // content window between startY and endY
    if( startY == endY )
      return;
    pageDiffRectangles.add( createScrollWindow( layer, startY, endY, startPageIndexY, model, false, false ) );
  }

  /**
   * Columns missing from startPageIndexY have no start page, so createPageRectangle finds their
   * page from the scaled start position; only columns present in the map are flagged as gaps.
   */
  private static ScrollWindow createScrollWindow( LayerManager.Layer layer, int startLayerY, int endLayerY,
      Map <ScrollController.Column, Integer> startPageIndexY, ResultModel model, boolean isGapRectangle,
      boolean isCompleteLayout )
  {
    PageDiffRectangle first = createPageRectangle( layer, startLayerY, endLayerY,
        startPageIndexY.get( ScrollController.Column.first ), model, ScrollController.Column.first, isGapRectangle,
        isCompleteLayout );

    PageDiffRectangle second = createPageRectangle( layer, startLayerY, endLayerY,
        startPageIndexY.get( ScrollController.Column.second ), model, ScrollController.Column.second, isGapRectangle,
        isCompleteLayout );

    PageDiffRectangle info = createPageRectangle( layer, startLayerY, endLayerY,
        startPageIndexY.get( ScrollController.Column.info ), model, ScrollController.Column.info, isGapRectangle,
        isCompleteLayout );

    ScrollWindow scrollWindow = new ScrollWindow( first, second, info );
    if( isGapRectangle )
    {
      for( ScrollController.Column column : ScrollController.Column.values() )
      {
        if( startPageIndexY.containsKey( column ) )
          scrollWindow.setIsGap( column, true );
      }
    }
    return scrollWindow;
  }

  /**
   * Maps a layer-relative Y onto a column's scroll coordinate: start + height * layerY /
   * maxHeight, with the product in long so it cannot overflow int. Start 1000, height 300, max
   * height 600 and layerY 200 give 1100. A zero max height returns the column start.
   */
  private static int getScrollY( int layerY, ScrollController.Column column, LayerManager.Layer layer )
  {
    if( layer.getMaxHeight() == 0 )
      return layer.getStartY( column );
    long scrollY = layer.getStartY( column ) + layer.getHeight( column ) * (long)layerY / layer.getMaxHeight();
    return (int)scrollY;
  }

  /**
   * Yields a rectangle clipped to a single page. With a known start page it begins at the page
   * top, or at the page bottom for a gap in the complete layout. Otherwise the page under the
   * scaled start is found and startY made page-relative. endY is capped at the page height: offset
   * 5000, height 800 and a scaled end of 5300 give 300.
   */
  private static PageDiffRectangle createPageRectangle( LayerManager.Layer layer, int startLayerY, int endLayerY,
      Integer startPageIndex, ResultModel model, ScrollController.Column column, boolean isGapRectangle, boolean isCompleteLayout )
  {
    int pageIndex;
    int width;
    int startY;
    int endY;
    if( startPageIndex != null )
    {
      pageIndex = startPageIndex.intValue();
      if( column == ScrollController.Column.info )
      {
        // The info column has a fixed width of 200, needs no page lookup and stays in scroll
        // coordinates.
        width = 200;
        startY = isGapRectangle && isCompleteLayout ? layer.getStartY( column ) + layer.getHeight( column ) : 0;
        endY = isGapRectangle ? startY : getScrollY( endLayerY, column, layer );
      }
      else
      {
        ResultPage page = model.getPage( pageIndex, column == ScrollController.Column.first );
        if( page == null )
          return new PageDiffRectangle( pageIndex, 0, 0, 0, 0 );

        width = page.getWidth();
        startY = isGapRectangle && isCompleteLayout ? page.getHeight() : 0;
        endY = isGapRectangle
            ? startY
            : Math.min( page.getHeight(), getScrollY( endLayerY, column, layer ) - page.getPageOffset() );
      }
    }
    else // no start page given: locate the page at the start position
    {
      startY = getScrollY( startLayerY, column, layer );
      if( column != ScrollController.Column.info )
      {
        ResultPage page = model.getPageAt( new Point( 0, startY ), column == ScrollController.Column.first );
        pageIndex = page.getPageIndex();
        width = page.getWidth();
        startY -= page.getPageOffset();
        endY = isGapRectangle ? startY : Math.min( page.getHeight(), getScrollY( endLayerY, column, layer )-page.getPageOffset() );
      }
      else
      {
        pageIndex = 0;
        width = 200;
        endY = isGapRectangle ? startY : getScrollY( endLayerY, column, layer );
      }
    }
    // Keeps the rectangle from having negative height.
    endY = Math.max(startY, endY);
    return new PageDiffRectangle( pageIndex, 0, startY, width, endY );
  }

  /**
   * Records in layer-relative Y where pages of one column begin inside the layer. The first page
   * counts at 0 only when the layer starts exactly on its offset and it has height, or when no
   * page is found (index 0 is then used). A later page's offset is scaled by layerHeight / height:
   * start 1000, height 2000, layer height 500 and offset 1800 give 200. Zero-height pages are
   * skipped, and a missing page ends the scan.
   */
  private static void collectPageStarts( LayerManager.Layer layer, ScrollController.Column column, ResultModel model,
      Map <Integer, Map <ScrollController.Column, Integer>> startPageIndexMap )
  {
    int startY = layer.getStartY( column );
    int height = layer.getHeight( column );
    int layerHeight = layer.getMaxHeight();
    boolean isFirst = column == ScrollController.Column.first;

    ResultPage startPage = model.getPageAt( new Point( 0, startY ), isFirst );
    int startIndex = startPage != null ? startPage.getPageIndex() : 0;
    if( startPage == null || startY == startPage.getPageOffset() && startPage.getHeight() > 0 )
    {
      // the layer starts at a page start, so the page starts at the top of the layer
      putPageStart( column, startIndex, 0, startPageIndexMap );
    }

    ResultPage endPage = model.getPageAt( new Point( 0, startY + height ), isFirst );
    int endIndex = endPage != null ? endPage.getPageIndex() : 0;
    if( startPage != null && ( endPage == null || startIndex != endIndex ) )
    {
      for( int pageIndex = startIndex + 1; pageIndex <= endIndex; pageIndex++ )
      {
        ResultPage page = model.getPage( pageIndex, isFirst );
        if( page == null )
        {
          return;
        }
        if( page.getHeight() == 0 )
        {
          continue; // skip pages without height
        }
        int layerStartY = (int)( (long)( page.getPageOffset() - startY ) * layerHeight / height );
        putPageStart( column, pageIndex, layerStartY, startPageIndexMap );
      }
    }
  }

  /**
   * Groups page starts by layer Y, so both columns starting at one Y share an entry; a second put
   * for the same column and Y overwrites.
   */
  private static void putPageStart( ScrollController.Column column, int pageIndex, int layerStartY,
                                    Map <Integer, Map <ScrollController.Column, Integer>> startPageIndexMap )
  {
    Map <ScrollController.Column, Integer> map = startPageIndexMap.get( layerStartY );
    if( map == null )
    {
      map = new HashMap <ScrollController.Column, Integer>();
      startPageIndexMap.put( layerStartY, map );
    }
    map.put( column, pageIndex );
  }

  /**
   * Turns the markers joined from a batch into client payloads: page rectangles per side, and for
   * each visible marked group one Marker with scroll ranges from both controllers plus one Diff
   * per modification.
   */
  public static ArrayList<com.inet.pdfc.webgui.server.events.data.DiffGroup> createDiffGroups( ScrollController controllerA, ScrollController controllerB,
      List <? extends com.inet.pdfc.generator.model.DiffGroup> diffGroupsFromScreen, ResultModel model, ArrayList <ScrollWindow> listScrollWindows )
  {
    List <com.inet.pdfc.generator.model.DiffGroup.GroupType> visibleDiffGroups = Arrays
        .asList( com.inet.pdfc.generator.model.DiffGroup.GroupType.valuesVisible() );

    ArrayList <com.inet.pdfc.webgui.server.events.data.DiffGroup> result = new ArrayList <com.inet.pdfc.webgui.server.events.data.DiffGroup>();

    if( diffGroupsFromScreen != null )
    {
      // Assumes the batch is the tail of getDifferences(true). With 10 groups and a batch of 4 the
      // counter starts at 5, and the map assigns indices 6 to 9.
      int diffIndex = model.getDifferences( true ).size() - diffGroupsFromScreen.size() - 1;
      Map <com.inet.pdfc.generator.model.DiffGroup, Integer> diffIndexMap = new HashMap <com.inet.pdfc.generator.model.DiffGroup, Integer>();
      for( int k = 0; k < diffGroupsFromScreen.size(); k++ )
      {
        diffIndexMap.put( diffGroupsFromScreen.get( k ), diffIndex + k + 1 );
      }

      // join the diff groups to markers
      List <MarkerManager.Marker> markers = MarkerManager.joinMarkers( diffGroupsFromScreen, false );
      for( MarkerManager.Marker marker : markers )
      {
        // left markers
        ArrayList <PageDiffRectangle> listA = new ArrayList <PageDiffRectangle>();

        // right markers
        ArrayList <PageDiffRectangle> listB = new ArrayList <PageDiffRectangle>();

        Rectangle boundsA = marker.getBoundsLeft();
        Rectangle boundsB = marker.getBoundsRight();
        // The marker bounds are cut into page rectangles between the page at their top-left and
        // the page at their bottom edge.
        if( boundsA != null )
        {
          addPageRectangles( model, true, marker.getBoundsLeft(),
              model.getPageAt( boundsA.getLocation(), true ),
              model.getPageAt( new Point( 0, (int)boundsA.getMaxY() ), true ), listA );
        }
        if( boundsB != null )
        {
          addPageRectangles( model, false, marker.getBoundsRight(),
              model.getPageAt( boundsB.getLocation(), false ),
              model.getPageAt( new Point( 0, (int)boundsB.getMaxY() ), false ), listB );
        }
        // get diff markers
        ArrayList <Marker> markerList = new ArrayList <Marker>();
        ArrayList <Diff> diffList = new ArrayList <Diff>();
        List <com.inet.pdfc.generator.model.DiffGroup> markedGroups = marker.getMarkedGroups();
        if( markedGroups != null )
        {
          // One formatter per marker; it shortens long content in the descriptions.
          TruncatingFormatter formatter = new TruncatingFormatter();
          for( com.inet.pdfc.generator.model.DiffGroup group : markedGroups )
          {
            diffIndex++;
            // The counter advances for hidden group types too, so later groups keep their
            // positions, but hidden groups produce no Marker and no Diff.
            if( !visibleDiffGroups.contains( group.getType() ) )
              continue;

            Rectangle scrollAreaForDiffGroupA = controllerB.getScrollAreaForDiffGroup( group, diffIndex - 1 );
            Rectangle scrollAreaForDiffGroupB = controllerA.getScrollAreaForDiffGroup( group, diffIndex - 1 );

            // scroll positions of the group in both scroll controllers
            Marker.ScrollPositions pos1 = new Marker.ScrollPositions( scrollAreaForDiffGroupA.y,
                scrollAreaForDiffGroupA.y + scrollAreaForDiffGroupA.height );
            Marker.ScrollPositions pos2 = new Marker.ScrollPositions( scrollAreaForDiffGroupB.y,
                scrollAreaForDiffGroupB.y + scrollAreaForDiffGroupB.height );
            markerList.add( new Marker( group.getType(), pos1, pos2 ) );

            // diff details
            List <Modification> modifications = group.getModifications();
            if( modifications != null )
            {
              int modificationIndex = 0;
              for( Modification modification : modifications )
              {
                String description = formatter.format( modification );
                // Each Diff carries its group's index from the map and its position within that
                // group.
                Diff diff = new Diff( group.getType(), description, modification.isVisible(), diffIndexMap.get( group ),
                    modificationIndex++ );
                // left side:
                List <PagedElement> affectedElementsA = modification.getAffectedElements( true );
                if( affectedElementsA != null )
                {
                  for( PagedElement element : affectedElementsA )
                  {
                    // Each affected element adds its bounds and page index to the left side.
                    diff.addBounds( true, LocationUtils.getBounds( element ), element.getPageIndex() );
                  }
                }
                // right side:
                List <PagedElement> affectedElementsB = modification.getAffectedElements( false );
                if( affectedElementsB != null )
                {
                  for( PagedElement element : affectedElementsB )
                  {
                    diff.addBounds( false, LocationUtils.getBounds( element ), element.getPageIndex() );
                  }
                }
                diffList.add( diff );
              }
            }
          }
        }

        // restore breaks in the tooltip text of an diff group
        String defaultTooltip = marker.getDefaultTooltip();
        if( defaultTooltip != null )
        {
          defaultTooltip = defaultTooltip.replace( "<br>", "\n" );
        }
        result.add( new com.inet.pdfc.webgui.server.events.data.DiffGroup( marker.getType(), listA, listB, defaultTooltip,
            diffList, markerList ) );
      }
    }
    return result;
  }

  /**
   * Alters the passed Rectangle in place: y becomes relative to the start page, and height is used
   * up page by page. Rectangles starting at x 0 are widened to the full page width. Example:
   * page-relative y 100 on a 300-high page, height 500. The first page gets 100..300 and 300
   * remains, a 250-high middle page is filled completely, and the last page gets 0..50.
   */
  private static void addPageRectangles( ResultModel model, boolean isFirst, Rectangle bounds,
      ResultPage pageStart, ResultPage pageEnd, ArrayList <PageDiffRectangle> list )
  {
    bounds.y -= pageStart.getPageOffset();
    if( pageStart.getPageIndex() == pageEnd.getPageIndex() )
    {
      int pageIndex = pageStart.getPageIndex();
      int startX = Math.max( 0, bounds.x );
      int startY = Math.max( 0, bounds.y );
      int endX = Math.min( pageStart.getWidth(), bounds.x + bounds.width );
      int endY = Math.min( pageStart.getHeight(), bounds.y + bounds.height );
      // Widening requires a non-empty height, so a zero-height mark keeps its own width.
      if( startX == 0 && startY != endY )
      {
        endX = pageStart.getWidth();
      }
      list.add( new PageDiffRectangle( pageIndex, startX, startY, endX, endY ) );
    }
    else
    {
      int firstPage = pageStart.getPageIndex();
      int lastPage = pageEnd.getPageIndex();
      for( int pageIndex = firstPage; pageIndex <= lastPage; pageIndex++ )
      {
        if( pageIndex == firstPage )
        {
          int startX = Math.max( 0, bounds.x );
          int startY = Math.max( 0, bounds.y );
          int endX = Math.min( pageStart.getWidth(), bounds.x + bounds.width );
          int endY = pageStart.getHeight();
          if( startX == 0 )
          {
            endX = pageStart.getWidth();
          }
          // Whatever the first page holds is subtracted, leaving the height for the following
          // pages.
          bounds.height -= endY - startY;

          list.add( new PageDiffRectangle( pageIndex, startX, startY, endX, endY ) );
        }
        else if( pageIndex == lastPage )
        {
          int startX = Math.max( 0, bounds.x );
          int startY = 0;
          int endX = Math.min( pageEnd.getWidth(), bounds.x + bounds.width );
          // The last page takes only the height left after the first and middle pages.
          int endY = bounds.height;
          if( startX == 0 )
          {
            endX = pageEnd.getWidth();
          }

          list.add( new PageDiffRectangle( pageIndex, startX, startY, endX, endY ) );
        }
        else
        {
          ResultPage page = model.getPage( pageIndex, isFirst );

          int startX = 0;
          int startY = 0;
          int endX = page.getWidth();
          int endY = page.getHeight();
          bounds.height -= page.getHeight();

          list.add( new PageDiffRectangle( pageIndex, startX, startY, endX, endY ) );
        }
      }
    }
  }

  /**
   * @return GUID of the comparison
   */
  public GUID getCompareId()
  {
    return compareId;
  }

  /**
   * Description formatter whose content text is shortened for the client.
   */
  private static class TruncatingFormatter extends ModificationFormatterGUI
  {
    public TruncatingFormatter()
    {
      super( true );
    }

    /**
     * Content longer than 110 characters keeps a head cut at the first space from index 50 and a
     * tail starting at the first space from length-50, joined by " ... ". For 200 characters with
     * spaces at 53 and 152 this keeps 0..53 and 152..200. With no space found, indexOf gives -1
     * and the fixed bounds apply. Text content is wrapped in single quotes.
     */
    @Override
    protected String getContent( List <PagedElement> elements, boolean isText )
    {
      String content = super.getContent( elements, isText );
      if( content.length() > 110 )
      {
        final int start = Math.max( content.indexOf( " ", 50 ), 50 );
        final int end = Math.max( content.indexOf( " ", Math.max( content.length() - 50, start ) ), content.length() - 50 );
        content = content.substring( 0, start ) + " ... " + content.substring( end );
      }
      return isText ? "'" + content + "'" : content;
    }
  }
}
