/*
 * Maps Java's generic font family names to font names that are actually installed. A static
 * initializer chooses, for each of the three generic kinds, the first alias found among the local
 * graphics environment's font families. resolveFamily looks up a single name, and
 * replaceFontFamilies rewrites generic names that follow a font-family property in a CSS string.
 * Matching is case-insensitive throughout.
 */
package com.inet.report.html2;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

public class FontFamilies {

    private static final String fontFamilyKey = "font-family";

    /**
     * Indices 0 to 2 line up with the rows of fontAliases and with resolvedFamilies, and the extra
     * spelling at index 3 is folded onto index 0 with i % 3.
     */
    private static final String[] genericFamilies = new String[] { "sansserif", "serif", "monospaced", "sans serif" };
    private static String[][] fontAliases = new String[][] { { "Arial", "Helvetica", "sans-serif" },
                                                            { "Times New Roman", "Times", "serif" },
                                                            { "Courier New", "monospace" } };
    private static String[] resolvedFamilies = new String[3];

    static {
        // lower case the available font family names for comparison
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] availableFamilies = ge.getAvailableFontFamilyNames();
        for (int i = 0; i < availableFamilies.length; i++) {
            availableFamilies[i] = availableFamilies[i].toLowerCase();
        }

        // resolve aliases
loop:
        for (int i = 0; i < fontAliases.length; i++) {
            // Aliases are tried in row order, and the first installed one wins and jumps to the
            // next row. For example, with Helvetica installed but not Arial, the first row
            // resolves to Helvetica.
            for (int j = 0; j < fontAliases[i].length; j++) {
                String alias = fontAliases[i][j].toLowerCase();
                for (int k = 0; k < availableFamilies.length; k++) {
                    if (availableFamilies[k].equals(alias)) {
                        resolvedFamilies[i] = fontAliases[i][j];
                        continue loop;
                    }
                }
            }
            // no match found, fall back to the first alias
            resolvedFamilies[i] = fontAliases[i][0];
        }
    }

    /**
     * Resolve a generic font family to the installed font family chosen from <code>fontAliases</code>.
     *
     * @param family the input font family
     * @return the resolved font family, or null if the family is not a generic family
     */
    static String resolveFamily(String family) {
        String resolved = null;
        // family must be non-null because genericIndex lowercases it. For example, "Sans Serif"
        // gives index 0 and resolves to the name chosen for that row.
        int index = genericIndex(family);
        if (index != -1) {
            resolved = resolvedFamilies[index];
        }
        return resolved;
    }

    /**
     * Resolve the family string to one of the generic families found in
     * <code>genericFamilies</code>.
     *
     * @param family the family name
     * @return index of the family in <code>genericFamilies</code>, or -1 if not
     *         found
     */
    private static int genericIndex(String family) {
        family = family.toLowerCase();
        for (int i = 0; i < genericFamilies.length; i++) {
            if (genericFamilies[i].equals(family)) {
                // i % 3 maps 'sans serif' and 'sansserif' to the same index
                return i % 3;
            }
        }
        return -1;
    }

    /**
     * Find all the <code>font-family</code> attributes in the CSS and replaces
     * the generic family names with the resolved font families.
     *
     * @param css style code
     * @return changed style code
     */
    static String replaceFontFamilies(String css) {
        List list = findFontFamilies(css);
        if (list != null) {
            // The positions are walked backwards so that each replacement, which can change the
            // string length, leaves the earlier offsets valid.
            for (int i = list.size() - 1; i >= 0; i--) {
                Position2 pos = (Position2)list.get(i);
                int offset = pos.getOffset();
                int index = pos.getEnd();
                // getEnd() is read here as the genericFamilies index recorded by findFontFamilies.
                // index % 3 picks the resolved name, while the unfolded index gives the length of
                // the text being replaced. Example: for font-family: "SansSerif", the name starts
                // at offset 14 with index 0, so the nine characters there become "Arial" when
                // Arial is installed.
                css = css.substring(0, offset) + resolvedFamilies[index % 3]
                        + css.substring(offset + genericFamilies[index].length());
            }
        }
        return css;
    }

    /**
     * Find all <code>font-family</code> attributes in the CSS and return the
     * positions of the font family names.
     *
     * @param css style code
     * @return a list of {@link Position2} objects
     */
    private static List<Position2> findFontFamilies(String css) {
        List list = null;
        // The lowercased copy lets both the property key and the family names match regardless of
        // case, and the offsets found here are applied to the original string.
        css = css.toLowerCase();
        int pos = -1;
        int offset = 0;
        while ((pos = css.indexOf(fontFamilyKey, offset)) != -1) {
            offset = pos + fontFamilyKey.length();
            // check next non-whitespace char for ':'
            char c;
            // Only the first non-whitespace character after the key is examined. If it is not a
            // colon, the occurrence is ignored and the outer search resumes from that point.
            offset: for (; offset < css.length(); offset++) {
                c = css.charAt(offset);
                if (Character.isWhitespace(c)) {
                    continue;
                } else if (c == ':') {
                    for (++offset; offset < css.length(); offset++) {
                        c = css.charAt(offset);
                        if (Character.isWhitespace(c)) {
                            continue;
                        } else if (c == '"') {
                            // A leading double quote is stepped over so that the offset lands on
                            // the name itself.
                            offset++;
                        }
                        break;
                    }
                    // if we arrive here the current position in the css string
                    // specifies either the
                    // start of the quoted string if there was a quoting sign or
                    // the start of the name
                    indices: for (int i = 0; i < genericFamilies.length; i++) {
                        // Only the first family name after the colon is tested, so later names in
                        // a comma list are left unchanged.
                        if (css.startsWith(genericFamilies[i], offset)) {
                            if (list == null) {
                                list = new ArrayList();
                            }
                            // save position and index of current generic font family name
                            // in list
                            list.add(new Position2(offset, i));
                            // skip the current generic font family name
                            offset += genericFamilies[i % 3].length();
                            break indices;
                        }
                    }
                }
                break offset;
            }
        }
        // Returns null rather than an empty list when nothing was found, which replaceFontFamilies
        // checks for.
        return list;
    }

}
