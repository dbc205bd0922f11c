/*
 * Reorders a page's text into blocks. Each PDFText is split into words by WordBuilder, a ready
 * PdfWord is taken as it is, and the bounds of every word are stored in boundsByText. groupTexts
 * grows each block from a seed word by adding any word close to one of its members. flattenGroups
 * then sorts the blocks top to bottom and left to right and joins their words in reading order.
 * Only words end up in the returned list; other elements are not passed through.
 */
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.generator.model.text.WordBuilder;
import com.inet.pdfc.util.ElementSorter;

import inet.elements.DrawableElement;
import inet.elements.PDFText;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * PageFilter that groups individual words of a page into blocks of text.
 *
 */
public class TextGroupFilter extends AbstractPageFilter {

    /**
     * Percentage of allowed overlap, where 0.1F is 10%, etc.
     */
    private static final float TOLERANCE_FACTOR = 0.3F;

    /**
     * These select which height sets the gap tolerance in isCloseEnough; DEFAULT_HEIGHT_MODE picks
     * the second rectangle, which canJoinGroup passes as the candidate word.
     */
    private static final int MODE_FIRST_HEIGHT = 0;
    private static final int MODE_SECOND_HEIGHT = 1;
    private static final int MODE_AVERAGE_HEIGHT = 2;

    private static final int DEFAULT_HEIGHT_MODE = MODE_SECOND_HEIGHT;

    /**
     * Bounds per word, filled in filter before grouping; because the map is a field, entries from
     * earlier calls stay in it.
     */
    private Map<PdfWord, Rectangle2D> boundsByText = new HashMap<>();

    private static final Comparator<TextGroup> POSITION_ORDER = new Comparator<TextGroup>() {

        @Override
        public int compare(TextGroup o1, TextGroup o2) {
            double x1 = o1.bounds.getX();
            double y1 = o1.bounds.getY();
            double x2 = o2.bounds.getX();
            double y2 = o2.bounds.getY();
            // Groups whose tops differ by at most 0.00005 count as one row and are ordered by x.
            if (Math.abs(y1 - y2) <= 0.00005F) {
                return Double.compare(x1, x2);
            }
            return Double.compare(y1, y2);
        }
    };

    private List<DrawableElement> flattenGroups(List<PdfWord> text) {
        List<TextGroup> textGroups = groupTexts(text);
        // Blocks are sorted as whole units, so the words of one block stay together in the result.
        Collections.sort(textGroups, POSITION_ORDER);
        List<DrawableElement> newList = new ArrayList<>(text.size());
        for (TextGroup textGroup : textGroups) {
            newList.addAll(textGroup.text);
        }
        return newList;
    }

    private List<TextGroup> groupTexts(List<PdfWord> text) {
        List<TextGroup> result = new ArrayList<>();
        while (text.size() > 0) {
            TextGroup newGroup = new TextGroup();
            PdfWord first = text.get(0);
            newGroup.text.add(first);
            // Cloned because the union below writes into the group bounds and must not change the
            // stored bounds of the word.
            newGroup.bounds = (Rectangle2D)boundsByText.get(first).clone();
            // The input list is consumed; the outer loop ends once every word has been placed in a
            // block.
            text.remove(0);
            int i = 0;
            while (i < text.size()) {
                PdfWord toCheck = text.get(i);
                if (canJoinGroup(newGroup, toCheck)) {
                    newGroup.text.add(toCheck);
                    text.remove(i);
                    Rectangle2D.union(newGroup.bounds, boundsByText.get(toCheck), newGroup.bounds);
                    // the group has grown, check all remaining words again
                    i = 0;
                } else {
                    i++;
                }
            }
            // The words in a block are added in join order, so they are put into reading order
            // once the block is complete.
            Collections.sort(newGroup.text, ElementSorter.READING_ORDER);
            result.add(newGroup);
        }
        return result;
    }

    private boolean canJoinGroup(TextGroup group, PdfWord toCheck) {
        // A quick rejection against the whole block comes first; after that the word must also be
        // close to at least one member, not just to the block's box.
        if (!isCloseEnough(group.bounds, boundsByText.get(toCheck))) {
            return false;
        }
        for (PdfWord pdfText : group.text) {
            if (isCloseEnough(boundsByText.get(pdfText), boundsByText.get(toCheck))) {
                return true;
            }
        }
        return false;
    }

    private boolean isCloseEnough(Rectangle2D rect1, Rectangle2D rect2) {
        Rectangle2D rect1Bounds = rect1;
        Rectangle2D rect2Bounds = rect2;
        int relevantHeight = 0;
        switch ( DEFAULT_HEIGHT_MODE ) {
            case MODE_FIRST_HEIGHT:
                relevantHeight = (int)Math.ceil(rect1Bounds.getHeight());
                break;
            case MODE_SECOND_HEIGHT:
                relevantHeight = (int)Math.ceil(rect2Bounds.getHeight());
                break;
            case MODE_AVERAGE_HEIGHT:
                relevantHeight =
                        (int)Math.ceil((rect1Bounds.getHeight() + rect2Bounds.getHeight()) / 2.0);
                break;
        }
        // Example: a candidate height of 10 gives a tolerance of round(3.0) = 3. Two words 40 and
        // 30 wide on one line with a gap of 2 span 72, which is within 73, so they join; with a
        // gap of 5 they span 75 and do not.
        int tolerance = Math.round(relevantHeight*TOLERANCE_FACTOR);
        Rectangle2D bothBounds = rect1Bounds.createUnion(rect2Bounds);
        // The union exceeds the summed sizes by exactly the gap between the rectangles, so in each
        // axis a gap up to the tolerance is allowed, and so is any overlap.
        return bothBounds.getHeight() <= rect1Bounds.getHeight()+rect2Bounds.getHeight()+tolerance &&
                bothBounds.getWidth() <= rect1Bounds.getWidth()+rect2Bounds.getWidth()+tolerance;
    }

    private static class TextGroup {

        private Rectangle2D bounds;

        private List<PdfWord> text = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (PdfWord pdfText : text) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(pdfText.getLabel());
            }
            return sb.toString();
        }
    }

    @Override
    public List<DrawableElement> filter(int pageIndex, List<DrawableElement> elements, boolean odd, List<DiffGroupImpl> ignoredDiffs) {
        List<PdfWord> text = new ArrayList<>(elements.size());
        for (DrawableElement element : elements) {
            if (element instanceof PdfWord) {
                text.add((PdfWord)element);
                boundsByText.put((PdfWord)element, element.getBounds());
            } else if (element instanceof PDFText) {
                PDFText pdfText = (PDFText)element;
                // Words taken from a PDFText get their bounds from getRectangle, while ready
                // PdfWords use getBounds.
                LinkedList<PdfWord> words = WordBuilder.extractWords(pdfText, WordBuilder.createStyle(pdfText));
                if (words != null) {
                    text.addAll(words);
                    for (PdfWord pdfWord : words) {
                        boundsByText.put(pdfWord, pdfWord.getRectangle());
                    }
                }
            }
        }
        return flattenGroups(text);
    }
}
