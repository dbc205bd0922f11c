package com.inet.pdfc.print;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class calculates the empty space at bottom of the left and right pages. With the gaps
 * the paged elements (text line or images) of both sides are aligned vertically.
 */
public class PageOffsetAligner
{
    private final ResultModel model;

    /**
     * One entry per page and side, where -1 means not decided yet. Once decided, a value is never
     * changed.
     */
    private Pair<int[]> gaps;

    /**
     * The sum of all gaps set so far per side. It accounts for how far earlier gaps have already
     * moved later pages.
     */
    private Pair<Integer> gapTotals;

    /**
     * Constructor
     *
     * @param model the comparison result model.
     */
    public PageOffsetAligner( ResultModel model )
    {
        if( model == null )
        {
            throw new IllegalArgumentException( "comparison result model must not be null" );
        }
        this.model = model;
    }

    /**
     * Align the DifferenceGroups by calculate the gaps.
     *
     * @return an array with the possible gap sizes. Only for place with a gap size greater than Zero a space block must be generated.
     *         The gap size is the height (especially for the generation of PDF document, because we use the
     *         offset of the PDF output format from upper left corner) => set with this height an empty rectangle.
     */
    public Pair<int[]> align()
    {
        initGaps();

        // The first page on each side gets gap 0 before any group is aligned, so it can never
        // receive a gap.
        initGap( 0, true );
        initGap( 0, false );
        // Starts at -1 so the first element pair is always aligned.
        Pair<Integer> lastGroupReference = new Pair<>( Integer.valueOf( -1 ), Integer.valueOf( -1 ) );
        for( DiffGroup group : getDifferenceGroups() )
        {
            IDiffGroupBounds boundingElements = group.getBoundingElements();
            alignElements( boundingElements.getBeforeFirst(), boundingElements.getBeforeSecond(), lastGroupReference );
            alignElements( boundingElements.getAfterFirst(), boundingElements.getAfterSecond(), lastGroupReference );
        }
        fillGaps();
        return gaps;
    }

    private void initGaps()
    {
        gapTotals = new Pair<>( Integer.valueOf( 0 ), Integer.valueOf( 0 ) );
        // Both arrays are sized by the longer document, so the shorter side has entries past its
        // last page.
        int pageCount = Math.max( model.getPageCount( true ), model.getPageCount( false ) );
        gaps = new Pair<>( new int[pageCount], new int[pageCount] );
        for( int i = 0; i < pageCount; i++ )
        {
            gaps.get( true )[i] = -1;
            gaps.get( false )[i] = -1;
        }
    }

    /* fill the gap with the rest of space pages */
    private void fillGaps()
    {
        int pageCount = Math.max( model.getPageCount( true ), model.getPageCount( false ) );
        for( int i = 0; i < pageCount; i++ )
        {
            initGap( i, true );
            initGap( i, false );
        }
    }

    @SuppressWarnings("boxing")
    private void alignElements( PagedElement firstElement, PagedElement secondElement, Pair<Integer> lastGroupReference )
    {
        // Only pairs present on both sides can be aligned.
        if( firstElement == null || secondElement == null )
        {
            return;
        }

        int firstPageIndex = firstElement.getPageIndex();
        int secondPageIndex = secondElement.getPageIndex();

        // Only the first pair on a given pair of pages is used. That pair already decided the gaps
        // for those pages.
        if( firstPageIndex == lastGroupReference.get( true ) && secondPageIndex == lastGroupReference.get( false ) )
        {
            return;
        }
        int firstElementOffset = elementOffset( firstElement, true );
        int secondElementOffset = elementOffset( secondElement, false );

        int firstPageIndexFinal = firstElement.getPageIndex();
        int secondPageIndexFinal = secondElement.getPageIndex();

        // A positive value means the left element sits higher and its page needs a gap. For
        // example, offsets 1000 (left) and 1200 (right) with totals 0 and 50 give 1200-1000-0+50 =
        // 250 on the left.
        int gap = secondElementOffset - firstElementOffset - gapTotals.get( true ) + gapTotals.get( false );

        // Only one side receives a gap. The other side's page is fixed at 0, so a later pair
        // cannot give it a gap.
        if( gap >= 0 )
        {
            setGap( firstPageIndexFinal, true, gap );
            initGap( secondPageIndexFinal, false );
        }
        else
        {
            initGap( firstPageIndexFinal, true );
            setGap( secondPageIndexFinal, false, Math.abs( gap ) );
        }

        lastGroupReference.set( true, firstPageIndex );
        lastGroupReference.set( false, secondPageIndex );
    }

    private int elementOffset( PagedElement pagedElement, boolean left )
    {
        // The absolute position is page offset plus element y, each truncated separately. For
        // example, 1500.7 and 20.6 give 1520.
        double pageOffset = model.getPage( pagedElement.getPageIndex(), left ).getPageOffset();
        double elementOffset = pagedElement.getBounds().getY();
        return (int)pageOffset + (int)elementOffset;
    }

    private void initGap( int pageIndex, boolean left )
    {
        setGap( pageIndex, left, 0 );
    }

    private void setGap( int pageIndex, boolean left, int gap )
    {
        // The first assignment wins. Totals grow only then, so a repeated set for the same page
        // does not count twice.
        if( gaps.get( left )[pageIndex] == -1 )
        {
            gaps.get( left )[pageIndex] = gap;
            gapTotals.set( left, Integer.valueOf( gapTotals.get( left ).intValue() + gap ) );
        }
    }

    @SuppressWarnings("null")
    private List<DiffGroup> getDifferenceGroups()
    {
        List<DiffGroup> groups = new ArrayList<>();
        Iterator<DiffGroup> differences = ResultModelData.getDifferences( false, true, model ).iterator();
        while( differences.hasNext() )
        {
            groups.add( differences.next() );
        }
        return groups;
    }

}
