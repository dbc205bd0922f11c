/*
 * Assembles a BIFF8 workbook as one byte stream: global records (writeBof, book settings, fonts,
 * formats, styles, palette, one entry per sheet, writeEof) followed by every page of the report's
 * page store. Sheets are opened through startSheetAt, moveTo and getOrCreateSheet, each of which
 * finishes the previous SheetWriter, and their unique names gather in sheetNames. Fonts, XF
 * records, formats, palette colours and a string pool accumulate while rendering and are
 * serialized only when buildStream runs. buildStream writes the globals, recording a slot position
 * per sheet entry, then appends page data and rebases offsets inside it to absolute stream
 * positions, so it must come after all sheets are rendered.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.lib.collections.StringIntMap;
import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XlsWriter implements Serializable {
    private static final long serialVersionUID = 4453168851501934665L;
    /**
     * Written as the second short of the 4-byte 0x008C record at the end of writeGlobals.
     */
    private static final int WSBOOL_FLAGS = 0x31;
    static final int BIFF8_VERSION = 0x08;
    static final int BIFF8_FLAGS = 0x2020;
    private static final int DEFAULT_ROWS = 5;
    ExcelSectionRenderer report;
    /**
     * Emitted by writeBof as the record length after the opcode bytes; the constructor sets 16 for
     * BIFF8, matching the 16 payload bytes writeBof writes for a known type.
     */
    private int versionMinor = 0x08;
    private int versionMajor;
    private boolean ready = false;
    /**
     * Stream positions of each sheet entry's offset slot, appended by writeBoundSheet in sheet
     * order; buildStream reads entry i for page i.
     */
    private ObjectList sheetOffsets = new ObjectList();
    private List<String> sheetNames = new ArrayList<String>();
    /**
     * One {start, count} pair per page: where in that page's bytes a table of 4-byte relative
     * offsets begins and how many it holds.
     */
    List<int[]> blockOffsets = new ArrayList<int[]>();
    private static final int TYPE_WORKBOOK = 0x00;
    static final int TYPE_SHEET = 0x02;
    private static final int TYPE_CHART = 0x03;
    private SheetWriter currentSheet = null;
    private ObjectList fonts = new ObjectList();
    private ObjectList formats = new ObjectList();
    private ObjectList externalNames = new ObjectList();
    private ObjectList xfs = new ObjectList();
    private StringIntMap sheetNameCounts = new StringIntMap();
    private static final int MAX_PALETTE = 64;
    /**
     * Colours as 0xBBGGRR ints; the list index is the colour index handed out by getColorIndex,
     * capped at MAX_PALETTE entries.
     */
    private ArrayList<Integer> palette = new ArrayList<Integer>();
    private List<String> stringPool = new ArrayList<String>();
    private int totalSize;

    /**
     * Any version other than BIFF8 only warns and returns, leaving versionMajor 0, no fonts,
     * palette or default styles, and an empty string pool.
     */
    XlsWriter( ExcelSectionRenderer report, int version ) {
        this.report = report;
        if( version != BIFF8_VERSION ) {
            ReportHelper.warn( "Version " + version + " is not implemented" );
            return;
        }
        this.versionMajor = BIFF8_VERSION;
        this.versionMinor = 16;
        initFonts();
        XlsStyleRecord.addPalette( palette );
        XlsStyleRecord.addDefaultStyles( this );
        stringPool.add( FormatRecord.decimalSeparator() );
    }

    private void initFonts() {
        // Five identical default fonts fill indices 0..4; index 4 is never written by writeFonts
        // nor returned by findOrAddFont.
        FontDescriptor font = new FontDescriptor( true, "Arial", 200, 0, 0, 0 );
        for( int i = 0; i < 5; i++ ) {
            fonts.addElement( font );
        }
    }

    /**
     * Counts each name's uses in sheetNameCounts: the first "Report" stays "Report", the second
     * becomes "Report - 2"; the literal "Sheet" gets a suffix even on first use ("Sheet - 1").
     * Empty or null names fall back to the report's sheet name before counting.
     */
    private String uniqueSheetName( String name ) {
        if( name == null || name.length() == 0 ) {
            if( ReportHelper.isWarning() ) {
                ReportHelper.warn( "xls export : sheet name not defined; default name will be used" );
            }
            name = report.getSheetName();
        }
        int count = sheetNameCounts.get( name );
        count = count > 0 ? count + 1 : 1;
        sheetNameCounts.put( name, count );
        if( count > 1 || "Sheet".equals( name ) ) {
            name = name + " - " + count;
        }
        return name;
    }

    /**
     * Start a sheet there record index 'firstRecord' and first column 'firstColumn'.
     * 
     * @param firstRecord the first Record.
     * @param firstColumn the first Column.
     * @param newSheet true if a new sheet should be started
     * @param sheetName the sheet name
     */
    void startSheetAt( int firstRecord, int firstColumn, boolean newSheet, String sheetName ) {
        // Create a sheet if needed
        currentSheet = getOrCreateSheet( newSheet, sheetName );
        // Mark the cell
        if( !currentSheet.markCell( report.getSpanList(), firstRecord, firstColumn ) ) {
            // Finish the sheet
            currentSheet.finish();
            // Clearing currentSheet makes the recursive call's getOrCreateSheet create a fresh
            // sheet even though newSheet is passed as false; this repeats for as long as markCell
            // refuses the cell.
            currentSheet = null;
            // Start now a new sheet
            startSheetAt( firstRecord, firstColumn, false, sheetName );
        }
    }

    /**
     * Continues on the current sheet, creating one only when none is open.
     */
    void moveTo( int record, int column ) {
        startSheetAt( record, column, false, null );
    }

    /**
     * First call: ensures at least one sheet exists, finishes the open sheet, writes globals, then
     * appends each page. A later call skips all of this and returns a fresh buffer holding only
     * the 4096 zero bytes of padding.
     */
    OutputBuffer buildStream() {
        OutputBuffer stream = new OutputBuffer();
        if( ready == false ) {
            if( sheetNames.size() == 0 ) {
                String name = report.getSheetName();
                // Fallback sheet built directly, without uniqueSheetName or start(); type 0 equals
                // sheetNames.size() here, as createSheet would pass.
                currentSheet = new SheetWriter( this, name, 0 );
                sheetNames.add( name );
            }
            if( currentSheet != null ) {
                currentSheet.finish();
            }
            // Globals must come first: writeBoundSheet fills sheetOffsets, which the page loop
            // below reads by index.
            writeGlobals( stream );
            int recordCount = report.getPageStore().getPageCount();
            int[] offsets;
            for( int i = 0; i < recordCount; i++ ) {
                // Page numbers in the store are 1-based, while sheetOffsets and blockOffsets are
                // 0-based.
                byte[] data = report.getPageStore().getPageData( i + 1 );
                int writepos = stream.size();
                // Pairs this page's start position with the offset slot recorded for sheet i, so
                // the sheet entry in the globals can point at where its data begins.
                stream.setIntAt( writepos, ( (Integer)sheetOffsets.elementAt( i ) ).intValue() );
                stream.write( data );
                // add internal offsets
                offsets = blockOffsets.get( i );
                int off = offsets[0];
                int cnt = offsets[1];
                for( int k = 0; k < cnt; k++ ) {
                    // Each table entry holds an offset relative to the page start; e.g. writepos
                    // 2000, off 100 holding 50 gives v = 2050, passed with position 2100 where
                    // that entry now sits in the stream.
                    int v = writepos + readInt( data, off );
                    stream.setIntAt( v, writepos + off );
                    off += 4;
                }
            }
            ready = true;
        }

        // buffer needs at least 4096 bytes
        if( stream.size() < 4096 ) {
            for( int i = stream.size(); i < 4096; i++ ) {
                stream.write( 0 );
            }
        }
        return stream;
    }

    /**
     * Little-endian read: bytes 0x34, 0x12, 0x00, 0x00 give 0x1234; each byte is masked so sign
     * extension cannot spill into higher bits.
     */
    private int readInt( byte[] data, int off ) {
        return ( ( data[off + 3] << 24 ) & 0xff000000 ) | ( ( data[off + 2] << 16 ) & 0xff0000 )
               | ( ( data[off + 1] << 8 ) & 0xff00 ) | ( data[off] & 0xff );
    }

    /**
     * Record order here is the order the workbook globals appear in the file; sheet entries must
     * precede the page data whose offsets they receive.
     */
    private void writeGlobals( OutputBuffer stream ) {
        writeBof( stream, TYPE_WORKBOOK );
        writeInterfaceHeader( stream );
        writeBookSettings( stream );
        writeFonts( stream );
        writeFormats( stream );
        writeStyles( stream );
        writePalette( stream );
        for( int i = 0; i < sheetNames.size(); i++ ) {
            String name = sheetNames.get( i );
            writeBoundSheet( stream, name );
        }
        PrintSettings settings = report.getColumnLayout( false );
        if( settings != null) {
            settings.writeTo( stream );
        }
        report.writeSheetOffsets( stream );
        // A record with opcode 0x008C, length 4, payload 1 and WSBOOL_FLAGS.
        stream.writeInversShort( 0x008C );
        stream.writeInversShort( 0x0004 );
        stream.writeInversShort( 0x0001 );
        stream.writeInversShort( WSBOOL_FLAGS );
        writeEof( stream );
    }

    /**
     * Name is capped at 120 chars and stored as 2 bytes per char, so "Sales" yields record length
     * 5 * 2 + 8 = 18; the 8 covers the 4-byte offset slot, two option bytes, the length byte and
     * the encoding byte.
     */
    private void writeBoundSheet( OutputBuffer stream, String name ) {
        int unicode = 1;
        stream.writeInversShort( 0x0085 );
        int length = name.length();
        if( length > 120 ) {
            name = name.substring( 0, 120 );
            length = name.length();
        }
        int recordLength = length;
        if( unicode != 0 ) {
            recordLength *= 2;
        }
        recordLength += 8;
        stream.writeInversShort( recordLength );
        // Recorded position is the start of the four bytes written next, the slot buildStream
        // pairs with the sheet's real start.
        Integer pos = Integer.valueOf( stream.size() );
        sheetOffsets.addElement( pos );
        stream.writeInversShort( 0x09D6 );
        stream.writeInversShort( 0x0000 );
        stream.write( 0x00 );
        stream.write( 0x00 );
        // Fits in one byte because the name was cut to 120 chars above.
        stream.write( length );
        if( unicode != 0 ) {
            stream.write( 0x01 );
            for( int i = 0; i < length; i++ ) {
                stream.writeInversShort( name.charAt( i ) );
            }
        } else {
            stream.write( 0x00 );
            stream.write( ReportHelper.getBytes( name ) );
        }
    }

    /**
     * Record opcode 0x000A with zero-length payload; closes the globals and, via callers, each
     * sheet.
     */
    void writeEof( OutputBuffer stream ) {
        stream.writeInversShort( 0x000A );
        stream.writeInversShort( 0 );
    }

    void writeBof( OutputBuffer stream, int type ) {
        // The first two bytes form the opcode, 0x09 then versionMajor; for BIFF8 the bytes are 09
        // 08.
        stream.write( 0x09 );
        stream.write( versionMajor );
        stream.writeInversShort( versionMinor );
        stream.writeInversShort( 1536 );
        // An unknown type only warns and writes no type field, so the payload is two bytes shorter
        // than the length written above.
        switch( type ) {
        case TYPE_WORKBOOK:
            stream.writeInversShort( 0x0005 );
            break;
        case TYPE_SHEET:
            stream.writeInversShort( 0x0010 );
            break;
        case TYPE_CHART:
            stream.writeInversShort( 0x0020 );
            break;
        default:
            ReportHelper.warn( "XLS Type " + type + " is not implemented" );
            break;
        }
        stream.write( 0xBB );
        stream.write( 0x0D );
        stream.write( 0xCC );
        stream.write( 0x07 );
        stream.writeInverseInt( 201 );
        stream.writeInverseInt( 6 );
    }

    /**
     * Three records, each opcode short, length short and payload: two with 2-byte payloads and one
     * empty.
     */
    private void writeInterfaceHeader( OutputBuffer stream ) {
        stream.writeInversShort( 0x00E1 );
        stream.writeInversShort( 0x0002 );
        stream.writeInversShort( 1200 ); // codepage unicode
        stream.writeInversShort( 0x00C1 );
        stream.writeInversShort( 0x0002 );
        stream.writeInversShort( 0 );
        stream.writeInversShort( 0x00E2 );
        stream.writeInversShort( 0x0000 );
    }

    private void writeBookSettings( OutputBuffer stream ) {
        int type = 0;
        writeIntPair( stream, 0x42, 1200 );
        writeShortRecord( stream, 0x161 );
        // sheet tab ids
        int cnt = sheetNames.size();
        stream.writeInversShort( 0x013D );
        stream.writeInversShort( cnt * 2 );
        for( int i = 1; i <= cnt; i++ ) {
            stream.writeInversShort( i );
        }
        stream.writeInversShort( 0x009C );
        stream.writeInversShort( 0x0002 );
        stream.writeInversShort( 0x000E );
        writeShortRecord( stream, 0x19 );
        writeShortRecord( stream, 0x12 );
        writeShortRecord( stream, 0x13 );
        writeShortRecord( stream, 0x1AF );
        writeShortRecord( stream, 0x1BC );
        // window settings
        writeWindowSettings( stream, true, true, true );
        // misc settings
        writeShortRecord( stream, 0x40 );
        writeShortRecord( stream, 0x8D );
        writeShortRecord( stream, 0x22 );
        writeIntPair( stream, 0xE, 1 );
        writeShortRecord( stream, 0x1B7 );
        writeShortRecord( stream, 0xDA );
    }

    /**
     * Writes a fixed 18-byte payload of nine shorts; the flag bits 0x08, 0x10 and 0x20 OR
     * together, so all three true gives 0x38.
     */
    private void writeWindowSettings( OutputBuffer stream, boolean visible, boolean underlineHotKeys,
            boolean compressedMode ) {
        stream.writeInversShort( 0x003D );
        stream.writeInversShort( 18 );
        int xWin = 1012;
        int yWin = 589;
        // 1012 * 15 = 15180 and 589 * 15 = 8835, both still fit in the unsigned short written
        // below.
        xWin *= 15;
        yWin *= 15;
        int flags = 0x00;
        if( visible ) {
            flags |= 0x08;
        }
        if( underlineHotKeys ) {
            flags |= 0x10;
        }
        if( compressedMode ) {
            flags |= 0x20;
        }
        stream.writeInversShort( 0x0000 );
        stream.writeInversShort( 0x0000 );
        stream.writeInversShort( xWin );
        stream.writeInversShort( yWin );
        stream.writeInversShort( flags );
        stream.writeInversShort( 0 );
        stream.writeInversShort( 0 );
        stream.writeInversShort( 1 );
        stream.writeInversShort( 0x0258 );
    }

    /**
     * count is 0 only when the constructor skipped initFonts for a non-BIFF8 version.
     */
    private void writeFonts( OutputBuffer stream ) {
        int count = fonts.size();
        if( count == 0 ) {
            return;
        }
        for( int i = 0; i < count; i++ ) {
            // Skipping index 4 keeps the written fonts one fewer than the list, while
            // findOrAddFont returns list positions that also skip 4.
            if( i != 4 ) {
                ( (FontDescriptor)fonts.elementAt( i ) ).writeTo( stream );
            }
        }
    }

    /**
     * Formats are written in the order other code appended them through getFormats.
     */
    private void writeFormats( OutputBuffer stream ) {
        int cnt = formats.size();
        for( int i = 0; i < cnt; i++ ) {
            ( (FormatRecord)formats.elementAt( i ) ).writeTo( stream );
        }
    }

    /**
     * Default styles come before the collected XF records, so the collected ones follow the
     * default entries in index order.
     */
    private void writeStyles( OutputBuffer stream ) {
        XlsStyleRecord.writeDefaultStyles( stream );
        for( int i = 0; i < xfs.size(); i++ ) {
            ( (XlsStyleRecord)xfs.elementAt( i ) ).writeRecord( stream );
        }
        XlsStyleRecord.writePalette( stream );
        stream.writeInversShort( 0x0160 );
        stream.writeInversShort( 2 );
        stream.writeInversShort( 1 );
    }

    /**
     * Writes the palette colors that follow the default entries.
     */
    private void writePalette( OutputBuffer stream ) {
        // Only colours after the first defaultIndent() entries are written; with 8 defaults and 10
        // entries, cnt is 2 and the record length 2 + 2 * 4 = 10.
        int off = XlsStyleRecord.defaultIndent();
        int cnt = palette.size() - off;
        if( cnt == 0 ) {
            return;
        }
        stream.writeInversShort( 0x92 );
        stream.writeInversShort( 2 + cnt * 4 );
        stream.writeInversShort( cnt );
        for( int i = 0; i < cnt; i++ ) {
            writeColor( palette.get( off + i ).intValue(), stream );
        }
    }

    /**
     * Writes a complete 6-byte record: opcode, length 2 and one short value.
     */
    static void writeIntPair( OutputBuffer buffer, int opCode, int value ) {
        buffer.writeInversShort( opCode );
        buffer.writeInversShort( 2 );
        buffer.writeInversShort( value );
    }

    /**
     * Same 6-byte shape as writeIntPair with the value fixed at zero.
     */
    private static void writeShortRecord( OutputBuffer stream, int opCode ) {
        stream.writeInversShort( opCode );
        stream.writeInversShort( 2 );
        stream.writeInversShort( 0x0000 );
    }

    /**
     * A new sheet is made when the caller demands one or none is open; the old sheet is finished
     * first so its output is complete before the next starts. The sheet's index among all sheets
     * is passed as its type.
     */
    SheetWriter getOrCreateSheet( boolean requireExtra, String titleMode ) {
        if( requireExtra || currentSheet == null ) {
            if( currentSheet != null ) {
                currentSheet.finish();
            }
            currentSheet = createSheet( titleMode, sheetNames.size() );
        }
        return currentSheet;
    }

    /**
     * Names are made unique and registered before start(), so sheetNames order matches creation
     * order and sheetOffsets indexing.
     */
    private SheetWriter createSheet( String sheetName, int type ) {
        sheetName = uniqueSheetName( sheetName );
        SheetWriter sheet = new SheetWriter( this, sheetName, type );
        sheetNames.add( sheetName );
        sheet.start();
        return sheet;
    }

    /**
     * Colour 0 is mapped to 0x7FFF by getPatternColorIndex before comparing, and the search is
     * linear over every font except the reserved index 4. A match returns its existing index;
     * otherwise the new font is appended and its list index returned.
     */
    int findOrAddFont( int color, String fontName, int attributes, boolean underlined, int boldness, int fontSize ) {
        int colorIndex = getPatternColorIndex( color );
        // calculate flags
        int flags = FontDescriptor.withItalicBit( boldness, underlined );
        int baseFont = 4;
        // search font
        for( int i = 0; i < fonts.size(); i++ ) {
            if( i == baseFont ) {
                continue;
            }
            FontDescriptor elementAt = (FontDescriptor)fonts.elementAt( i );
            if( elementAt.matches( fontName, fontSize, flags, colorIndex, attributes ) ) {
                return i;
            }
        }
        // create new font
        FontDescriptor newFont = new FontDescriptor( true, fontName, fontSize, flags, colorIndex, attributes );
        fonts.addElement( newFont );
        return fonts.size() - 1;
    }

    ObjectList getXfs() {
        return xfs;
    }

    ObjectList getFormats() {
        return formats;
    }

    ObjectList getExternalNameList() {
        return externalNames;
    }

    /**
     * Two "%" placeholders precede every name; on an empty list the name lands at index 2, which
     * is returned.
     */
    int addExternalName( String name ) {
        externalNames.addElement( "%" );
        externalNames.addElement( "%" );
        int ret = externalNames.size();
        externalNames.addElement( name );
        return ret;
    }

    /**
     * Exact matches win; otherwise a free slot is taken while fewer than 64 entries exist. With 8
     * entries, ensurePaletteSlot first adds a 0 at index 8 and the colour lands at 9. A full
     * palette returns the nearest colour in approximate mode, else -1.
     */
    int getColorIndex( int color, boolean approximateMode ) {
        int size = palette.size();
        for( int i = 0; i < size; i++ ) {
            if( palette.get( i ).intValue() == color ) {
                return i;
            }
        }
        if( size < MAX_PALETTE ) {
            ensurePaletteSlot();
            palette.add( Integer.valueOf( color ) );
            return palette.size() - 1;
        }
        if( approximateMode ) {
            return approximateColor( color );
        }
        return -1;
    }

    /**
     * Distance is the sum of absolute byte differences over the three colour bytes; 0x102030
     * against 0x102040 differs by 16. Strict less-than keeps the first of equal candidates.
     */
    private int approximateColor( int color ) {
        int size = palette.size();
        int[] differences = new int[size];
        int[] v = new int[3]; // values of the requested color
        int[] v2 = new int[3]; // values of palette color
        int dif;
        // Larger than the maximum possible distance of 765, so index stays -1 only for an empty
        // palette.
        int minDif = 0xffffff;
        int index = -1;
        v[0] = ( color & 0xff );
        v[1] = ( color >> 8 ) & 0xff;
        v[2] = ( color >> 16 ) & 0xff;
        for( int i = 0; i < size; i++ ) {
            color = palette.get( i ).intValue();
            v2[0] = ( color & 0xff );
            v2[1] = ( color >> 8 ) & 0xff;
            v2[2] = ( color >> 16 ) & 0xff;

            differences[i] = Math.abs( v2[0] - v[0] ) + Math.abs( v2[1] - v[1] ) + Math.abs( v2[2] - v[2] );
        }
        // get minimal difference
        for( int i = 0; i < size; i++ ) {
            dif = differences[i];
            if( dif < minDif ) {
                minDif = dif;
                index = i;
            }
        }
        if( index == -1 ) {
            ReportHelper.info( "excel export: color approximation failed" );
        }
        return index;
    }

    /**
     * @param allowForegroundColor
     *            if true the Foreground color is allowed.
     */
    private int getTextColorIndex( int foreground, boolean allowForegroundColor ) {
        // Index 0 becomes 64 when a foreground colour is allowed; otherwise ensureAutoColor runs
        // and 0 is returned.
        int ret = getColorIndex( foreground, true );
        if( ret == 0 ) {
            if( allowForegroundColor ) {
                ret = 64;
            } else {
                ensureAutoColor();
            }
        }
        return ret;
    }

    /**
     * Return the pattern color index
     */
    private int getPatternColorIndex( int color ) {
        // Approximate mode means -1 appears only with an empty palette; index 0 is replaced by
        // 0x7FFF.
        int colorIndex = getColorIndex( color, true );
        if( colorIndex == 0 ) {
            colorIndex = 0x7FFF;
        }
        return colorIndex;
    }

    /**
     * Pack left and right border color in the format they are used in fonts and xf attributes.
     * 
     * @param left bordercolor left size
     * @param right bordercolor right size
     * @param allowForeground false if no transparent colors are allowed
     * @return the packed border colors
     */
    int packBorderColors( int left, int right, boolean allowForeground ) {
        // Transparency is decided by the alpha of the right colour only and requires
        // allowForeground.
        boolean transparent = allowForeground && ExcelSectionRenderer.hasVisibleAlpha( right );
        if( transparent ) {
            int bottom_left;
            if( left == -1 ) {
                bottom_left = 65;
            } else {
                bottom_left = getTextColorIndex( left, false );
            }
            // Left index occupies bits 7 and up: left -1 with right index 10 gives (65 << 7) | 10
            // = 0x208A.
            bottom_left <<= 7;
            return bottom_left | getTextColorIndex( right, false );
        }
        if( left == -1 ) {
            // no Bordercolour
            return 0x20C0;
        }
        // 0x2000 is 64 << 7, so the upper field holds 64 and the lower field the left colour
        // index.
        return 0x2000 | getTextColorIndex( left, false );
    }

    /**
     * Calculate flags.
     * 
     * @param left border line left
     * @param above border line above
     * @param under border line under
     * @param right border line right
     * @return the packed flags
     */
    int packFlags( int left, int above, boolean under, boolean right ) {
        // The line widths for above and left are OR-ed together, so their bit ranges from
        // getLineWidth must not overlap; under and right add bits 14 and 15.
        int ret = 0x00;
        if( above != -1 ) {
            ret = report.getLineWidth( above, true );
        }
        if( left != -1 ) {
            ret |= report.getLineWidth( left, false );
        }
        if( under ) {
            ret |= 0x4000;
        }
        if( right ) {
            ret |= 0x8000;
        }
        return ret;
    }

    /**
     * Field layout: left and above widths in the low bits, right width from bit 14, under from bit
     * 21, pattern from bit 26; pattern 1 alone gives 0x04000000. Unlike the other sides, under is
     * skipped on 0, not -1.
     */
    int packBorder( int left, int above, int right, int under, int pattern ) {
        int borders = 0x00;
        if( left != -1 ) {
            borders = report.getLineWidth( left, false );
        }
        if( above != -1 ) {
            borders |= report.getLineWidth( above, true );
        }
        if( right != -1 ) {
            borders |= report.getLineWidth( right, false ) << 14;
        }
        if( under != 0x00 ) {
            borders |= under << 21;
        }
        borders |= pattern << 26;
        return borders;
    }

    /**
     * Colours are stored as 0xBBGGRR, so 0x0000FF is written as FF 00 00 00; the fourth byte is
     * always 0.
     */
    private static void writeColor( int color, OutputBuffer out ) {
        int r = color & 0xFF;
        int g = ( color >> 8 ) & 0xFF;
        int b = ( color >> 16 ) & 0xFF;
        out.write( r );
        out.write( g );
        out.write( b );
        out.write( 0 );
    }

    // adds an extra entry once the palette holds 8 colors
    private void ensurePaletteSlot() {
        if( palette.size() == 8 ) {
            palette.add( Integer.valueOf( 0 ) );
        }
    }

    /**
     * Always returns 8, the slot that ensurePaletteSlot fills when the palette reaches 8 entries.
     */
    private int ensureAutoColor() {
        ensurePaletteSlot();
        return 8;
    }

    /**
     * The live list is returned; for BIFF8 it starts with the decimal separator added in the
     * constructor.
     */
    List<String> getStringPool() {
        return stringPool;
    }

    void setTotalSize( int totalSize ) {
        this.totalSize = totalSize;
    }

    int getTotalSize() {
        return totalSize;
    }
}
