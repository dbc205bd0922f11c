package com.inet.pdfc.filter.texttransform;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This filter transforms all text before comparison. The configured transformation operations run in the order
 * of {@link TransformOperation}.
 */
@InternalApi
public class TextTransformFilter extends SortFilterBase {

    /**
     * The filter ID.
     */
    public static final String FILTER_NAME = "TEXTTRANSFORM";

    /** Mapping from an operation to it's implementation */
    private static final Map<TransformOperation, Transform> TRANSFORMS;

    static {
        // HashMap order does not matter here; the run order comes from the operations list. Every
        // TransformOperation constant needs an entry, or the lookup in sortOrFilterPage returns
        // null and the transform call throws a NullPointerException.
        TRANSFORMS = new HashMap<>();
        TRANSFORMS.put(TransformOperation.REPLACE_CONFUSABLES, TextTransformFilter::getReplacedString);
        TRANSFORMS.put(TransformOperation.REPLACE_IDENTICAL, TextTransformFilter::getDecomposedString);
    }

    /**
     * One highlight collector per filter instance, so markers from every page and from both
     * documents gather here.
     */
    private FilterHighlights highlights = new FilterHighlights();

    /**
     * The confusables translation map it is generated on runtime
     */
    public static final Map<Integer, char[]> REPLACE_MAP;

    static {
        // Loaded once, at class initialization, and shared by all instances.
        REPLACE_MAP = loadReplaceMap(TextTransformFilter.class.getResourceAsStream("confusables/confusables.txt"));
    }

    private List<TransformOperation> operations = new ArrayList<>();

    /**
     * Creates a new instance -- called by the server.
     */
    public TextTransformFilter() {
        super(FILTER_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ISortFilter setProfile(IProfile profile) {
        List<TransformOperation> selectedOperations = EnumParser.getConfiguredValues(profile, TextTransformPlugin.TRANSFORM_OPERATIONS, TransformOperation.class);

        // Cleared first so that calling setProfile again replaces the previous selection instead
        // of adding to it.
        this.operations.clear();
        // keep same order like in enum
        for (TransformOperation option : TransformOperation.values()) {
            if (selectedOperations.contains(option)) {
                this.operations.add(option);
            }
        }
        return this;
    }

    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> elements, boolean compareSourceOrTarget, List<CompareDiffGroup> diffGroups) {
        // With no operations selected the page is passed through unchanged and no markers are
        // added.
        if (operations.size() == 0) {
            return elements;
        }
        for (DrawableElement e : elements) {
            if (e instanceof WordElement) {
                WordElement word = (WordElement)e;

                String compareWord = word.getCompareWord();
                String newCompareWord = compareWord;
                for (TransformOperation operation : operations) {
                    // Each step works on the result of the one before. Enum order means NFKD
                    // decomposition runs before the confusables replacement.
                    newCompareWord = TRANSFORMS.get(operation).transform(newCompareWord);
                }
                // Only replace the word if it was changed
                if (!compareWord.equals(newCompareWord)) {
                    word.setWord(newCompareWord, true);
                    highlights.addMarker(word, newCompareWord, pageNr, compareSourceOrTarget);
                }
            } else if (e instanceof StructureElement) {
                // Words inside structure elements are changed in place, so the returned list can
                // be ignored.
                sortOrFilterPage(pageNr, ((StructureElement)e).getChildren(), compareSourceOrTarget, diffGroups);
            }
        }
        // The list keeps the same elements; only word contents were changed.
        return elements;
    }

    @Override
    public FilterHighlights getHighlightProvider() {
        return highlights;
    }

    /**
     * This method is used to convert the given String into an equivalent string that is normalized to a canonical form. <br>
     * The algorithm uses the normalization NFKD, which decomposes combined character, so that lookalike characters that are expressed by an combination of other characters will be identical after it.<br>
     * Spaces are removed from the result.
     * 
     * It will also remove Unicode format characters like zero width characters.
     * 
     * @param input String that should be decomposed.
     * @return {@link String} in the decomposed form.
     */
    public static String getDecomposedString(String input) {
        String decomposed = Normalizer.normalize(removeFormatChars(input), Normalizer.Form.NFKD);
        // The check avoids building a new string when there is no space. NFKD maps a no-break
        // space (U+00A0) to U+0020, so it is removed here as well.
        if (decomposed.indexOf(' ') >= 0) {
            decomposed = decomposed.replace(" ", "");
        }
        return decomposed;
    }

    /**
     * This method is used to replace confusable characters of the given String. The input is decomposed with NFD first.<br>
     * The algorithm uses a replacement list generated from a list of characters that are confusable.
     * <b>Attention:</b> This is a lossy process and changes the content of the String.<br>
     * If no character is replaced, the input without format characters is returned.
     * 
     * It will also remove Unicode format characters like zero width characters.
     * 
     * @param input String that should have the confusable characters replaced
     * @return {@link String} that has all confusable characters replaced.
     */
    public static String getReplacedString(String input) {
        input = removeFormatChars(input);
        // Skips the copy when the text is already in NFD.
        String inputNfcd = Normalizer.isNormalized(input, Normalizer.Form.NFD) ? input : Normalizer.normalize(input, Normalizer.Form.NFD);

        for (int i = 0; i < inputNfcd.length(); i++) {
            Integer chr = inputNfcd.codePointAt(i);
            char[] translated = REPLACE_MAP.get(chr);
            if (translated != null) {
                // Nothing before index i was in the map, so that prefix is copied unchanged.
                StringBuilder strB = i > 0 ? new StringBuilder(inputNfcd.substring(0, i)) : new StringBuilder();
                strB.append(translated);
                for (i += Character.charCount(chr); i < inputNfcd.length(); i++) {
                    chr = inputNfcd.codePointAt(i);
                    translated = REPLACE_MAP.get(chr);

                    if (translated != null) {
                        strB.append(translated);
                    } else {
                        strB.appendCodePoint(chr);
                    }
                    // skip the low surrogate of a supplementary character
                    i += Character.charCount(chr) - 1;
                }
                return strB.toString();
            }
        }
        // No replacement happened. The result has format characters removed but is not
        // NFD-decomposed.
        return input;
    }

    /**
     * remove all invisible characters of the type UNICODE Formatted.
     */
    private static String removeFormatChars(String in) {
        int pos = -1;
        for (int i = 0; i < in.length(); i++) {
            // UNICODE Formatted
            if (Character.getType(in.charAt(i)) == 16) {
                pos = i;
                break;
            }
        }
        if (pos < 0) {
            // not modified
            return in;
        }
        StringBuilder sb = new StringBuilder(in.length() - 1);
        if (pos > 0) {
            sb.append(in, 0, pos);
        }

        for (int i = pos + 1; i < in.length(); i++) {
            char ch = in.charAt(i);
            // UNICODE Formatted
            if (Character.getType(ch) != 16) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Generate the replacement map by reading the confusables text file and removing comments and empty lines.
     * 
     * @param inStream file with the Confusables
     * @return Map where the key is the code point to be replaced and the value is the characters needed for the replacement.
     */
    private static Map<Integer, char[]> loadReplaceMap(InputStream inStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String line = null;
        Map<Integer, char[]> replacements = new HashMap<>();
        try {
            while ((line = reader.readLine()) != null) {
                // This first check runs before trimming. The second check also catches indented
                // comments and lines that hold only whitespace.
                if (line.startsWith("#") || line.length() == 0) {
                    continue;
                }
                line = line.trim();

                if (line.startsWith("#") || line.length() == 0) {
                    continue;
                }

                // Every Line is Seperated by a ; first entry is the confusable character
                // the other are the letters that represent the same character
                String[] lineSplit = line.split("\\s*;\\s*");

                // Lines without a replacement field are skipped.
                if (lineSplit.length < 2) {
                    continue;
                }

                // First entry is the hexadecimal code point of the confusable character
                String confChar = lineSplit[0];
                // The replacement is a list of hexadecimal values separated by whitespace, one
                // char each.
                String[] decodedWord = lineSplit[1].split("\\s+");

                try {
                    // Keys are full code points, including supplementary ones.
                    Integer charPoint = Integer.parseInt(confChar, 16);
                    char[] temp = new char[decodedWord.length];
                    // translate all codePoints of the word to char from hex
                    for (int i = 0; i < decodedWord.length; i++) {
                        temp[i] = (char)Integer.parseInt(decodedWord[i], 16);
                    }

                    replacements.put(charPoint, temp);
                } catch (NumberFormatException e) {
                    // A malformed line is logged and skipped; the other lines still load.
                    PDFCCore.LOGGER_CORE.warn(e);
                }
            }
        } catch (IOException e) {
            // On a read error the entries read so far are kept.
            PDFCCore.LOGGER_CORE.error(e);
        }
        return replacements;
    }

    /**
     * Interface to implement a transform method.
     */
    private interface Transform extends Serializable {
        String transform(String in);
    }

    /**
     * A highlight provider with a helper method to visualize single characters.
     */
    @JsonData
    private static class FilterHighlights extends BasicHighlightDataImpl {

        /**
         * The color to use when drawing a rectangle around the character.
         */
        private static final Color OUTLINE = new Color(0, 0, 128, 64);

        /**
         * Creates a new instance.
         */
        public FilterHighlights() {
            super(FILTER_NAME);
        }

        /**
         * Add a marker for the specified element.
         * 
         * @param el The word element.
         * @param replace The new content
         * @param page The page to highlight.
         * @param left true to use {@link #getFirst()}, false for {@link #getSecond()}.
         */
        public void addMarker(WordElement el, String replace, int page, boolean left) {
            Rectangle outline = LocationUtils.getOutline(el);
            // The box grows by 1 pixel on each side. An outline of 10x12 at (5,5) becomes 12x14 at
            // (4,4).
            HighlightData.Highlight h = new HighlightData.Highlight(outline.x - 1, outline.y - 1, outline.width + 2, outline.height + 2, replace, HighlightData.Highlight.Appearance.RECTANGLE, OUTLINE);
            Map<Integer, List<HighlightData.Highlight>> map = left ? getFirst() : getSecond();
            List<HighlightData.Highlight> list = map.get(page);
            // The list for a page is created the first time that page gets a marker.
            if (list == null) {
                list = new ArrayList<>();
                map.put(page, list);
            }
            list.add(h);
        }
    }

}
