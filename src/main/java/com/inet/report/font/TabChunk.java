/*
 * Stands for a horizontal gap in a line, a tab or a list indent. It carries no text, is marked by
 * chunk type CHUNK_TYPE_5 and gets its width later from the layout.
 */
package com.inet.report.font;

/**
 * A horizontal space in the flow of a text: a tab or the indent of a list item.
 */
public class TabChunk extends Chunk2 {

    private final boolean tab;

    /**
     * Creates a space without width; the layout sets the width.
     *
     * @param tab true for a tab, false for an indent
     */
    public TabChunk( boolean tab ) {
        this.tab = tab;
        this.chunkType = CHUNK_TYPE_5;
    }

    /**
     * @return true for a tab, false for an indent
     */
    public boolean isTab() {
        return tab;
    }

    @Override
    public String toString() {
        return "TabChunk[" + width + "]";
    }
}
