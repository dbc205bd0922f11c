package com.inet.pdfc.generator;

import com.inet.cache.CacheManager;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.LanguageCheckFilter;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.TypeFilter;
import com.inet.pdfc.generator.filter.hyphen.HyphenFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.generator.postcompare.PostCompareMerger;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.resultfilter.DiffMergeFilter;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.awt.Dimension;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * A {@link SyncDataGenerator} for pdfDocs, which maintains {@link Page} buffers and sychronizes left and right.
 */
public class PageDataGenerator implements ProfileDataGenerator {

  /**
   * Locks are transient because plain Objects are not serializable. readObject creates fresh ones;
   * without it a deserialized instance would synchronize on null and throw. bufferLock is always
   * taken before a sorted queue and is never waited for while a sorted queue is held.
   */
  private transient Object bufferLock = new Object();
  private transient Object leftLock = new Object();
  private transient Object rightLock = new Object();

  /**
   * Orders pages by ascending page index, so the sorted queues always hand out the lowest index
   * first.
   */
  static final private Comparator<Page> PAGE_COMPARATOR = new PageIndexComparator();

  /**
   * Pages are added to these queues outside any lock in enqueuePage and polled in drainQueue, so
   * they must stay concurrent queues.
   */
  private Queue<Page> leftPages = new ConcurrentLinkedQueue<>();
  private Queue<Page> rightPages = new ConcurrentLinkedQueue<>();

  /** A sorted set of pages, which are already analyzed. */
  private Queue<Page> leftSorted = new PriorityQueue<>(30, PAGE_COMPARATOR);
  /**
   * Pages that passed filterPage wait here until drainQueue hands them to the inner generator in
   * index order. Access is guarded by synchronizing on the queue itself.
   */
  private Queue<Page> rightSorted = new PriorityQueue<>(30, PAGE_COMPARATOR);

  private List<ISortFilter> analysisFilters; //filters for page analysis
  private List<ISortFilter> filterChain; //filters for page filtering and modification on the fly.
  private ConvertFilter convertFilter; //a filter, which transforms the page data into another format.
  private ISortFilter invisibleElementsFilter; //a filter, which removes invisible elements.
  private ISortFilter cmapPatchFilter; //a filter, which patches broken cmap entries.
  private PostCompareMerger postCompareProcessor;

  private List<IResultFilter> resultFilters;

  private ProfileDataGenerator<Page> generator;

  private transient DataGeneratorListener listener;

  /**
   * This value specifies the number of pages, which will be looked ahead in order to fill a sort and mearchsort buffer
   * The order of page extraction looses synchonization with offset to be bigger then this value
   */
  private int lookAheadWindow;

  /**
   * Set on the first enqueuePage, so highlight providers are sent to the listener only once per
   * instance.
   */
  private boolean highlightsAdded = false;
  /**
   * True only while collectResults runs the inner generator and the result filters. During that
   * time isPageReady allows a window of three buffer sizes instead of two.
   */
  private boolean inResultPhase = false;

  /**
   * Handed to the filters in filterPage. collectResults takes over and clears its contents twice,
   * before and after the forced drain, so groups added by the drain are not lost.
   */
  private List<CompareDiffGroup> pendingDiffGroups = Collections.synchronizedList( new ArrayList<>() );

  /**
   * Set by setFinished. A finished side flushes its queue without waiting, and lets the other side
   * pass isPageReady when the inner generator starves for it.
   */
  private boolean leftFinished;
  private boolean rightFinished;

  /**
   * Generates text selection data for each page. If true {@link #enqueuePage(Page, boolean)} can be slower.
   */
  private boolean createTextSelection = true;

  /**
   * Creates a new Sinchronized PageFiledGenerator
   * @param profile The comparison profile
   * @param dataGen the inner Genrator
   * @param listener the result listener
   * @param cache a rendererCache to use
   */
  public PageDataGenerator( IProfile profile, ProfileDataGenerator<Page> dataGen, DataGeneratorListener listener, PdfcRenderCache cache ) {
    this.generator = dataGen;
    this.listener = listener;
    postCompareProcessor = new PostCompareMerger( ElementComparatorFactory.createComparator( profile ) );
    postCompareProcessor.init( profile );
    List<ISortFilter> filters = FilterFactory.getFilters( profile );
    analysisFilters = FilterFactory.getSortedFilters( filters, profile, true );
    filterChain = FilterFactory.getSortedFilters( filters, profile, false );
    resultFilters = FilterFactory.getResultFilters( profile, filterChain );
    // Result filters run in list order, so the merger inserted at index 0 sees the raw diffs
    // before the profile's own result filters. With a merge factor of zero or less, the
    // added/removed merger takes that place instead.
    if( profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR ) > 0 ) {
      DiffMergeFilter mergeFilter = new DiffMergeFilter();
      mergeFilter.setResultFilterProfile( profile );
      resultFilters.add( 0, mergeFilter );
    } else {
      resultFilters.add( 0, new AddedOrRemovedMerger() );
    }

    //add first
    LanguageCheckFilter langFilter = new LanguageCheckFilter();
    // The same LanguageCheckFilter instance is first in both lists, so it filters pages with the
    // state it gathered while analyzing them.
    filterChain.add( 0, langFilter );
    analysisFilters.add( 0, langFilter );
    //add to the filter chain and to the analysis filters.
    TypeFilter typeFilter = new TypeFilter().configure( profile );
    // TypeFilter and HyphenFilter are appended after the sorted profile filters and are shared by
    // both lists in the same way.
    filterChain.add( typeFilter );
    analysisFilters.add( typeFilter );

    //hyphen filter always
    ISortFilter hyphenFilter = new HyphenFilter().setProfile( profile );
    filterChain.add( hyphenFilter );
    analysisFilters.add( hyphenFilter );
    // Both filters are taken out of the chains so they run only in analyzePage, ahead of the
    // convert filter. This must follow building the chains, since the lookup searches filterChain.
    invisibleElementsFilter = getFilterByName( "INVISIBLEELEMENTS" );
    cmapPatchFilter = getFilterByName( "CMAPPATCH" );

    convertFilter = new ConvertFilter( profile, cache );
    // Computed after the two filters were removed, so their window sizes do not count. Example:
    // remaining windows 0, 3 and 5 give 5; an empty chain gives 2.
    lookAheadWindow = filterChain.stream().mapToInt( ISortFilter::getLookAheadWindowSize ).max().orElse( 2 );
  }

  /**
   * Returns the first filter in the chain whose extension name matches, and removes it from both
   * lists so it is never run twice. Returns null when none matches.
   */
  private ISortFilter getFilterByName( String filterName ) {
    Optional<ISortFilter> invisiblePageInspector = filterChain.stream().filter( ( filter ) -> filterName.equals( filter.getExtensionName() ) ).findFirst();
    if( invisiblePageInspector.isPresent() ) {
      ISortFilter filter = invisiblePageInspector.get();
      filterChain.remove( filter );
      analysisFilters.remove( filter );
      return filter;
    }
    return null;
  }

  /**
   * The listener is transient, so after deserialization this must run before any page is added.
   * Otherwise analyzePage and filterPage would call a null listener.
   */
  @Override
  public void initialize( DataGeneratorListener listener, IProfile profile, GeneratorProgressListener progressListener, PdfcRenderCache cache ) {
    this.listener = listener;
    postCompareProcessor.init( profile );
    convertFilter.init( cache );
    if( invisibleElementsFilter != null ) {
      invisibleElementsFilter.reInit( profile );
    }
    filterChain.stream().forEach( filter -> filter.reInit( profile ) );
    generator.initialize( listener, profile, progressListener, cache );
  }

  /**
   * Restores the transient locks, which defaultReadObject leaves null.
   */
  private void readObject( ObjectInputStream stream ) throws java.io.IOException, ClassNotFoundException {
    stream.defaultReadObject();
    bufferLock = new Object();
    leftLock = new Object();
    rightLock = new Object();
  }

  @Override
  public StarvationState getStatus() {
    return generator.getStatus();
  }

  /**
   * Do something with a {@link Page} before its inserted to the left and right queue, eg. to create metadata.
   * @param page the page to analyse
   * @param left true if the page is a page form the left document
   * @return the Page object, which will put into the queue. more work should be done by {@link #filterPage(Page, boolean, List)}.
   */
  protected Page analyzePage( Page page, boolean left ) {
    // Order matters. First invisible elements are removed, or only visible elements are taken. The
    // cmap patch filter only analyzes. Then the convert filter analyzes and converts the list
    // before the analysis filters see it. The page's element list is replaced in place.
    final int pageIndex = page.getPageIndex();
    ElementList elementList = page.getElementList();
    List<DrawableElement> list;
    if( invisibleElementsFilter != null ) {
      List<DrawableElement> elements = elementList.getList();
      invisibleElementsFilter.analyze( pageIndex, page.getBounds().getBounds().getSize(), elements, left );

      //"filter" invisible elements.
      list = invisibleElementsFilter.sortOrFilterPage( pageIndex, elements, left, null );
    } else {
      //only visible elements, with the text clip cleared.
      list = elementList.getListOfVisibleElements();
      // Text clips are cleared only on this path; with the invisible-elements filter present,
      // elements keep their clips.
      clearTextClip( list );
    }
    if( cmapPatchFilter != null ) {
      cmapPatchFilter.analyze( pageIndex, page.getBounds().getBounds().getSize(), list, left );
    }
    convertFilter.analyze( pageIndex, page.getBounds().getBounds().getSize(), list, left );
    list = convertFilter.sortOrFilterPage( pageIndex, list, left, null );

    // Analysis filters get the page size truncated to int, so 595.3 x 841.9 becomes 595 x 841. The
    // filters above get the bounding rectangle size instead.
    Dimension pageSize = new Dimension( (int)page.getWidth(), (int)page.getHeight() );
    for( ISortFilter filter : analysisFilters ) {
      filter.analyze( pageIndex, pageSize, list, left );
    }

    //signal upstream that we have read the page.
    listener.addData( new PageReadDone( pageIndex, left ) );
    elementList.setElements( list );
    return page; //the original page is inserted to the genrator.
  }

  private void clearTextClip( List<DrawableElement> list ) {
    for( DrawableElement element : list ) {
      if( element.getType() == ElementType.Text ) {
        ((TextElement)element).setClip( null );
      }
    }
  }

  /**
   * Each filter gets the previous filter's output and may add groups to the list. Page data is
   * sent before the first filter ranked above OCR, or when a filter drops the page, or at the end
   * if neither happened. The BIDI filter additionally sends it after itself, without clearing the
   * flag.
   */
  protected Page filterPage( Page page, boolean left, List<CompareDiffGroup> list ) {
    final ElementList elementList = page.getElementList();
    List<DrawableElement> elements = elementList.getList();
    final int pageIndex = page.getPageIndex();

    //the page data is sent once, before the first filter with a priority above OCR.
    boolean addPageData = true;
    int prioTresh = SortFilterFactoryBase.getPrioFromName( "OCR" );
    for( ISortFilter filter : filterChain ) {
      if( SortFilterFactoryBase.getPrioFromName( filter.getExtensionName() ) > prioTresh && addPageData ) {
        //filter is above Prio of OCR.
        addPageData( page.getPageIndex(), left, elements );
        addPageData = false;
      }
      List<DrawableElement> filtered = filter.sortOrFilterPage( pageIndex, elements, left, list );
      // A null result means the filter dropped the whole page. The page data is sent with the
      // elements from before that filter, the page continues empty, and no later filter runs.
      if( filtered == null ) {
        addPageData( page.getPageIndex(), left, elements );
        addPageData = false;
        elements = new ArrayList<>(); //remove all, if the page is complete filtered.
        break;
      }
      elements = filtered;
      if( "BIDI".equals( filter.getExtensionName() ) ) {
        addPageData( page.getPageIndex(), left, elements ); //add the page data after the BIDI filter.
      }
    }

    if( addPageData ) {
      addPageData( page.getPageIndex(), left, elements );
    }

    // Runs even for a page emptied by a filter.
    elements = convertFilter.finalizeFilterPage( pageIndex, elements, left );

    //if the page contains a structural element, all elements are wrapped into a dummy structure element and serialized.
    for( DrawableElement el : elements ) {
      // A single structural element is enough to replace the whole list by the serialized form of
      // a dummy text StructureElement wrapping all elements.
      if( el.getType().isStructuralType() ) {
        List obj = new ArrayList<>();
        new StructureElement( ElementType.Text, null, elements, pageIndex, ElementID.DUMMY ).serialize( obj );
        elements = obj;
        break;
      }
    }
    // PageFilterDone is sent before the element list is replaced.
    listener.addData( new PageFilterDone( pageIndex, left ) );
    elementList.setElements( elements );
    return page; //the original page is inserted to the genrator.
  }

  private void addPageData( int pageIndex, boolean left, List<DrawableElement> elements ) {
    List textInfo;
    // With text selection off, an empty text info list is still sent, so the listener gets page
    // data for every page.
    if( createTextSelection ) {
      textInfo = TextInfoFactory.getTextInfos( elements, pageIndex, left );
    } else {
      textInfo = new ArrayList<>();
    }
    PageDataImpl pageData = new PageDataImpl( pageIndex, left, textInfo );
    listener.addData( pageData );
  }

  /**
   * Collects providers in this order: chain, invisible-elements, convert, cmap patch, then result
   * filters. Null providers are skipped.
   */
  private void addHighlights() {
    if( highlightsAdded ) {
      return;
    }
    highlightsAdded = true;
    List<ISortFilter> filters = new ArrayList<>( filterChain );
    if( invisibleElementsFilter != null ) {
      filters.add( invisibleElementsFilter );
    }
    filters.add( convertFilter );
    if( cmapPatchFilter != null ) {
      filters.add( cmapPatchFilter );
    }
    for( ISortFilter filter : filters ) {
      HighlightData hightls = filter.getHighlightProvider();
      if( hightls != null ) {
        listener.addData( hightls );
      }
    }
    for( IResultFilter fdf : resultFilters ) {
      HighlightData hightls = fdf.getHighlightProvider();
      if( hightls != null ) {
        listener.addData( hightls );
      }

    }

  }

  @Override
  public void setTotalPages( int leftTotal, int rightTotal ) {
    // A total of zero or less, such as -1 for unknown, is not passed on, so filters keep whatever
    // total they had.
    for( ISortFilter filter : filterChain ) {
      if( leftTotal > 0 ) {
        filter.setTotalPages( leftTotal, true );
      }
      if( rightTotal > 0 ) {
        filter.setTotalPages( rightTotal, false );
      }
    }
  }

  public void configure( ComparatorProperties genProps ) {
    createTextSelection = genProps.isCreateTextSelectionData();
  }

  /**
   * Returns a list of FeatureKey, which are accepted by the filters for the pre-analysis.
   */
  public List<FeatureKey> getPreAnalyzeFeatures() {
    // Features are concatenated without removing duplicates. The filters taken out of the chain
    // are asked separately.
    List<FeatureKey> res = new ArrayList<>();
    if( cmapPatchFilter != null ) {
      res.addAll( cmapPatchFilter.getAcceptedPreAnalyzeFeatures() );
    }
    if( invisibleElementsFilter != null ) {
      res.addAll( invisibleElementsFilter.getAcceptedPreAnalyzeFeatures() );
    }
    res.addAll( convertFilter.getAcceptedPreAnalyzeFeatures() );
    res.addAll( filterChain.stream().map( filter -> filter.getAcceptedPreAnalyzeFeatures() ).flatMap( Collection::stream )
      .collect( Collectors.toList() ) );
    return res;
  }

  /**
   * A page outside the window waits on its side's lock in 100 ms slices, at most 100 times (about
   * 10 seconds), and is then processed anyway. collectResults wakes waiting threads. An interrupt
   * drops the page: it is neither analyzed nor queued.
   */
  public void enqueuePage( Page page, boolean left ) {
    addHighlights();
    Object lock = left ? leftLock : rightLock;
    synchronized( lock ) {
      //check if page is insertet into sync engine or is within sync buffer

      if( !isPageReady( left, page.getPageIndex(), true ) ) {
        int cnt = 0;
        do {
          if( cnt == 0 ) {
            // Memory is checked only before the first wait, not on every retry.
            CacheManager.checkMemory(); //check if free memory is enough, we do not want to exceed the memory limit.
          }
          try {
            lock.wait( 100 );
          } catch( InterruptedException e ) {
            return;
          }
        } while( ++cnt < 100 && !isPageReady( left, page.getPageIndex(), true ) );
      }
    }
    (left ? leftPages : rightPages).add( analyzePage( page, left ) );
    // Analysis ran outside the lock, so threads waiting on this side are not blocked by it.
    // drainQueue then decides whether queued pages move on.
    drainQueue( left, false );
  }

  /**
   * Ready when below the inner generator's minimum, or below start + buffer size × 2 (× 3 in the
   * result phase), plus lookAheadWindow when lookAhead is set. Also ready when the other side is
   * finished and the generator starves for it. Example: start 4, buffer size 5, look-ahead 3 make
   * indexes below 17 ready, or below 14 without look-ahead. A negative buffer size such as -1
   * disables waiting.
   */
  private boolean isPageReady( boolean left, int index, boolean lookAhead ) {
    //never wait, if index is to low, then it has the first pages
    int start = generator.getMinBuffer( left );
    if( index < start ) {
      return true;
    }
    int windowsSize = generator.getBufferSize( left ) * (inResultPhase ? 3 : 2);
    if( windowsSize < 0 ) {
      //never wait, if windowSize is -1 means ignore.
      return true;
    }

    if( index < start + windowsSize + (lookAhead ? lookAheadWindow : 0) ) {
      return true;
    }
    //we also must never wait, since anyhow the other side is finished!
    if( left && rightFinished && generator.getStatus() == StarvationState.starvingRight ) {
      return true;
    }
    if( !left && leftFinished && generator.getStatus() == StarvationState.starvingLeft ) {
      return true;
    }
    return false;
  }

  private boolean shouldFlush( boolean left, int pageIndex ) {
    // A finished side always flushes.
    if( left ? leftFinished : rightFinished ) {
      return true;
    }
    Queue<Page> queue = left ? leftPages : rightPages;

    Page peek = queue.peek();
    if( peek != null ) {
      // Pages are held while head index plus queue size stays within lookAheadWindow. Example:
      // with window 5, head 0 and 3 queued give 3 and hold. Head 3 with 3 queued gives 6, which
      // falls through to isPageReady. An empty queue skips this check.
      boolean buffer = peek.getPageIndex() + queue.size() > lookAheadWindow;
      if( !buffer ) {
        //keep the pages within the look ahead window for the sort filters
        return false;
      }
    }
    return isPageReady( left, pageIndex, false );
  }

  /**
   * Two stages. Pages are filtered in queue order while only the sorted queue is held. They are
   * then passed to the inner generator in index order under bufferLock. force ignores shouldFlush;
   * collectResults uses it on finish to empty both queues.
   */
  private void drainQueue( boolean left, boolean force ) {
    Queue<Page> pages = left ? leftPages : rightPages;
    Queue<Page> sorted = left ? leftSorted : rightSorted;
    Page p = pages.peek();
    synchronized( sorted ) {
      while( p != null && (shouldFlush( left, p.getPageIndex() ) || force) ) {
        p = pages.poll();
        if( p != null ) {
          sorted.add( filterPage( p, left, pendingDiffGroups ) ); //populates the pendingDiff groups #1
        }
        p = pages.peek();
      }
    }
    synchronized( bufferLock ) {
      synchronized( sorted ) {
        while( !sorted.isEmpty() ) {
          p = sorted.poll();
          // The sorted queue is emptied completely on every call, so index order holds only among
          // pages filtered since the previous call.
          generator.addPage( p, left );//populates the pendingDiff groups #2, called from collectDiffGroups #2
        }
      }
    }
  }

  /**
   * Groups left by earlier filtering come first, then groups from the forced drain, then the inner
   * generator's diffs after result filtering. The post-compare merge runs only on a non-empty
   * list.
   */
  @Override
  public List<CompareDiffGroup> collectResults( boolean finish ) {
    List<CompareDiffGroup> res;
    synchronized( pendingDiffGroups ) {
      res = new ArrayList<>( pendingDiffGroups ); //add all Pending groups of enqueuePage #1 and #2
      pendingDiffGroups.clear();
    }
    synchronized( bufferLock ) {
      //we have to lock the buffer lock here, in order to not run in concurrent situation when buffer is sorted and page is read:

      if( finish ) {
        drainQueue( true, finish );
        drainQueue( false, finish );
      }
      synchronized( pendingDiffGroups ) {
        res.addAll( pendingDiffGroups ); //pendingDiff groups of enqueuePage #1 and #2
        pendingDiffGroups.clear();
      }
      inResultPhase = true;
    }
    List<CompareDiffGroup> diffs = generator.collectResults( finish );

    if( resultFilters.size() > 0 || finish ) {
      for( IResultFilter resultFilter : resultFilters ) {
        diffs = resultFilter.filterResult( diffs, finish );
      }
    }
    inResultPhase = false;

    if( diffs != null ) {
      res.addAll( diffs ); //add all found differences for collectDiffGroupCall
    }
    Pair<Integer> syncOffset = generator.getSyncOffsets();

    // Lock order is leftLock, then rightLock. This wakes every enqueuePage waiting on either side
    // so it rechecks readiness.
    synchronized( leftLock ) {
      synchronized( rightLock ) {
        rightLock.notifyAll();
      }
      leftLock.notifyAll();
    }
    // Without finish, queued pages are drained after the inner results are collected, so newly
    // ready pages move on.
    if( !finish ) {
      synchronized( bufferLock ) {
        drainQueue( true, finish );
        drainQueue( false, finish );
      }
    }
    for( ISortFilter filter : filterChain ) {
      // Filters get the right offset minus the left, read before this drain; left 10 and right 13
      // give 3.
      filter.setCurrentSyncOffset( syncOffset.get( false ) - syncOffset.get( true ) );
    }

    if( !res.isEmpty() ) {
      postCompareProcessor.mergeDiffGroups( res );
    }
    return res;
  }

  @Override
  public void clearState() {
    generator.clearState();
  }

  @Override
  public Pair<Integer> getSyncOffsets() {
    return generator.getSyncOffsets();
  }

  @Override
  public void setFinished( boolean left ) {
    synchronized( this ) {
      if( left ) {
        leftFinished = true;
      } else {
        rightFinished = true;
      }
    }
  }

  @Override
  public int getMinBuffer( boolean left ) {
    return generator.getMinBuffer( left );
  }

  @Override
  public int getBufferSize( boolean left ) {
    return generator.getBufferSize( left );
  }

  /**
   * Return true, if the comparison is running in a webserver context.
   *
   * @return true, if this is running in a webserver context.
   */
  public static boolean isWebServerMode() {
    return ServerPluginManager.getInstance().isPluginLoaded( "webserver" ) && !"pdfc.standalone".equals( ServerPluginManager.getInstance().getCorePluginId() );
  }

  /** returns true, if this class is running in the GUI or Standalone context.
   * @return true, if this class is running in the GUI or Standalone context.
   */
  public static boolean isGuiMode() {
    return "pdfc.gui".equals( ServerPluginManager.getInstance().getCorePluginId() ) || "pdfc.standalone".equals( ServerPluginManager.getInstance().getCorePluginId() );
  }

  @Override
  public void addPage( Object page, boolean left ) {
    enqueuePage( (Page)page, left );
  }

  /**
   * Serializable so the PriorityQueue fields holding it can be serialized. Subtracting cannot
   * overflow while both indexes are non-negative.
   */
  static private final class PageIndexComparator implements Serializable, Comparator {

    /**
     * Compares two pages by their index.
     * @param p1 page 1
     * @param p2 page 2
     * @return the difference between the page index of page 1 and 2.
     */
    public int compareByPageIndex( Page p1, Page p2 ) {
      return p1.getPageIndex() - p2.getPageIndex();
    }

    // Methods from Compartator

    @Override
    public int compare( Object o1, Object o2 ) {
      return compareByPageIndex( (Page)o1, (Page)o2 );
    }
  }

  /**
   * Holds back the last group of each non-final batch so an AddedOrRemoved group split across two
   * collectResults calls can be joined with the first group of the next batch. The lists passed in
   * are modified and must be mutable.
   */
  private static class AddedOrRemovedMerger implements IResultFilter {

    private CompareDiffGroup pendingGroup;

    @Override
    public String getExtensionName() {
      return null;
    }

    @Override
    public IResultFilter setResultFilterProfile( IProfile profile ) {
      return null;
    }

    @Override
    public HighlightData getHighlightProvider() {
      return null;
    }

    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> diffs, boolean finish ) {
      if( pendingGroup != null && diffs.size() != 0 ) {
        CompareDiffGroup nextDiff = diffs.get( 0 );
        if( pendingGroup.getType() == GroupType.AddedOrRemoved && nextDiff.getType() == GroupType.AddedOrRemoved ) {
          //we check here, if pending group and this group can be merged.
          CompareDiffGroup mergeDiffGroup = mergeGroups( pendingGroup, nextDiff );
          if( mergeDiffGroup != null ) {
            diffs.set( 0, mergeDiffGroup );
            pendingGroup = null; //remove the pending group, it is merged.
          }
        }
      }
      boolean didAddPendingGroup = false;
      if( pendingGroup != null ) {
        //add the pending group to the list of diffs
        diffs.add( 0, pendingGroup );
        pendingGroup = null;
        didAddPendingGroup = true;
      }
      // Example: batch [A, B, C] keeps C and returns [A, B]. If C and D then merge, batch [D, E]
      // returns [CD] and keeps E. A just-prepended group is never held again, so an empty batch
      // returns [C]. On finish nothing is held.
      if( !finish ) {
        if( diffs.size() > (didAddPendingGroup ? 1 : 0) ) {
          pendingGroup = diffs.remove( diffs.size() - 1 );
        }
      }

      return diffs;
    }

    /**
     * The groups must share a before anchor and an after anchor on at least one side, compared by
     * identity. Same-kind neighbours become one modification with concatenated elements.
     * Add/remove neighbours keep their modifications side by side. Returns null when the groups
     * are not adjacent. Both groups need at least one modification with affected elements,
     * otherwise get throws.
     */
    private CompareDiffGroup mergeGroups( CompareDiffGroup pendingGroup2, CompareDiffGroup nextDiff ) {
      if( (pendingGroup2.getBeforeFirst() == nextDiff.getBeforeFirst() || pendingGroup2.getBeforeSecond() == nextDiff.getBeforeSecond())
          && (pendingGroup2.getAfterFirst() == nextDiff.getAfterFirst() || pendingGroup2.getAfterSecond() == nextDiff.getAfterSecond()) ) {
        boolean merge = false;
        Modification lastMod = pendingGroup2.getModifications().get( pendingGroup2.getModifications().size() - 1 );
        Modification nextGroupFirstMod = nextDiff.getModifications().get( 0 );
        if( lastMod.getModificationType() == ModificationType.add && nextGroupFirstMod.getModificationType() == ModificationType.remove ) {
          PagedElement lastAdded = lastMod.getAffectedElements( false ).get( lastMod.getAffectedElements( false ).size() - 1 );
          PagedElement firstRemoved = nextGroupFirstMod.getAffectedElements( true ).get( 0 );
          merge = lastAdded == nextDiff.getBeforeSecond() && pendingGroup2.getAfterFirst() == firstRemoved;
        } else if( lastMod.getModificationType() == ModificationType.remove && nextGroupFirstMod.getModificationType() == ModificationType.add ) {
          PagedElement lastRemoved = lastMod.getAffectedElements( true ).get( lastMod.getAffectedElements( true ).size() - 1 );
          PagedElement firstAdded = nextGroupFirstMod.getAffectedElements( false ).get( 0 );
          merge = lastRemoved == nextDiff.getBeforeFirst() && pendingGroup2.getAfterSecond() == firstAdded;
        } else if( lastMod.getModificationType() == ModificationType.add && nextGroupFirstMod.getModificationType() == ModificationType.add ) {
          PagedElement lastAdded = lastMod.getAffectedElements( false ).get( lastMod.getAffectedElements( false ).size() - 1 );
          PagedElement firstAdded = nextGroupFirstMod.getAffectedElements( false ).get( 0 );
          if( lastAdded == nextDiff.getBeforeSecond() && pendingGroup2.getAfterSecond() == firstAdded ) {
            List<Modification> list = new ArrayList<>();
            List<PagedElement> added = new ArrayList<>();
            added.addAll( pendingGroup2.getAddedElements() );
            added.addAll( nextDiff.getAddedElements() );
            list.add( new Modification( GroupType.AddedOrRemoved, new ArrayList<>(), added, null ) );
            return new CompareDiffGroup( list, pendingGroup2.getBeforeFirst(), pendingGroup2.getBeforeSecond(), nextDiff.getAfterFirst(), nextDiff.getAfterSecond(),
              GroupType.AddedOrRemoved );
          }
        } else if( lastMod.getModificationType() == ModificationType.remove && nextGroupFirstMod.getModificationType() == ModificationType.remove ) {
          PagedElement lastRemoved = lastMod.getAffectedElements( true ).get( lastMod.getAffectedElements( true ).size() - 1 );
          PagedElement firstRemoved = nextGroupFirstMod.getAffectedElements( true ).get( 0 );
          if( lastRemoved == nextDiff.getBeforeFirst() && pendingGroup2.getAfterFirst() == firstRemoved ) {
            List<Modification> list = new ArrayList<>();
            List<PagedElement> removed = new ArrayList<>();
            removed.addAll( pendingGroup2.getRemovedElements() );
            removed.addAll( nextDiff.getRemovedElements() );
            list.add( new Modification( GroupType.AddedOrRemoved, removed, new ArrayList<>(), null ) );
            return new CompareDiffGroup( list, pendingGroup2.getBeforeFirst(), pendingGroup2.getBeforeSecond(), nextDiff.getAfterFirst(), nextDiff.getAfterSecond(),
              GroupType.AddedOrRemoved );
          }
        }
        if( merge ) {
          List<Modification> list = new ArrayList<>();
          list.addAll( pendingGroup2.getModifications() );
          list.addAll( nextDiff.getModifications() );
          return new CompareDiffGroup( list, pendingGroup2.getBeforeFirst(), pendingGroup2.getBeforeSecond(), nextDiff.getAfterFirst(), nextDiff.getAfterSecond(),
            GroupType.AddedOrRemoved );
        }
      }
      return null;
    }

  }
}
