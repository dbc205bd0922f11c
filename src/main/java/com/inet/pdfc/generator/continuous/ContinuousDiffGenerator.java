package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageComparer;
import com.inet.pdfc.generator.message.ProgressData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.postcompare.PostComparator;
import com.inet.pdfc.util.Pair;

import inet.elements.DrawableElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accumulates the elements of a series of pages of both sides and determines equal, deleted and added elements.
 * While matching, the optionally set {@link DataGeneratorListener} receives progress data.
 * <p>
 * The comparison works in two steps.<br>
 * 1.) Finding the longest sequence of matching elements of the left and the right side.<br>
 * 2.) Collecting the unmatched elements between the matched ones as difference groups.
 * The optional {@link PostComparator} is informed about the matched pairs and the regions between them.
 *
 * @param <T> is a {@link DrawableElement}
 */
public class ContinuousDiffGenerator<T extends DrawableElement> implements PageComparer<List<T>>
{

    /**
     * The elements of all added pages of the left and the right side.
     */
    private ArrayList<DrawableElement> leftElements = new ArrayList<>();
    private ArrayList<DrawableElement> rightElements = new ArrayList<>();

    /**
     * Basic comparator for equality. Note at this point you're not comparing elements.
     * You're just matching elements which will be compared later on.
     */
    private final ElementEquivalence matcher;

    /**
     * A filter and listener during comparison of side-by-side elements.
     */
    private final PostComparator diffListener;

    private DataGeneratorListener listener;

    /**
     * Number of elements matched at the start and at the end of both sides. The suffix count is
     * the same on both sides, because both ends shrink together.
     */
    private static class AffixCounts
    {
        private int prefixLength;
        private int suffixLength;
    }

    public ContinuousDiffGenerator( ElementEquivalence matcher, PostComparator diffListener )
    {
        this.matcher = matcher;
        this.diffListener = diffListener;
    }

    /**
     * Elements keep the order of the calls. This is only usable before collectResults, which sets
     * both lists to null.
     */
    @Override
    public void addPage( List<T> elements, boolean left )
    {
        if( left )
        {
            leftElements.addAll( elements );
        }
        else
        {
            rightElements.addAll( elements );
        }
    }

    /**
     * @see com.inet.pdfc.generator.PageComparer#getPageIndices()
     */
    @Override
    public Pair<Integer> getPageIndices()
    {
        if( leftElements.size() > 0 && rightElements.size() > 0 )
        {
            // The first element of each side gives the page indices. If either side is empty, (0,
            // 0) is returned.
            return new Pair<Integer>( leftElements.get( 0 ).getPageIndex(), rightElements.get( 0 ).getPageIndex() );
        }
        return new Pair<Integer>( 0, 0 );
    }

    /**
     * @see com.inet.pdfc.generator.PageComparer#setPageCounts(int, int)
     */
    @Override
    public void setPageCounts( int pageCountLeft, int pageCountRight )
    {
        // do nothing
    }

    @Override
    public boolean hasPendingPages()
    {
        return true;
    }

    @Override
    public void markFinished( boolean after )
    {
        // nothing to do
    }

    /**
     * Start comparison of the two sides.
     * <p>
     * First the equal elements at the start and at the end of both sides are matched.
     * Then the longest common subsequence of the remaining elements between them is searched.
     *
     * @return the DiffGroups created. Null if the elements for both sides are equal.
     */
    @Override
    public List<DiffGroupImpl> collectResults( boolean partialCollect )
    {
        // Flag indexes line up with the element lists and the arrays made from them. After
        // matching, the k-th matched left element pairs with the k-th matched right element.
        boolean[] leftMatched = new boolean[leftElements.size()];
        boolean[] rightMatched = new boolean[rightElements.size()];
        // This must run while the lists still exist, because matchAffixes reads them directly.
        AffixCounts affixes = matchAffixes( leftMatched, rightMatched );

        // we only release on the end so we can find the previous and following element
        final DrawableElement[] leftPartialElements =
                leftElements.toArray( new DrawableElement[leftElements.size()] );
        // cleanup list to release memory
        leftElements = null;
        final DrawableElement[] rightPartialElements =
                rightElements.toArray( new DrawableElement[rightElements.size()] );
        // cleanup list to release memory
        rightElements = null;

        // Example: 10 left and 12 right elements with prefix 3 and suffix 2 leave a middle of 5 on
        // the left and 7 on the right, both starting at index 3.
        int affixes1 = affixes.prefixLength + affixes.suffixLength;
        AtomicBoolean done = new AtomicBoolean( false );
        if( listener != null )
        {
            // report progress from a background thread
            startProgressThread( leftPartialElements.length - affixes1, done, listener );
        }

        // if there is an area left on both sides we use the algorithm for the longest common subsequence
        if( leftPartialElements.length > affixes1 && rightPartialElements.length > affixes1 )
        {
            matchRecursive( affixes.prefixLength, leftPartialElements.length - affixes1,
                            affixes.prefixLength, rightPartialElements.length - affixes1, leftPartialElements,
                            rightPartialElements, leftMatched, rightMatched );
        }

        List<DiffGroupImpl> newGroups =
                collectGroups( leftPartialElements, rightPartialElements, leftMatched, rightMatched );
        // The progress thread sees this flag at its next step and stops.
        done.set( true );
        // An empty result is reported as null, not as an empty list.
        return newGroups.size() > 0 ? newGroups : null;
    }

    /**
     * Use the information which elements of the left and right material are unmatching to create {@link DiffGroupImpl}.
     *
     * @param leftPartialElements
     * @param rightPartialElements
     * @param leftMatched
     * @param rightMatched
     * @return a list of {@link DiffGroupImpl}
     */
    private List<DiffGroupImpl> collectGroups( DrawableElement[] leftPartialElements,
                                               DrawableElement[] rightPartialElements, boolean[] leftMatched,
                                               boolean[] rightMatched )
    {
        List<DiffGroupImpl> newGroups = new ArrayList<>();
        int i = 0;
        int j = 0;
        int maxI = leftPartialElements.length;
        int maxJ = rightPartialElements.length;

        // The "prefix" list holds unmatched left elements and the "suffix" list holds unmatched
        // right elements of the current gap.
        List<DrawableElement> addedOrRemovedPrefix = new ArrayList<>();
        List<DrawableElement> addedOrRemovedSuffix = new ArrayList<>();

        // Now find and collect the entries not matching with the others (added, removed).
        // I.e. the regions between matched elements.
        while( i < maxI || j < maxJ )
        {
            // With the left side exhausted, each remaining unmatched right element belongs to the
            // last group.
            if( i >= maxI ) // no left area anymore
            {
                while( j < maxJ ) // collect only non equal elements
                {
                    if( !rightMatched[j] )
                    {
                        addedOrRemovedSuffix.add( rightPartialElements[j] );
                    }
                    j++;
                }
                break;
            }
            else if( j < maxJ ) // we still have an area on both sides
            {
                DrawableElement leftMatchingElement = leftPartialElements[i];
                DrawableElement rightMatchingElement = rightPartialElements[j];

                boolean leftIsMatch = leftMatched[i];
                boolean rightIsMatch = rightMatched[j];

                // A matched pair closes the current gap. Both indexes advance together, which
                // keeps the one-to-one pairing in step.
                if( leftIsMatch && rightIsMatch )
                {
                    // we reached the next matched area, so e.g. a delete occurred
                    // prior to this point and we reached the next segment of equal elements.
                    if( !addedOrRemovedPrefix.isEmpty() || !addedOrRemovedSuffix.isEmpty() )
                    {
                        // Unmatched elements of a gap are consecutive, so i - size - 1 is the
                        // matched element before the gap. Example: i = 5 with two collected
                        // elements gives element 2. It is null when the gap starts at index 0.
                        newGroups.add( new DiffGroupImpl(
                                addedOrRemovedPrefix,
                                addedOrRemovedSuffix,
                                i > addedOrRemovedPrefix.size() ? leftPartialElements[i - addedOrRemovedPrefix.size() - 1] : null,
                                j > addedOrRemovedSuffix.size() ? rightPartialElements[j - addedOrRemovedSuffix.size() - 1] : null,
                                leftMatchingElement,
                                rightMatchingElement,
                                DiffGroup.GroupType.AddedOrRemoved ) );
                        addedOrRemovedPrefix = new ArrayList<>();
                        addedOrRemovedSuffix = new ArrayList<>();
                    }
                    if( diffListener != null )
                    {
                        if( !diffListener.isInMatchedRegion() )
                        {
                            // Context is set only when a new matched region begins, using the
                            // elements just before it.
                            diffListener.setMatchContext( i > 0 ? leftPartialElements[i - 1] : null, j > 0 ? rightPartialElements[j
                                    - 1] : null, newGroups );
                        }

                        diffListener.comparePair( leftMatchingElement, rightMatchingElement );
                    }
                    i++;
                    j++;
                }
                else
                {
                    // at least one side is not matched: collect the unmatched element(s)
                    if( !leftIsMatch )
                    {
                        addedOrRemovedPrefix.add( leftMatchingElement );
                        i++;
                    }
                    if( !rightIsMatch )
                    {
                        addedOrRemovedSuffix.add( rightMatchingElement );
                        j++;
                    }

                    if( diffListener != null && diffListener.isInMatchedRegion() )
                    {
                        // Leaving a matched region, the listener is told which elements ended it.
                        diffListener.finishPair( leftMatchingElement, rightMatchingElement );
                    }
                }
            }
            else
            // we are at the end of one side, so the rest must be removed/added
            {
                // With the right side exhausted, the remaining unmatched left elements form the
                // last gap.
                while( i < maxI ) // collect only non equal elements
                {
                    if( !leftMatched[i] )
                    {
                        addedOrRemovedPrefix.add( leftPartialElements[i] );
                    }
                    i++;
                }
                break;
            }
        }

        // was there a last difference group, then add it.
        if( !addedOrRemovedPrefix.isEmpty() || !addedOrRemovedSuffix.isEmpty() )
        {
            // A trailing gap has no following matched elements, so null is passed for them.
            newGroups.add( new DiffGroupImpl(
                    addedOrRemovedPrefix,
                    addedOrRemovedSuffix,
                    i > addedOrRemovedPrefix.size() ? leftPartialElements[i - addedOrRemovedPrefix.size() - 1] : null,
                    j > addedOrRemovedSuffix.size() ? rightPartialElements[j - addedOrRemovedSuffix.size() - 1] : null,
                    null,
                    null,
                    DiffGroup.GroupType.AddedOrRemoved ) );
        }

        // finish the last matched region
        if( diffListener != null && diffListener.isInMatchedRegion() )
        {
            // null, null closes a matched region that runs to the end of both sides.
            diffListener.finishPair( null, null );
        }
        return newGroups;
    }

    /**
     * Check for prefix substring elements and suffix substring elements of equal elements.
     *
     * @param leftMatched
     * @param rightMatched
     */
    private AffixCounts matchAffixes( boolean leftMatched[], boolean rightMatched[] )
    {
        AffixCounts result = new AffixCounts();

        int i = 0;
        int j = 0;
        int maxI = leftElements.size();
        int maxJ = rightElements.size();

        // 1.) Identify elements identical at the start of both lists.
        int index = 0;
        // The prefix is assumed to cover the whole shorter side until a mismatch sets it to the
        // mismatch index.
        result.prefixLength = Math.min( maxI, maxJ );
        while( i < maxI && j < maxJ )
        {
            DrawableElement left = leftElements.get( i );
            DrawableElement right = rightElements.get( j );
            if( matcher.isEqual( left, right ) )
            {
                leftMatched[i++] = true;
                rightMatched[j++] = true;
            }
            else
            {
                result.prefixLength = index;
                break;
            }
            index++;
        }
        // Here the whole shorter side matched as prefix. The suffix scan is skipped so those
        // elements are not matched a second time.
        if( result.prefixLength == Math.min( maxI, maxJ ) )
        {
            return result; // maybe it's just the same
        }

        // 2.) Collect elements identical at the end of both lists, stopping at the end of the prefix.
        while( i < maxI && j < maxJ )
        {
            DrawableElement left = leftElements.get( maxI - 1 );
            DrawableElement right = rightElements.get( maxJ - 1 );
            if( matcher.isEqual( left, right ) )
            {
                leftMatched[maxI - 1] = true;
                rightMatched[maxJ - 1] = true;
            }
            else
            {
                // The elements counted here are those past the new end, and the same count holds
                // on the right.
                result.suffixLength = leftElements.size() - maxI;
                break;
            }
            maxI--;
            maxJ--;
        }
        result.suffixLength = leftElements.size() - maxI;
        return result;
    }

    /**
     * Recursively find the most similar area between two lists of {@link DrawableElement}
     * by splitting the left area in halves.
     *
     * @param leftOffset is the start index on the left.
     * @param _leftLength is the length of the area on the left.
     * @param rightOffset is the start index on the right.
     * @param rightLength is the length of the area on the right.
     * @param leftPartialElements is a shared array of elements on the left.
     * @param rightPartialElements is a shared array of elements on the right.
     * @param leftMatched is the array of flags for a matched element on the left.
     * @param rightMatched is the array of flags for a matched element on the right.
     */
    private void matchRecursive( int leftOffset, int _leftLength, int rightOffset, int rightLength,
                                 DrawableElement[] leftPartialElements, DrawableElement[] rightPartialElements,
                                 boolean[] leftMatched, boolean[] rightMatched )
    {
        // This is a divide-and-conquer LCS. It halves the left area and uses two LCS rows to find
        // where the right area splits, so memory stays proportional to rightLength.
        final int leftLength = _leftLength;
        if( rightLength == 0 )
        {
            return;
        }
        // leftLength is never 0 here. The caller passes a positive length, and halving a length of
        // two or more leaves at least one element on each side.
        if( leftLength == 1 )
        {
            // A single left element is matched to the first equal right element, if there is one.
            for( int j = 0; j < rightLength; j++ )
            {
                if( matcher.isEqual( leftPartialElements[leftOffset], rightPartialElements[rightOffset + j] ) )
                {
                    leftMatched[leftOffset] = true;
                    rightMatched[rightOffset + j] = true;
                    break;
                }
            }
            return;
        }

        int leftHalfSize = leftLength / 2;

        // this algorithm has O(leftLength*rightLength) time-complexity
        int[] lcsFirstHalf = computeLcsRow( leftOffset, leftHalfSize, rightOffset, rightLength, leftPartialElements,
                                            rightPartialElements, false );
        int[] lcsSecondHalf = computeLcsRow( leftOffset + leftHalfSize, leftLength - leftHalfSize, rightOffset,
                                             rightLength, leftPartialElements, rightPartialElements, true );

        // The right area splits at the point that maximizes the combined LCS of both halves. Each
        // half then recurses only within its own right part.
        int splitIndex = findSplitPoint( lcsFirstHalf, lcsSecondHalf, rightLength );

        // perform the same for both halves
        matchRecursive( leftOffset, leftHalfSize, rightOffset, splitIndex, leftPartialElements, rightPartialElements,
                        leftMatched, rightMatched );
        matchRecursive( leftOffset + leftHalfSize, leftLength - leftHalfSize, rightOffset + splitIndex, rightLength
                - splitIndex, leftPartialElements, rightPartialElements, leftMatched, rightMatched );
    }

    /**
     * Calculate the LCS of two provided areas in both arrays.
     * This is only a part of the full LCS so memory usage here is just "rightLength", but
     * still needs O(len1*len2) operations.
     *
     * @param leftOffset
     * @param leftLength
     * @param rightOffset
     * @param rightLength
     * @param leftPartialElements
     * @param rightPartialElements
     * @param reverse
     * @return
     */
    public int[] computeLcsRow( int leftOffset, int leftLength, int rightOffset, int rightLength,
                                DrawableElement[] leftPartialElements, DrawableElement[] rightPartialElements,
                                boolean reverse )
    {
        // Only two rows are kept. curr[0] stays 0, and after the loop curr[j] is the LCS length of
        // the whole left area with the first j right elements, or the last j when reverse is set.
        int[] prev = new int[rightLength + 1];
        int[] curr = new int[rightLength + 1];

        if( !reverse )
        {
            for( int i = 1; i <= leftLength; i++ )
            {
                // The finished row becomes the previous row before curr is overwritten.
                System.arraycopy( curr, 0, prev, 0, rightLength + 1 );

                for( int j = 1; j <= rightLength; j++ )
                {
                    if( matcher.isEqual( leftPartialElements[leftOffset + i - 1], rightPartialElements[rightOffset + j
                            - 1] ) )
                    {
                        // Example: left [A, B] against right [B, A, B] gives the final row [0, 1,
                        // 1, 2].
                        curr[j] = prev[j - 1] + 1;
                    }
                    else
                    {
                        curr[j] = Math.max( curr[j - 1], prev[j] );
                    }
                }
            }
        }
        else
        {
            for( int i = 1; i <= leftLength; i++ )
            {
                System.arraycopy( curr, 0, prev, 0, rightLength + 1 );

                for( int j = 1; j <= rightLength; j++ )
                {
                    // Reverse reads both areas from back to front, so the row describes suffixes
                    // of the right area.
                    if( matcher.isEqual( leftPartialElements[leftOffset + leftLength - 1 - ( i - 1 )],
                                         rightPartialElements[rightOffset + rightLength - 1 - ( j - 1 )] ) )
                    {
                        curr[j] = prev[j - 1] + 1;
                    }
                    else
                    {
                        curr[j] = Math.max( curr[j - 1], prev[j] );
                    }
                }
            }
        }

        return curr;
    }

    /**
     * Find the position at which the two lists should be split to maximize the sum of LCS results.
     *
     * @param lcs1
     * @param lcs2
     * @param rightLength
     * @return
     */
    public int findSplitPoint( int[] lcs1, int[] lcs2, int rightLength )
    {
        // lcs1[i] covers the first i right elements and lcs2[rightLength - i] covers the rest. The
        // strict comparison keeps the smallest index on ties, and the result is 0 when no element
        // matches.
        int maxSum = 0;
        int splitIndex = 0;
        for( int i = 0; i <= rightLength; i++ )
        {
            if( maxSum < lcs1[i] + lcs2[rightLength - i] )
            {
                maxSum = lcs1[i] + lcs2[rightLength - i];
                splitIndex = i;
            }
        }
        return splitIndex;
    }

    /**
     * Set the listener which receives progress data during the comparison.
     *
     * @param listener
     */
    public void setListener( DataGeneratorListener listener )
    {
        this.listener = listener;
    }

    private void startProgressThread( final int toCheck, final AtomicBoolean done, final DataGeneratorListener listener )
    {
        // Progress is estimated from time, not from real work. Example: toCheck 9000 gives 3
        // squared times 1000, which is 9000 ms. Anything under 6000 gives 1000 ms.
        final long totalDelay = ( long )( Math.pow( Math.max( 1, toCheck / 3000 ), 2 ) * 1000 );
        new Thread()
        {
            @Override
            public void run()
            {
                final long delay = totalDelay / 35;
                // The loop reports 35 steps in all and stops early once done is set. It checks
                // done before each report.
                for( int i = 1; i <= 35; i++ )
                {
                    if( done.get() )
                    {
                        return;
                    }
                    ContinuousDiffGenerator.this.listener.addData( new ProgressData( ProgressData.State.STATE_READ_FILES, i, 35f ) );
                    try
                    {
                        // An interrupt only cuts the current wait short, and the loop goes on.
                        Thread.sleep( delay );
                    }
                    catch( InterruptedException e )
                    {
                        // ignore this
                    }
                }
            }
        }.start();
    }
}
