/*
 * Computes a diff of two strings at character level. diff first fills a suffix table of longest
 * common subsequence lengths. It then walks both strings from the start and closes a Change at
 * each matched character that follows unmatched ones. Time and memory grow with the product of the
 * two lengths, so it suits short strings. Change holds only offsets and lengths into the two
 * strings.
 */
package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the changed ranges between two short strings, e.g. two versions of a word, from their longest common
 * subsequence of characters.
 */
@InternalApi
public class CharDiff
{
    /**
     * A range of the old string that was replaced by a range of the new string. Either range can be empty.
     */
    public static class Change
    {
        private final int oldStart;

        private final int oldLength;

        private final int newStart;

        private final int newLength;

        /**
         * Package-private; instances come only from addChange.
         */
        Change( int oldStart, int oldLength, int newStart, int newLength )
        {
            this.oldStart = oldStart;
            this.oldLength = oldLength;
            this.newStart = newStart;
            this.newLength = newLength;
        }

        /** @return the start of the range in the old string */
        public int getOldStart()
        {
            return oldStart;
        }

        /** @return the length of the range in the old string */
        public int getOldLength()
        {
            return oldLength;
        }

        /** @return the start of the range in the new string */
        public int getNewStart()
        {
            return newStart;
        }

        /** @return the length of the range in the new string */
        public int getNewLength()
        {
            return newLength;
        }
    }

    /**
     * Compares the strings.
     * @param oldText the old string
     * @param newText the new string
     * @return the changes in ascending order, or null if the strings are equal
     */
    public List<Change> diff( String oldText, String newText )
    {
        // Both strings must be non-null, since equals is called on oldText. Equal strings give
        // null rather than an empty list, so callers must check for null.
        if( oldText.equals( newText ) )
        {
            return null;
        }
        int n = oldText.length();
        int m = newText.length();
        // lcs[i][j] is the length of the longest common subsequence of oldText[i..] and newText[j..]
        int[][] lcs = new int[n + 1][m + 1];
        for( int i = n - 1; i >= 0; i-- )
        {
            for( int j = m - 1; j >= 0; j-- )
            {
                // The extra row n and column m stay 0 and serve as the base for the last
                // characters.
                lcs[i][j] = oldText.charAt( i ) == newText.charAt( j ) ? lcs[i + 1][j + 1] + 1 : Math.max( lcs[i + 1][j], lcs[i][j + 1] );
            }
        }
        List<Change> changes = new ArrayList<>();
        // startI and startJ mark where the current run of unmatched characters began in each
        // string.
        int i = 0, j = 0, startI = 0, startJ = 0;
        while( i < n || j < m )
        {
            // Trace for "cat" and "cut": c matches; a and u skip until t matches; this emits
            // Change(1,1,1,1) for "a" replaced by "u".
            if( i < n && j < m && oldText.charAt( i ) == newText.charAt( j ) )
            {
                addChange( changes, startI, i, startJ, j );
                i++;
                j++;
                startI = i;
                startJ = j;
            }
            else if( j < m && ( i == n || lcs[i][j + 1] >= lcs[i + 1][j] ) )
            {
                // A character of newText is skipped when that keeps a common subsequence at least
                // as long, so on a tie the new string moves first.
                j++;
            }
            else
            {
                i++;
            }
        }
        // Closes the run after the last match. For example, "ab" and "abc" end with
        // Change(2,0,2,1), an insertion at the end.
        addChange( changes, startI, i, startJ, j );
        return changes;
    }

    /**
     * Adds the change between the two ranges if one of them is not empty.
     */
    private static void addChange( List<Change> changes, int oldStart, int oldEnd, int newStart, int newEnd )
    {
        // Adjacent matches leave both ranges empty, and then no change is added.
        if( oldEnd > oldStart || newEnd > newStart )
        {
            changes.add( new Change( oldStart, oldEnd - oldStart, newStart, newEnd - newStart ) );
        }
    }
}
