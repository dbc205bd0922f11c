/*
 * Computes a continuous, element-level diff between the drawable elements of two documents, which
 * arrive page by page into one left list and one right list. addPage or addElements appends a
 * page's elements and records its element count in a LimitTracker. collectResults then runs
 * computeDiffs, which diffs a leading window of both lists with a Myers-style algorithm (diffMain,
 * diffCore, bisect, diffSplit), turns runs of deletes and inserts into AddedOrRemoved groups and
 * passes equal pairs to the optional PostComparator. While limiting is on, the recursive helpers
 * share the mutable fields limited, leftLimit, rightLimit and the two max limits to record how far
 * the result is final, and advance drops that consumed prefix so the rest is diffed again once
 * later pages arrive. Large halves are computed on a cached thread pool, which a forced
 * collectResults shuts down.
 */
package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageComparer;
import com.inet.pdfc.generator.ProgressTracker;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.postcompare.PostComparator;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.util.Pair;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ContinuousDiffGenerator2 implements PageComparer {
    
    /**
     * Each of the four parts in diffSplit must exceed this many elements before the first part is
     * computed on the executor.
     */
    private static final int MIN_PARALLEL_SIZE = 1000;
    
    /**
     * Lower bound for the element limit returned by LimitTracker, so runs of sparse pages still
     * give a window of at least this many elements.
     */
    private static final int MIN_LIMIT = 250;

    /**
     * Time budget in seconds for one computeDiff call. computeDiffs recomputes it from the window
     * size before each round, and a value of zero or less disables both the deadline and
     * halfMatch.
     */
    private double diffTimeout = 120;
    
    /**
     * Decides whether two elements count as equal; every comparison in the diff goes through it.
     */
    private final ElementEquivalence equality;
    
    /**
     * Elements not yet consumed on each side, with index 0 being the first element after the last
     * advance. advance replaces these lists rather than removing from them.
     */
    private List<DrawableElement> leftElements = new ArrayList<DrawableElement>();
    
    private List<DrawableElement> rightElements = new ArrayList<DrawableElement>();
    
    /**
     * Optional; when it is null, equal runs are only stepped over.
     */
    private final PostComparator postCompareHook;
    
    /**
     * True while the current diff may stop early at the window limit. diffCore and diffSplit clear
     * it once they have chosen the point up to which the result is final.
     */
    private boolean limited;
    
    /**
     * Count of left elements up to which the latest diff is final. It starts as the window limit
     * or the full list size and is lowered when the helpers cut the work short.
     */
    private int leftLimit;
    
    private int rightLimit;
    
    /**
     * Half the window limit: a cut is accepted only when the diffed part fits within it, and
     * diffCore lowers it temporarily while diffing a second half.
     */
    private int maxLeftLimit;
    
    private int maxRightLimit;
    
    /**
     * Last element dropped by advance on each side, used as the neighbour before a group that
     * starts at index 0.
     */
    private DrawableElement lastLeftElement;
    
    private DrawableElement lastRightElement;
    
    /**
     * Supplies the element limit from recorded page sizes and forgets consumed pages on each
     * advance.
     */
    private LimitTracker limitTracker;
    
    /**
     * When true, computeDiffs ignores the tracker and diffs everything at once. It is set from the
     * window here and overwritten with the force flag by each collectResults call.
     */
    private boolean unlimited;
    
    /**
     * Runs one part of large diffs and half-match searches alongside the calling thread.
     */
    private ExecutorService executor;
    
    /**
     * May be null, in which case notifyProgress does nothing.
     */
    private ProgressTracker progressTracker;
    
    public ContinuousDiffGenerator2( ElementEquivalence equality, PostComparator postCompareHook, int window, ProgressTracker progressTracker ) {
        this.equality = equality;
        this.postCompareHook = postCompareHook;
        this.progressTracker = progressTracker;
        // The tracker needs twice the window's worth of page counts per side before it yields a
        // finite limit; a window of zero or less turns limiting off.
        limitTracker = new LimitTracker( window );
        this.unlimited = window <= 0;
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Diffs two element lists in one call without paging or grouping, using the default tolerance
     * comparator and no post comparator. Because computeDiffs is bypassed, limited stays false and
     * the 120-second default timeout applies.
     */
    public static List<Diff> diff( List<DrawableElement> left, List<DrawableElement> right ) {
        return new ContinuousDiffGenerator2( new ContinuousPdfComparator.ToleranceElementComparator( new DefaultConfiguration() ), null,
                1, new ProgressTracker( 1, 1, new DataGeneratorListener() {

                    // Progress is never reported on this path because computeDiff does not call
                    // notifyProgress; the listener ignores both of its callbacks.
                    @Override
                    public void setPageContentAccess( PageImageCache pageContent ) {
                    }

                    @Override
                    public void addData( Chunk pair ) {
                    }
                } ) ).computeDiff( left, right );
    }

    /**
     * Appends all of the page's attached elements to the chosen side; nothing is diffed until
     * collectResults is called.
     */
    public void addPage( PDFPage page, boolean isLeftPage ) {
        List<DrawableElement> elements = page.getAttachedList().getList();
        // The page's element count is recorded per side so the limit follows the sizes of recent
        // pages.
        limitTracker.record( elements.size(), isLeftPage );
        if (isLeftPage) {
            leftElements.addAll( elements );
        } else {
            rightElements.addAll( elements );
        }
    }

    /**
     * Compares the collected elements. If force is false, only blocks that reached the limit are compared; otherwise all
     * remaining elements are compared and the executor is shut down.
     * @return the found groups or null if there are none
     */
    @Override
    public List<DiffGroupImpl> collectResults( boolean force ) {
        // force also switches off limiting, so a forced call diffs everything that is left in a
        // single round.
        unlimited = force;
        boolean partial = !force;
        try {
            List<DiffGroupImpl> list = computeDiffs( partial );
            if (list != null && list.size() > 0) {
                return list;
            }
            return null;
        } finally {
            // The pool is shut down only after a forced run, so partial runs can keep using it;
            // after that, submitting work to it is rejected.
            if (force) {
                executor.shutdown();
            }
        }
    }

    /**
     * Page counts are not used here; the limits come only from the recorded element counts.
     */
    @Override
    public void setPageCounts( int lPageIndex, int rPageIndex ) {

    }

    /**
     * Reports the page index of the first remaining element on each side, or -1 for an empty side.
     */
    private void notifyProgress() {
        if (progressTracker != null) {
            progressTracker.setProgressCounts( leftElements.size() > 0 ? leftElements.get( 0 ).getPageIndex() : -1,
                    rightElements.size() > 0 ? rightElements.get( 0 ).getPageIndex() : -1 );
        }
    }

    /**
     * Diffs the collected elements round by round. hasSecondMode is true for a partial run, which
     * only handles windows where both sides exceed the limit and may return null when it stops
     * before building any group; a final run goes on until both lists are covered. Each round
     * builds groups from the diff, hands equal pairs to the post comparator and drops the consumed
     * prefix through advance.
     */
    public synchronized List<DiffGroupImpl> computeDiffs( boolean hasSecondMode ) {
        List<DiffGroupImpl> groups = new ArrayList<DiffGroupImpl>();
        while (true) {
            int limit = unlimited ? Integer.MAX_VALUE : limitTracker.getLimit();
            // Limiting starts only when both sides hold more elements than the limit. Otherwise
            // the whole lists are diffed, unless this is a partial call, which returns and waits
            // for more pages.
            if (leftElements.size() > limit && rightElements.size() > limit) {
                limited = true;
                leftLimit = limit;
                rightLimit = limit;
                // A cut is only accepted within the first half of the window, so these maxima are
                // half the limit.
                maxLeftLimit = limit / 2;
                maxRightLimit = limit / 2;
            } else {
                if (hasSecondMode) {
                    return groups.size() > 0 ? groups : null;
                }
                limited = false;
                leftLimit = leftElements.size();
                rightLimit = rightElements.size();
            }
            // For limits of 10000 elements this gives about 3 + 52.5 = 55.5 seconds; windows up to
            // roughly 5700 elements stay at the 30-second floor.
            diffTimeout = Math.max( 30.0, 3 + Math.pow( Math.max( leftLimit, rightLimit ), 1.18 ) / 1000 );
            // The sublists are views. During this call the helpers may lower leftLimit and
            // rightLimit to the point up to which the returned runs are final.
            LinkedList<Diff> diffs = computeDiff(
                    leftLimit < leftElements.size() ? leftElements.subList( 0, leftLimit ) : leftElements, rightLimit < rightElements.size() ? rightElements.subList( 0, rightLimit ) : rightElements );

            // i and j are the positions reached in each list; ai and bi count deletes and inserts
            // pending since the last equal run.
            int i = 0;
            int j = 0;
            int ai = 0;
            int bi = 0;
            for (Diff diff : diffs) {
                switch (diff.type) {
                    case EQUAL:
                        // A pending run is closed by the next equal run and becomes one
                        // AddedOrRemoved group. For example, DELETE 2, INSERT 1, EQUAL 5 starting
                        // at i = j = 0 yields left elements 0..1 and right element 0, after which
                        // i = 2 and j = 1.
                        if (ai > 0 || bi > 0) {
                            int ie = i + ai;
                            int je = j + bi;
                            List<DrawableElement> l = new ArrayList<>();
                            List<DrawableElement> r = new ArrayList<>();
                            l.addAll( leftElements.subList( i, ie ) );
                            r.addAll( rightElements.subList( j, je ) );
                            // The neighbour before the group is the element before it, or the last
                            // element dropped by advance when the group starts at index 0. The
                            // neighbour after it is the next element, or null at the end of the
                            // list.
                            DrawableElement lleft = i > 0 ? leftElements.get( i - 1 ) : lastLeftElement;
                            DrawableElement rleft = j > 0 ? rightElements.get( j - 1 ) : lastRightElement;
                            i = ie;
                            j = je;
                            ai = 0;
                            bi = 0;
                            DrawableElement lright = i < leftElements.size() ? leftElements.get( i ) : null;
                            DrawableElement rright = j < rightElements.size() ? rightElements.get( j ) : null;
                            groups.add( new DiffGroupImpl( l, r, lleft, rleft, lright, rright, DiffGroup.GroupType.AddedOrRemoved ) );
                        }
                        int count = diff.length;
                        if (postCompareHook != null) {
                            // Context before the equal run for the post comparator; it falls back
                            // to the last dropped element when i - 1 is not above zero.
                            DrawableElement lleft = i - 1 > 0 ? leftElements.get( i - 1 ) : lastLeftElement;
                            DrawableElement rleft = j - 1 > 0 ? rightElements.get( j - 1 ) : lastRightElement;
                            postCompareHook.setMatchContext( lleft, rleft, groups );
                            // Both sides of an equal run have the same length, so pair c matches
                            // left i + c with right j + c. The groups collected so far are handed
                            // over as context first.
                            for (int c = 0; c < count; c++) {
                                DrawableElement le = leftElements.get( i + c );
                                DrawableElement re = rightElements.get( j + c );
                                postCompareHook.comparePair( le, re );
                            }
                            DrawableElement lright = i + count < leftElements.size() ? leftElements.get( i + count ) : null;
                            DrawableElement rright = j + count < rightElements.size() ? rightElements.get( j + count ) : null;
                            postCompareHook.finishPair( lright, rright );
                        }
                        // Positions advance past the equal run whether or not a post comparator is
                        // set.
                        i = i + count;
                        j = j + count;
                        break;
                    // Deletes are left-only elements and inserts are right-only ones; they stay
                    // pending until an equal run or the end closes them.
                    case DELETE:
                        ai = ai + diff.length;
                        break;
                    case INSERT:
                        bi = bi + diff.length;
                        break;
                }
            }
            // A trailing run of deletes and inserts is flushed when the diff covered both whole
            // lists, or when it is as long as one side's limit, because advancing by leftLimit -
            // ai or rightLimit - bi would then move that side by nothing.
            if (leftLimit >= leftElements.size() && rightLimit >= rightElements.size() || leftLimit == ai || rightLimit == bi) {
                if (ai > 0 || bi > 0) {
                    // The trailing run is copied into lists of its own, as in the equal-run case.
                    List<DrawableElement> l = new ArrayList<>( leftElements.subList( i, i + ai ) );
                    List<DrawableElement> r = new ArrayList<>( rightElements.subList( j, j + bi ) );
                    DrawableElement lright = i + ai < leftElements.size() ? leftElements.get( i + ai ) : null;
                    DrawableElement rright = j + bi < rightElements.size() ? rightElements.get( j + bi ) : null;
                    // i and j step back to the element before the group, which is used only when
                    // the decremented index is above zero; otherwise the last dropped element is
                    // used.
                    --i;
                    --j;
                    DrawableElement lleft = i > 0 && i < leftElements.size() ? leftElements.get( i ) : lastLeftElement;
                    DrawableElement rleft = j > 0 && j < rightElements.size() ? rightElements.get( j ) : lastRightElement;
                    groups.add( new DiffGroupImpl( l, r, lleft, rleft, lright, rright, DiffGroup.GroupType.AddedOrRemoved ) );
                    // With both lists fully covered, a final run ends here, while a partial run
                    // falls through to the loop tail.
                    if (leftLimit >= leftElements.size() && rightLimit >= rightElements.size()) {
                        if (!hasSecondMode) {
                            notifyProgress();
                            break;
                        }
                    } else {
                        // Consumes everything up to both limits, including the trailing run just
                        // grouped.
                        advance( leftLimit, rightLimit, hasSecondMode );
                    }
                } else {
                    // With no trailing run, the loop ends only when both limits equal the list
                    // sizes exactly.
                    if (leftLimit == leftElements.size() && rightLimit == rightElements.size()) {
                        notifyProgress();
                        break;
                    }
                }
            } else {
                // The trailing run is not final, since it may continue beyond the window, so only
                // the part before it is consumed and those elements are diffed again in the next
                // round.
                advance( leftLimit - ai, rightLimit - bi, hasSecondMode );
            }
            notifyProgress();
            // The limit is re-read because advance trimmed the tracker's history.
            limit = unlimited ? Integer.MAX_VALUE : limitTracker.getLimit();
            // A final call keeps looping; a partial call continues only while both sides still
            // hold at least a limit's worth of elements.
            if (!hasSecondMode) {
                continue;
            }
            if (leftElements.size() < limit || rightElements.size() < limit) {
                break;
            }
        }
        return groups;
    }

    /**
     * Drops the first ai left and bi right elements after the tracker has removed the same counts,
     * remembering the last dropped element of each side as context for the next group.
     */
    private void advance( int ai, int bi, boolean hasSecondMode ) {
        limitTracker.cut( ai, bi );
        if (ai > 0) {
            // An amount of zero keeps the previously remembered element.
            lastLeftElement = leftElements.get( ai - 1 );
        }
        if (bi > 0) {
            lastRightElement = rightElements.get( bi - 1 );
        }
        // A partial run copies the remainder into a new ArrayList, since more pages will still be
        // appended to it; a final run keeps the sublist views.
        if (hasSecondMode) {
            leftElements = new ArrayList<>( leftElements.subList( ai, leftElements.size() ) );
            rightElements = new ArrayList<>( rightElements.subList( bi, rightElements.size() ) );
        } else {
            leftElements = leftElements.subList( ai, leftElements.size() );
            rightElements = rightElements.subList( bi, rightElements.size() );
        }
    }

    /**
     * Turns the timeout in seconds into an absolute deadline in milliseconds, e.g. 30 seconds
     * becomes now + 30000, and then runs the recursive diff.
     */
    private LinkedList<Diff> computeDiff( List<DrawableElement> left, List<DrawableElement> right ) {
        long ms;
        // diffTimeout is given in seconds.
        if (diffTimeout <= 0) {
            // Don't set a deadline.
            ms = Long.MAX_VALUE;
        } else {
            ms = System.currentTimeMillis() + (long)( diffTimeout * 1000 );
        }
        return diffMain( left, right, ms );
    }

    /**
     * True only for equal sizes with every position matching under the equivalence; two empty
     * lists count as the same.
     */
    private boolean sameElements( List<DrawableElement> t, List<DrawableElement> z ) {
        if (t.size() != z.size()) {
            return false;
        }
        for (int i = 0; i < t.size(); i++) {
            if (!equality.isEqual( t.get( i ), z.get( i ) )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entry of the recursive diff, returning runs that cover text1 and text2 in order. A limited
     * call may instead end its runs at a cut, which it records in leftLimit and rightLimit.
     */
    private LinkedList<Diff> diffMain( List<DrawableElement> text1, List<DrawableElement> text2, long deadline ) {
        if (text1 == null || text2 == null) {
            throw new IllegalArgumentException( "Null inputs. (diff_main)" );
        }

        // Check for equality.
        if (sameElements( text1, text2 )) {
            LinkedList<Diff> diffs = new LinkedList<Diff>();
            if (text1.size() != 0) {
                diffs.add( new Diff( Operation.EQUAL, Math.max( text1.size(), text2.size() ) ) );
            }
            return diffs;
        }

        // Trim off common prefix (speedup).
        int commonlength = commonPrefixLength( text1, text2 );
        // For example, [A,B,X,C] against [A,B,Y,C] leaves the prefix [A,B], the middle [X] against
        // [Y] and the suffix [C].
        List<DrawableElement> commonprefix = text1.subList( 0, commonlength );
        text1 = text1.subList( commonlength, text1.size() );
        text2 = text2.subList( commonlength, text2.size() );

        // Trim off common suffix (speedup).
        commonlength = commonSuffixLength( text1, text2 );
        List<DrawableElement> commonsuffix = text1.subList( text1.size() - commonlength, text1.size() );
        text1 = text1.subList( 0, text1.size() - commonlength );
        text2 = text2.subList( 0, text2.size() - commonlength );

        // Compute the diff on the middle block.
        boolean limitState = limited;
        // limited is read before the core diff so a cut made inside it can be detected afterwards.
        LinkedList<Diff> diffs = diffCore( text1, text2, deadline );

        // Restore the prefix and suffix.
        if (commonprefix.size() != 0) {
            // If the core diff cut the work short, its limits count from the start of the middle
            // block, so the trimmed prefix is added to make them count from the start of text1.
            if (limitState && !limited) {
                this.leftLimit += commonprefix.size();
                this.rightLimit += commonprefix.size();
            }
            diffs.addFirst( new Diff( Operation.EQUAL, commonprefix.size() ) );
        }
        // After a cut the suffix lies beyond it and is left out; otherwise it is appended as a
        // final equal run.
        if (commonsuffix.size() != 0 && (!limitState || limited)) {
            diffs.addLast( new Diff( Operation.EQUAL, commonsuffix.size() ) );
        }

        return diffs;
    }

    /**
     * Tries cheap shortcuts in order before the full bisection: one side empty, the shorter list
     * appearing whole inside the longer one, a one-element shorter list, and a half match that
     * splits the problem in two.
     */
    private LinkedList<Diff> diffCore( List<DrawableElement> left, List<DrawableElement> right, long deadline ) {
        LinkedList<Diff> diffs;
        if (left.size() == 0) {
            // Just add some text (speedup).
            diffs = new LinkedList<>();
            diffs.add( new Diff( Operation.INSERT, right.size() ) );
            return diffs;
        }

        if (right.size() == 0) {
            // Just delete some text (speedup).
            diffs = new LinkedList<>();
            diffs.add( new Diff( Operation.DELETE, left.size() ) );
            return diffs;
        }

        List<DrawableElement> longtext = left.size() > right.size() ? left : right;
        List<DrawableElement> shorttext = left.size() > right.size() ? right : left;
        int i = indexOfSubList( longtext, shorttext, 0 );
        if (i != -1) {
            // Shorter text is inside the longer text (speedup).
            Operation op = ( left.size() > right.size() ) ? Operation.DELETE : Operation.INSERT;
            diffs = new LinkedList<>();
            // For example, left [A,B,C,D] against right [B,C] gives DELETE 1, EQUAL 2, DELETE 1. A
            // match at either end yields a zero-length run, which the walk in computeDiffs steps
            // over.
            diffs.add( new Diff( op, i ) );
            diffs.add( new Diff( Operation.EQUAL, shorttext.size() ) );
            diffs.add( new Diff( op, longtext.size() - ( i + shorttext.size() ) ) );
            return diffs;
        }

        if (shorttext.size() == 1) {
            // Single character string.
            // After the previous speedup, the character can't be an equality.
            diffs = new LinkedList<>();
            diffs.add( new Diff( Operation.DELETE, left.size() ) );
            diffs.add( new Diff( Operation.INSERT, right.size() ) );
            return diffs;
        }

        // Check to see if the problem can be split in two.
        List<DrawableElement>[] hm = halfMatch( left, right );
        // hm holds the left prefix, left suffix, right prefix, right suffix and the shared middle,
        // with the first two always taken from left.
        if (hm != null) {
            // A half-match was found, sort out the return data.
            List<DrawableElement> text1a = hm[0];
            List<DrawableElement> text1b = hm[1];
            List<DrawableElement> text2a = hm[2];
            List<DrawableElement> text2b = hm[3];
            List<DrawableElement> midCommon = hm[4];
            // Send both pairs off for separate processing.
            if (limited) {
                // In limited mode a half match becomes a cut: if the first parts plus the common
                // middle fit into half the window, the result covers exactly that and the limits
                // are set to it.
                int com = midCommon.size();
                if (text1a.size() + com <= maxLeftLimit && text2a.size() + com <= maxRightLimit) {
                    limited = false;
                    leftLimit = text1a.size() + com;
                    rightLimit = text2a.size() + com;
                    diffs = diffMain( text1a, text2a, deadline );
                    diffs.add( new Diff( Operation.EQUAL, midCommon.size() ) );
                    
                    // With room left in the half window, the second parts are diffed too, under
                    // reduced maxima. Their runs are kept only if that call itself made a cut with
                    // a nonzero limit, which is then added onto the first part's limits; otherwise
                    // the limits fall back to the end of the common middle.
                    if (leftLimit < maxLeftLimit && rightLimit < maxRightLimit) {
                        int leftLimitIn = leftLimit;
                        int rightLimitIn = rightLimit;
                        int maxLeftLimitIn = maxLeftLimit;
                        int maxRightLimitIn = maxRightLimit;
                        maxLeftLimit -= leftLimit;
                        maxRightLimit -= rightLimit;
                        limited = true;
                        LinkedList<Diff> diffsb = diffMain( text1b, text2b, deadline );
                        if (!limited && (leftLimit > 0 || rightLimit > 0)) {
                            diffs.addAll( diffsb );
                            leftLimit += leftLimitIn;
                            rightLimit += rightLimitIn;
                        } else {
                            leftLimit = leftLimitIn;
                            rightLimit = rightLimitIn;
                        }
                        // The maxima are restored and limited stays off, which tells diffMain and
                        // computeDiffs that a cut was made.
                        maxLeftLimit = maxLeftLimitIn;
                        maxRightLimit = maxRightLimitIn;
                        limited = false;
                    }
                    return diffs;
                }
                // If the common middle does not fit, the cut is placed at the end of the first
                // parts alone and the middle is left for a later round.
                if (text1a.size() <= maxLeftLimit && text2a.size() <= maxRightLimit) {
                    limited = false;
                    leftLimit = text1a.size();
                    rightLimit = text2a.size();
                    diffs = diffMain( text1a, text2a, deadline );
                    return diffs;
                }
            }
            // Both parts are diffed and joined around the common middle.
            LinkedList<Diff> diffsA = diffMain( text1a, text2a, deadline );
            LinkedList<Diff> diffsB = diffMain( text1b, text2b, deadline );
            // Merge the results.
            diffs = diffsA;
            diffs.add( new Diff( Operation.EQUAL, midCommon.size() ) );
            diffs.addAll( diffsB );
            return diffs;
        }
        return bisect( left, right, deadline );
    }

    /**
     * Myers middle-snake search: a forward path from the top-left and a reverse path from the
     * bottom-right each grow by one edit per step d until they overlap, and diffSplit splits the
     * problem there. v1 and v2, shifted by v_offset, hold the furthest x each path reached on
     * diagonal k = x - y, or -1 if it was not reached.
     */
    private LinkedList<Diff> bisect( List<DrawableElement> left, List<DrawableElement> right, long deadline ) {
        int text1Length = left.size();
        int text2Length = right.size();
        // max_d is half the total length rounded up; for 3 + 4 elements it is 4, so d runs from 0
        // to 3 and each array has 8 slots.
        int max_d = ( text1Length + text2Length + 1 ) / 2;
        int v_offset = max_d;
        int v_length = 2 * max_d;
        int[] v1 = new int[v_length];
        int[] v2 = new int[v_length];
        for (int x = 0; x < v_length; x++) {
            v1[x] = -1;
            v2[x] = -1;
        }
        // Seeding diagonal 1 with x = 0 makes the first step on diagonal 0 start at the origin.
        v1[v_offset + 1] = 0;
        v2[v_offset + 1] = 0;
        // delta is the forward diagonal on which the reverse path starts; its parity decides which
        // pass checks for an overlap.
        int delta = text1Length - text2Length;
        // If the total number of characters is odd, then the front path will
        // collide
        // with the reverse path.
        boolean front = ( delta % 2 != 0 );
        // Offsets for start and end of k loop.
        // Prevents mapping of space beyond the grid.
        int k1start = 0;
        int k1end = 0;
        int k2start = 0;
        int k2end = 0;
        // When the deadline passes the loop ends early, and the fallback below then replaces both
        // sides entirely.
        for (int d = 0; d < max_d; d++) {
            // Bail out if deadline is reached.
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            // Walk the front path one step.
            for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
                int k1_offset = v_offset + k1;
                int x1;
                // Diagonal k1 is reached either by a step down from k1 + 1, keeping x, or a step
                // right from k1 - 1, adding one to x, whichever neighbour got further; the edge
                // diagonals -d and d have only one neighbour.
                if (k1 == -d || ( k1 != d && v1[k1_offset - 1] < v1[k1_offset + 1] )) {
                    x1 = v1[k1_offset + 1];
                } else {
                    x1 = v1[k1_offset - 1] + 1;
                }
                int y1 = x1 - k1;
                // Consecutive equal elements extend the path along the diagonal at no cost.
                while (x1 < text1Length && y1 < text2Length && equality.isEqual( left.get( x1 ), right.get( y1 ) )) {
                    x1++;
                    y1++;
                }
                v1[k1_offset] = x1;
                if (x1 > text1Length) {
                    // Ran off the right of the graph.
                    k1end += 2;
                } else if (y1 > text2Length) {
                    // Ran off the bottom of the graph.
                    k1start += 2;
                } else if (front) {
                    // The reverse diagonal that matches k1 is delta - k1; its stored x counts from
                    // the right, so it is mirrored before the comparison.
                    int k2_offset = v_offset + delta - k1;
                    if (k2_offset >= 0 && k2_offset < v_length && v2[k2_offset] != -1) {
                        // Mirror x2 onto top-left coordinate system.
                        int x2 = text1Length - v2[k2_offset];
                        if (x1 >= x2) {
                            // Overlap detected.
                            return diffSplit( left, right, x1, y1, deadline );
                        }
                    }
                }
            }
            // Walk the reverse path one step.
            for (int k2 = -d + k2start; k2 <= d - k2end; k2 += 2) {
                int k2_offset = v_offset + k2;
                int x2;
                if (k2 == -d || ( k2 != d && v2[k2_offset - 1] < v2[k2_offset + 1] )) {
                    x2 = v2[k2_offset + 1];
                } else {
                    x2 = v2[k2_offset - 1] + 1;
                }
                int y2 = x2 - k2;
                // The reverse walk compares elements counted back from the ends of both lists, so
                // x2 and y2 measure from the bottom-right corner.
                while (x2 < text1Length && y2 < text2Length && equality.isEqual( left.get( text1Length - x2 - 1 ), right.get( text2Length - y2 - 1 ) )) {
                    x2++;
                    y2++;
                }
                v2[k2_offset] = x2;
                if (x2 > text1Length) {
                    // Ran off the left of the graph.
                    k2end += 2;
                } else if (y2 > text2Length) {
                    // Ran off the top of the graph.
                    k2start += 2;
                } else if (!front) {
                    int k1_offset = v_offset + delta - k2;
                    if (k1_offset >= 0 && k1_offset < v_length && v1[k1_offset] != -1) {
                        int x1 = v1[k1_offset];
                        // k1 is k1_offset - v_offset, so this is y1 = x1 - k1; the split always
                        // uses the forward path's end point.
                        int y1 = v_offset + x1 - k1_offset;
                        // Mirror x2 onto top-left coordinate system.
                        x2 = text1Length - x2;
                        if (x1 >= x2) {
                            // Overlap detected.
                            return diffSplit( left, right, x1, y1, deadline );
                        }
                    }
                }
            }
        }
        // No overlap found, no commonality at all.
        LinkedList<Diff> diffs = new LinkedList<>();
        // Also reached after a deadline break, so a timed-out diff reports every element of both
        // inputs as changed.
        diffs.add( new Diff( Operation.DELETE, left.size() ) );
        diffs.add( new Diff( Operation.INSERT, right.size() ) );
        return diffs;
    }

    /**
     * Splits at the overlap point (x, y) and diffs the part before it, and without a limit also
     * the part after it.
     */
    private LinkedList<Diff> diffSplit( List<DrawableElement> text1, List<DrawableElement> text2, int x, int y, long deadline ) {
        LinkedList<Diff> diffs;
        boolean limitState = limited;
        if (limitState) {
            // Don't do more task than needed.
            this.leftLimit = x;
            this.rightLimit = y;
            // The split point becomes the cut. limited is cleared only if the point lies within
            // half the window; otherwise the first part is diffed while still limited and may be
            // cut again further in.
            if (this.leftLimit <= maxLeftLimit && this.rightLimit <= maxRightLimit) {
                this.limited = false;
            }
        }
        List<DrawableElement> text1a = text1.subList( 0, x );
        List<DrawableElement> text2a = text2.subList( 0, y );
        // Only an unlimited call diffs the part after the split; in limited mode that part is
        // dropped and left for a later round.
        if (!limitState) {
            List<DrawableElement> text1b = text1.subList( x, text1.size() );
            List<DrawableElement> text2b = text2.subList( y, text2.size() );
            // Compute both diffs, in parallel for large inputs.
            if (text1a.size() > MIN_PARALLEL_SIZE && text2a.size() > MIN_PARALLEL_SIZE
                    && text1b.size() > MIN_PARALLEL_SIZE && text2b.size() > MIN_PARALLEL_SIZE) {
                // The first part runs on the executor while this thread diffs the second; the
                // first part's runs come first in the result.
                Future<LinkedList<Diff>> tasks = executor.submit( new DiffTask( text1a, text2a, deadline ) );
                LinkedList<Diff> diffsb = diffMain( text1b, text2b, deadline );
                try {
                    diffs = tasks.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    diffs = new LinkedList<Diff>();
                    diffs.add( new Diff( Operation.DELETE, text1.size() ) );
                    diffs.add( new Diff( Operation.INSERT, text2.size() ) );
                }
                diffs.addAll( diffsb );
            } else {
                diffs = diffMain( text1a, text2a, deadline );
                diffs.addAll( diffMain( text1b, text2b, deadline ) );
            }
        } else {
            // Limited mode: only the part up to the split is diffed.
            diffs = diffMain( text1a, text2a, deadline );
        }
        return diffs;
    }
    
    /**
     * Counts leading positions where the equivalence holds, e.g. [A,B,C] and [A,B,D] give 2; an
     * empty list gives 0.
     */
    private int commonPrefixLength( List<DrawableElement> text1, List<DrawableElement> text2 ) {
        int n = Math.min( text1.size(), text2.size() );
        for (int i = 0; i < n; i++) {
            if (!equality.isEqual( text1.get( i ), text2.get( i ) )) {
                return i;
            }
        }
        return n;
    }
    
    /**
     * Counts matching positions backwards from the ends, e.g. [X,B,C] and [B,C] give 2.
     */
    private int commonSuffixLength( List<DrawableElement> text1, List<DrawableElement> text2 ) {
        int text1_length = text1.size();
        int text2_length = text2.size();
        int n = Math.min( text1_length, text2_length );
        for (int i = 1; i <= n; i++) {
            if (!equality.isEqual( text1.get( text1_length - i ), text2.get( text2_length - i ) )) {
                return i - 1;
            }
        }
        return n;
    }
    
    @SuppressWarnings("unchecked")
    private List<DrawableElement>[] halfMatch( List<DrawableElement> text1, List<DrawableElement> text2 ) {
        if (diffTimeout <= 0) {
            // Don't risk returning a non-optimal diff if we have unlimited time.
            return null;
        }
        List<DrawableElement> longtext = text1.size() > text2.size() ? text1 : text2;
        List<DrawableElement> shorttext = text1.size() > text2.size() ? text2 : text1;
        // Skipped when the longer list is under 4 elements or more than twice the shorter one,
        // since a run covering half the longer list cannot then fit in the shorter one.
        if (longtext.size() < 4 || shorttext.size() * 2 < longtext.size()) {
            return null; // Pointless.
        }

        List<DrawableElement>[] hm1;
        List<DrawableElement>[] hm2;

        if (shorttext.size() < 3000) {
            // Single Threaded 
            hm1 = findHalfMatch( longtext, shorttext, ( longtext.size() + 3 ) / 4 );
            hm2 = findHalfMatch( longtext, shorttext, ( longtext.size() + 1 ) / 2 );
        } else {
            // For a shorter list of 3000 elements or more, the first seed is searched on the
            // executor. Exceptions other than RuntimeException, such as the ExecutionException in
            // which get wraps a failure of the task, leave hm1 null.
            Future<List<DrawableElement>[]> tasks = executor.submit( new HalfMatchTask( longtext, shorttext, ( longtext.size() + 3 ) / 4 ) );
            hm2 = findHalfMatch( longtext, shorttext, ( longtext.size() + 1 ) / 2 );
            try {
                hm1 = tasks.get();
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException)e;
                }
                hm1 = null;
            }
        }

        List<DrawableElement>[] hm;

        // The longer common run wins, and hm2 is used when both are the same length.
        if (hm1 == null && hm2 == null) {
            return null;
        } else if (hm2 == null) {
            hm = hm1;
        } else if (hm1 == null) {
            hm = hm2;
        } else {
            // Both matched.  Select the longest.
           hm = hm1[4].size() > hm2[4].size() ? hm1 : hm2;
        }

        // A half-match was found, sort out the return data.
        if (text1.size() > text2.size()) {
           // Already in the order diffCore expects, because longtext was text1.
           return hm;
        } else {
           // Reorders so the first two entries always belong to text1.
           return new List[] {hm[2], hm[3], hm[0], hm[1], hm[4]};
        }
    }
    
    /**
     * Grows every occurrence of the seed in the shorter list backwards and forwards with the
     * suffix and prefix helpers and keeps the longest run. A result is returned only when that run
     * covers at least half the longer list, e.g. 4 of 8 elements.
     */
    private List<DrawableElement>[] findHalfMatch( List<DrawableElement> longtext, List<DrawableElement> shorttext, int i ) {
        // Start with a 1/4 length substring at position i as a seed.
        List<DrawableElement> seed = longtext.subList( i, i + longtext.size() / 4 );
        int j = -1;
        List<DrawableElement> bestCommon = new ArrayList<DrawableElement>();
        List<DrawableElement> bestLongtextA = new ArrayList<DrawableElement>();
        List<DrawableElement> bestLongtextB = new ArrayList<DrawableElement>();
        List<DrawableElement> bestShorttextA = new ArrayList<DrawableElement>();
        List<DrawableElement> bestShorttextB = new ArrayList<DrawableElement>();
        // Restarting the search at j + 1 tries overlapping occurrences as well.
        while ((j = indexOfSubList( shorttext, seed, j + 1 )) != -1) {
            int prefixLength = commonPrefixLength( longtext.subList( i, longtext.size() ), shorttext.subList( j, shorttext.size() ) );
            int suffixLength = commonSuffixLength( longtext.subList( 0, i ), shorttext.subList( 0, j ) );
            // Only a strictly longer run replaces the best one, so the earliest occurrence wins
            // ties.
            if (bestCommon.size() < suffixLength + prefixLength) {
                bestCommon = shorttext.subList( j - suffixLength, j + prefixLength );
                bestLongtextA = longtext.subList( 0, i - suffixLength );
                bestLongtextB = longtext.subList( i + prefixLength, longtext.size() );
                bestShorttextA = shorttext.subList( 0, j - suffixLength );
                bestShorttextB = shorttext.subList( j + prefixLength, shorttext.size() );
            }
        }
        if (bestCommon.size() * 2 >= longtext.size()) {
            return new List[] {bestLongtextA, bestLongtextB, bestShorttextA, bestShorttextB, bestCommon};
        } else {
            return null;
        }
    }
    
    /**
     * Brute-force search for text2 inside text1 starting at pos, using the equivalence. It returns
     * -1 when there is no match or text2 is longer than the rest of text1, and returns pos itself
     * for an empty text2 when pos is in range.
     */
    private int indexOfSubList( List<DrawableElement> text1, List<DrawableElement> text2, int pos ) {
        outer: for (int i = pos; i <= text1.size() - text2.size(); i++) {
            for (int j = 0; j < text2.size(); j++) {
                if (!equality.isEqual( text1.get( i + j ), text2.get( j ) )) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
    
    /**
     * Runs findHalfMatch for one seed position on the executor, comparing through the outer
     * instance's equivalence.
     */
    private class HalfMatchTask implements Callable<List<DrawableElement>[]> {
        
        private List<DrawableElement> longtext;
        
        private List<DrawableElement> shorttext;
        
        private int i;

        public HalfMatchTask( List<DrawableElement> longtext, List<DrawableElement> shorttext, int i ) {
            this.longtext = longtext;
            this.shorttext = shorttext;
            this.i = i;
        }

        public List<DrawableElement>[] computeHalfMatch() throws Exception {
            return findHalfMatch( longtext, shorttext, i );
        }
        
        @Override
        public List<DrawableElement>[] call() throws Exception {
            return computeHalfMatch();
        }
        
    }
    
    /**
     * Executor wrapper that diffs one part in diffSplit; it is only submitted from the unlimited
     * branch there.
     */
    private class DiffTask implements Callable {

        private List<DrawableElement> leftElements;
        
        private List<DrawableElement> rightElements;
        
        private long deadline;

        public DiffTask( List<DrawableElement> leftElements, List<DrawableElement> rightElements, long deadline ) {
            this.leftElements = leftElements;
            this.rightElements = rightElements;
            this.deadline = deadline;
        }
        
        public LinkedList<Diff> computeDiff() throws Exception {
            return diffMain( leftElements, rightElements, deadline );
        }
        
        @Override
        public Object call() throws Exception {
            return computeDiff();
        }
        
    }
    
    /**
     * Turns the element counts of recorded pages into an element limit for computeDiffs and
     * removes consumed counts when the generator advances. Each side keeps its own history, and
     * record and trimHistory lock on that history list.
     */
    private class LimitTracker {
        
        /**
         * Element count of each recorded page in order; the head may be the leftover of a page
         * that was partly consumed.
         */
        private LinkedList<Integer> leftHistory = new LinkedList<>();
        
        private LinkedList<Integer> rightHistory = new LinkedList<>();
        
        private int window;
        
        /**
         * Number of page counts needed per side before a finite limit is returned, fixed at twice
         * the window.
         */
        private int limit;
        
        /**
         * Whether the head of each history holds such a leftover.
         */
        private boolean leftTrimmed = false;
        
        private boolean rightTrimmed = false;
        
        public LimitTracker( int window ) {
            this.window = window;
            this.limit = window * 2;
        }
        
        public void record( int count, boolean isLeftPage ) {
            LinkedList<Integer> history = isLeftPage ? leftHistory : rightHistory;
            synchronized( history ) {
                history.add( count );
            }
        }
        
        /**
         * The larger side decides, so an infinite limit on either side makes the whole limit
         * infinite.
         */
        public int getLimit() {
            return Math.max( computeLimit( leftHistory, leftTrimmed ), computeLimit( rightHistory, rightTrimmed ) );
        }

        /**
         * Returns Integer.MAX_VALUE until 2 * window page counts exist, or always for a window of
         * zero or less, which disables limiting.
         * After a cut, the first entry holds the leftover of a partly consumed page and is not
         * counted towards that number.
         */
        private int computeLimit(LinkedList<Integer> history, boolean trimmed) {
            int base = trimmed ? 1 : 0; // if trimmed, an initial element contains the leftover of last trimming
            if ( window <= 0 || history.size() < limit + base ) {
                return Integer.MAX_VALUE;
            }
            // tmpArr[j] collects the sum of a run of up to window consecutive page counts; the
            // largest sum, doubled and plus one, becomes the limit.
            int[] tmpArr = new int[this.window+1];
            Iterator<Integer> iter;
            int i;
            synchronized( history ) {
                iter = new ArrayList<Integer>(history).iterator();
                i = base;
            }
            while ( i < limit + base ) {
                int count = iter.next().intValue();
                // Each count read at index i is added to tmpArr[j] for j from i - window to i - 1.
                // With base 0 and window 2, the counts [100, 300, 200, 150] give tmpArr [500, 350,
                // 150], because the first count falls into no range; the maximum 500 then yields
                // 1001.
                for ( int j = Math.max( i-this.window, 0 ); j < Math.min( i, tmpArr.length ); j++ ) {
                    tmpArr[j] += count;
                }
                i++;
            }
            int max = tmpArr[0];
            for (int j = 1; j < tmpArr.length; j++) { // NOSONAR
                max = Math.max(tmpArr[j], max);
            }
            // The result is at least MIN_LIMIT; for example, pages of 10 elements give 2 * 20 + 1
            // = 41, which is raised to 250.
            return Math.max(MIN_LIMIT, max * 2 + 1);
        }

        /**
         * Forgets the page counts covering the consumed elements on each side and records whether
         * a partial page remains at the head.
         */
        public void cut( int leftAmount, int rightAmount ) {
            leftTrimmed = trimHistory( leftHistory, leftAmount );
            rightTrimmed = trimHistory( rightHistory, rightAmount );
        }
        
        /**
         * Subtracts amount from the head entries and returns whether part of a page remains. For
         * example, [100, 80, 60] with amount 130 becomes [50, 60] and returns true, while amount
         * 100 gives [80, 60] and false. An amount of zero puts the head count back unchanged and
         * still returns true when that count is positive.
         */
        private boolean trimHistory(LinkedList<Integer> history, int amount) {
            boolean leftover = false;
            synchronized( history ) {
                int remove = amount;
                Iterator<Integer> iter = history.iterator();
                while ( iter.hasNext() ) {
                    int cur = iter.next();
                    // The consumed amount ends inside or exactly at this entry, so remove now
                    // holds what is left of it.
                    if ( remove <= cur ) {
                        // the rest of this entry stays as leftover
                        remove = cur - remove;
                        break;
                    }
                    remove -= cur;
                    iter.remove();
                }
                // poll drops the head entry, which is the page the loop stopped on; its leftover,
                // if any, is pushed back in front.
                history.poll();
                if ( remove > 0 ) {
                    leftover = true;
                    history.addFirst( remove );
                }
            }
            return leftover;
        }
        
    }
    
    /**
     * The data structure representing a diff is a Linked list of Diff objects.
     */
    public static class Diff {
        
        /**
         * One of:  DELETE, INSERT or EQUAL
         */
        private Operation type;
        
        /**
         * The number of elements covered by this diff operation
         */
        private int length;

        /**
         * Constructor.  Initializes the diff with the provided values.
         * 
         * @param operation
         *            One of INSERT, DELETE or EQUAL
         * @param length
         *            The number of elements covered
         */
        public Diff( Operation operation, int length ) {
          type = operation;
          this.length = length;
        }

        @Override
        public String toString() {
          // Prints the length inside quotes, e.g. Diff(EQUAL,"3").
          return "Diff(" + type + ",\"" + length + "\")";
        }

        @Override
        public int hashCode() {
            // Combines length and type, matching the fields that equals compares.
            final int prime = 31;
            int result = length;
            result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
            return result;
        }

        @Override
        public boolean equals( Object obj ) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The exact class must match, so an instance of a subclass never equals a Diff.
            if (getClass() != obj.getClass()) {
                return false;
            }
            Diff other = (Diff)obj;
            if (type != other.type) {
                return false;
            }
            if (length != other.length) {
                return false;
            }
            return true;
        }

        public Operation getType() {
            return type;
        }

        public int getLength() {
            return length;
        }
        
    }
    
    /**
     * DELETE covers left-only elements, INSERT right-only ones, and EQUAL pairs matched elements
     * from both sides.
     */
    public enum Operation {
        DELETE, INSERT, EQUAL;
    }

    /**
     * Page indices of the first unconsumed element on each side, or 0 and 0 once either side is
     * empty.
     */
    @Override
    public Pair<Integer> getPageIndices() {
        if (leftElements.size() > 0 && rightElements.size() > 0) {
            return new Pair<Integer>( Integer.valueOf( leftElements.get( 0 ).getPageIndex() ),
                    Integer.valueOf( rightElements.get( 0 ).getPageIndex() ) );
        } else {
            return new Pair<Integer>( Integer.valueOf( 0 ), Integer.valueOf( 0 ) );
        }
    }

    /**
     * Reports pending work when limiting is off or both sides reach the limit; this test uses >=
     * whereas computeDiffs starts a limited round only above the limit.
     */
    @Override
    public boolean hasPendingPages() {
        if (unlimited) {
            return true;
        }
        int limit = limitTracker.getLimit();
        if (leftElements.size() >= limit && rightElements.size() >= limit) {
            return true;
        }
        return false;
    }

    @Override
    public void markFinished( boolean left ) {
        // nothing to do
    }

    /**
     * Elements must be PDFPage instances; anything else fails the cast.
     */
    @Override
    public void addElements( Object element, boolean left ) {
        addPage( (PDFPage)element, left );
    }

}
