/*
 * Pairs a text with a FontKey under chunk type CHUNK_TYPE_1. Equal keys mark chunks that can be
 * merged, which append does by joining their text and width. Several getters return the same key,
 * or the same BaseFont2 obtained from it, under different names.
 */
package com.inet.report.font;

/**
 * A piece of text in one font.
 */
public class TextChunk extends Chunk2 {

    private String text;

    private final FontKey font;

    /**
     * Creates a text chunk.
     * @param text the text
     * @param font the font, or null for the default font
     */
    public TextChunk( String text, FontKey font ) {
        this.text = text;
        this.font = font;
        this.chunkType = CHUNK_TYPE_1;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * @return the metrics of the font
     */
    public BaseFont2 getFont() {
        // getFont, getFontMetrics and getFontLayout all ask the key, so they need a chunk created
        // with a font.
        return font.getFont();
    }

    /**
     * @return the font, or null
     */
    public FontKey getFontKey() {
        return font;
    }

    /**
     * Same as {@link #getFontKey()}.
     * @return the font, or null
     */
    public FontKey getFontInfo() {
        return font;
    }

    /**
     * @return the metrics of the font
     */
    public BaseFont2 getFontMetrics() {
        return font.getFont();
    }

    /**
     * Same as {@link #getFontMetrics()}.
     * @return the metrics of the font
     */
    public BaseFont2 getFontLayout() {
        return font.getFont();
    }

    /**
     * @return the color of the text, which the font key keeps as its size; 0 without a font
     */
    public int getColor() {
        return font == null ? 0 : font.getSize();
    }

    /**
     * @param other another chunk
     * @return whether the other chunk has the same font
     */
    public boolean hasSameStyle( TextChunk other ) {
        // Two chunks without a font match; otherwise FontKey.equals decides. other must not be
        // null.
        return font == null ? other.font == null : font.equals( other.font );
    }

    /**
     * Appends the text and width of a chunk of the same style.
     * @param other the chunk
     */
    public void append( TextChunk other ) {
        // Text and width add up, e.g. "ab" of width 20 plus "c" of width 10 gives "abc" of width
        // 30; the last flag comes from the other chunk because it now ends this one.
        text += other.text;
        width += other.width;
        setLast( other.isLast() );
    }

    @Override
    public String toString() {
        return "TextChunk[" + text + "]";
    }
}
