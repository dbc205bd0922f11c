/*
 * Holds the string constants shared by the ODS style writer: short prefixes that are joined with
 * an index to make style names, the names of style families, and a default frame size.
 */
package com.inet.report.odf.style;

/**
 * Constants used in Ods format.
 * 
 */
final class OdfConstants
{
    static final String TABLE_STYLE_PREFIX = "ta";

    static final String ROW_STYLE_PREFIX = "ro";

    static final String COLUMN_STYLE_PREFIX = "co";

    static final String CELL_STYLE_PREFIX = "ce";

    /**
     * The index passed to TextStyle2.assignName is appended to this prefix, so index 3 gives the
     * style name T3.
     */
    static final String TEXT_STYLE_PREFIX = "T";

    static final String GRAPHIC_STYLE_PREFIX = "gr";

    static final String PARAGRAPH_STYLE_PREFIX = "P";

    static final String TABLE = "table";

    static final String TABLE_COLUMN = "table-column";

    static final String TABLE_ROW = "table-row";

    static final String TABLE_CELL = "table-cell";

    static final String TEXT = "text";

    static final String PARAGRAPH = "paragraph";

    static final String GRAPHIC = "graphic";

    // default frame size
    static final String DEFAULT_FRAME_SIZE = "0.176cm 0.176cm";
}
