/*
 * Splits a text chunk into runs that share one font and passes each run to an ElementSink together
 * with its start position. The per-character fonts come from two sources. One is the fallback map
 * of the main font's subset writer, resolved through the current FontResolver with this writer's
 * FontStore and font map. The other is the font returned by findEudcFont, which overrides the
 * first. Runs are written in order, each starting where the previous one ended along the direction
 * set by setRotation, and without any per-character font the chunk reaches the sink unchanged.
 */
package com.inet.report.graphics;

import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.DefaultFont;
import com.inet.report.font.FontKey;
import com.inet.report.font.FontStore;
import com.inet.report.font.TextChunk;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font2.FontResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Splits text chunks into segments with fallback fonts.
 */
public class FallbackTextWriter {

    /** The rotation of the text in degrees. */
    private int rotation;

    /** The fontProvider. */
    private FontStore fontProvider;

    /** The font map used for this layout. */
    private Map fontMap;

    /**
     * When false, writeText always passes the chunk to the sink unchanged and never looks up any
     * font.
     */
    private final boolean fontFallback;

    /**
     * Create a new FallbackTextWriter.
     * 
     * @param fontFallback
     *            true if fallback fonts should be used.
     * @param fontProvider
     *            the FontStore for the fallback fonts.
     * @param fontMap
     *            the font map for this layout
     */
    public FallbackTextWriter(boolean fontFallback, FontStore fontProvider, Map fontMap) {
        // The store and map are only passed on to the FontResolver lookups in writeText.
        this.fontFallback = fontFallback;
        this.fontProvider = fontProvider;
        this.fontMap = fontMap;
    }

    /**
     * Set the rotation in degrees: 0, 90, 180 or 270.
     * 
     * @param rotation
     *            the new rotation
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Passes the given chunk to the sink, split into segments with fallback fonts if font fallback is enabled.
     * 
     * @param chunk
     *            the chunk to insert
     * @param x
     *            the x base line coordinate
     * @param y
     *            the y base line coordinate
     * @param last
     *            the value passed on to the sink
     * @param sink
     *            the receiver of the segments
     */
    public void writeText(@Nonnull TextChunk chunk, int x, int y,int last, ElementSink sink) {
        if (!fontFallback) {
            sink.accept(chunk, x, y, last);
            return;
        }
        // The size and style of mainKey are reused for every segment in writeSegment.
        FontKey mainKey = chunk.getFontKey();
        BaseFont2 mainFont = chunk.getFontMetrics();

        // Stays null when no character needs another font, which selects the unchanged-chunk
        // branch at the end.
        Map<Character, BaseFont2> fonts = null;

        String text = chunk.getText();
        // add the fallback fonts of the main font
        FontResolver resover = FontContextProvider.getProvider().getContext();
        // Fallback fonts from the metrics are used only for a cacheable DefaultFont. Any other
        // main font gets only the additional font found below.
        if (mainFont instanceof DefaultFont && ((DefaultFont) mainFont).isCacheable()) {
            // The result of getSubsetWriter is only used through the cast to TrueTypeSubsetWriter,
            // whose fallback map is read.
            Object fontMetrics = ((DefaultFont) mainFont).getSubsetWriter();
            Map<Character, TrueTypeSubsetWriter> tempFonts = ((TrueTypeSubsetWriter) fontMetrics).getFallbackMap();
            if (tempFonts != null) {
                fonts = new HashMap<Character, BaseFont2>();
                Set<Character> tempChars = tempFonts.keySet();
                for (Character k : tempChars) {
                    TrueTypeSubsetWriter tempW = tempFonts.get(k);
                    // Each fallback font keeps its own encoding and style but takes the size of
                    // the main font, so all segments share one size.
                    BaseFont2 tempf = resover.resolveFontFromMap(
                            tempW.getEncoding(), tempW.getFontInstance().getStyle(), mainFont.getSize(), fontProvider, fontMap);
                    if (fonts.get(k) == null) {
                        fonts.put(k, tempf);
                    }
                }
            }
        }
        // use the additional font for all characters it can display
        DefaultFont eudcFont = resover.findEudcFont(mainFont.getSize(), mainFont.getStyle(), fontProvider, fontMap);
        // Characters the additional font can display are assigned to it. This overwrites any
        // fallback font already mapped for the same character.
        if (eudcFont != null) {
            // Every occurrence of a displayable character is put again, and the map holds one
            // entry per distinct character.
            for (int i = 0; i < text.length(); i++) {
                if (eudcFont.canDisplay(text.charAt(i))) {
                    if (fonts == null) {
                        fonts = new HashMap<Character, BaseFont2>();
                    }
                    fonts.put(text.charAt(i), eudcFont);
                }
            }
        }
        // write the segments with their fonts
        if (fonts != null) {
            // Consecutive characters with the same font are collected into one segment, which is
            // written when the font changes.
            StringBuilder builderLocal = new StringBuilder();
            // the font of the current segment
            BaseFont2 lastFont = mainFont;
            // The characters are scanned once: builderLocal collects the current run and lastFont
            // holds its font.
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);

                // the fallback font of this character, null for the main font
                BaseFont2 newFont = fonts.get(new Character(ch));
                // A null entry stands for the main font. A new segment starts when the font
                // changes, but not when a main-font character follows a main-font segment.
                // Example: "aXb" with X mapped to font F gives three segments, "a" in the main
                // font, "X" in F and "b" in the main font.
                if (!lastFont.equals(newFont) && (newFont != null || !lastFont.equals(mainFont))) {
                    // The builder is empty only when the very first character already needs a
                    // fallback font. In that case nothing is written and the run simply starts in
                    // the new font.
                    if (builderLocal.length() != 0) {
                        // Each segment starts where the previous one ended, so x and y are carried
                        // forward.
                        int[] position = writeSegment(x, y, last, sink, mainKey, builderLocal.toString(), lastFont);
                        x = position[0];
                        y = position[1];
                        builderLocal.setLength(0);
                    }
                    // The switch back to the main font happens when a main-font character follows
                    // a fallback run.
                    if (newFont == null) {
                        lastFont = mainFont;
                    } else {
                        lastFont = newFont;
                    }
                    builderLocal.append(ch);
                } else {
                    builderLocal.append(ch);
                }
            }
            // The last segment is never written inside the loop, so it is written here.
            if (builderLocal.length() != 0) {
                // write the remaining characters
                int[] position = writeSegment(x, y, last, sink, mainKey, builderLocal.toString(), lastFont);
                x = position[0];
                y = position[1];
            }
        } else {
            // No character has a fallback font, so the chunk is passed on whole.
            sink.accept(chunk, x, y, last);
        }
    }

    /**
     * Writes one run as a new TextChunk and returns the baseline position after it as {x, y}.
     * writeText uses that position as the start of the next run.
     */
    private int[] writeSegment(int x, int y, int last, ElementSink sink, FontKey mainKey, String s, BaseFont2 font) {
        // The segment keeps the size and style of the main key and only swaps the font.
        TextChunk loot = new TextChunk(s, new FontKey(font, mainKey.getSize(), mainKey.getStyle()));
        // The width is measured with the run's font, and the same measure is used below to advance
        // the position.
        loot.setWidth(font.stringWidth(s));
        sink.accept(loot, x, y, last);
        // The position advances along the baseline by the segment width measured with the
        // segment's font. For example, a width of 40 at rotation 90 moves y from 100 to 60. A
        // rotation other than 0, 90, 180 or 270 leaves x and y unchanged.
        if (rotation == 0) {
            x += font.stringWidth(s);
        } else if (rotation == 90) {
            y -= font.stringWidth(s);
        } else if (rotation == 180) {
            x -= font.stringWidth(s);
        } else if (rotation == 270) {
            y += font.stringWidth(s);
        }
        return new int[] { x, y };
    }

    /**
     * Receives the text segments.
     */
    public interface ElementSink {
        /**
         * @param chunk
         *            the text segment
         * @param x
         *            the x coordinate
         * @param y
         *            the y coordinate
         * @param last
         *            the value passed to writeText
         */
        void accept(@Nonnull TextChunk chunk, int x, int y, int last);
    }
}
