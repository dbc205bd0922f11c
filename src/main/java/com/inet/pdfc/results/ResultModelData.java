package com.inet.pdfc.results;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The model data belonging to a result model
 *
 */
@JsonData
public class ResultModelData implements Serializable
{
    /**
     * Binary search the ResultPage containing the y value of the second parameter.
     */
    private static final Comparator<ResultPage> PAGE_SEARCHER = (ResultPage o1, ResultPage o2) -> {
        // Collections.binarySearch passes the list element as o1 and the search key as o2, so o2's
        // offset is the y being looked for. The result is 0 when y lies in [offset, offset +
        // height), 1 when y is above the page and -1 when y is at or below its bottom. For
        // example, a page at offset 1000 with height 800 matches y from 1000 to 1799, and y = 1800
        // gives -1. This only works while pages are ordered by offset and do not overlap.
        if( o2.getPageOffset() < o1.getPageOffset() )
        {
            return 1;
        }
        if( o2.getPageOffset() >= o1.getPageOffset() + o1.getHeight() )
        {
            return -1;
        }
        return 0;
    };

    /**
     * Only the non-transient fields below form the serialized state. Transient fields come back as
     * null or 0 after deserialization, because their initializers are not run then, except those
     * that readObject restores to their defaults.
     */
    private static final long serialVersionUID = -8321040843435719927L;

    private InfoData info = new InfoData(null, null, (IProfile)null);

    private List<ResultPage> pagesL = new ArrayList<>();

    private List<ResultPage> pagesR = new ArrayList<>();

    private List<DiffGroup> diffs = new ArrayList<>();

    private LinkedHashMap<String, HighlightData> highlights = new LinkedHashMap<>();

    private ProgressState progress = new ProgressState( State.IDLE );

    private transient PageImageCache pageImageCache;

    /**
     * All group types start out visible, so nothing is hidden until setVisibleTypes is called.
     */
    private transient Set<DiffGroup.GroupType> visibleTypes = new HashSet<>( Arrays.asList( DiffGroup.GroupType.values() ) );

    /**
     * Any negative value means no limit. The limit counts modifications, not groups.
     */
    private transient int differencesLimit = -1;

    /**
     * Null means filtering has not run yet. getDiffs then filters lazily.
     */
    private List<DiffGroup> filteredDiffs = null;

    private transient List<DiffGroup> filteredDiffsNoSync = null;

    private transient List<DiffGroup> diffsNoSync = null;

    private transient GUID comparisonID = null;

    /**
     * Get the InfoData
     *
     * @return the info
     */
    public InfoData getInfo()
    {
        return info;
    }

    /**
     * @return the progress
     */
    public ProgressState getProgress()
    {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress( ProgressState progress )
    {
        // The current value is kept only when the incoming cancel or error state reports 0 and a
        // previous value above 0 exists.
        if( ( progress.getId() == State.CANCELED || progress.getId() == State.ERROR )
            && progress.getValue() == 0.0f
            && this.progress != null
            && this.progress.getValue() > 0.0f )
        {
            // if the generator was canceled or an error occurred, then keep the current progress value
            progress = new ProgressState( progress.getId(), this.progress.calculateProgressValue() );
        }
        this.progress = progress;
    }

    /**
     * @param info the info to set
     */
    public void setInfo( InfoData info )
    {
        this.info = info;
    }

    /**
     * Get the ResultPage of a specific page.
     *
     * @param page the page
     * @param left the left
     * @return the ResultPage or null if there is no such page
     */
    public ResultPage getPage( int page, boolean left )
    {
        // Out-of-range indexes on either end return null instead of throwing.
        if( page < 0 )
        {
            return null;
        }
        List<ResultPage> list = left ? pagesL : pagesR;
        if( page >= list.size() )
        {
            return null;
        }
        return list.get( page );
    }

    /**
     * Get the index of the current page in the given model according to the y value
     *
     * @param y the y value inside the page with an offset of the first page
     * @param left true: search in the left model
     * @return the ResultPage
     */
    public ResultPage getPageAt( int y, boolean left )
    {
        List<ResultPage> list = left ? pagesL : pagesR;
        if( list.isEmpty() )
        {
            return null;
        }
        if( y < 0 )
        {
            return list.get( 0 );
        }
        // A throwaway key page; the comparator reads only its offset.
        ResultPage searchPage = new ResultPage();
        searchPage.setPageOffset( y );
        int i = Collections.binarySearch( list, searchPage, PAGE_SEARCHER );
        // Turns the negative result into the insertion point, for example -3 becomes 2.
        if( i < 0 )
        {
            i = -( i + 1 );
        }
        // The insertion point lies past the end, so y lies beyond the start of every page. The
        // last page is returned only if y is still inside it, otherwise null.
        if( i == list.size() )
        {
            // if exactly the last point is hit
            ResultPage lastPage = getPage( i - 1, left );
            if( y < lastPage.getPageOffset() + lastPage.getHeight() )
            {
                return lastPage;
            }
            return null;
        }
        // The insertion point lies inside the list, so y falls in a gap before page i and that
        // following page is returned.
        return getPage( i, left );
    }

    /**
     * Return the current count of pages from the given side
     *
     * @param left the left state
     * @return the count of pages
     */
    public int getPageCount( boolean left )
    {
        return ( left ? pagesL : pagesR ).size();
    }

    /**
     * Set the ResultPage of a specific page for the given model side.
     *
     * @param page the page
     * @param left the left
     */
    public void addPage( ResultPage page, boolean left )
    {
        List<ResultPage> list = left ? pagesL : pagesR;
        // A page is stored only into a new slot or over a placeholder (width <= 0). A real page
        // already at that index is kept. The given page's offset is computed either way.
        if( list.size() <= page.getPageIndex() || list.get( page.getPageIndex() ).getWidth() <= 0 )
        {
            // Pads with placeholders so that list position equals page index. For example, with
            // size 2 and index 5, placeholders are added at 2, 3 and 4, and the page is appended
            // at 5.
            while( list.size() < page.getPageIndex() )
            {
                // create placeholder pages for pages that are skipped
                list.add( new ResultPage() );
            }
            if( page.getPageIndex() < list.size() )
            {
                // replace the placeholder page
                list.set( page.getPageIndex(), page );
            }
            else
            {
                list.add( page );
            }
        }
        // Runs after insertion so the lookups of both sides see the page just added.
        updateOffset( page );
    }

    /**
     * Update the offset of the added ResultPage
     *
     * @param addedResultPage the ResultPage
     */
    protected void updateOffset( ResultPage addedResultPage )
    {
        // In STRICT mode, pages with the same index start at the same y on both sides, using the
        // taller of the two predecessors.
        String continuousMode = getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE );
        boolean biggestAxis = "STRICT".equalsIgnoreCase( continuousMode );

        int pageIndex = addedResultPage.getPageIndex();
        // Page 0 keeps the default offset 0.
        if( pageIndex <= 0 )
        {
            // we have no page to refer to
            return;
        }
        // use the other side
        boolean side = !addedResultPage.isLeft();
        // Called from addPage, the padding there guarantees this predecessor exists, at worst as a
        // placeholder of height 0.
        ResultPage refPageOwn = getPage( pageIndex - 1, addedResultPage.isLeft() );
        // True only when the other side already holds the predecessor page. For example, left page
        // 0 has height 800 and right page 0 has height 1000, so left page 1 gets offset 0 + 1000.
        if( biggestAxis && getPageCount( side ) >= pageIndex )
        {
            ResultPage refPageOther = getPage( pageIndex - 1, side );
            int refHeight = refPageOwn.getHeight();
            if( refPageOther != null )
            {
                refHeight = Math.max( refHeight, refPageOther.getHeight() );
            }
            addedResultPage.setPageOffset( refPageOwn.getPageOffset() + refHeight );

            // the old page will get the biggest offset from both sides
            ResultPage oldPage = getPage( pageIndex, side );
            if( oldPage != null && refPageOther != null )
            {
                oldPage.setPageOffset( refPageOther.getPageOffset() + refHeight );
            }
        }
        else
        {
            // Otherwise each side is stacked only on its own predecessor.
            addedResultPage.setPageOffset( refPageOwn.getPageOffset() + refPageOwn.getHeight() );
        }
    }

    /**
     * Get the difference and optionally synchronization groups of the ResultModel.
     *
     * @param filtered if true then return only groups complying with the filter settings, all groups otherwise
     * @param includeSync If true, then the synchronization blocks are also returned.
     * @param model the model
     * @return A list of DiffGroups which contain a Rectangle set. If {@code filtered} is false and either no diffs were calculated or
     *             sync blocks are to be included then this method will not return any filtered empty lists. This method
     *             also tries perform lazy filtering when it detects that it has not been called with filtered == true before.
     */
    public static List<DiffGroup> getDifferences( boolean filtered, boolean includeSync, ResultModel model )
    {
        return model.getModelData().getDiffs( filtered, includeSync );
    }

    /**
     * Get the difference and optionally synchronization groups of the ResultModel.
     *
     * @param filtered if true then return only groups complying with the filter settings, all groups otherwise
     * @param includeSync If true, then the synchronization blocks (group type Sync) are also returned.
     * @return A list of DiffGroups which contain a Rectangle set. If {@code filtered} is false and either no diffs were calculated or
     *             sync blocks are to be included then this method will not return any filtered empty lists. This method
     *             also tries perform lazy filtering when it detects that it has not been called with filtered == true before
     *             and filtering has not happened yet.
     */
    public List<DiffGroup> getDiffs( boolean filtered, boolean includeSync )
    {
        if( filtered )
        {
            // perform lazy filtering if necessary
            if( ( filteredDiffs == null || filteredDiffsNoSync == null && !includeSync ) && diffs.size() > 0 )
            {
                setVisibleTypes( visibleTypes );
            }
            if( filteredDiffs != null )
            {
                return !includeSync && filteredDiffsNoSync != null ? filteredDiffsNoSync : filteredDiffs;
            }
            // Reached when filtering never ran, for example with no diffs, so the unfiltered lists
            // are returned.
            return !includeSync && diffsNoSync != null ? diffsNoSync : diffs;
        }
        // lazily build the list without sync groups
        if( diffsNoSync == null && !includeSync )
        {
            // This rebuilds all three derived lists, not only diffsNoSync.
            updateFilteredDiffs();
        }
        return includeSync ? diffs : diffsNoSync;
    }

    /**
     * Get the number of visible differences of a group.
     *
     * @param group the group
     * @return the number of its modifications that are visible, 0 for a synchronization group
     */
    public int getDifferencesCount( DiffGroup group )
    {
        if( group.getType() == DiffGroup.GroupType.Sync )
        {
            return 0;
        }
        int count = 0;
        for( Modification modification : group.getModifications() )
        {
            if( modification.isVisible() )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Add a list of diff groups to this model result.
     * @param diffs the list of groups
     * @return the list of groups with updated bounds that was added to the main diffs list, null if the given list is null or empty
     */
    public List<? extends MutableDiffGroup> addDiffs( List<? extends MutableDiffGroup> diffs )
    {
        // Null for empty input lets the caller skip running filters.
        if( diffs == null || diffs.size() == 0 )
        {
            return null;
        }
        // Guarantees the add targets below exist even before any filtering has run.
        if( diffsNoSync == null )
        {
            diffsNoSync = new ArrayList<>();
        }
        // Bounds are set before the groups become reachable through the diffs list.
        diffs = updateDiffBounds( diffs );
        this.diffs.addAll( diffs );
        // Incremental update happens only once filtered lists exist. Otherwise they are built
        // lazily later from the full list.
        if( filteredDiffsNoSync != null )
        {
            // if filtered diffs were already previously calculated, we also need to add the blocks or skip them
            // if they are already filtered
            int limit = this.differencesLimit >= 0 ? this.differencesLimit : Integer.MAX_VALUE;
            // update remaining limit
            for( DiffGroup group : filteredDiffs )
            {
                if( group.getType() != DiffGroup.GroupType.Sync )
                {
                    limit -= group.getModifications().size();
                }
            }
            for( DiffGroup group : diffs )
            {
                // Sync groups ignore visibility and the limit, and never enter the no-sync lists.
                if( group.getType() == DiffGroup.GroupType.Sync )
                {
                    filteredDiffs.add( group );
                }
                else
                {
                    // non-sync type groups are always added to the unfiltered list
                    diffsNoSync.add( group );
                    // The limit is checked before subtracting, so the last accepted group may
                    // overshoot it. This matches updateFilteredDiffs.
                    if( limit <= 0 || !visibleTypes.contains( group.getType() ) )
                    {
                        // nothing to do
                        continue;
                    }
                    limit -= group.getModifications().size();
                    // now actually add them to the filtered diffs list
                    filteredDiffs.add( group );
                    filteredDiffsNoSync.add( group );
                }
            }
        }
        else
        {
            // Without filtered lists only the unfiltered no-sync list is kept current.
            for( DiffGroup group : diffs )
            {
                if( group.getType() != DiffGroup.GroupType.Sync )
                {
                    diffsNoSync.add( group );
                }
            }
        }
        return diffs;
    }

    /**
     * Calculate the bounding rectangles of the given list of diff groups.
     *
     * @param diffs the input list of diff groups
     * @return the updated list of diff groups with bounding rectangles
     */
    public List<? extends MutableDiffGroup> updateDiffBounds( List<? extends MutableDiffGroup> diffs )
    {
        String continuousMode = getInfo().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE );
        boolean continuous = "CONTINUOUS".equalsIgnoreCase( continuousMode );

        // Only missing bounds are computed. The input groups are changed in place and the same
        // list is returned.
        for( MutableDiffGroup diff : diffs )
        {
            // A ValidationError group gets left bounds only if it has removed elements, and right
            // bounds only if it has added elements.
            if( diff.getBounds( true ) == null
                && ( diff.getType() != DiffGroup.GroupType.ValidationError || diff.getRemovedElements().size() > 0 ) )
            {
                diff.setBounds( ResultModel.computeGroupRectangle( diff, true, continuous, this ), true );
            }
            if( diff.getBounds( false ) == null
                && ( diff.getType() != DiffGroup.GroupType.ValidationError || diff.getAddedElements().size() > 0 ) )
            {
                diff.setBounds( ResultModel.computeGroupRectangle( diff, false, continuous, this ), false );
            }
        }
        return diffs;
    }

    /**
     * Get the highlights (read-only)
     *
     * @return the highlights
     */
    public LinkedHashMap<String, HighlightData> getHighlights()
    {
        synchronized( highlights )
        {
            // Copied under the lock, so callers get a snapshot that later additions do not change.
            return new LinkedHashMap<>( highlights );
        }
    }

    /**
     * @return PageImageCache
     */
    PageImageCache getPageImageCache()
    {
        return pageImageCache;
    }

    /**
     * @param cache PageImageCache
     */
    void setPageImageCache( PageImageCache cache )
    {
        this.pageImageCache = cache;
    }

    /**
     * Clear the model...
     */
    public void clear()
    {
        clear( true );
    }

    /**
     * Clear the model...
     *
     * @param clearCache true to clear the cache of the page images too, false to keep the cached pages of the documents
     */
    public void clear( boolean clearCache )
    {
        if( clearCache && this.pageImageCache != null )
        {
            // The cache object may be shared with copies made by createCopy, so they lose their
            // cached images as well.
            this.pageImageCache.clear();
        }
        pagesL.clear();
        pagesR.clear();
        clearDiffs();
        synchronized( highlights )
        {
            highlights.clear();
        }
        // The reset info has no profile.
        info = new InfoData( null, null, (IProfile)null );
        progress = new ProgressState( State.IDLE );
        // Session cleanup runs only when SessionLocator reports a session and it is a PdfcSession.
        if( SessionLocator.exists() )
        {
            RunnableSession current = SessionLocator.getCurrent();
            if( current instanceof PdfcSession )
            {
                ( (PdfcSession)current ).cleanUp();
            }
        }
    }

    /**
     * Clear the difference list.
     */
    protected void clearDiffs()
    {
        diffs.clear();
        // Set to an empty list, not null, so unfiltered no-sync queries return empty without a
        // rebuild. Null filtered lists force lazy re-filtering.
        diffsNoSync = new ArrayList<>();
        filteredDiffs = null;
        filteredDiffsNoSync = null;
    }

    /**
     * Add a highlight. These highlights will be applied to the pages.
     *
     * @param type the type
     * @param highlight the highlight
     */
    public void addHighlight( String type, HighlightData highlight )
    {
        synchronized( highlights )
        {
            highlights.put( type, highlight );
        }
    }

    /**
     * Set the model object on all pages.
     */
    public void setModel( ResultModel model )
    {
        pagesL.forEach( p -> p.setModel( model ) );
        pagesR.forEach( p -> p.setModel( model ) );
    }

    /**
     * Callback when the generation is done.
     */
    void finish()
    {
        // implement if needed.
    }

    /**
     * Set the group types that should be visible.
     * @param visibleTypes the visible types
     * @return whether the filter settings actually changed
     */
    boolean setVisibleTypes( Set<DiffGroup.GroupType> visibleTypes )
    {
        // The rebuild is skipped only if the set is unchanged and filtering has already produced
        // lists.
        if( visibleTypes.equals( this.visibleTypes ) && filteredDiffs != null )
        {
            // don't update the list if not necessary
            return false;
        }
        // A copy is stored so later changes to the caller's set have no effect here.
        this.visibleTypes = new HashSet<>( visibleTypes );
        updateFilteredDiffs();
        return true;
    }

    /**
     * Rebuild the filtered lists and the list without sync groups from all diffs.
     */
    private void updateFilteredDiffs()
    {
        // New lists are filled and then swapped in, so holders of the old lists keep a complete
        // older state.
        List<DiffGroup> newFiltered = new ArrayList<>();
        List<DiffGroup> newFilteredNoSync = new ArrayList<>();
        List<DiffGroup> newUnfilteredNoSync = new ArrayList<>();
        int currentLimit = this.differencesLimit >= 0 ? this.differencesLimit : Integer.MAX_VALUE;

        for( DiffGroup group : diffs )
        {
            if( group.getType() == DiffGroup.GroupType.Sync )
            {
                newFiltered.add( group );
            }
            else
            {
                newUnfilteredNoSync.add( group );
                if( currentLimit <= 0 || !visibleTypes.contains( group.getType() ) )
                {
                    continue;
                }
                currentLimit -= group.getModifications().size();
                newFiltered.add( group );
                newFilteredNoSync.add( group );
            }
        }

        filteredDiffs = newFiltered;
        filteredDiffsNoSync = newFilteredNoSync;
        diffsNoSync = newUnfilteredNoSync;
    }

    /**
     * Run result filters on all diff groups.
     * @param filters the filters
     */
    void runFilters( List<ResultFilter> filters )
    {
        // only the diffs that are marked as visible are filtered, if available
        List<DiffGroup> diffs = this.filteredDiffs != null ? this.filteredDiffs : this.diffs;
        filters.forEach( f -> f.filterDifferences( diffs ) );
    }

    /**
     * Set the diff limit.
     * @param limit the new limit
     * @return whether a new limit was actually set
     */
    boolean setDifferencesLimit( int limit )
    {
        // -1 and any other negative value mean unlimited. Lists are rebuilt only when the value
        // really changes.
        boolean limitChanged = limit != this.differencesLimit;
        this.differencesLimit = limit;
        if( limitChanged )
        {
            updateFilteredDiffs();
        }
        return limitChanged;
    }

    /**
     * Set the comparison id of the current diff view.
     * @param id the new ID
     */
    void setComparisonID( @Nullable GUID id )
    {
        this.comparisonID = id;
    }

    /**
     * Return the current comparison id
     * @return the current comparison id, null if no ID is set
     */
    @Nullable
    public GUID getComparisonID()
    {
        return this.comparisonID;
    }

    /**
     * Restore the transient filter settings to their defaults after deserialization.
     * @param in the stream
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a class can not be found
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        visibleTypes = new HashSet<>( Arrays.asList( DiffGroup.GroupType.values() ) );
        differencesLimit = -1;
    }

    /**
     * Create a copy of the result data object. The copy shares the same pages, differences and highlight info but is otherwise
     * independent.
     * @return the new copy
     */
    public ResultModelData createCopy()
    {
        // The lists are new, but the groups, pages, info, progress and image cache are the same
        // objects as in the original.
        ResultModelData copy = new ResultModelData();
        copy.differencesLimit = this.differencesLimit;
        copy.diffs.addAll( this.diffs );
        copy.filteredDiffs = this.filteredDiffs != null ? new ArrayList<>( this.filteredDiffs ) : null;
        copy.filteredDiffsNoSync = this.filteredDiffsNoSync != null ? new ArrayList<>( this.filteredDiffsNoSync ) : null;
        copy.diffsNoSync = this.diffsNoSync != null ? new ArrayList<>( this.diffsNoSync ) : null;
        synchronized( this.highlights )
        {
            copy.highlights.putAll( this.highlights );
        }
        copy.info = this.info;
        copy.pageImageCache = this.pageImageCache;
        copy.pagesL.addAll( this.pagesL );
        copy.pagesR.addAll( this.pagesR );
        copy.progress = this.progress;
        copy.visibleTypes = new HashSet<>( this.visibleTypes );
        copy.comparisonID = this.comparisonID;
        return copy;
    }
}
