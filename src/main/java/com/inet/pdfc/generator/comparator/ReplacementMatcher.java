package com.inet.pdfc.generator.comparator;

import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class helps to efficiently match words with replacements.
 */
public class ReplacementMatcher {

    /**
     * The root holds no replacement; key characters start at its children.
     */
    private TrieNode root = new TrieNode( new char[0] );

    private int maxReplacementsPerMatch;

    /**
     * Largest length ratio between any key and its replacement, at least 1. Mixing unchanged
     * characters only lowers the ratio of whole texts, so texts whose ratio is larger can never
     * match.
     */
    private double maxLengthRatio = 1;

    /**
     * Creates a new instance that allows the given amount of replacements per match.
     *
     * @param maxReplacementsPerMatch the maximum amount of replacements per word
     */
    public ReplacementMatcher( int maxReplacementsPerMatch ) {
        this.maxReplacementsPerMatch = maxReplacementsPerMatch;
    }

    /**
     * Checks if a and b can be matched within the given allowed amount of replacements.<br>
     * This method is equivalent to {@link #matchStates(MatchState, MatchState)} with different parameters.
     *
     * @param a the first String to match against
     * @param b the second String to match against
     * @return true if the given strings match else false
     */
    public boolean matches( String a, String b ) {
        // Length and hash are checked before equals as a cheap fast path. Two empty strings match
        // here.
        if( a.length() == b.length() && a.hashCode() == b.hashCode() && a.equals( b ) ) {
            return true;
        }
        // Example: "color" (5) and "colour" (6) give 1.2, rejected while maxLengthRatio is 1.
        // Exactly one empty string gives an infinite ratio and is rejected.
        double lengthRatio = a.length() > b.length() ? (double)a.length() / (double)b.length() : (double)b.length() / (double)a.length();
        if( lengthRatio > maxLengthRatio ) {
            return false;
        }
        MatchState state1 = new MatchState( a );
        MatchState state2 = new MatchState( b );
        return matchStates( state1, state2 );
    }

    /**
     * Matches two {@link MatchState}s against each other<br>
     * Null segments can be interpreted as 'X matched with X'.
     *
     * @param state1 the first state to check against
     * @param state2 the second state to check against
     * @return {@code true} if both states match else {@code false}
     */
    private boolean matchStates( MatchState state1, MatchState state2 ) {
        // collect the states that can be applied consistently
        SortedSet<Pair> pool = new TreeSet<>( new CostComparator() );
        // The pool is ordered by CostComparator: fewest replacements first, then furthest
        // progress.
        pool.add( new Pair( state1, state2 ) );
        while( !pool.isEmpty() ) {
            Pair entry = pool.first();
            pool.remove( entry );
            MatchState aState1 = (MatchState)entry.get( true );
            MatchState aState2 = (MatchState)entry.get( false );
            List<Fragment> l1 = collectSegments( aState1 );
            List<Fragment> l2 = collectSegments( aState2 );
            // Only reached when one side is already exhausted; it is a match only if both are.
            if( l1 == null || l2 == null ) {
                return l1 == null && l2 == null;
            }

            for( Fragment e1 : l1 ) {
                char start = e1.chars[0];
                for( Fragment e2 : l2 ) {
                    // Candidates pair only when both produce the same next character; applySegment
                    // then starts longer fragments after that character.
                    if( e2.chars[0] == start ) {
                        MatchState nextState1 = aState1.applySegment( e1 );
                        MatchState nextState2 = aState2.applySegment( e2 );
                        int cost1 = nextState1.cost + nextState2.cost;
                        // The cost counts replacements on both sides together; paths over the
                        // limit are dropped.
                        if( cost1 > maxReplacementsPerMatch ) {
                            continue;
                        }
                        boolean hasState1Remaining = nextState1.hasNext();
                        boolean hasState2Remaining = nextState2.hasNext();
                        if( hasState1Remaining && hasState2Remaining ) {
                            pool.add( new Pair( nextState1, nextState2 ) );
                        } else if( !hasState1Remaining && !hasState2Remaining ) {
                            // both terminate so the whole state history is valid
                            return true;
                        }
                        // else continue checking other replacements as adding this one can't lead to a result
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the state is exhausted. Otherwise returns the literal next character
     * (exact, offset 1), plus every replacement of each key that prefixes the upcoming text, with
     * the key length as offset.
     */
    private List<Fragment> collectSegments( MatchState state ) {
        if( !state.hasNext() ) {
            return null;
        }

        List<Fragment> l1 = new ArrayList<>();
        if( state.chars != null && state.charPos < state.chars.length ) {
            // continue with the remaining chars of the current replacement as a single fragment
            char[] charSuffix = new char[state.chars.length - state.charPos];
            System.arraycopy( state.chars, state.charPos, charSuffix, 0, charSuffix.length );
            // Offset 0 keeps textOffset in place while the rest of the replacement is consumed.
            Fragment suffix = new Fragment( 0, charSuffix );
            suffix.exact = true; // the replacement was already counted when it started
            l1.add( suffix );
            return l1;
        }

        // This lookahead advances textPos, but applySegment computes the new position from
        // textOffset, so the reading here does not shift the result.
        char c = state.nextChar();
        TrieNode node = root.child( c );
        int offset = 1;
        l1.add( new Fragment( c ) );
        while( node != null && state.hasNext() ) {
            // A node reached after offset characters ends a key of that length. Example: key "ss"
            // with replacement "x" gives the fragment (2, "x").
            if( node.values.size() > 0 ) {
                for( char[] value : node.values ) {
                    l1.add( new Fragment( offset, value ) );
                }
            }
            node = node.child( state.nextChar() );
            offset++;
        }
        if( node != null && node.values.size() > 0 ) {
            // only create more Fragments for non zero length as at this point no further characters are available
            for( char[] value : node.values ) {
                l1.add( new Fragment( offset, value ) );
            }
        }
        return l1;
    }

    /**
     * Adds a replacement.<br>
     * If the key was already in the replacements, the value is added as an additional replacement.
     *
     * @param key the key to replace
     * @param value the value to replace with
     */
    public void addReplacement( String key, String value ) {
        insertReplacement( key.toCharArray(), value.toCharArray() );
    }

    /**
     * Inserts a replacement.<br>
     * If the key was already in the replacements, the replacement is added as an additional value.
     *
     * @param key the key to replace
     * @param replacement the value to replace with
     */
    public void insertReplacement( char[] key, char[] replacement ) {
        // Example: key "ae" with replacement "a" raises the ratio to 2. An empty key or
        // replacement makes the ratio infinite or NaN, which disables the length check in matches.
        maxLengthRatio = Math.max( maxLengthRatio, (double)key.length / replacement.length );
        maxLengthRatio = Math.max( maxLengthRatio, (double)replacement.length / key.length );
        TrieNode node = root;
        for( int i = 0; i < key.length; i++ ) {
            char ch = key[i];
            TrieNode child = node.child( ch );
            if( child == null ) {
                // Only the node ending the key gets the replacement. A repeated key appends
                // another value, so a duplicate pair is stored twice.
                child = new TrieNode( i == key.length - 1 ? replacement : null );
                node.putChild( ch, child );
            } else if( i == key.length - 1 ) {
                child.addValue( replacement );
            }
            node = child;
        }
    }

    /**
     * A Comparator that sorts two given {@link Pair} of {@link MatchState}s by the 'easiest to check for a match'
     * principle.
     * <ol>
     * <li>Consider the restrictions by maxReplacementsPerMatch first.</li>
     * <li>Consider how much text still is left to send each String through the eventual Trie.</li>
     * </ol>
     * The first state pair should allow succeeding replacements or terminate the computation.
     */
    private static class CostComparator implements Comparator {

        @Override
        public int compare( Object a, Object b ) {
            return compareStates( (Pair<MatchState>)a, (Pair<MatchState>)b );
        }

        /**
         * Compares two State Pairs by applying a natural ordering.
         *
         * @param a the first Pair to compare
         * @param b the second Pair to compare
         * @return the difference of the two pairs.
         * @see Comparator#compare(Object, Object)
         */
        public int compareStates( Pair<MatchState> a, Pair<MatchState> b ) {
            int costA = a.get( true ).cost + a.get( false ).cost;
            int costB = b.get( true ).cost + b.get( false ).cost;
            if( costA != costB ) {
                // Costs are small counts, so the subtraction cannot overflow.
                return costA - costB; // order by replacements
            }
            int cursorA = a.get( true ).textPos + a.get( true ).charPos + a.get( false ).textPos + a.get( false ).charPos;
            int cursorB = b.get( true ).textPos + b.get( true ).charPos + b.get( false ).textPos + b.get( false ).charPos;
            if( cursorA != cursorB ) {
                return cursorB - cursorA; // order by cursor position descending, primitive breadth first
            }
            // The tie-break keeps distinct pairs with equal cost and progress from being treated
            // as duplicates by the TreeSet.
            return System.identityHashCode( a ) - System.identityHashCode( b ); // arbitrary
        }
    }

    /**
     * The state of the string contains the reference to the string and the current offset.<br>
     * A match state can be exposed to a fragment of a replacement to create a new state.
     */
    private static class MatchState {

        private String text;

        private char[] chars; // keep chars apart or the String would be copied all the time.

        /**
         * Text position where the current fragment started; textPos moves ahead of it while
         * characters are read.
         */
        private int textOffset = 0;

        private int textPos = 0;

        private int charPos = 0;

        private int cost = 0; // count, how many replacements have been applied

        public MatchState( String text ) {
            this.text = text;
        }

        /**
         * Applies a new copy of this state with the given fragment applied.
         *
         * @param fragment the fragment to apply
         * @return the new snapshot
         */
        public MatchState applySegment( Fragment fragment ) {
            // This state stays unchanged; the clone shares the text and the fragment's char array.
            MatchState clone = new MatchState( text );
            clone.textOffset = this.textOffset + fragment.offset;
            clone.textPos = clone.textOffset;
            // A one-character fragment was fully consumed by the first-character match, so reading
            // resumes in the text.
            if( fragment.chars.length > 1 ) {
                // if only length 1, use text positioning instead
                clone.chars = fragment.chars;
                clone.charPos = 1; // start with 1 as the first char has been tested in Trie
            }
            // Literal characters cost nothing; each applied replacement costs 1.
            clone.cost = this.cost + ( fragment.exact ? 0 : 1 );
            return clone;
        }

        /**
         * Reading a char from the state will increment the reading position.
         *
         * @return the char at the current reading position
         */
        public char nextChar() {
            if( chars != null ) {
                if( charPos < chars.length ) {
                    return chars[charPos++];
                }
                chars = null; // free memory
            }
            return text.charAt( textPos++ );
        }

        /**
         * @return true if there is a char at the current reading position
         */
        public boolean hasNext() {
            if( chars != null && charPos < chars.length ) {
                return true;
            }
            return textPos < text.length();
        }

        @Override
        public String toString() {
            return ( chars != null ? new String( chars, charPos, chars.length - charPos ) : "" ) + text.substring( textOffset );
        }
    }

    /**
     * A fragment defines a List of replacements/delta values, being the string beginning or the appended chars.
     */
    private static class Fragment {

        private int offset;

        private char[] chars;

        /**
         * True for literal characters and for the remaining characters of an already counted replacement.
         */
        private boolean exact;

        public Fragment( int offset, char[] chars ) {
            this.offset = offset;
            this.chars = chars;
        }

        public Fragment( char aChar ) {
            // A literal character advances the text by one.
            this.offset = 1;
            this.chars = new char[]{aChar};
            this.exact = true;
        }

        @Override
        public String toString() {
            return offset + Arrays.toString( chars ) + " " + exact;
        }
    }

    /**
     * Actual Trie used to collect replacements.<br>
     * Each node contains a list of values so for the word 'old', the character node 'd' will contain the list
     * ['Old','old'] and a map of children.
     */
    private static class TrieNode {

        private List<char[]> values = new ArrayList<>( 1 );

        /**
         * Created lazily, so leaf nodes keep a null map.
         */
        private Map<Character, TrieNode> children;

        public TrieNode( char[] initial ) {
            if( initial != null ) {
                values.add( initial );
            }
        }

        public void addValue( char[] value ) {
            values.add( value );
        }

        public TrieNode child( char aChar ) {
            return children != null ? children.get( aChar ) : null;
        }

        public TrieNode putChild( char aChar, TrieNode trieNode ) {
            if( children == null ) {
                children = new HashMap<>();
            }
            return children.put( aChar, trieNode );
        }
    }
}
