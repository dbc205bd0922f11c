/*
 * Holds the short prefix for each family of generated CSS class names and turns an index into a
 * name by plain concatenation.
 */
package com.inet.report.w.e.style;

/**
 * Prefixes of the generated CSS class names.
 */
public enum StylePrefix
{
    ADORNMENT_STYLE_PREFIX("as"),
    CELL_ADORNMENT_STYLE_PREFIX("cas"),
    POSITION_STYLE_PREFIX_NEW("po"),
    ELEM_SIZE_STYLE_PREFIX("sz"),
    PARAGRAPH_STYLE_PREFIX("pp"),
    FONT_CONTEXT_STYLE_PREFIX("fc"),
    MAIN_SECTION_STYLE_PREFIX("sec"),
    HEIGHT_STYLE_PREFIX("hs"),
    GLYPH_PROP_PREFIX("bl");

    private final String prefix;

    private StylePrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String indexedName(int index)
    {
        // For example HEIGHT_STYLE_PREFIX.indexedName(12) gives "hs12".
        return prefix+index;
    }
}
