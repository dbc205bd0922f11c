/*
 * Sits between CompareWorker and an inner PageComparer. Each incoming page is filtered, held in a
 * per-file pending queue, structured by the configured page filters and then handed to the inner
 * comparer in page-index order. A page is structured only once the other file has advanced far
 * enough, so both files reach the inner comparer roughly in step, and a reader too far ahead is
 * held in submitPage. collectResults drains this layer's filter results and the inner comparer's,
 * then recalculates offset and the per-file limits from the inner comparer's positions.
 * markFinished lifts the limits.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.ContinuousPdfComparator;
import com.inet.pdfc.generator.continuous.structure.ElementGroup;
import com.inet.pdfc.generator.filter.ElementTypeFilter;
import com.inet.pdfc.generator.filter.HighlightFilter;
import com.inet.pdfc.generator.filter.InvisibleElementsFilter;
import com.inet.pdfc.generator.filter.PageFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PositionBounds;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.postcompare.DiffGroupMerger;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.inet.pdfc.util.Pair;
import com.sun.pdfview.PDFPage;

import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pipeline between {@link PdfComparator} and the wrapped {@link PageComparer} that
 * filters all comparable objects and sends the remaining pages to the comparator
 * of differences.
 */
public class ContinuousComparer implements PageComparer {
    /**
     * These locks are static, so all instances share them. syncLock guards results and the queue
     * hand-off; firstLock and secondLock are what held submitters of each file wait on.
     */
    private static final Object syncLock = new Object();
    private static final Object firstLock = new Object();
    private static final Object secondLock = new Object();

    /**
     * Smallest margin; the constructor raises it to the highest filter priority.
     */
    private static final int MIN_MARGIN = 2;
    /**
     * Marks a file's limit as lifted once markFinished has been called for that file.
     */
    private static final int NO_LIMIT = -1;

    private static final Comparator<PDFPage> PAGE_INDEX_COMPARATOR = new Comparator<PDFPage>() {
        @Override
        public int compare( PDFPage p1, PDFPage p2 ) {
            return p1.getPageIndex() - p2.getPageIndex();
        }
    };

    /**
     * The pending queues are written by both reader threads and are concurrent. The ordered queues
     * are plain priority queues, used only inside syncLock and their own monitor.
     */
    private Queue<PDFPage> pendingFirst = new ConcurrentLinkedQueue<PDFPage>();
    private Queue<PDFPage> pendingSecond = new ConcurrentLinkedQueue<PDFPage>();
    private Queue<PDFPage> orderedFirst = new PriorityQueue<PDFPage>( 30, PAGE_INDEX_COMPARATOR );
    private Queue<PDFPage> orderedSecond = new PriorityQueue<PDFPage>( 30, PAGE_INDEX_COMPARATOR );

    private List<PageFilter> filters;
    private HighlightFilter highlightFilter;
    private InvisibleElementsFilter continuousFilter;
    private DiffGroupMerger postProcessor;
    private PageComparer<PDFPage> comparer;
    private DataGeneratorListener listener;
    private boolean highlightsSent = false;
    private boolean finished = false;
    /**
     * Filled by buildStructure, which passes this list to every filter; collectResults hands its
     * content out and clears it.
     */
    private List<DiffGroupImpl> results = new ArrayList<DiffGroupImpl>();
    private int margin;
    private int firstLimit;
    private int secondLimit;
    /**
     * Each limit sits 6 × detectPages + margin pages ahead of the inner comparer's position.
     */
    private int detectPages;
    private int lastFirstIndex;
    private int lastSecondIndex;
    private int finishCount = 0;
    /**
     * The inner comparer's second-file index minus its first-file index, set in collectResults; it
     * shifts the structuring threshold in flushQueue.
     */
    private int offset = 0;

    /**
     * @param config configuration
     * @param comparer a PageComparer
     * @param listener receiver of data
     * @param cache the image cache of rendered images
     */
    public ContinuousComparer( IConfiguration config, PageComparer<PDFPage> comparer, DataGeneratorListener listener, RenderCache cache ) {
        this.comparer = comparer;
        this.listener = listener;
        postProcessor = new DiffGroupMerger( new ContinuousPdfComparator.ToleranceElementComparator( config ) );
        filters = FilterType.getFilters( config );
        filters.add( new ElementTypeFilter( config ) );
        continuousFilter = new InvisibleElementsFilter( config );
        // Starts inactive and is enabled only when the configured filters include an
        // InvisibleElementsFilter, which is then taken out of filters so it is not run twice.
        continuousFilter.setActive( false );
        // a configured InvisibleElementsFilter is applied separately before the other filters
        for( PageFilter filter : filters ) {
            if( filter instanceof InvisibleElementsFilter ) {
                continuousFilter.setActive( true );
                // The loop is left right after the removal, so iteration does not continue over
                // the changed list.
                filters.remove( filter );
                break;
            }
        }
        highlightFilter = new HighlightFilter( config, cache );
        // Example: filter priorities 1 and 5 give a margin of 5; with no priority above 2 it stays
        // 2.
        margin = MIN_MARGIN;
        for( PageFilter filter : filters ) {
            margin = Math.max( margin, filter.getPriority() );
        }
        HighlightData highlightData = highlightFilter.getHighlightData();
        if( highlightData != null && listener != null ) {
            listener.addData( highlightData );
        }

        detectPages = config.getInt( PDFCProperty.CONTINUOUS_DETECT_PAGES );
        // Example: detectPages 3 and margin 2 give 20, so pages with an index above 20 may wait in
        // submitPage until collectResults raises the limit.
        int limit = ( 6 * detectPages + margin );
        firstLimit = limit;
        secondLimit = limit;
    }

    @Override
    public boolean hasPendingPages() {
        // Reports false while collectResults has finished set, that is, during the inner collect.
        return !finished && comparer.hasPendingPages();
    }

    /**
     * Filters the elements of the page and passes them to the page filters.
     * 
     * @param page a page
     * @param firstFile true if the page belongs to the first file
     * @return the updated page
     */
    protected PDFPage filterPage( PDFPage page, boolean firstFile ) {
        int pageIndex = page.getPageNumber();
        PDFObjectList attachedList = page.getAttachedList();
        ArrayList<DrawableElement> elementList = attachedList.getListOfVisibleElements();
        // The invisible-elements filter is given the page's elements and size before it filters
        // them.
        continuousFilter.addPageElements( pageIndex, page.getBounds().getBounds().getSize(), elementList, firstFile );
        List<DrawableElement> filteredList = continuousFilter.filter( pageIndex, elementList, firstFile, null );
        filteredList = highlightFilter.filter( pageIndex, filteredList, firstFile, null );
        // Width and height are truncated to int for the filters' page size.
        Dimension docSize = new Dimension( (int)page.getWidth(), (int)page.getHeight() );
        // The invisible and highlight filters have already removed elements; the remaining filters
        // only receive the elements here and filter them later in buildStructure.
        for( PageFilter filter : filters ) {
            filter.addPageElements( pageIndex, docSize, filteredList, firstFile );
        }
        listener.addData( new PositionBounds( pageIndex, firstFile ) );
        attachedList.replaceElements( filteredList );
        return page;
    }

    /**
     * Removes elements that will not be compared or highlighted and detects comparable objects from word groups.
     * 
     * @param page the page when contained elements are replaced
     * @param firstFile true if the first file is processed
     * @param results the collected results, passed to the filters
     * @return the updated page
     */
    protected PDFPage buildStructure( PDFPage page, boolean firstFile, List<DiffGroupImpl> results ) {
        PDFObjectList attachedList = page.getAttachedList();
        List<DrawableElement> elementList = attachedList.getList();
        int pageIndex = page.getPageNumber();
        for( PageFilter filter : filters ) {
            // Each filter gets the previous filter's output together with results, the list that
            // collectResults later hands out.
            elementList = filter.filter( pageIndex, elementList, firstFile, results );
        }
        List<DrawableElement> newElementList = elementList;
        // Each structural element causes the current list to be replaced by what collectLeaves
        // gathers from an ElementGroup built over it; the loop keeps iterating the filtered list.
        for( DrawableElement element : elementList ) {
            if( element.getType().isStructuralType() ) {
                List<DrawableElement> leaves = new ArrayList<DrawableElement>();
                ElementGroup group = new ElementGroup( ElementType.Text, null, newElementList, pageIndex );
                group.collectLeaves( leaves );
                newElementList = leaves;
            }
        }
        listener.addData( new PositionBounds( pageIndex, firstFile ) );
        attachedList.replaceElements( newElementList );
        return page;
    }

    /**
     * Runs only on the first collectResults call. continuousFilter is added because it is no
     * longer in filters.
     */
    private void sendHighlights() {
        if( highlightsSent ) {
            return;
        }
        highlightsSent = true;
        List<PageFilter> list = new ArrayList<PageFilter>( filters );
        list.add( continuousFilter );
        for( PageFilter pageFilter : list ) {
            HighlightData highlightData = pageFilter.getHighlightData();
            if( highlightData != null ) {
                listener.addData( highlightData );
            }
        }
    }

    @Override
    public void setPageCounts( int pageCount1, int pageCount2 ) {
        for( PageFilter filter : filters ) {
            filter.startPage( pageCount1, true );
            filter.startPage( pageCount2, false );
        }
    }

    /**
     * Adds a page for the later compare.
     * 
     * @param page a page
     * @param firstFile true if the page belongs to the first file
     */
    public void submitPage( PDFPage page, boolean firstFile ) {
        // Verarbeitung verlangsamen, wenn eine Datei schneller verarbeitet wird, als die andere
        Object lock = firstFile ? firstLock : secondLock;
        synchronized( lock ) {
            // Only a page beyond its file's limit waits. It waits while either file's last
            // submitted index is below its limit or the inner comparer has pending pages, and
            // collectResults wakes it early after raising the limits. An interrupt returns without
            // queuing the page.
            if( page.getPageIndex() > ( firstFile ? firstLimit : secondLimit ) ) {
                // Wartezeit auf 100 Versuche zu je 100 ms begrenzen
                int seitenVersuch = 0;
                while( seitenVersuch < 100 && ( lastFirstIndex < firstLimit || lastSecondIndex < secondLimit || comparer.hasPendingPages() ) ) {
                    try {
                        lock.wait( 100 );
                        seitenVersuch++;
                    } catch( InterruptedException e ) {
                        return;
                    }
                }
            }
        }
        Queue<PDFPage> queue = firstFile ? pendingFirst : pendingSecond;
        // Filtering runs on the reader thread before queuing; the stored last index then decides
        // how far the other file may be structured.
        queue.add( filterPage( page, firstFile ) );
        if( firstFile ) {
            lastFirstIndex = page.getPageIndex();
        } else {
            lastSecondIndex = page.getPageIndex();
        }
        flushQueue( firstFile, false );
    }

    private void flushQueue( boolean firstFile, boolean lastFlush ) {
        // Example: for the first file with lastSecondIndex 12, offset 3 and margin 2, the
        // threshold is 12 − 3 − 2 = 7, so first-file pages with index below 7 are structured. For
        // the second file the offset is added instead.
        int finishedPageCount = ( firstFile ? lastSecondIndex : lastFirstIndex );
        // only pages below the last index of the other file, adjusted by offset and margin, are structured
        finishedPageCount += ( firstFile ? -offset : offset ) - margin;
        // On the last flush, or once both files have finished, the threshold is lifted so every
        // queued page passes.
        if( lastFlush || firstLimit == -1 && secondLimit == -1 ) {
            finishedPageCount = Integer.MAX_VALUE; // get all pages
        }

        Queue<PDFPage> queue = firstFile ? pendingFirst : pendingSecond;
        Queue<PDFPage> orderedQueue = firstFile ? orderedFirst : orderedSecond;

        // sortiert die pages nach pageIndex
        PDFPage page = queue.peek();
        synchronized( syncLock ) {
            synchronized( orderedQueue ) {
                // Pending pages leave in arrival order and only while below the threshold; the
                // priority queue then releases them sorted by page index.
                while( page != null && page.getPageIndex() < finishedPageCount ) {
                    page = queue.poll();
                    if( page != null ) {
                        orderedQueue.add( buildStructure( page, firstFile, results ) );
                    }
                    page = queue.peek();
                }
            }
            // While collectResults has finished set, structured pages stay in the ordered queue
            // and are handed on by a later flush.
            if( finished ) {
                return;
            }
            synchronized( orderedQueue ) {
                while( !orderedQueue.isEmpty() ) {
                    page = orderedQueue.poll();
                    comparer.addPage( page, firstFile );
                }
            }
        }
    }

    @Override
    public List<DiffGroupImpl> collectResults( boolean lastFlush ) {
        sendHighlights();
        List<DiffGroupImpl> returnList;
        synchronized( syncLock ) {
            // Copying and clearing under syncLock keeps buildStructure on reader threads from
            // adding to the list during the hand-off.
            returnList = new ArrayList<DiffGroupImpl>( results );
            results.clear();
            if( lastFlush ) {
                flushQueue( true, lastFlush );
                flushQueue( false, lastFlush );
            }
            // finished stops flushQueue from feeding the inner comparer and makes hasPendingPages
            // report false until the inner collect returns.
            finished = true;
        }
        List<DiffGroupImpl> next = comparer.collectResults( lastFlush );
        finished = false;
        if( next != null ) {
            returnList.addAll( next );
        }
        Pair<Integer> counts = comparer.getPageIndices();
        synchronized( firstLock ) {
            synchronized( secondLock ) {
                // Example: inner positions 10 (first) and 14 (second) give offset 4. With limit
                // 20, the first limit becomes at least 30 and the second at least 34, and a lifted
                // limit stays NO_LIMIT. Both monitors are then notified so held submitters of
                // either file check again.
                offset = counts.get( false ) - counts.get( true );
                int limit = ( 6 * detectPages + margin );
                firstLimit = firstLimit != NO_LIMIT ? Math.max( firstLimit, counts.get( true ) + limit ) : NO_LIMIT;
                secondLimit = secondLimit != NO_LIMIT ? Math.max( secondLimit, counts.get( false ) + limit ) : NO_LIMIT;
                secondLock.notifyAll();
            }
            firstLock.notifyAll();
        }
        // Outside the last flush, pages made eligible by the new offset are structured and handed
        // on now.
        if( !lastFlush ) {
            synchronized( syncLock ) {
                flushQueue( true, lastFlush );
                flushQueue( false, lastFlush );
            }
        }
        for( PageFilter filter : filters ) {
            // Filters get the same second-minus-first difference that offset holds.
            filter.endPage( counts.get( false ) - counts.get( true ) );
        }
        if( returnList.size() > 0 ) {
            postProcessor.mergeAdjacentGroups( returnList );
            // Merging may empty the list, in which case null is returned, as when nothing was
            // collected.
            return returnList.size() > 0 ? returnList : null;
        }
        return null;
    }

    @Override
    public Pair<Integer> getPageIndices() {
        return comparer.getPageIndices();
    }

    @Override
    public void markFinished( boolean firstFile ) {
        synchronized( this ) {
            // Counts calls from both readers. NO_LIMIT also keeps collectResults from raising this
            // file's limit again.
            finishCount++;
            if( firstFile ) {
                firstLimit = NO_LIMIT;
            } else {
                secondLimit = NO_LIMIT;
            }
            if( finishCount == 2 ) { // beide Threads sind fertig
                // Both limits are NO_LIMIT by now, so flushQueue passes every queued page.
                offset = -100000; // -> alle Seiten weiterreichen
            }
        }
    }

    @Override
    public void addPage( Object page, boolean firstFile ) {
        submitPage( (PDFPage)page, firstFile );
    }

}
