package com.inet.pdfc.generator.filter.unicode;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.filter.AbstractPageFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter that replaces confusable characters of words with the entries of a confusables table.
 *
 */
public class ConfusableFilter extends AbstractPageFilter {
    /**
     * Highlights collect for the whole life of this filter instance, across all pages and both
     * files; nothing here ever clears them.
     */
    private ConfusableHighlights highlights = new ConfusableHighlights();

    /**
     * Loaded once when the class is initialised. If the resource is absent, the null stream makes
     * the InputStreamReader constructor throw, and class initialisation fails.
     */
    private static final Map<Integer, char[]> confusables =
            loadConfusables(ConfusableFilter.class.getResourceAsStream("confusables.txt"));

    /**
     * Creates a new instance of {@link ConfusableFilter}.
     *
     * @param configuration the configuration for this filter
     */
    public ConfusableFilter(IConfiguration configuration) {
    }

    /**
     * Changes matching words in place and returns the same list it was given. Elements that are
     * not PdfWord pass through untouched.
     */
    @Override
    public List<DrawableElement> filter(int pageindex, List<DrawableElement> elements, boolean first,
            List<DiffGroupImpl> groups) {
        for (DrawableElement element : elements) {
            if (element instanceof PdfWord) {
                PdfWord word = (PdfWord)element;
                String old = word.getText();
                String newtext = normalizeConfusables(old);
                // Comparing references is enough here, because normalizeConfusables returns the
                // very same String instance when it replaced nothing.
                if (newtext != old) {
                    word.setText(newtext, true);
                    // The highlight records the replaced text, and is filed by page index and by
                    // which file is being filtered.
                    highlights.addHighlight(word, newtext, pageindex, first);
                }
            }
        }
        return elements;
    }

    /**
     * Get the highlights.
     *
     * @return the ConfusableHighlights
     */
    public ConfusableHighlights getHighlights() {
        return highlights;
    }

    /**
     * Normalizes characters that are confused with each other.
     *
     * @param string string to normalize
     * @return given string with normalized confusable characters
     */
    public static String normalizeConfusables(String string) {
        /* The lookup in the confusables table is done on the NFD decomposed form */
        String decomposed =
                Normalizer.isNormalized(string, Normalizer.Form.NFD) ? string : Normalizer.normalize(string,
                                                                                                     Normalizer.Form.NFD);

        // Scans for the first character that has a table entry. Until one is found nothing is
        // allocated, and the original string is returned.
        for (int i = 0; i < decomposed.length(); i++) {
            Integer codePoint = decomposed.codePointAt(i);
            char[] confused = confusables.get(codePoint);
            if (confused != null) {
                // The prefix is taken from the decomposed form, so any string that gets a
                // replacement comes back in NFD.
                StringBuilder normalized = i > 0 ? new StringBuilder(decomposed.substring(0, i)) : new StringBuilder();
                normalized.append(confused);
                // Step past the character just replaced. The inner loop finishes the string, and
                // the method returns without going back to the outer loop.
                i += Character.charCount(codePoint);
                for (; i < decomposed.length(); i += Character.charCount(codePoint)) {
                    codePoint = decomposed.codePointAt(i);
                    confused = confusables.get(codePoint);
                    if (confused != null) {
                        normalized.append(confused);
                    } else {
                        normalized.appendCodePoint(codePoint);
                    }
                }
                return normalized.toString();
            }
        }

        // Returns the input itself, not the decomposed copy. A string that differs only in its
        // decomposition is treated as unchanged.
        return string;
    }

    /**
     * Load confusables table.
     *
     * @param confusabletxt input stream holding contents of confusables.txt
     * @return confusables table
     */
    private static Map<Integer, char[]> loadConfusables(InputStream confusabletxt) {
        BufferedReader in = new BufferedReader(new InputStreamReader(confusabletxt));
        String line = null;
        Map<Integer, char[]> confusables = new HashMap<Integer, char[]>();

        try {
            while ((line = in.readLine()) != null) {
                // skip comments and empty lines
                if (line.startsWith("#") || line.length() == 0) {
                    continue;
                }

                // skip lines that are comments or empty after trimming whitespace
                line = line.trim();
                if (line.startsWith("#") || line.length() == 0) {
                    continue;
                }

                // A line like "AB12 ; 0041 0042 ; X" splits into three fields. Only the first two
                // are used: key 0xAB12 maps to the chars {0x41, 0x42}.
                String[] components = line.split("\\s*;\\s*");
                // Lines without a semicolon-separated target are skipped.
                if (components.length < 2) {
                    continue;
                }

                String skeleton = components[0];
                String[] targets = components[1].split("\\s+");

                try {
                    // Each key keeps its full code point, while a char cast keeps each target
                    // value within 0 to 0xFFFF.
                    Integer key = new Integer(Integer.parseInt(skeleton, 16));
                    char[] value = new char[targets.length];
                    for (int i = 0; i < targets.length; i++) {
                        value[i] = (char)Integer.parseInt(targets[i], 16);
                    }
                    // A key that appears again replaces the earlier entry.
                    confusables.put(key, value);
                    // even on failure, try to continue with the next line
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException ex) {
            // An I/O error ends reading; the table keeps whatever entries were loaded up to that
            // point.
            ex.printStackTrace();
        }

        return confusables;
    }

    @Override
    public HighlightData getHighlightData() {
        return getHighlights();
    }

    /**
     * Data about normalized words that are marked as highlighted.
     */
    private static class ConfusableHighlights implements HighlightData {
        private Map<Integer, List<Highlight>> primaryHighlights = new HashMap<Integer, List<Highlight>>();
        private Map<Integer, List<Highlight>> secondaryHighlights = new HashMap<Integer, List<Highlight>>();
        /**
         * Dark blue with alpha 64 of 255, so the highlight is semi-transparent.
         */
        private static final Color highlightColor = new Color(0, 0, 128, 64);

        /**
         * Add a highlight for a PdfWord.
         *
         * @param word the pdf word
         * @param normalized the normalization
         * @param pagenumber the pagenumber of the pdf word on which the normalization takes palce
         * @param first true if normalization was applied to original pdf
         */
        public void addHighlight(PdfWord word, String normalized, int pagenumber, boolean first) {
            Rectangle bounds = RectangleUtils.getDrawBounds(word);
            // The rectangle is grown by one pixel on every side. Bounds x=10, w=20 become x=9,
            // w=22.
            Highlight highlight = new Highlight(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2,
                                                normalized, Highlight.Appearance.RECTANGLE, highlightColor);

            // first selects the primary map, which getPageHighlights returns for fileA true.
            Map<Integer, List<Highlight>> pages = first ? primaryHighlights : secondaryHighlights;
            Integer key = Integer.valueOf(pagenumber);
            List<Highlight> highlights = pages.get(key);
            if (highlights == null) {
                highlights = new ArrayList<Highlight>();
                pages.put(key, highlights);
            }

            highlights.add(highlight);
        }

        @Override
        public List<Highlight> getPageHighlights(int pagenumber, boolean fileA) {
            // Returns null, not an empty list, for a page with no highlights.
            return fileA ? primaryHighlights.get(Integer.valueOf(pagenumber)) : secondaryHighlights.get(Integer.valueOf(pagenumber));
        }

        @Override
        public FilterType getTypeKey() {
            return FilterType.UNICODENORMALIZE;
        }
    }
}
