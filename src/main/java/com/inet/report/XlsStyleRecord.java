/*
 * Builds and writes the extended format records and the fixed start of the color palette for the
 * Excel export. Each instance holds the seven values of one record, and writeRecord emits them.
 * The static helpers either write a fixed set of records straight to a stream or add one record to
 * the writer's list. addPalette and defaultIndent both read the shared color array, so the number
 * of colors added and the count reported always agree.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;
import java.util.List;

/**
 * An extended format (XF record, BIFF8) of the Excel export, with the built-in palette colors and styles.
 */
class XlsStyleRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The fixed colors 0..7 of the palette, as 0xBBGGRR: black, white, red, green, blue, yellow, magenta, cyan. */
    private static final int[] BUILTIN_COLORS = { 0x000000, 0xFFFFFF, 0x0000FF, 0x00FF00, 0xFF0000, 0x00FFFF,
        0xFF00FF, 0xFFFF00 };
    /**
     * Count of records that writeDefaultStyles writes: record 0 before the loop, plus indices 1 to
     * 14 inside it.
     */
    private static final int STYLE_XFS = 15;
    private final int font;
    private final int format;
    private final int type;
    private final int alignment;
    private final int borders;
    private final int borderColors;
    private final int patternColors;

    /**
     * @param font the font index
     * @param format the number format index
     * @param type the protection, style bit and parent index
     * @param alignment alignment, rotation, indent and used attributes, one byte each
     * @param borders the border lines and left/right colors
     * @param borderColors the top/bottom/diagonal colors and the fill pattern
     * @param patternColors the pattern fore- and background color
     */
    private XlsStyleRecord( int font, int format, int type, int alignment, int borders, int borderColors,
            int patternColors ) {
        this.font = font;
        this.format = format;
        this.type = type;
        this.alignment = alignment;
        this.borders = borders;
        this.borderColors = borderColors;
        this.patternColors = patternColors;
    }

    /**
     * Adds the fixed colors that every palette starts with.
     * @param palette the palette
     */
    static void addPalette( List<Integer> palette ) {
        // Colors are appended in array order, so palette index i holds BUILTIN_COLORS[i] only if
        // the list was empty before the call.
        for( int color : BUILTIN_COLORS ) {
            palette.add( Integer.valueOf( color ) );
        }
    }

    /**
     * @return the count of fixed palette colors, which the PALETTE record does not hold
     */
    static int defaultIndent() {
        return BUILTIN_COLORS.length;
    }

    /**
     * Adds the default cell format (index 15, after the style formats) to the workbook.
     * @param writer the workbook
     */
    static void addDefaultStyles( XlsWriter writer ) {
        // Unlike the records of writeDefaultStyles, this one is stored in the writer's list
        // instead of being written at once, and its type value 0x0001 differs from their 0xFFF5.
        writer.getXfs().addElement( new XlsStyleRecord( 0, 0, 0x0001, 0x20, 0, 0, 0x20C0 ) );
    }

    /**
     * Writes the style formats 0..14: the Normal style and the outline styles.
     * @param stream the workbook globals
     */
    static void writeDefaultStyles( OutputBuffer stream ) {
        new XlsStyleRecord( 0, 0, 0xFFF5, 0x20, 0, 0, 0x20C0 ).writeRecord( stream );
        for( int i = 1; i < STYLE_XFS; i++ ) {
            // Records 1 and 2 take font index 1 and records 3 to 14 take font 0; all fourteen
            // share one alignment value, which differs from record 0's.
            new XlsStyleRecord( i < 3 ? 1 : 0, 0, 0xFFF5, 0xF4000020, 0, 0, 0x20C0 ).writeRecord( stream );
        }
    }

    /**
     * Writes the STYLE record of the built-in Normal style, on style format 0.
     * @param stream the workbook globals
     */
    static void writePalette( OutputBuffer stream ) {
        stream.writeInversShort( 0x0293 );
        // The payload length of 4 counts the short below and the two single bytes after it.
        stream.writeInversShort( 4 );
        stream.writeInversShort( 0x8000 );
        stream.write( 0 );
        stream.write( 0xFF );
    }

    /**
     * Writes the XF record.
     * @param stream the workbook globals
     */
    void writeRecord( OutputBuffer stream ) {
        stream.writeInversShort( 0x00E0 );
        // The length of 20 matches the fields below: three shorts (6), three ints (12) and one
        // short (2); changing a field's width means changing this length with it.
        stream.writeInversShort( 20 );
        stream.writeInversShort( font );
        stream.writeInversShort( format );
        stream.writeInversShort( type );
        stream.writeInverseInt( alignment );
        stream.writeInverseInt( borders );
        stream.writeInverseInt( borderColors );
        stream.writeInversShort( patternColors );
    }
}
