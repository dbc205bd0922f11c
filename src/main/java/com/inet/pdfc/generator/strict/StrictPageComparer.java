/*
 * Pairs queued pages from the left and right documents and turns each pair into sorted diff groups
 * by running a configured list of module comparators, or marks a page without a partner as added
 * or removed. Pages enter through addItem or addPage and wait in two FIFO queues. collectResults
 * drains them, pairing the heads while both queues hold pages and, once the input is closed, also
 * emitting the leftovers of the longer side. Two running offsets record how far down the stacked
 * documents the processed pages reach, so comparators and added/removed groups place bounds in
 * whole-document coordinates. The indices of the last drained pair are kept for getPageIndices.
 */
package com.inet.pdfc.generator.strict;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.PageComparer;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.postcompare.ControlStateComparator;
import com.inet.pdfc.generator.postcompare.ImageElementComparator;
import com.inet.pdfc.generator.postcompare.LineComparator;
import com.inet.pdfc.generator.strict.compare.ModuleComparator;
import com.inet.pdfc.generator.strict.compare.forms.FormsComparator;
import com.inet.pdfc.generator.strict.compare.forms.ImageMatcher;
import com.inet.pdfc.generator.strict.compare.forms.LineMatcher;
import com.inet.pdfc.generator.strict.compare.page.PageComparator;
import com.inet.pdfc.generator.strict.compare.text.TextComparator;
import com.inet.pdfc.generator.strict.filter.MarginDetector;
import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;
import com.inet.pdfc.util.Pair;
import com.sun.pdfview.PDFPage;

import inet.elements.ElementType;
import inet.elements.PagedElement;
import inet.i18n.Msg;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple version of the page comparison which highlights every element that was added or removed.
 * No changes are been done on the contents.
 */
public class StrictPageComparer implements PageComparer<PDFPage>
{
    /**
     * Pages waiting to be compared, consumed from the head in the order added; a page stays queued
     * until its partner on the other side arrives or the input is closed.
     */
    private LinkedList<PDFPage> leftPages = new LinkedList<PDFPage>();
    private LinkedList<PDFPage> rightPages = new LinkedList<PDFPage>();

    /**
     * Running vertical offsets: the summed heights of pages already processed on each side, added
     * to page-local y values to get document-wide positions; truncated to int when handed to
     * comparators.
     */
    private float leftOffset = 0;
    private float rightOffset = 0;

    /**
     * Left and right page indices of the most recently drained pair; starts at 0,0 and is replaced
     * on every pass of the loop in collectGroups.
     */
    private Pair<Integer> lastPageIndices = new Pair<Integer>( 0, 0 );

    /**
     * Kept apart from the comparer list so its margins can be restored onto the collected diffs
     * after all modules ran; null when the margin normalizer is off.
     */
    private MarginDetector marginFilter;

    /**
     * Run in list order for every page pair, each contributing its own diff groups.
     */
    private List<ModuleComparator> comparers = new ArrayList<ModuleComparator>();

    public StrictPageComparer( IConfiguration config )
    {
        // Added first so the margin detector runs ahead of the content modules for each pair.
        if( config.getNormalizerTypes().contains( NormalizerType.NORMALIZER_MARGIN ) )
        {
            marginFilter = new MarginDetector( config );
            comparers.add( marginFilter );
        }

        for (ModuleType type : config.getModuleTypes())
        {
            // Module types not listed here add no comparator; the lines module adds two
            // comparators sharing the line position matcher, one for drawn shapes and one for the
            // form control types.
            switch( type )
            {
            case MODULE_IMAGE:
                comparers.add( new FormsComparator( new ImageElementComparator( config ), new ImageMatcher( config ) ) );
                break;
            case MODULE_LINES:
                comparers.add( new FormsComparator( new LineComparator( config ), new LineMatcher( config ), ElementType.Line, ElementType.LineHorizontal, ElementType.LineVertical, ElementType.Curve, ElementType.Shape ) );
                comparers.add( new FormsComparator( new ControlStateComparator(), new LineMatcher( config ), ElementType.ControlCheckBox, ElementType.ControlList, ElementType.ControlSignature, ElementType.ControlText ) );
                break;
            case MODULE_TEXT_WORDORDER:
                comparers.add( new TextComparator( config ) );
                break;
            case MODULE_PAGEPROPERTIES:
                comparers.add( new PageComparator( config ) );
                break;
            }
        }
    }

    /**
     * Add a single page to the queue
     * @param page
     * @param left
     */
    public void addPage(PDFPage page, boolean left)
    {
        // Null pages are ignored, so they never take a slot in either queue.
        if (page == null)
            return;
        if (left)
            leftPages.add( page );
        else
            rightPages.add( page );
    }

    @Override
    public boolean hasPendingPages()
    {
        // True only when both sides hold a page, so a single unpartnered page does not count as
        // pending.
        return !leftPages.isEmpty() && !rightPages.isEmpty();
    }


    @Override
    public void setPageCounts( int leftCount, int rightCount )
    {
    }

    /**
     * Starts the comparison of each page pair and return the result as a list of diff groups
     * @param isClosed
     * @return a list of diff groups resulting from page comparisons or null
     */
    @Override
    public List<DiffGroupImpl> collectResults( boolean isClosed )
    {
        // An open input only pairs pages (minimum 1 per queue), holding back the longer side in
        // case its partner is still coming; a closed input uses minimum 0 so the remaining pages
        // drain one side at a time as added or removed.
        return collectGroups( isClosed ? 0 : 1 );
    }

    /**
     * Starts the comparison of each pages pair based on the minimum number of pending pages remaining in the queue
     * @return a list of diff groups resulting from page comparisons or null
     */
    private List<DiffGroupImpl> collectGroups(int minQueueSize)
    {
        List<DiffGroupImpl> results = new ArrayList<DiffGroupImpl>();
        // With minQueueSize 0 the emptiness check ends the loop; e.g. 3 left and 1 right pages on
        // a closed input give one pair, then two removed pages polled against a null right page.
        while( leftPages.size() >= minQueueSize && rightPages.size() >= minQueueSize && (!leftPages.isEmpty() || !rightPages.isEmpty()) )
        {
            PDFPage leftPage = leftPages.poll();
            PDFPage rightPage = rightPages.poll();
            int leftIndex = 0;
            int rightIndex = 0;
            // A right page without a partner counts as added; only the right offset advances, so
            // the left side keeps its position.
            if( leftPage == null )
            {
                leftIndex = rightPage.getPageIndex();
                DiffGroupImpl pair = createAddedOrRemovedGroup( rightPage, true );
                // Moves the zero-size left marker 2 units above the current left offset, e.g.
                // offset 1584 puts it at y 1582.
                pair.getBounds( true ).y = (int)( leftOffset - 2 );
                results.add( pair );
                rightOffset += rightPage.getHeight();
            }
            else if( rightPage == null )
            {
                // A left page without a partner counts as removed, mirroring the case above with
                // the sides swapped.
                rightIndex = leftPage.getPageIndex();
                DiffGroupImpl pair = createAddedOrRemovedGroup( leftPage, false );
                pair.getBounds( false ).y = (int)( rightOffset - 2 );
                results.add( pair );
                leftOffset += leftPage.getHeight();
            }
            else
            {
                leftIndex = leftPage.getPageIndex();
                rightIndex = rightPage.getPageIndex();
                results.addAll( comparePagePair( leftPage, rightPage ) );
                // Both offsets advance by the taller page, floored, so the two sides stay aligned;
                // heights 792 and 841.89 add 841 to both.
                float pageHeight = (float)Math.floor( Math.max( leftPage.getHeight(), rightPage.getHeight() ) );
                leftOffset += pageHeight;
                rightOffset += pageHeight;
            }
            lastPageIndices = new Pair<Integer>( leftIndex, rightIndex );
        }
        // Returns null rather than an empty list when nothing was drained or no differences were
        // found.
        return results.size() > 0 ? results : null;
    }

    private List<DiffGroupImpl> comparePagePair(PDFPage leftPage, PDFPage rightPage)
    {
        List<DiffGroupImpl> diffs = new ArrayList<DiffGroupImpl>();
        for( ModuleComparator comparer : comparers )
        {
            // A module may return null, which contributes nothing.
            List<DiffGroupImpl> results = comparer.compare( leftPage, rightPage, (int)leftOffset, (int)rightOffset );
            if( results != null )
            {
                diffs.addAll( results );
            }
        }
        if( marginFilter != null )
        {
            // Runs after every module so the margin adjustment covers all collected diffs, keyed
            // by the left page index.
            marginFilter.restoreMargins( leftPage.getPageIndex(), diffs );
        }
        // Orders the pair's diffs top to bottom by the key from DiffGroupComparator.
        Collections.sort( diffs, new DiffGroupComparator() );
        return diffs;
    }

    /**
     * Create a special diff group, specific for added or removed pages in the document
     * @param page
     * @param leftIsEmpty true if the page was added, false if it was removed
     * @return a DiffGroup describing the element bounds
     */
    protected DiffGroupImpl createAddedOrRemovedGroup( PDFPage page, boolean leftIsEmpty )
    {
        // The element keeps the page box in page coordinates, while the group bounds below are
        // shifted into document coordinates.
        PageBoundsElement element = new PageBoundsElement( page.getBBox().getBounds(), page.getPageIndex() );
        DiffGroupImpl diffGroup = new DiffGroupImpl( DiffGroup.GroupType.AddedOrRemoved );
        List list = leftIsEmpty ? diffGroup.getAddedElements() : diffGroup.getRemovedElements();
        list.add( element );
        Rectangle bounds = page.getBBox().getBounds();
        // The side holding the page gets the page box shifted by its own offset; the empty side
        // gets a zero-size rectangle at its current offset, marking where the page is missing.
        if( leftIsEmpty )
        {
            bounds.y += rightOffset;
            diffGroup.setBounds( new Rectangle( 0, (int)leftOffset, 0, 0 ), true );
            diffGroup.setBounds( bounds, false );
        }
        else
        {
            bounds.y += leftOffset;
            diffGroup.setBounds( bounds, true );
            diffGroup.setBounds( new Rectangle( 0, (int)rightOffset, 0, 0 ), false );
        }
        return diffGroup;
    }

    @Override
    public Pair<Integer> getPageIndices()
    {
        return lastPageIndices;
    }

    @Override
    public void markFinished( boolean b )
    {
    }

    @Override
    public void addItem( Object left, boolean leftIsEmpty )
    {
        // The flag is forwarded as addPage's side selector: true queues the page on the left.
        addPage( (PDFPage)left, leftIsEmpty );
    }

    /**
     * Raw Comparator so it can sort the list of DiffGroupImpl directly; each call casts both
     * arguments to DiffGroup.
     */
    private static class DiffGroupComparator implements Comparator
    {
        public int compareGroups( DiffGroup group1, DiffGroup group2 )
        {
            int y1 = getSortY( group1 );
            int y2 = getSortY( group2 );
            // Explicit comparisons instead of subtraction, because a key may be Integer.MIN_VALUE
            // and y1 - y2 could overflow.
            return y1 < y2 ? -1 : y1 == y2 ? 0 : 1;
        }

        /**
         * Sort key: the top of the first removed element, the top of the first added element,
         * or the average of both if both are present.
         * 
         * @param group
         */
        private int getSortY( DiffGroup group )
        {
            // Groups with neither removed nor added elements keep Integer.MIN_VALUE and sort
            // before all others.
            int y = Integer.MIN_VALUE;
            if( group.getRemovedElements().size() > 0 )
            {
                y = (int)group.getRemovedElements().get( 0 ).getBounds().getMinY();
            }
            if( group.getAddedElements().size() > 0 )
            {
                int ayy = (int)group.getAddedElements().get( 0 ).getBounds().getMinY();
                // Both present: removed top 100 and added top 140 give 120; the integer division
                // truncates toward zero.
                y = y == Integer.MIN_VALUE ? ayy : ( y + ayy ) / 2;
            }
            return y;
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareGroups( (DiffGroup)o1, (DiffGroup)o2 );
        }

    }

    /**
     * Element representing a whole added or removed page, with the page box as its bounds.
     */
    private static class PageBoundsElement implements PagedElement
    {
        private final int pageIndex;

        private Rectangle bounds;

        public PageBoundsElement(Rectangle bounds, int pageIndex)
        {
            this.bounds = bounds;
            this.pageIndex = pageIndex;
        }

        @Override
        public String getLabel()
        {
            // The message key is built from the element type, with the 1-based page number as
            // argument; index 0 yields "1".
            return Msg.getMsg( "ElementType." + getType(), Integer.toString( pageIndex + 1 ) );
        }

        @Override
        public int getPageIndex()
        {
            return pageIndex;
        }

        @Override
        public Rectangle2D getBounds()
        {
            return bounds;
        }

        @Override
        public ElementType getType()
        {
            return ElementType.Page;
        }

        @Override
        public String toString()
        {
            return getLabel();
        }
    }
}
