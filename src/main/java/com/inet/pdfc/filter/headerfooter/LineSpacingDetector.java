package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Detects regions of text lines that follow each other in the typical line distance of their font.
 */
public class LineSpacingDetector {

    /**
     * Line heights per font persist across all pages analyzed by this instance.
     */
    private Map<FontKey, Double> lineHeights = new HashMap<>();

    /**
     * Create a list of regions whose lines follow each other in the detected line distance.
     * 
     * @param elements The current pages elements that should be tested
     * @return A list of the found regions.
     */
    public @Nonnull List<Rectangle2D> findRepeatedRegions(@Nonnull List<DrawableElement> elements) {
        List<Rectangle2D> result = new ArrayList<Rectangle2D>();
        // for each font check if an equal line distance is present.
        Map<FontKey, List<WordElement>> fontGroups = new HashMap<FontKey, List<WordElement>>();
        groupByFont(elements, fontGroups);
        for (Map.Entry<FontKey, List<WordElement>> fontGroup : fontGroups.entrySet()) {
            List<WordLine> allLines = buildWordLines(fontGroup.getValue());
            double currentHeight = estimateLineHeight(allLines);
            if (currentHeight > 0) {
                Double previous = lineHeights.get(fontGroup.getKey());
                if (previous != null) {
                    // A height differing by more than 0.05 replaces the stored one. Otherwise both
                    // are averaged, e.g. 12.0 and 12.04 give 12.02.
                    if (Math.abs(previous - currentHeight) > 0.05) {
                        if (PDFCCore.LOGGER_COMPARE.isDebug()) {
                            PDFCCore.LOGGER_COMPARE.debug("Inconsistent line height detected for font '" + fontGroup.getKey().fontName + "': " + previous + " -> " + currentHeight);
                        }
                    } else {
                        currentHeight = (previous + currentHeight) / 2;
                    }
                }
                lineHeights.put(fontGroup.getKey(), currentHeight);
            } 
            // A font with no estimate on this page still uses the height stored from earlier
            // pages.
            Double lineHeight = lineHeights.get(fontGroup.getKey());
            if (lineHeight == null) {
                continue;
            }
            if (allLines.size() > 2) {
                LinkedList<WordLine> lines = new LinkedList<WordLine>(allLines);
                
                // Each pass takes the first remaining line as the start of a region and removes
                // it.
                while (lines.size() > 2) {
                    ListIterator<WordLine> testIter = lines.listIterator();
                    
                    WordLine firstLine = testIter.next();
                    testIter.remove();
                    Rectangle2D firstBounds = firstLine.getBounds().getBounds2D();
                    // yStart stays fixed, so gap is counted in line heights from the first line.
                    // For example, height 12 and bottoms 112, 124 and 136 after 100 give gaps 1, 2
                    // and 3.
                    double yStart = firstBounds.getMaxY();
                    int maxLength = 0;
                    for (;;) {
                        if (testIter.nextIndex() == lines.size()) {
                            // no further line left
                            break;
                        }
                        if (!testIter.hasNext()) {
                            break;
                        }
                        WordLine nextLine = testIter.next();
                        Rectangle2D nextBounds = nextLine.getBounds();
                        double gap = (nextBounds.getMaxY() - yStart) / lineHeight;
                        // test if the line fits to the space
                        if (gap > maxLength + 1 + 0.05) {
                            if (maxLength >= 2) {
                                // 3 equal spaces to mark the area as repeatable
                                result.add(firstBounds);
                            }
                            break;
                        }
                        // Only near-whole gaps within 0.05 join and leave the list, so 1.97 joins
                        // as 2. Other lines stay for later passes.
                        if (Math.abs(gap - (int) Math.round(gap)) < 0.05) { // matches the space gab
                            maxLength = (int) Math.max (maxLength, Math.round(gap));
                            Rectangle2D.union(firstBounds, nextBounds, firstBounds);
                            testIter.remove();
                        }
                    }
                    // maxLength 2 or more means at least two line heights after the first line are
                    // filled.
                    if (maxLength >= 2) {
                        // 3 equal spaces to mark the area as repeatable
                        result.add(firstBounds);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Find all font keys and add all elements to its group.
     * @param elements The current pages elements that should be tested
     * @param fontGroups The keys to elements map to extend.
     */
    private void groupByFont(@Nonnull List<DrawableElement> elements, Map<FontKey, List<WordElement>> fontGroups) {
        // Words inside structure elements are collected recursively.
        for (PagedElement pagedElements : elements) {
            if (pagedElements instanceof StructureElement) {
                groupByFont(((StructureElement)pagedElements).getChildren(), fontGroups);
            }
            if (pagedElements instanceof WordElement) {
                WordElement wordElement = (WordElement) pagedElements;
                FontKey key = new FontKey(wordElement.getStyle());
                List<WordElement> group = fontGroups.get(key);
                if (group == null) {
                    group = new ArrayList<WordElement>();
                    fontGroups.put(key, group);
                }
                group.add(wordElement);
            }
        }
    }

    /**
     * Collects the vertical distances between following, horizontally overlapping lines and returns the most frequent one.
     * @param allLines The lines of one font.
     * @return negative if no consistent word line space is present.
     */
    private double estimateLineHeight(@Nonnull List<WordLine> allLines) {
        List<Double> differences = new ArrayList<Double>();
        List<WordLine> allLinesCheck = new LinkedList<>(allLines);
        
        while (!allLinesCheck.isEmpty()) {
            WordLine previous = null;
            linesIter:
            for (Iterator<WordLine> iter = allLinesCheck.iterator(); iter.hasNext();) {
                WordLine nextLineLoop = iter.next();
                if (previous != null) {
                    // A line six text heights or more below the previous one ends the chain.
                    if (!previous.isWithinLineGap(nextLineLoop)) {
                        break linesIter;
                    }
                    // Lines that do not overlap horizontally are skipped but kept for a later
                    // pass. previous stays unchanged.
                    if (!previous.overlapsHorizontally(nextLineLoop)) {
                        continue;
                    }
                    // Differences are taken between line tops, and only positive ones are
                    // recorded.
                    double diff = nextLineLoop.getBounds().getY() - previous.getBounds().getY();
                    if (diff > 0) { 
                        differences.add(diff);
                    }
                    iter.remove();
                     
                } else {
                    iter.remove();
                }
                previous = nextLineLoop;
            }
        }
        
        // Fewer than three differences give no estimate.
        if (differences.size() < 3) {
            return -1;
        }
        
        List<Sample<Double>> sampleList = new RattleSort<Double>(p -> p).sort(differences, 1);
        // This sorts groups by count, largest first. The winning group needs at least three
        // members.
        Collections.sort(sampleList, (g1,g2) -> g2.getCount() - g1.getCount());
        Sample<Double> mostFrequent = sampleList.get(0);
        return mostFrequent.getCount() >= 3 ? mostFrequent.doubleValue() : -1;
    }

    /**
     * Join word from same line.
     * @param words All word that have the same style.
     * @return All joined words as lines.
     */
    private @Nonnull List<WordLine> buildWordLines(@Nonnull List<WordElement> words) {
        // This sorts the caller's list in place.
        Collections.sort(words, ElementSorter.YX_COMPARATOR);
        WordLine currentLine = null;
        List<WordLine> result = new ArrayList<>();
        for (WordElement word : words) {
            if (currentLine == null) {
                currentLine = new WordLine(word);
                result.add(currentLine);
            } else {
                if (currentLine.canJoinWord(word)) {
                    currentLine.addWord(word);
                } else {
                    currentLine = new WordLine(word);
                    result.add(currentLine);
                }
            }
        }
        return result;
    }

    /**
     * Key to identify words with the same style.
     */
    private static class FontKey {

        private String fontName;
        private float fontSize;
        private boolean scripted;
        
        public FontKey(TextStyle style) {
            this.fontName = style.getFont().getFontName();
            this.fontSize = style.getFontSize();
            // Subscript and superscript share one key.
            this.scripted = style.isSubscript() || style.isSuperscript();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FontKey) {
                FontKey other = (FontKey)obj;
                // Font sizes within 0.01 count as equal.
                return scripted == other.scripted && Math.abs(fontSize - other.fontSize) < 0.01 && fontName.equals(other.fontName);
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return fontName.hashCode() + (scripted ? 1 : 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return fontName + ", " + fontSize + "pt" + (scripted ? " sub/super" : "");
        }
        
        
    }
    
    /**
     * A list of word that should follow each other.
     */
    private static class WordLine {
        
        
        private List<WordElement> words = new ArrayList<>();
        private TextStyle style = null;
        private Rectangle2D bounds = null;
        
        public WordLine(WordElement word) {
            words.add(word);
            this.style = word.getStyle();
        }

        public void addWord(WordElement word) {
            words.add(word);
            bounds = null;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return words.stream().map(PagedElement::getLabel).collect(Collectors.joining(", "));
        }

        public Rectangle2D getBounds() {
            if (bounds == null) {
                bounds = LocationUtils.getJoinedBounds(words);
            }
            return bounds;
        }

        public boolean canJoinWord(WordElement other) {
            WordElement lastWord = words.get(words.size() - 1);
            // Words join when the gap is within three scaled whitespace widths of the line's first
            // style.
            double widthScaled = style.getWsWidthScaled() * 3.0;
            return TextModuleUtils.canJoinOnOneWord(widthScaled, lastWord.getEndPoint(), other.getStartPoint());
        }

        public boolean overlapsHorizontally(WordLine other) {
            Rectangle2D current = getBounds();
            Rectangle2D next = other.getBounds();
            double min = current.getMinX();
            double max = current.getMaxX();
            double min2 = next.getMinX();
            double max2 = next.getMaxX();
            // Lines that only touch at an edge do not overlap.
            return max2 > min && min2 < max;
        }
        
        /**
         * Check that the next line starts less than six text heights below this line.
         * @param other The following line.
         * @return False if the other line is too far below this line.
         */
        public boolean isWithinLineGap(WordLine other) {
            Rectangle2D bounds2D = getBounds();
            Rectangle2D bounds2D2 = other.getBounds();
            // For example, text height 10 allows the other line's top to be less than 60 below
            // this line's top.
            return bounds2D2.getY() < bounds2D.getY() + style.getTextHeight() * 6.0;
        }
    }
    
}
