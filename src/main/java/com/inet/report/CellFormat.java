/*
 * Holds the integer grid positions of one element's cell bounds, plus a number format id, a wrap
 * flag and custom indexes by section. Package code sets and reads them through plain accessors.
 */
package com.inet.report;

/**
 * The cell bounds of an element in the Excel export. While measuring, fontIndex and alignment hold the
 * start and end grid positions; afterwards indent is the start column, fillIndex the end column and
 * rotation the number of columns between them.
 */
class CellFormat {

    private int fontIndex;

    private int alignment;

    private int indent;

    private int rotation;

    private int fillIndex;

    int getFontIndex() {
        return fontIndex;
    }

    void setFontIndex( int fontIndex ) {
        this.fontIndex = fontIndex;
    }

    int getAlignment() {
        return alignment;
    }

    void setAlignment( int alignment ) {
        this.alignment = alignment;
    }

    int getIndent() {
        return indent;
    }

    void setIndent( int indent ) {
        this.indent = indent;
    }

    void setRotation( int rotation ) {
        this.rotation = rotation;
    }

    void setFillIndex( int fillIndex ) {
        this.fillIndex = fillIndex;
    }

    /**
     * -1 means that no format id has been set yet.
     */
    private int formatId = -1;

    /**
     * Cells wrap their text unless a caller turns wrapping off.
     */
    private boolean wrapText = true;

    private java.util.Map<Integer, Integer> customIndex = new java.util.HashMap<>();

    int getFormatId() {
        return formatId;
    }

    void setFormatId( int formatId ) {
        this.formatId = formatId;
    }

    boolean isWrapText() {
        return wrapText;
    }

    void setWrapText( boolean wrapText ) {
        this.wrapText = wrapText;
    }

    int getCustomIndex( int section ) {
        // A section that was never set answers -1, the same value that formatId starts with.
        return customIndex.getOrDefault( section, -1 );
    }

    void setCustomIndex( int section, int id ) {
        customIndex.put( section, id );
    }
}
