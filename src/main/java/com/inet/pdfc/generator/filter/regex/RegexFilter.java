package com.inet.pdfc.generator.filter.regex;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This filter removes any text from page, which match the configured patterns.
 *
 */
@InternalApi
public class RegexFilter extends SortFilterBase {

    /**
     * Name of the filter
     */
    public static final String FILTER_NAME = "REGEXP";

    /**
     * Type of the Pattern, that define the logic of the pattern in the filter instance
     */
    @InternalApi
    public enum PATTERNTYPE {
        /**
         * Return a valid pattern
         */
        regexp,
        /**
         * Return free text and must be "Pattern.quote" to create the real pattern
         */
        text
    }

    /**
     * Whether a pattern is used in the compare
     */
    @InternalApi
    public enum ACTIVETYPE {
        /**
         * The pattern is used in compares.
         */
        active,
        /**
         * The pattern is not used in compares.
         */
        inactive
    }

    /**
     * Holds only active, compiled patterns. It is null rather than empty, so sortOrFilterPage
     * returns early.
     */
    private List<Pattern> patterns = null;

    private RegexHighlightProvider highlightProvider = new RegexHighlightProvider();

    private double textAlignRatio;

    /**
     * Creates the regex filter.
     */
    public RegexFilter() {
        super(FILTER_NAME);
        // A default ratio, so line detection works before setProfile is called.
        textAlignRatio = PDFCProperty.TEXT_ALIGN_RATIO.getDefaultValue().doubleValue();
    }

    @Override
    public RegexFilter setProfile(IProfile config) {
        textAlignRatio = config.getDouble(PDFCProperty.TEXT_ALIGN_RATIO);
        List<PatternDefinition> list = getPatternsFromConfig(config);
        if (list != null) {
            // Rebuilt on every call, replacing the patterns of a previous profile. Inactive
            // definitions and those with a null pattern, whether empty or not compilable, are
            // dropped.
            patterns = new ArrayList<>();
            for (PatternDefinition pd : list) {
                if (pd.isActive() && pd.getPattern() != null) {
                    patterns.add(pd.getPattern());
                }
            }
            if (patterns.isEmpty()) {
                patterns = null;
            }
        }
        return this;
    }

    /**
     * Returns information about all configured patterns.
     * 
     * @param config the profile to use
     * @return a list which contain a PatternDefination instance for every patern found in the config. Is always not
     *         null.
     */
    public static List<PatternDefinition> getPatternsFromConfig(IProfile config) {
        // One definition per line of the property. Blank lines are skipped, and "[[CR]]" turns
        // back into a newline inside a pattern, the inverse of PatternDefinition.toString(). A
        // missing property gives an empty list.
        List<PatternDefinition> patterns = new ArrayList<>();
        String patternsStr = config.getString(PDFCProperty.FILTER_PATTERNS);
        if (patternsStr != null) {
            for (String subPattern : patternsStr.split("\n")) {
                if (!subPattern.trim().isEmpty()) {
                    patterns.add(new PatternDefinition(subPattern.replace("[[CR]]", "\n")));
                }
            }
        }
        return patterns;
    }

    @Override
    public void analyze(int page, Dimension size, List<DrawableElement> pageContent, boolean file1) {
        // nothing to analyze for the regex filter
    }

    @Override
    public List<DrawableElement> sortOrFilterPage(int page, List<DrawableElement> pageContent, boolean first, List<CompareDiffGroup> diffGroups) {

        if (patterns == null || patterns.isEmpty()) {
            return pageContent; // no need to search for pattern
        }

        // Words from all structure levels are laid out in one string, so a pattern can match
        // across word, line and container borders.
        PageDescription pageDescription = createPageDescription(pageContent);

        //create a range list with every to be removed range, then merge a adjacented ranges
        List<RemoveRange> ranges = null;

        // Ranges from all patterns go into one merged list, so a word hit by several patterns is
        // removed only once.
        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(pageDescription.text);
            while (m.find()) {
                // Without groups the whole match is removed. With groups only the group spans are
                // removed and the rest of the match stays. Example: "Page (\d+)" on "Page 12"
                // removes only the word "12".
                if (m.groupCount() == 0) {
                    ranges = mergeRange(ranges, new RemoveRange(m.start(), m.end()));
                } else {
                    for (int i = 1; i <= m.groupCount(); i++) {
                        // A group that took no part in this match reports -1 and is skipped.
                        if (m.start(i) >= 0) {
                            ranges = mergeRange(ranges, new RemoveRange(m.start(i), m.end(i)));
                        }
                    }
                }
            }
        }

        if (ranges == null) {
            return pageContent;
        }

        // Ranges are sorted by from and never overlap or touch, and words come in ascending text
        // position, so a single forward pass over both lists is enough. Once the last range is
        // passed, no later word can match.
        int rangePos = 0;
        RemoveRange range = ranges.get(rangePos);

        // now remove every word, that overlaps with the current (or any following) ranges.
        boolean removeMode = false;
        Map<StructureElement, List<WordElement>> removedElements = new HashMap<>();

        // Wrapper for words without a container. They are removed from its child list, which is
        // why the result is taken from it at the end.
        StructureElement page2 = new StructureElement(ElementType.Page, null, pageContent, page);

        for (WordPosition word : pageDescription.words) {
            StructureElement toAdapt = word.container != null ? word.container : page2;

            // Ranges that end before this word starts can overlap no later word.
            while (range.to <= word.getStart() && rangePos < (ranges.size() - 1)) {
                range = ranges.get(++rangePos);
                removeMode = false;
            }

            // A word is removed if any of its characters lies in the range, so a match covering
            // part of a word removes the whole word.
            if (range.isInRange(word)) {
                // remove
                removeMode = true;
                addToMultiMap(toAdapt, word.word, removedElements);
            } else if (removeMode) {
                // check if a new Range may match
                if (rangePos == (ranges.size() - 1)) {
                    // was the last range
                    break;
                }

                // should be removed, but is not in range
                // so skipp until the removed word is in the same or a later range
                // NOTE: consider that a range may be inside another range (when there is no different group)

                // skipp all ranges where this word occures not after the range end
                while (range.to < word.end && (rangePos < (ranges.size() - 1))) {
                    range = ranges.get(++rangePos);
                }
                // The skipped ranges end before this word, so no later word can lie in them.
                // removeMode is set again only if the reached range covers this word.
                removeMode = false;
                if (range.isInRange(word)) {
                    // remove
                    removeMode = true;
                    addToMultiMap(toAdapt, word.word, removedElements);
                }
            }
        }

        int pos = 0;

        if (removedElements.isEmpty()) {
            return pageContent;// nothing changed so delete nothing
        }

        for (Map.Entry<StructureElement, List<WordElement>> removeFromParent : removedElements.entrySet()) {
            int nextElementPos = 0;//next element to remove
            List<WordElement> toRemove = removeFromParent.getValue();
            // Each list holds a container's words in the order they were collected, which is the
            // order of its children. The children are therefore walked once and matched by
            // identity against the next word to remove. Each list has at least one entry.
            WordElement nextRemoveLabel = toRemove.get(nextElementPos++);

            // remove all to filter words for this layer
            List<DrawableElement> childs = removeFromParent.getKey().getChildren();
            // The capacity is never negative, because every collected word is a child of this
            // container.
            List<DrawableElement> childsAfterRemove = new ArrayList<>(childs.size() - toRemove.size());
            for (DrawableElement element : childs) {
                if (element != nextRemoveLabel) {
                    childsAfterRemove.add(element);// keep the element 
                } else {
                    //element is to be removed
                    highlightProvider.addHighlight(nextRemoveLabel, page, first);
                    nextRemoveLabel = nextElementPos < toRemove.size() ? toRemove.get(nextElementPos++) : null;
                }
            }

            //modify the current List with the childsAfterRemove list
            childs.clear();
            // The container's own child list is changed in place, so the filtered words disappear
            // from the structure that holds it.
            childs.addAll(childsAfterRemove);
        }

        return page2.getChildren();//keep element to modfiy the main Structure
    }

    private <A, B> void addToMultiMap(A multiMapKey, B values, Map<A, List<B>> store) {
        List<B> destinationList = store.get(multiMapKey);
        if (destinationList == null) {
            destinationList = new ArrayList<>();
            store.put(multiMapKey, destinationList);
        }
        destinationList.add(values);
    }

    /**
     * Merge a range to a existing range list. The list should be ordered by from.
     * 
     * @param ranges   the current range list
     * @param newRange the new range
     * @return a new list witch is ordered by "from"
     */
    private List<RemoveRange> mergeRange(List<RemoveRange> ranges, RemoveRange newRange) {
        // Returns a new list and leaves the given one unchanged, though newRange itself may be
        // widened. Ranges that overlap or touch the new one are folded into it, so the result
        // stays ordered by from with no overlaps. Example: [2,5) and [8,10) plus [4,8) give
        // [2,10). A null list counts as empty.
        List<RemoveRange> newRanges = new ArrayList<>(ranges != null ? (ranges.size() + 1) : 1);

        if (ranges != null) {
            for (RemoveRange range : ranges) {
                // newRange is null once it has been inserted, and all remaining ranges are then
                // copied unchanged.
                if (newRange == null || range.to < newRange.from) {
                    // the range lies before the new one
                    newRanges.add(range);
                    continue;
                }

                if (range.from > newRange.to) {
                    // the new range lies between two ranges
                    newRanges.add(newRange);
                    newRange = null;
                    newRanges.add(range);
                    continue;
                }

                //else the two ranges must be merged
                newRange.from = Math.min(range.from, newRange.from);
                newRange.to = Math.max(range.to, newRange.to);
            }
        }
        if (newRange != null) {
            newRanges.add(newRange);
        }
        return newRanges;
    }

    @Override
    public RegexHighlightProvider getHighlightProvider() {
        return highlightProvider;
    }

    /**
     * Concat all text elements of the current page into a String, where every word is placed at a corresponding
     * position.
     * 
     * @param pageContent the page content to be analyzed
     * 
     * @return the page description
     */
    public PageDescription createPageDescription(List<DrawableElement> pageContent) {
        ArrayList<WordPosition> words = new ArrayList<WordPosition>();
        StringBuilder pageText = new StringBuilder();

        // Starts with no previous word and a line gap of 0, so the first word gets no separator.
        addWords(pageContent, words, pageText, new Point2D.Double(), null, 0, null);

        return new PageDescription(pageText.toString(), words);
    }

    /**
     * Method to add words from the content and write the page with \n for end of line and ' ' for gaps between word.
     * 
     * @param pageContent    the content to be added
     * @param contentRef     the list to store the word content, so we can refer the new content after the conversion
     * @param content        the new page text
     * @param endOfLastWord  is set to the lower right corner of the last added word
     * @param container      the parent layer
     * @param lastLineGap    the white space width of the previous word
     * @param previousWord2  the word from the last level, that was added.
     * @return the last word that was added, or the given previous word if none was added
     */
    protected WordElement addWords(List<DrawableElement> pageContent, List<WordPosition> contentRef, StringBuilder content, Point2D endOfLastWord,
            StructureElement container, double lastLineGap, WordElement previousWord2) {

        WordElement previousWord = previousWord2;

        for (DrawableElement drawable : pageContent) {
            if (drawable instanceof StructureElement) {
                StructureElement se = (StructureElement) drawable;
                // previousWord is carried across structure levels, so separators are computed
                // between the last word of one container and the first word of the next.
                // lastLineGap is not handed back from the child.
                WordElement addWords = addWords(se.getChildren(), contentRef, content, endOfLastWord, se, lastLineGap, previousWord);
                if (addWords != null) {
                    previousWord = addWords;
                }
            } else if (drawable instanceof WordElement) {
                WordElement word = (WordElement) drawable;
                Rectangle2D bounds = drawable.getBounds();

                double allowedWhiteSpaceWidth = word.getStyle().getMinimumScaledWhiteSpaceSize();
                if (allowedWhiteSpaceWidth == 0) {
                    // Without a style value, a quarter of the word height is the allowed gap, e.g.
                    // 3 for a word 12 units high.
                    allowedWhiteSpaceWidth = bounds.getHeight() / 4.0;
                }

                // Words get a newline when they are not on one line and a space when the gap
                // exceeds the larger allowed gap of the previous and current word. Otherwise they
                // are joined directly, so close word elements form one token in the text.
                if (previousWord != null && content.length() > 0) {
                    // check if last word and current word ia a new line
                    if (!sameLine(previousWord, word)) {
                        //not in the same line
                        content.append('\n');
                    } else {
                        // check for a big gap
                        double lineGap = Math.max(lastLineGap, allowedWhiteSpaceWidth);
                        if (gapBetween(previousWord, word) > lineGap) {
                            content.append(' ');
                        }
                    }
                }
                lastLineGap = allowedWhiteSpaceWidth;
                previousWord = word;

                int pos = content.length();
                content.append(word.getLabel());
                // start and end are the half-open character span of the label in the page text,
                // and removal ranges are compared against them.
                contentRef.add(new WordPosition(container, word, pos, content.length()));

                endOfLastWord.setLocation(bounds.getMaxX(), bounds.getMaxY());
            }
        }
        return previousWord;
    }

    /**
     * Check if two words are in the same line.
     * 
     * @param s1 word 1
     * @param s2 word 2
     * @return true if they are in the same line.
     */
    private boolean sameLine(WordElement s1, WordElement s2) {
        // Words whose rotations differ by more than 0.05 never share a line.
        if (Math.abs(s1.getRotation() - s2.getRotation()) > 0.05) {
            return false; // not the same rotation
        }
        // The tolerance scales with the smaller text height, e.g. ratio 0.5 with heights 10 and 12
        // gives 5.
        double lineHeight = textAlignRatio * Math.min(s1.getStyle().getTextHeight(), s2.getStyle().getTextHeight());
        Point2D nextElementStart = s1.getStartPointX();
        Point2D currentElementStart = s2.getStartPointX();

        if (s1.getRotation() == 0) { // no rotation
            if (Math.abs(nextElementStart.getY() - currentElementStart.getY()) >= lineHeight) {
                // elements on different lines
                return false;
            }
        } else {
            // with rotation
            double angle = Math.atan(s1.getRotation());
            // The rotation value goes through atan, so it is used as a slope. The expression is
            // the offset between both start points perpendicular to that direction.
            if (Math.abs(Math.sin(angle) * (currentElementStart.getX() - nextElementStart.getX())
                    + Math.cos(angle) * (nextElementStart.getY() - currentElementStart.getY())) >= lineHeight) {
                // elements on different lines
                return false;
            }
        }
        return true;
    }

    /**
     * Calculate the gap between two words, or other elements.
     * 
     * @param s1 the first word
     * @param s2 the second word
     * @return the gap between the two words.
     */
    private double gapBetween(WordElement s1, WordElement s2) {
        // Unrotated words compare only x as an absolute value, so a word left of the previous one
        // still yields a positive gap. Rotated words use the straight distance from end point to
        // start point.
        if (s1.getRotation() == 0) {
            // no rotation
            return Math.abs(s1.getEndPoint().getX() - s2.getStartPoint().getX());
        } else {
            return s1.getEndPoint().distance(s2.getStartPointX());
        }
    }

    @InternalApi
    /**
     * Defines a range to be removed from the word stream
     */
    public static class RemoveRange implements Comparable<RemoveRange> {
        private int from;

        private int to;

        /**
         * All indexes inbetween this two words are removed
         * 
         * @param from start (inlucde)
         * @param to   end (exclued)
         */
        public RemoveRange(int from, int to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Ranges are ordered by their start index.
         */
        @Override
        public int compareTo(RemoveRange o) {
            // Orders by start index only; ranges with equal from compare as equal.
            return  from - o.from;
        }

        /**
         * If a range overlaps with an Position, so this word is to be removed.
         * 
         * @param pageWord the current position within the page
         * @return true if the range has a overlap with this word
         */
        public boolean isInRange(WordPosition pageWord) {
            // Half-open overlap test: range [5,8) hits a word at [7,12) but not one at [8,12). A
            // zero-length range still hits a word that strictly contains its position.
            return pageWord.getStart() < to && pageWord.getEnd() > from;
        }

        @Override
        public String toString() {
            return "Range " + from + " - " + to;
        }

        /**
         * Get to characterindex.
         *
         * @return the to
         */
        public int getTo() {
            return to;
        }

        /**
         * Get from character index.
         *
         * @return the from
         */
        public int getFrom() {
            return from;
        }

        /**
         * Set to character index
         *
         * @param to the to to set
         */
        public void setTo(int to) {
            this.to = to;
        }

        /**
         * Set from character index
         * @param from the from to set
         */
        public void setFrom(int from) {
            this.from = from;
        }
    }

    /**
     * Class to store informations about the complete Page text and the content of the Text ordered Word list.
     */
    public static class PageDescription {

        private String text;

        private List<WordPosition> words;

        /**
         * Creates the description of the page
         * 
         * @param text  the whole text of the page concatenated without structure and with space and newline characters to indicate 
         * @param words the word elements, with its position within the page text
         */
        public PageDescription(String text, List<WordPosition> words) {
            this.text = text;
            this.words = words;
        }
    }

    /**
     * WordElement with the location within a text
     */
    private static class WordPosition {

        /**
         * The Structure of this Element
         */
        private StructureElement container;

        /**
         * The word at this this position
         */
        private WordElement word;

        /**
         * The from character that identify this Word
         */
        private int start;

        /**
         * The to index that identify this element (toIndex)
         */
        private int end;

        /**
         * @param container therewithin this word was set
         * @param word      the Element
         * @param start     The first index
         * @param end       The end char index
         */
        public WordPosition(StructureElement container, WordElement word, int start, int end) {
            this.container = container;
            this.word = word;
            this.start = start;
            this.end = end;
        }

        /**
         * @return the from
         */
        public int getStart() {
            return start;
        }

        /**
         * @return the to
         */
        public int getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return "Word \"" + word.getLabel() + "\" (" + start + ":" + end + ")";
        }
    }

    @InternalApi
    /**
     * A pattern with declarations about its parts
     */
    public static class PatternDefinition {

        private ACTIVETYPE active;

        private PATTERNTYPE type;

        private Pattern pattern;

        private String plainPattern;

        /**
         * Reads a pattern definition from its string form
         * 
         * @param str the line, where pattern, type and active are separated by '|'. If type or active is
         *            missing it set to the default declined in ACTIVETYPE and PATTERNTYPE
         */
        public PatternDefinition(String str) {
            // Suffixes are stripped from the end, active flag first and type second, so the layout
            // is "pattern|type|active". Each part is optional and the rest is trimmed. Example:
            // "a.b|regexp|inactive" gives the inactive regex a.b, while "a.b|inactive|regexp"
            // gives the active regex "a.b|inactive".
            String d = str.trim();
            if (d.endsWith("|" + ACTIVETYPE.inactive.name())) {
                active = ACTIVETYPE.inactive;
                d = d.substring(0, d.length() - ACTIVETYPE.inactive.name().length() - 1).trim();
            } else {
                if (d.endsWith("|" + ACTIVETYPE.active.name())) {
                    d = d.substring(0, d.length() - ACTIVETYPE.active.name().length() - 1).trim();
                }
                active = ACTIVETYPE.active;
            }

            // Without a type suffix the text is matched literally, so "a.b" matches only the three
            // characters a, dot, b.
            type = PATTERNTYPE.text; // default is plain text, not regex
            if (d.endsWith("|" + PATTERNTYPE.text.name())) {
                d = d.substring(0, d.length() - PATTERNTYPE.text.name().length() - 1).trim();
            } else if (d.endsWith("|" + PATTERNTYPE.regexp.name())) {
                d = d.substring(0, d.length() - PATTERNTYPE.regexp.name().length() - 1).trim();
                type = PATTERNTYPE.regexp;
            }

            // An empty remainder leaves pattern null, so the definition is never used.
            if (d.isEmpty()) {
                plainPattern = "";
                pattern = null;
            } else {
                plainPattern = d;
                if (type == PATTERNTYPE.text) {
                    d = Pattern.quote(d);
                }

                try {
                    pattern = Pattern.compile(d);
                } catch (PatternSyntaxException s) {
                    // A syntax error is only logged. pattern stays null and setProfile skips this
                    // definition.
                    PDFCCorePlugin.LOGGER_COMPARE.warn("Could not load pattern '" + d + "' : " + s.getDescription() + " near index " + s.getIndex());
                }
            }
        }

        /**
         * Creates a pattern definition. This should only be done by internal methods, since the plain Pattern is stored,
         * which may differ from the compiled form
         * 
         * @param active  Active StateType
         * @param type    TypeType
         * @param pattern plain text pattern as typed by the user
         */
        public PatternDefinition(ACTIVETYPE active, PATTERNTYPE type, String pattern) {
            this.active = active;
            this.type = type;
            // Unlike the string constructor, a regex that does not compile throws
            // PatternSyntaxException here.
            this.pattern = Pattern.compile(type == PATTERNTYPE.regexp ? pattern : Pattern.quote(pattern));
            plainPattern = pattern;
        }

        /**
         * Update Active-Flag
         * 
         * @param active active for searching or not
         */
        public void setActive(boolean active) {
            this.active = active ? ACTIVETYPE.active : ACTIVETYPE.inactive;
        }

        /**
         * Set a new QuoteType
         * 
         * @param type the type
         */
        public void setType(PATTERNTYPE type) {
            // Only the type is stored. The compiled pattern keeps its previous quoting until
            // setPatternString compiles again.
            this.type = type;
        }

        /**
         * Set a new plain pattern
         * 
         * @param plainPattern the plain pattern
         * @throws PatternSyntaxException thrown when the pattern could not be compiled
         */
        public void setPatternString(String plainPattern) throws PatternSyntaxException {
            // plainPattern is kept even when compiling fails, while pattern becomes null.
            this.plainPattern = plainPattern;
            try {
                this.pattern = Pattern.compile(type == PATTERNTYPE.regexp ? plainPattern : Pattern.quote(plainPattern));
            } catch (PatternSyntaxException e) {
                this.pattern = null;
                throw e;
            }

        }

        /**
         * Should this pattern be active
         * 
         * @return true if this Pattern should be used
         */
        public boolean isActive() {
            // Says nothing about whether the pattern compiled; isUsed() checks that as well.
            return active == ACTIVETYPE.active;
        }

        /**
         * Is this pattern used by the performed compare
         * 
         * @return true if the pattern is used
         */
        public boolean isUsed() {
            return active == ACTIVETYPE.active && plainPattern != null && !plainPattern.isEmpty() && pattern != null;
        }

        /**
         * Returns the type of this pattern
         * 
         * @return the pattern type
         */
        public PATTERNTYPE getType() {
            return type;
        }

        /**
         * Is this pattern a real regExp pattern
         * 
         * @return true if this pattern is to be used as a real Pattern
         */
        public boolean isRegEx() {
            return type == PATTERNTYPE.regexp;
        }

        /**
         * Returns the pattern.
         * 
         * @return pattern
         */
        public Pattern getPattern() {
            return pattern;
        }

        /**
         * Returns the plain pattern string as defined by the user
         * 
         * @return plain pattern
         */
        public String getPlainPattern() {
            return plainPattern;
        }

        @Override
        public String toString() {
            String cleanPatern = plainPattern;
            if (cleanPatern != null) {
                // Newlines are written as "[[CR]]" because the profile stores one definition per
                // line. Type and active are always appended when set, so reading the result back
                // strips exactly those suffixes, even when the text itself ends in "|text".
                cleanPatern = cleanPatern.replace("\n", "[[CR]]");
            }
            return cleanPatern + (type != null ? "|" + type : "") + (active != null ? "|" + active : "");
        }
    }

    private static class RegexHighlightProvider extends BasicHighlightDataImpl {

        private static final Color highlightColor = new Color(192, 0, 0, 128);

        /**
         * Creates the highlights
         */
        private RegexHighlightProvider() {
            super(FILTER_NAME);
        }

        /**
         * Adds a highlight to the highlights.
         * 
         *
         * @param e         the filtered element.
         * @param pageIndex the index of the filtered page
         * @param doc1      flag indicating the filtered document
         */
        public void addHighlight(DrawableElement e, int pageIndex, boolean doc1) {
            Rectangle r = LocationUtils.getOutline(e);
            // The outline is grown by one unit on each side so the filled rectangle covers the
            // word's edges.
            HighlightData.Highlight highlight = new HighlightData.Highlight(r.x - 1, r.y - 1, r.width + 2, r.height + 2, e.getType().name(),
                    HighlightData.Highlight.Appearance.FILLED_RECTANGLE, highlightColor);
            // Highlights are kept per document and per page, and a page's list is created on first
            // use.
            List highlights = (List) (doc1 ? getFirst() : getSecond()).computeIfAbsent(pageIndex, k -> new ArrayList<>());
            highlights.add(highlight);
        }

        @Override
        public List<HighlightData.Highlight> getPageHighlights(int pageIndex, boolean file1) {
            return (List) (file1 ? getFirst() : getSecond()).get(pageIndex);
        }
    }
}
