/*
 * Holds the subset writer, id and glyph count of one embedded font. The writer and id are final,
 * while the glyph count is public and not final, so it may change after construction.
 */
package com.inet.report.font;

import com.inet.report.config.font2.TrueTypeSubsetWriter;

/**
 * A font embedded in the rendered report: the writer of its data, its id and the number of glyphs it was
 * written with.
 */
public class EmbeddedFontDefinition {

    /**
     * The writer of the font data.
     */
    public final TrueTypeSubsetWriter writer;

    /**
     * The id of the font, starting at 1.
     */
    public final int id;

    /**
     * The number of glyphs of the written data.
     */
    public int glyphCount;

    /**
     * @param writer the writer of the font data
     * @param id the id of the font
     * @param glyphCount the number of glyphs
     */
    public EmbeddedFontDefinition( TrueTypeSubsetWriter writer, int id, int glyphCount ) {
        this.writer = writer;
        this.id = id;
        this.glyphCount = glyphCount;
    }
}
