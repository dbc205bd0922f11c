/*
 * Pairs the pages of the two documents by page index and compares each pair as soon as both pages
 * have arrived, in whatever order they come. addPage buffers a page in leftPages or rightPages;
 * once its partner is there, comparePages runs the margin, text and other-element comparisons and
 * appends the groups to results. collectResults hands out and resets the groups gathered so far,
 * and with finish it also reports every page still without a partner as added or removed. addPage,
 * collectResults and clearState are synchronized because they share the page buffers and the
 * result list.
 */
package com.inet.pdfc.generator.strict;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.GeneratorProgressListener;
import com.inet.pdfc.generator.ProfileDataGenerator;
import com.inet.pdfc.generator.continuous.ContinuousDiff;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.strict.compare.text.TextStrictComparator;
import com.inet.pdfc.generator.strict.filter.PageMarginComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compares the pages of two documents strictly page by page: page n of the first document with page n of the
 * second. The margins of the pages are aligned first; the text and the other elements are then compared within the
 * page.
 */
@InternalApi
public class StrictDataSource implements ProfileDataGenerator<Page>
{
    /**
     * Replaced by initialize; the text comparator and the other-element diff read it on every page
     * compare.
     */
    private transient IProfile profile;

    /**
     * One instance serves all pages; for each page, compare runs first and restoreMargins follows
     * with the same index.
     */
    private PageMarginComparator marginComparator;

    /**
     * Pages of the first document that wait for the page with the same index of the second; the
     * TreeMap keeps unpaired pages in index order for collectResults.
     */
    private Map<Integer, Page> leftPages = new TreeMap<>();

    private Map<Integer, Page> rightPages = new TreeMap<>();

    /**
     * Groups of compared pages not yet handed out; collectResults swaps in a new list.
     */
    private List<CompareDiffGroup> results = new ArrayList<>();

    /**
     * Number of page pairs compared so far; it is reported both as the buffer minimum and as the
     * sync offsets.
     */
    private int comparedPages;

    /**
     * Create a new data source.
     * @param profile the profile of the comparison
     */
    public StrictDataSource( IProfile profile )
    {
        this.profile = profile;
        // Made from the constructor's profile; initialize does not replace it.
        marginComparator = new PageMarginComparator( profile );
    }

    @Override
    public void initialize( DataGeneratorListener listener, IProfile profile, GeneratorProgressListener progressListener, PdfcRenderCache cache )
    {
        // Only the profile is taken; the listener, progress listener and cache are not kept.
        this.profile = profile;
    }

    @Override
    public void setTotalPages( int leftTotal, int rightTotal )
    {
        // pages are paired by their index, the totals are not needed
    }

    @Override
    public synchronized void addPage( Page page, boolean left )
    {
        // Both documents use one index space, so page 3 of the first document pairs only with page
        // 3 of the second.
        Integer index = Integer.valueOf( page.getPageIndex() );
        ( left ? leftPages : rightPages ).put( index, page );
        Page first = leftPages.get( index );
        Page second = rightPages.get( index );
        // If one side sends the same index twice before its partner arrives, the later page
        // replaces the earlier one in the map.
        if( first != null && second != null )
        {
            // Removing the pair before comparing keeps it from being compared again or reported as
            // unpaired.
            leftPages.remove( index );
            rightPages.remove( index );
            comparePages( first, second );
        }
    }

    /**
     * Compares two pages with the same index.
     */
    private void comparePages( Page first, Page second )
    {
        int index = first.getPageIndex();
        List<CompareDiffGroup> pageResults = new ArrayList<>();
        addAll( pageResults, marginComparator.compare( first, second, index, second.getPageIndex() ) );
        // A new text comparator is created for each page pair, with the current profile.
        addAll( pageResults, new TextStrictComparator( profile ).compare( first, second, index, second.getPageIndex() ) );
        addAll( pageResults, compareOtherElements( first, second ) );
        // Runs after all three comparisons, so it receives every group of the page at once.
        marginComparator.restoreMargins( index, pageResults );
        results.addAll( pageResults );
        // Counted only after the page's groups are in results.
        comparedPages++;
    }

    /**
     * Compares the elements of the pages that are not text, e.g. lines and images, in their order on the page.
     */
    private List<CompareDiffGroup> compareOtherElements( Page first, Page second )
    {
        List<DrawableElement> elements1 = new ArrayList<>();
        List<DrawableElement> elements2 = new ArrayList<>();
        for( DrawableElement e : first.getElementList().getList() )
        {
            // Text and TextWord elements are left to the text comparator; every other type goes to
            // the diff here.
            if( e.getType() != ElementType.TextWord && e.getType() != ElementType.Text )
            {
                elements1.add( e );
            }
        }
        for( DrawableElement e : second.getElementList().getList() )
        {
            if( e.getType() != ElementType.TextWord && e.getType() != ElementType.Text )
            {
                elements2.add( e );
            }
        }
        // Two pages without such elements skip the diff; the null return adds nothing through
        // addAll.
        if( elements1.isEmpty() && elements2.isEmpty() )
        {
            return null;
        }
        // The elements are passed in the order of the page element lists.
        return ContinuousDiff.simpleDiff( elements1, elements2, profile, true );
    }

    private static void addAll( List<CompareDiffGroup> target, List<CompareDiffGroup> groups )
    {
        // A null result means no differences and adds nothing.
        if( groups != null )
        {
            target.addAll( groups );
        }
    }

    @Override
    public void setFinished( boolean left )
    {
        // pages without a partner are reported when the results are collected with finish
    }

    @Override
    public synchronized List<CompareDiffGroup> collectResults( boolean finish )
    {
        // Without finish, unpaired pages stay buffered because their partner may still arrive.
        if( finish )
        {
            // pages that have no page with the same index in the other document are added or removed as a whole
            for( Page page : leftPages.values() )
            {
                results.add( wholePage( page, true ) );
            }
            for( Page page : rightPages.values() )
            {
                results.add( wholePage( page, false ) );
            }
            leftPages.clear();
            rightPages.clear();
        }
        // The returned list is handed to the caller; later groups go into a fresh list.
        List<CompareDiffGroup> collected = results;
        results = new ArrayList<>();
        return collected;
    }

    /**
     * Creates the group of a page that is only in one document.
     */
    private static CompareDiffGroup wholePage( Page page, boolean left )
    {
        // The page's elements are copied into a new list, so the group does not hold the page's
        // own list.
        List<PagedElement> elements = new ArrayList<>( page.getElementList().getList() );
        if( elements.isEmpty() )
        {
            // A page without elements is reported through the page itself, so even an empty page
            // yields a non-empty group.
            elements.add( page );
        }
        List<PagedElement> none = new ArrayList<>();
        // The left flag picks the side: pages of the first document become removed, pages of the
        // second become added; no anchors are set.
        return new CompareDiffGroup( left ? elements : none, left ? none : elements, null, null, null, null, DiffGroup.GroupType.AddedOrRemoved );
    }

    @Override
    public StarvationState getStatus()
    {
        // Pages never wait on other pages, so comparing is always possible.
        return StarvationState.canCompare;
    }

    @Override
    public int getBufferSize( boolean left )
    {
        // pages are compared as soon as both are there, so no page has to wait
        return -1;
    }

    @Override
    public int getMinBuffer( boolean left )
    {
        // The compared page count is reported for both sides.
        return comparedPages;
    }

    @Override
    public Pair<Integer> getSyncOffsets()
    {
        // Both offsets are equal because pages are only compared in pairs.
        return new Pair<>( comparedPages, comparedPages );
    }

    @Override
    public synchronized void clearState()
    {
        // Drops buffered pages and undelivered groups; none of them is compared or reported
        // afterwards.
        leftPages.clear();
        rightPages.clear();
        results.clear();
    }
}
