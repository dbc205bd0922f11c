package com.inet.pdfc.filter.regex;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.TextExtractor;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Filter content by the patterns of the FILTER_PATTERNS property. The property can have several lines, and each line contains a pattern as
 * plain text or regular expression. Each matching group in a regular expression is considered a sub-pattern matched individually. So if
 * you have a REGEXP with group patterns the match is done on each group values. Otherwise the match is done on the full
 * pattern.
 *
 */
@InternalApi
public class RegexFilter extends SortFilterBase {

    /** Regex Filter */
    public static final String FILTER_NAME = "REGEXP";

    /**
     * A single range that should be highlighted as removed.
     */
    @InternalApi
    public static class RemoveRange implements Comparable<RemoveRange> {

        private int from;

        private int to;

        /**
         * @param from start position of match
         * @param to end position of match
         */
        public RemoveRange( int from, int to ) {
            super();
            this.from = from;
            this.to = to;
        }

        @Override
        public int compareTo( RemoveRange o ) {
            // Orders by start offset only. Offsets are non-negative text positions, so the
            // subtraction cannot overflow.
            return from - o.from;
        }

        /**
         * Check if a word overlaps this range
         *
         * @param e word to check
         * @return true if at least one character of the word is in this range, false otherwise.
         */
        public boolean isInRange( TextExtractor.WordEntry e ) {
            // Both intervals are half-open. A word [5,10) does not overlap a range [10,12), but it
            // does overlap [9,12).
            return e.getStart() < to && e.getEnd() > from;
        }

        @Override
        public String toString() {
            return "Range " + from + " - " + to;
        }

        /**
         * @return the to
         */
        public int getTo() {
            return to;
        }

        /**
         * @return the from
         */
        public int getFrom() {
            return from;
        }

        /**
         * @param to the to to set
         */
        public void setTo( int to ) {
            this.to = to;
        }

        /**
         * @param from the from to set
         */
        public void setFrom( int from ) {
            this.from = from;
        }

    }

    /**
     * Describes a word in the text entry that is matched by one or several patterns. The major content are the list of
     * ranges that were matched.
     */
    private static class WordMatch {

        private TextExtractor.WordEntry entry;

        /**
         * All ranges in that word that were matched
         */
        private List<RemoveRange> ranges;

        private List<WordElement> gapParts = null;

        private List<WordElement> highlightParts = null;

        /**
         * @param entry the matched word
         */
        public WordMatch( TextExtractor.WordEntry entry ) {
            this.entry = entry;
        }

        /**
         * Add a range that was matched
         *
         * @param range the range. Parts of the range outside this word will be ignored.
         */
        public void addRange( RemoveRange range ) {
            // A range that covers the whole word is not stored. The ranges list then stays null,
            // the whole word is highlighted and no gap parts remain.
            if( range.from > entry.getStart() || range.to < entry.getEnd() ) {
                if( ranges == null ) {
                    ranges = new ArrayList<>();
                }
                ranges.add( range );
            }
        }

        /**
         * @return the word associated with this match
         */
        public WordElement getWord() {
            return entry.getWord();
        }

        /**
         * Expects the ranges sorted by start and not overlapping, as mergeRange produces. Example:
         * a word at 100..108 with the range [102,105) gives the gaps 0..2 and 5..8 and the
         * highlight 2..5.
         */
        private void splitRanges() {
            if( ranges == null ) {
                return;
            }

            // pos is the word-relative offset just after the last emitted part.
            int pos = 0;
            highlightParts = new ArrayList<>();
            gapParts = new ArrayList<>();

            int length = entry.getEnd() - entry.getStart();
            for( RemoveRange range : ranges ) {
                // A range that starts before the word or ends after it is clipped to the word's
                // bounds.
                int from = Math.max( 0, range.from - entry.getStart() );
                int to = Math.min( length, range.to - entry.getStart() );

                if( pos < from ) {
                    gapParts.add( entry.getWord().subText( pos, from ) );
                }
                highlightParts.add( entry.getWord().subText( from, to ) );
                pos = to;
            }
            if( pos < length ) {
                gapParts.add( entry.getWord().subText( pos, length ) );
            }
            // reset ranges. Actually we don't need it anymore.
            ranges = null;
        }

        /**
         * @return the list of all single words (or parts of a words) that were not part of the ranges.
         */
        public List<WordElement> getGapParts() {
            // The first call splits and clears the ranges, so later calls return the same lists.
            // If no partial range was stored, this stays null.
            splitRanges();
            return gapParts;
        }

        /**
         * @return the list of all single words (or parts of a words) that are matched within the ranges.
         */
        public List<WordElement> getHighlightParts() {
            splitRanges();
            // With no partial ranges, the whole word is the highlighted part.
            return highlightParts != null ? highlightParts : Arrays.asList( entry.getWord() );
        }
    }

    @JsonData
    private static class RegexHighlightData extends BasicHighlightDataImpl {

        private static final Color OUTLINE = new Color( 192, 0, 0, 128 );

        private RegexHighlightData() {
            super( FILTER_NAME );
        }

        public void addMarker( DrawableElement el, int page, boolean first ) {
            Rectangle r = LocationUtils.getOutline( el );
            // The marker is drawn one pixel larger than the element's outline on every side.
            HighlightData.Highlight highlight = new HighlightData.Highlight( r.x - 1, r.y - 1, r.width + 2, r.height + 2, el.getType().name(), HighlightData.Highlight.Appearance.FILLED_RECTANGLE, OUTLINE );
            // Markers are kept per page, separately for the first and second document. A page's
            // list is created on its first marker.
            final List<HighlightData.Highlight> highlights = (first ? getFirst() : getSecond()).computeIfAbsent( page, k -> new ArrayList<>() );
            highlights.add( highlight );
        }

        public List<HighlightData.Highlight> getPageHighlights( int page, boolean firstDoc ) {
            // Returns null for a page that has no marker.
            return (firstDoc ? getFirst() : getSecond()).get( page );
        }
    }

    private List<Pattern> patterns = null;

    // true if parts of a word may be matched instead of the whole word
    private boolean partialMatch;

    private RegexHighlightData highlightData = new RegexHighlightData();

    /** Create new Regex Filter */
    public RegexFilter() {
        super( FILTER_NAME );
    }

    @Override
    public RegexFilter setProfile( IProfile profile ) {
        super.setProfile( profile );
        // REGEX_MATCH_WORDS set to true means only whole words are removed, so partial matching is
        // its inverse.
        partialMatch = !profile.getBool( RegexPlugin.REGEX_MATCH_WORDS );

        List<PatternDefinition> regexpsAsStrings = getPatternsFromConfig( profile );
        // Inactive definitions and definitions whose pattern failed to compile are skipped.
        if( regexpsAsStrings != null ) {
            patterns = new ArrayList<>();
            for( PatternDefinition patternDefinition : regexpsAsStrings ) {
                if( patternDefinition.isActive() ) {
                    Pattern pattern = patternDefinition.getPattern();
                    if( pattern != null ) {
                        patterns.add( pattern );
                    }
                }
            }
            // null stands for "no usable pattern", and sortOrFilterPage then returns the page
            // unchanged.
            if( patterns.isEmpty() ) {
                patterns = null;
            }
        }
        return this;
    }

    /**
     * Get all patterns.
     *
     * @param config profile
     * @return all patterns with state info
     */
    public static List<PatternDefinition> getPatternsFromConfig( IProfile config ) {
        return RegexPatternCodec.decode( config );
    }

    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> children, boolean left, List<CompareDiffGroup> removedContent ) {
        // filter only works if regexpProperties are set
        if( patterns == null || patterns.isEmpty() ) {
            return children;
        }

        // All patterns run over the page's extracted text, and every range offset refers to that
        // string.
        TextExtractor.PageDescription textContent = new TextExtractor( getProfile() ).createPageDescription( children );
        List<RemoveRange> allRanges = null;

        // first find all matches of all patterns. We do set an order on the matched ranges.
        for( Pattern pattern : patterns ) {
            Matcher matcher = pattern.matcher( textContent.getContent() );

            while( matcher.find() ) {
                // A pattern without groups removes its whole match. A pattern with groups removes
                // only the text its groups captured.
                if( matcher.groupCount() == 0 ) {
                    // if we have no groups then add the whole pattern match
                    allRanges = mergeRange( allRanges, new RemoveRange( matcher.start(), matcher.end() ) );
                } else {
                    // otherwise we need to add each group individually
                    for( int i = 1; i <= matcher.groupCount(); i++ ) {
                        // A group that took no part in the match reports -1 and is skipped.
                        if( matcher.start( i ) >= 0 ) {
                            allRanges = mergeRange( allRanges, new RemoveRange( matcher.start( i ), matcher.end( i ) ) );
                        }
                    }
                }
            }
        }

        // Still null only if no pattern matched anywhere on the page.
        if( allRanges == null ) {
            return children; // nothing to remove
        }

        Map<StructureElement, List<WordMatch>> parents = new HashMap<>();

        // Acts as the parent for words that have no container of their own.
        StructureElement page = new StructureElement( ElementType.Page, null, children, pageNr, ElementID.DUMMY );

        // now iterate over all words in the text and merge all ranges to the words
        // we fill a map of words to all ranges that match this word
        Iterator<RemoveRange> rangeIter = allRanges.iterator();
        // Words and ranges are both walked in ascending text order, so each range is visited once.
        RemoveRange nextRange = null; // first element not before or included the word values

        words:
        for( TextExtractor.WordEntry word : textContent.getContentRef() ) {
            // now ensure the nextRange is not before the word entry
            while( (nextRange == null || nextRange.to <= word.getStart()) && rangeIter.hasNext() ) {
                nextRange = rangeIter.next();
            }

            WordMatch matchEntry = null;
            while( nextRange != null && nextRange.isInRange( word ) ) {
                if( matchEntry == null ) {
                    matchEntry = new WordMatch( word );
                    // no parent is split into parts so the generator will also work
                    addToMultiMap( word.getContainer() != null ? word.getContainer() : page, matchEntry, parents );
                }
                // In whole-word mode no range is recorded, so any overlap removes the entire word.
                if( partialMatch ) {
                    matchEntry.addRange( nextRange );
                }
                // A range that reaches past this word is kept for the next word, so a range
                // spanning several words marks each of them.
                if( nextRange.to > word.getEnd() ) {
                    break;
                }
                if( !rangeIter.hasNext() ) {
                    // no more ranges, so no further word can match
                    break words;
                }
                nextRange = rangeIter.next();
            }
        }

        if( parents.isEmpty() ) {
            return children; // no element child found
        }

        // now we have a map from several parents to children and each child is either a full match or not or is splitted
        // into one or several elements

        for( Map.Entry<StructureElement, List<WordMatch>> e : parents.entrySet() ) {
            int matchIndex = 0;
            List<WordMatch> matches = e.getValue();
            List<DrawableElement> parentContent = e.getKey().getChildren();
            // Every list in the map holds at least one match, so get(0) is safe. The matches must
            // appear in the same order as the parent's children, because each one is found only by
            // passing the children in order.
            WordMatch nextMatch = matches.get( matchIndex++ );

            List<DrawableElement> newContent = new ArrayList<>( parentContent.size() - matches.size() );
            for( DrawableElement en : parentContent ) {
                // Children are compared by identity against the matched word element.
                if( nextMatch != null && en == nextMatch.getWord() ) {
                    for( WordElement w : nextMatch.getHighlightParts() ) {
                        // should we create also a pseudo element here for the search??
                        highlightData.addMarker( w, pageNr, left );
                    }
                    // Null means the whole word matched, so the word is dropped without
                    // replacement.
                    if( nextMatch.getGapParts() != null ) {
                        newContent.addAll( nextMatch.getGapParts() );
                    }
                    nextMatch = matchIndex < matches.size() ? matches.get( matchIndex++ ) : null;
                } else {
                    // otherwise add the word and proceed with next one
                    newContent.add( en );
                }
            }
            // The parent's child list is replaced in place, so the filtered content is visible
            // through the parent.
            parentContent.clear();
            parentContent.addAll( newContent );
        }

        // Returns the synthetic page's children, not the input list.
        return page.getChildren();
    }

    /**
     * Keeps the values under each key in insertion order.
     */
    private <A,B> void addToMultiMap( A key, B wordMatch, Map<A, List<B>> multiMap ) {
        List<B> entries = multiMap.get( key );
        if( entries == null ) {
            entries = new ArrayList<>();
            multiMap.put( key, entries );
        }
        entries.add( wordMatch );
    }

    // check if we need also to add a sorting for later
    private List<RemoveRange> mergeRange( List<RemoveRange> removeAreas, RemoveRange newRange ) {

        // Returns a new list sorted by start, in which overlapping or touching ranges are merged.
        // Example: [2,5) plus [5,8) gives [2,8), while [2,5) plus [7,9) stay separate. Each call
        // copies the list.
        List<RemoveRange> newList = new ArrayList<>( removeAreas != null ? (removeAreas.size() + 1) : 1 );

        if( removeAreas != null ) {
            for( RemoveRange removeArea : removeAreas ) {
                if( newRange == null || removeArea.to < newRange.from ) {
                    newList.add( removeArea );
                    continue;
                }
                // The list is sorted, so newRange fits before this area. Every later area is
                // copied unchanged through the null check above.
                if( removeArea.from > newRange.to ) {
                    // insert newRange ahead of this area
                    newList.add( newRange );
                    newRange = null; // already added, so we leave
                    newList.add( removeArea );
                } else {
                    // now merge to ranges to one
                    newRange.from = Math.min( removeArea.from, newRange.from );
                    newRange.to = Math.max( removeArea.to, newRange.to );
                }

            }
        }
        if( newRange != null ) {
            newList.add( newRange );
        }
        return newList;
    }

    @Override
    public RegexHighlightData getHighlightProvider() {
        return highlightData;
    }

    /**
     * Definition of a regexp pattern. It can be defined on Strings.
     */
    @InternalApi
    public static class PatternDefinition {

        /**
         * Is this pattern in use?
         */
        private ACTIVETYPE active;

        /**
         * Is this a reg exp?
         */
        private PATTERNTYPE type;

        /**
         * The compiled pattern. It may be null if the string could not be compiled.
         */
        private Pattern compiled;

        /**
         * The original string pattern (plain text or regexp) as it was parsed.
         */
        private String plainPattern;

        /**
         * Create a new definiton.
         *
         * @param decodedConfigLine the decoded configuration line
         */
        public PatternDefinition( String decodedConfigLine ) {
            String regExp = decodedConfigLine.trim();

            // Suffixes are read from the end, the state first and then the type, which is the
            // reverse of the "pattern|type|state" order written by toString. Without a state
            // suffix the pattern is active. Without a type suffix it is plain text.
            if( regExp.endsWith( "|" + ACTIVETYPE.inactive.name() ) ) {
                this.active = ACTIVETYPE.inactive;
                regExp = regExp.substring( 0, regExp.length() - ACTIVETYPE.inactive.name().length() - 1 ).trim();
            } else {
                if( regExp.endsWith( "|" + ACTIVETYPE.active.name() ) ) {
                    regExp = regExp.substring( 0, regExp.length() - ACTIVETYPE.active.name().length() - 1 ).trim();
                }

                this.active = ACTIVETYPE.active;
            }

            type = PATTERNTYPE.text;

            if( regExp.endsWith( "|" + PATTERNTYPE.text.name() ) ) {
                regExp = regExp.substring( 0, regExp.length() - PATTERNTYPE.text.name().length() - 1 ).trim();
            } else if( regExp.endsWith( "|" + PATTERNTYPE.regexp.name() ) ) {
                regExp = regExp.substring( 0, regExp.length() - PATTERNTYPE.regexp.name().length() - 1 ).trim();
                type = PATTERNTYPE.regexp;
            }

            // An empty pattern is not compiled, so the filter ignores it.
            if( regExp.isEmpty() ) {
                plainPattern = "";
                compiled = null;
            } else {
                plainPattern = regExp;
                // Plain text is quoted, so regex metacharacters in it match literally.
                String compileValue = type == PATTERNTYPE.text ? Pattern.quote( regExp ) : regExp;
                try {
                    compiled = Pattern.compile( compileValue );
                } catch( PatternSyntaxException ex ) {
                    // An invalid expression is only logged. compiled stays null, and the
                    // definition is skipped by setProfile.
                    PDFCCore.LOGGER_COMPARE.warn( "Could not load pattern '" + compileValue + "' : " + ex.getDescription() + " near index " + ex.getIndex() );
                }
            }
        }

        /**
         * Create a new definition by the given value
         *
         * @param active
         * @param type
         * @param pattern
         */
        public PatternDefinition( ACTIVETYPE active, PATTERNTYPE type, String pattern ) {
            this.active = active;
            this.type = type;
            // Unlike the line-based constructor, this one lets a PatternSyntaxException propagate.
            compiled = Pattern.compile( type == PATTERNTYPE.regexp ? pattern : Pattern.quote( pattern ) );
            plainPattern = pattern;
        }

        /**
         * Activate/Deactivate this pattern in all filtering processes.
         *
         * @param use
         */
        public void setActive( boolean use ) {
            this.active = use ? ACTIVETYPE.active : ACTIVETYPE.inactive;
        }

        /**
         * Set the type of the pattern. CAN NOT BE CHANGED, OBJECT WILL BE INVALID
         *
         * @param type
         */
        public void setType( PATTERNTYPE type ) {
            // compiled is left as built for the previous type.
            this.type = type;
        }

        /**
         * Set the string property of the pattern. This will set the compiled value. A possible exception must be handled.
         *
         * @param patternString original pattern string as you see it in the UI
         * @throws PatternSyntaxException
         */
        public void setPatternString( String patternString ) throws PatternSyntaxException {
            // The new string is kept even when compiling fails. compiled then becomes null and
            // isUsed returns false.
            this.plainPattern = patternString;
            try {
                compiled = Pattern.compile( type == PATTERNTYPE.regexp ? patternString : Pattern.quote( patternString ) );
            } catch( PatternSyntaxException ex ) {
                compiled = null;
                throw ex;
            }
        }

        /**
         * Is this pattern active?
         *
         * @return true if it should be used in all filtering processes.
         */
        public boolean isActive() {
            return active == ACTIVETYPE.active;
        }

        /**
         * Removable? Is this really a problem in the filter? Not used or no filled pattern?
         *
         * @return if the pattern currently usable/active
         */
        public boolean isUsed() {
            return active == ACTIVETYPE.active && plainPattern != null && !plainPattern.isEmpty() && compiled != null;
        }

        /**
         * The pattern type (regex / text)
         *
         * @return the type
         */
        public PATTERNTYPE getType() {
            return type;
        }

        /**
         * Is the type a regular expresion?
         *
         * @return true for type regexp
         */
        public boolean isRegEx() {
            return type == PATTERNTYPE.regexp;
        }

        /**
         * Get the pattern as compiled regexp.
         *
         * @return a regexp pattern or null.
         */
        public Pattern getPattern() {
            return compiled;
        }

        /**
         * Get the original string from which this pattern was created
         *
         * @return the regexp value if it is a regexp.
         */
        public String getPlainPattern() {
            return plainPattern;
        }

        @Override
        public String toString() {
            final String enc = plainPattern != null ? RegexPatternCodec.encodeText( plainPattern ) : plainPattern;
            // Produces "pattern|type|state", the line format the string constructor parses. The
            // pattern text goes through encodeText so that line breaks stay on one line.
            return enc + (type != null ? "|" + type : "") + (active != null ? "|" + active : "");
        }
    }

    /**
     * Is the pattern in use
     */
    @InternalApi
    public static enum ACTIVETYPE {
        active,
        inactive
    }

    @InternalApi
    public static enum PATTERNTYPE {
        regexp,
        text;
    }

}
