package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.generator.model.text.WordBuilder;
import com.inet.pdfc.results.PageTextInfos;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.textselection.TextSelection;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Implementation of text searching in pdf content, using {@link TextSelection},
 * creating MergedTextSelections where it makes sense to jump to.
 */
public class TextSearch {

    /**
     * Constant for searching on one side only
     */
    public static final short SIDE_LEFT = 1, SIDE_RIGHT = 2;

    /**
     * Constant for searching on both sides
     */
    public static final short SIDE_BOTH= 3;

    private ResultModel      model;

    private List<PdfTextSelection>      leftBlocks = new ArrayList<>();

    private List<PdfTextSelection>      rightBlocks = new ArrayList<>();


    private List<MatchList>  matches    = new ArrayList<>( 20 );

    private boolean          indexed    = false;

    private int              progress;

    private SearchListener   listener;


    /**
     * Create a new search instance
     *
     * @param model
     *            the document model for getting the pages
     * @param listener
     *            where to notify about progress and report results
     */
    public TextSearch( ResultModel model, SearchListener listener )
    {
        this.model = model;
        this.listener = listener;
    }

    /**
     * Fill a search index for a whole document (all pages and sides). This
     * method collects all data and ensures that it is sorted. Following words
     * that are aligned are placed in a merged selection.
     * 
     * This is only needed when really searching.
     */
    private void buildIndex()
    {
        // The index is built once per instance; every later search reuses the sorted and merged
        // block lists.
        if( indexed )
        {
            return;
        }

        leftBlocks.clear();
        rightBlocks.clear();

        int maxPages = model.getMaxPageCount();
        for( int i = 0; i < maxPages; i++ )
        {
            checkInterrupted();
            // Progress counts pages as i + 1 of maxPages, so current equals total on the last
            // page.
            listener.reportProgress( true, i + 1, maxPages );

            for( boolean left : new boolean[] { true, false } )
            {
                ResultPage page = model.getPage( i, left );

                List<PdfTextSelection> textInfos = (List)PageTextInfos.collectTextInfos( page );

                // Only the first entry is checked: when it reports initialized, the whole page
                // list is taken as already offset and spaced and is added unchanged.
                if(!textInfos.isEmpty() && !textInfos.get( 0 ).isInitialized() )
                {
                    int offset = page.getPageOffset();

                    for (TextSelection ts : textInfos)
                    {
                        ts.withOffset(offset);
                    }

                    // Sorting comes before adjustSpacing so each selection is adjusted against its
                    // predecessor in sorted order; the first one gets null.
                    Collections.sort(textInfos);

                    PdfTextSelection lastElement = null;
                    for( PdfTextSelection ts : textInfos )
                    {
                        ts.adjustSpacing( lastElement );
                        lastElement = ts;
                    }
                }

                blocksFor( left ).addAll( textInfos );
            }
        }

        // The pages of one side were appended one after another, so each side is sorted again as a
        // whole before the merge pass compares neighbours.
        Collections.sort(leftBlocks);
        Collections.sort(rightBlocks);


        // merge words into blocks if they belong together (spacing check)
        Rectangle2D lastRect = null;
        PdfTextSelection last = null, ts;
        Rectangle2D rect;
        MergedTextSelection current = null;
        for( boolean left : new boolean[] { true, false } )
        {
            List<PdfTextSelection> textInfos = blocksFor( left );
            for( int i = 0; i < textInfos.size(); i++ )
            {
                ts = textInfos.get( i );
                // Every selection must have at least one character rectangle; get( 0 ) and the
                // last-rect lookup below read it unconditionally.
                rect = ts.getCharRects().get( 0 );
                if( lastRect != null )
                {
                    // Alignment is tested from the right edge of the previous selection's last
                    // character to the left edge of this selection's first character.
                    if( WordBuilder.isAligned( ts.getFontSize2(), new Point2D.Double( lastRect.getMaxX(), lastRect.getY() ),
                            new Point2D.Double( rect.getX(), rect.getY() ) ) )
                    {
                        if( current == null )
                        {
                            // The first aligned pair wraps the predecessor in a merged selection
                            // that replaces it at i - 1; further aligned words are appended to
                            // that same object.
                            current = new MergedTextSelection( last );
                            textInfos.set( i - 1, current );
                        }
                        current.append( ts );
                        // Removing the appended word and decrementing i makes the next pass look
                        // at the same index again. Example: [A, B, C] with B aligned to A gives
                        // [M(A,B), C], and the next pass reads C.
                        textInfos.remove( i-- );
                    }
                    else
                    {
                        current = null;
                    }
                }
                // The appended word, not the merged block, becomes the reference, so the next word
                // is compared against the end of the last word added.
                last = ts;
                lastRect = ts.getCharRects().get( ts.getCharRects().size() - 1 );
            }
        }

        indexed = true;
    }

    private List<PdfTextSelection> blocksFor(boolean left)
    {
        return left ? leftBlocks : rightBlocks;
    }

    /**
     * Search the index, starting by the given position (needed only, if not
     * updating)
     *
     * @param text
     *            the text to search for
     * @param pos
     *            the position to start in case of findForward or !findForward
     * @param findForward
     *            direction to search: after or before pos
     * @param sides
     *            on which sides to search
     * @param update indicates that an update is wanted. Starting position will
     *            not be displayed.
     */
    public void search(String text, int pos, boolean findForward, short sides, boolean update)
    {
        // Leading and trailing whitespace is ignored; input consisting only of whitespace becomes
        // empty.
        text = text.trim();

        buildIndex();

        // Matches are cleared before the empty check, so an empty query leaves no results and
        // sends no notification.
        matches.clear();
        if( text.isEmpty() )
        {
            return;
        }
        progress = 0;

        int maxProgress = leftBlocks.size() + rightBlocks.size();
        // The TreeSet keeps results in comparator order. A MatchList whose first selection is the
        // same object as one already present compares as 0 and is dropped.
        TreeSet<MatchList> results = new TreeSet<>( new MatchComparator() );

        boolean[] leftRight;
        if( sides == SIDE_BOTH )
        {
            leftRight = new boolean[] { true, false };
        }
        else
        {
            // Any value other than SIDE_BOTH or SIDE_LEFT searches the right side only.
            leftRight = new boolean[] { sides == SIDE_LEFT };
        }
        for( boolean left : leftRight )
        {
            // Only a literal space selects the multi-word path; the words themselves are then
            // split on any whitespace.
            if( text.contains( " " ) )
            {
                // multi word search, search blocks
                String[] words = text.split( "\\s+" );
                List<PdfTextSelection> blocks = blocksFor( left );
                for( int i = 0; i < blocks.size(); i++ )
                {
                    checkInterrupted();
                    PdfTextSelection block = blocks.get( i );
                    listener.reportProgress( false, ++progress, maxProgress );
                    // The first word only has to end the block and middle words must equal whole
                    // blocks, while the last word may be a prefix. Example: "lo wor" matches the
                    // blocks "Hello" and "World".
                    if( endsWithIgnoreCase( block.getText(), words[0] ) )
                    {
                        // first words matches end section
                        int length = words.length;
                        for( int j = 1; j < words.length; j++ )
                        {
                            // The words must fall on consecutive blocks of this side in sorted
                            // order, which can cross a page boundary.
                            PdfTextSelection next = i + j >= blocks.size() ? null : blocks.get( i + j );
                            // match until end, last match can be partial
                            if( next == null )
                            {
                                length = -1;
                                break;
                            }
                            // A following block is accepted when it equals the word, or when it is
                            // the last word and the block starts with it.
                            if( !next.getText().equalsIgnoreCase( words[j] )
                                    && ( !regionMatchesIgnoreCase( next.getText(), words[j], 0 ) || j != words.length - 1 ) )
                            {
                                length = -1;
                                break;
                            }
                        }
                        if( length != -1 )
                        {
                            // whole sequence matched
                            List<PdfTextSelection> fittingBlocks = blocksFor( left ).subList( i, i + length );
                            results.add( new MatchList( fittingBlocks, left, fittingBlocks.get( 0 ).getPageIndex() ) );
                        }
                    }
                }
            }
            else
            {
                // single words
                List<PdfTextSelection> blocks = blocksFor( left );
                for( int i = 0; i < blocks.size(); i++ )
                {
                    checkInterrupted();
                    PdfTextSelection block = blocks.get( i );
                    listener.reportProgress( false, ++progress, maxProgress );
                    // The text is non-empty here, which containsIgnoreCase requires.
                    if( containsIgnoreCase( block.getText(), text ) )
                    {
                        results.add( new MatchList( block, left, block.getPageIndex() ) );
                    }
                }
            }
        }
        matches.addAll( results );

        if( update )
        {
            listener.updateResults( matches );
        }
        else
        {
            // Forward search picks the first match, in comparator order, that has any selection
            // with y at or below pos; backward search picks the last match with any selection with
            // y at or above pos.
            int matchIndex = -1;
            if( findForward )
            {
                // expected forward search with increasing match index
                for( int i = 0; i < matches.size() && matchIndex == -1; i++ )
                {
                    for( PdfTextSelection block : matches.get( i ) )
                    {
                        if( block.getY() >= pos )
                        {
                            listener.showResult( i, matches, true );
                            matchIndex = i;
                            break;
                        }
                    }
                }
            }
            else
            {
                // expected backward search with decreasing match index
                for( int i = matches.size() - 1; i >= 0 && matchIndex == -1; i-- )
                {
                    for( PdfTextSelection block : matches.get( i ) )
                    {
                        if( block.getY() <= pos )
                        {
                            listener.showResult( i, matches, true );
                            matchIndex = i;
                            break;
                        }
                    }
                }
            }

            // With nothing after or before pos, the search wraps to the first match (forward) or
            // the last match (backward).
            if( matchIndex == -1 && !matches.isEmpty() )
            {
                // no match found after/before pos, so take the
                // first or last result
                listener.showResult( ( matchIndex = findForward ? 0 : matches.size() - 1 ), matches, true );
            }
            // This is reached only when matches is empty.
            if( matchIndex == -1 )
            {
                listener.reportNoMatch();
            }
        }
    }

    /**
     * This clears the matches and throws. isInterrupted does not reset the flag, so later checks
     * on the same thread throw as well.
     */
    private void checkInterrupted()
    {
        if( Thread.currentThread().isInterrupted() )
        {
            matches.clear();
            throw new RuntimeException( "interrupted" );
        }
    }

    /**
     * Matches are ordered by page, then left before right, then y, then x, then shorter text, then
     * identity. They are compared only by their first selection.
     */
    private class MatchComparator implements Comparator<MatchList>
    {

        @Override
        public int compare( MatchList o1, MatchList o2 )
        {
            // The comparator runs during TreeSet insertion, so an interrupt can also abort the
            // search there.
            checkInterrupted();
            PdfTextSelection first = o1.get( 0 );
            PdfTextSelection second = o2.get( 0 );

            int round = first.getPageIndex() - second.getPageIndex();
            if( round != 0 )
            {
                return round;
            }

            if(first.isLeft() != second.isLeft()) {
                return first.isLeft() ? -1 : 1;
            }

            double y1 = first.getY();
            double y2 = second.getY();

            round = Double.compare( y1, y2 );
            if( round != 0 )
            {
                return round;
            }

            if( !WordBuilder.rangesOverlap( y1, first.getHeight(), y2, second.getHeight() ) )
            {
                return y1 - y2 > 0 ? 1 : -1;
            }

            double x1 = first.getX();
            double x2 = second.getX();

            // Double.MIN_VALUE is the smallest positive double, so any differing x returns here;
            // Double.compare below only separates 0.0 from -0.0 or NaN.
            if( Math.abs( x2 - x1 ) >= Double.MIN_VALUE )
            {
                return x1 - x2 > 0 ? 1 : -1;
            }

            round = Double.compare( x1, x2 );
            if( round == 0 )
            {
                // prefer shorter results with matching position
                round = first.getText().length() - second.getText().length();
                if( round != 0 )
                {
                    return round;
                }

                // then prefer left to right
                if( first.isLeft() && !second.isLeft() )
                {
                    return -1;
                }
                if( !first.isLeft() && second.isLeft() )
                {
                    return 1;
                }

                // finally keep a deterministic order by identity
                return System.identityHashCode( first ) - System.identityHashCode( second );
            }
            else
            {
                return round;
            }

        }
    }

    /**
     * Returns true if and only if this string contains the specified sequence
     * of char values, ignoring case = true.
     *
     * @param whole
     *            A String
     * @param search
     *            A String
     * @return true if this string contains {@code search}, false otherwise
     */
    public static boolean containsIgnoreCase( String whole, String search )
    {
        // search must be non-empty, because indexOfIgnoreCase reads its first character
        // unconditionally. A search longer than whole returns false.
        return indexOfIgnoreCase( whole.toCharArray(), search.toCharArray() ) >= 0;
    }

    private static int indexOfIgnoreCase( char[] source, char[] target )
    {
        int sourceOffset = 0;
        int sourceCount = source.length;
        int targetOffset = 0;
        int targetCount = target.length;

        char first = Character.toLowerCase( target[targetOffset] );
        // max is the last start index that still leaves room for the target; it is negative when
        // the target is longer, so the loop does not run.
        int max = sourceOffset + ( sourceCount - targetCount );

        for( int i = sourceOffset; i <= max; i++ )
        {
            /* Look for first character. */
            if( Character.toLowerCase( source[i] ) != first )
            {
                // Skip ahead to the next position whose character matches the first target
                // character, ignoring case.
                while( ++i <= max && Character.toLowerCase( source[i] ) != first )
                {
                    continue;
                }
            }

            /* Found first character, now look at the rest of target */
            if( i <= max )
            {
                int j = i + 1;
                // end is i + targetCount; j reaches it only when every following character
                // matched.
                int end = j + targetCount - 1;
                for( int k = targetOffset + 1; j < end && Character.toLowerCase( source[j] ) == Character.toLowerCase( target[k] ); j++, k++ )
                {
                    continue;
                }

                if( j == end )
                {
                    /* Found whole string. */
                    return i - sourceOffset;
                }
            }
        }
        return -1;
    }

    /**
     * Tests if the region of {@code whole} starting at {@code offset} equals
     * the whole {@code search} string, ignoring case. The result is
     * {@code false} if {@code offset} is negative or the region would exceed
     * the end of {@code whole}.
     *
     * @param whole
     *            string that contains the text to be compared
     * @param search
     *            the string argument
     * @param offset
     *            the starting offset of the subregion in whole string
     *
     * @return {@code true} if the subregion of {@code whole} matches
     *         {@code search}; {@code false} otherwise.
     */
    public static boolean regionMatchesIgnoreCase( String whole, String search, int offset )
    {
        char ta[] = whole.toCharArray();
        int to = offset;
        char pa[] = search.toCharArray();
        int po = 0;
        int len = search.length();

        // This rejects a negative offset and any region that would run past the end of whole.
        // Example: whole "ab", search "abc" gives offset -1 and returns false.
        if( offset < 0 || offset > ta.length - len )
        {
            return false;
        }

        while( --len >= 0 )
        {
            char c1 = ta[to++];
            char c2 = pa[po++];
            // Identical characters skip the lowercase conversion; all other pairs are compared
            // only via Character.toLowerCase.
            if( c1 == c2 )
            {
                continue;
            }
            if( Character.toLowerCase( c1 ) != Character.toLowerCase( c2 ) )
            {
                return false;
            }
        }
        return true;

    }

    /**
     * Tests if {@code whole} ends with {@code search}, ignoring case.
     *
     * @param whole
     *            A String
     * @param search
     *            A String
     * @return true if {@code whole} ends with {@code search}
     */
    public static boolean endsWithIgnoreCase( String whole, String search )
    {
        // The offset is the length difference: "Hello" and "LO" compare from index 3. A longer
        // search gives a negative offset and returns false.
        return regionMatchesIgnoreCase( whole, search, whole.length() - search.length() );
    }
}
