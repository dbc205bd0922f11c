package com.inet.pdfc.plugin.docxparser.document.utilities;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilities, that handle Css data
 */
public class CssUtils {

    /**
     * Transform the styling strings, described in a list into a map.
     *
     * @param styleList The string list, describing the style properties and values
     * @param spaceChar the char, separating properties from values
     * @return A map, containing the property values and the corresponding properties
     */
    public static Map<String, String> parseStyleMap(String[] styleList, char spaceChar) {
        // Each entry is split at the first spaceChar only. Entries without it are skipped, keys
        // and values are not trimmed, and a later duplicate key replaces the earlier one.
        Map<String, String> mapStyle = new HashMap<>();

        for (String style : styleList) {
            int dividerIndex = style.indexOf(spaceChar);
            if (dividerIndex > -1) {
                String key = style.substring(0, dividerIndex);
                // The "mso-" prefix is dropped, so "mso-foo" and "foo" share a key and the later
                // entry wins.
                if (key.startsWith("mso-")) {
                    key = key.substring(4);
                }
                String value = style.substring(dividerIndex + 1);
                mapStyle.put(key, value);
            }
        }

        return mapStyle;
    }

    /**
     * Converts the value from points or inches into twips
     *
     * @param value The value, which describes the height or width
     * @return the value in twips as float
     */
    public static float parseTwips(String value) {
        // Null or empty input gives 0. A number without "pt" or "in" is taken as twips already,
        // and unparsable text is logged and gives 0.
        float lengthInTwips = 0;
        if (value != null && !value.isEmpty()) {
            // Value in points
            if (value.endsWith("pt")) {
                lengthInTwips = parsePoints(value);
            } else if (value.endsWith("in")) {
                lengthInTwips = parseInches(value);
            } else {
                try {
                    lengthInTwips = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    DocXParserPlugin.LOGGER.error(e);
                }
            }
        }

        return lengthInTwips;
    }

    /**
     * Converts inches into twips. This method is recursive.
     *
     * @param value the number as string, given in inches
     * @return The value in twips as float
     */
    private static float parseInches(String value) {
        try {
            String[] splitList = value.split(";");
            // Only the part before the first ';' is examined. A value made only of ';' splits into
            // no parts and gives 0.
            if (splitList.length == 0) {
                return 0;
            }
            // Accepts an optional sign and decimal digits such as "-1.5" or ".5", but not "1." or
            // exponents.
            if (splitList[0].matches("[+-]?([0-9]*[.])?[0-9]+")) {
                return Float.parseFloat(value) * 1440;
            } else if (splitList[0].endsWith("in")) {
                // Strips the unit and recurses once, e.g. "1.5in" becomes "1.5", giving 1.5 * 1440
                // = 2160 twips.
                return parseInches(splitList[0].substring(0, splitList[0].length() - 2));
            } else {
                DocXParserPlugin.LOGGER.error("Floating point couldn't be cast. The value is " + value);
            }
        } catch (NumberFormatException e) {
            DocXParserPlugin.LOGGER.error(e);
        }

        return 0;
    }

    /**
     * Converts points into twips. This method is recursive.
     *
     * @param value the number as string, given in points
     * @return The value in twips as float
     */
    private static float parsePoints(String value) {
        try {
            String[] splitList = value.split(";");
            if (splitList.length == 0) {
                return 0;
            }
            if (splitList[0].matches("[+-]?([0-9]*[.])?[0-9]+")) {
                return Float.parseFloat(value) * 20;
            } else if (splitList[0].endsWith("pt")) {
                // Strips the unit and recurses once, e.g. "12pt" becomes "12", giving 12 * 20 =
                // 240 twips.
                return parsePoints(splitList[0].substring(0, splitList[0].length() - 2));
            } else {
                DocXParserPlugin.LOGGER.error("Floating point couldn't be cast. The value is " + value);
            }
        } catch (NumberFormatException e) {
            DocXParserPlugin.LOGGER.error(e);
        }

        return 0;
    }

}
