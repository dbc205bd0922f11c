/*
 * Reads the metrics and character-to-glyph map of one font out of a TrueType file or collection
 * whose table layout a TrueTypeParser has already indexed. Construction opens the file, reads the
 * head, hhea, OS/2, maxp and optional post tables, then the horizontal metrics and the preselected
 * cmap subtable, and closes the file again, so every getter returns values cached in fields.
 * Widths are kept in thousandths of an em and found through toGlyph and getGlyphAdvance. The
 * static methods isSymbolFont and hasUserDefinedGlyphs work on a caller-supplied open file without
 * building an instance, to test whether a symbol cmap really fills the range starting at
 * SYMBOL_BASE.
 */
package com.inet.report.config.font2;

import com.inet.report.ReportHelper;
import com.inet.report.config.font.CharMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Represents one true type font.
 */
public class TrueTypeFont
{
    /**
     * start of symbolic ranges in true type font
     */
    final static int SYMBOL_BASE = 0xf000;

    /**
     * Glyph count from the maxp table, read just after its 4-byte version.
     */
    private int numGlyphs;

    /**
     * Advance widths of the first numHMetrics glyphs, scaled to 1000 units per em by readHmtx;
     * getGlyphAdvance gives higher glyph ids the last entry.
     */
    private int[] advanceWidths;

    /**
     * Code point to glyph id map built by one of the readCmapFormat methods; stays null when the
     * selected subtable has a platform, encoding or format that readCmap does not handle.
     */
    private CharMap glyphMap;

    /**
     * Supplies the font path, the per-font table index arrays, the table offsets and the
     * preselected cmap subtable; every read indexes these arrays with fontIndex.
     */
    private TrueTypeParser fontCollection;

    /**
     * Open only while load runs; close sets it back to null, so the methods that read from it work
     * only when called from inside load.
     */
    private RandomAccessFile file;

    private int fontIndex;

    /**
     * Bit 1 is set for bold and bit 2 for italic, taken from the OS/2 selection field in readOs2.
     */
    private int styleFlags;

    private String faceName;

    /**
     * Bit set built at the end of readCmap from fixedPitch, the symbolic choice and macStyle.
     */
    private int flags;

    private int headFlags;

    /**
     * Design units per em from head; divisor for the width scaling in readHmtx and base of the cap
     * height estimate in readOs2.
     */
    private int unitsPerEm;

    private int xMin;

    private int yMin;

    private int xMax;

    private int yMax;

    private int macStyle;

    private int hheaAscender;

    private int hheaDescender;

    private int lineGap;

    private int caretSlopeRise;

    private int caretSlopeRun;

    private int numHMetrics; // Number Of Horizontal Metrics

    private int typoAscender;

    private int typoDescender;

    private int typoLineGap;

    private int capHeight;

    private int os2Version;

    private int winAscent;

    private int winDescent;

    // These fields are in 'OS/2' table, if version > 0
    private int codePageRange1;

    private int codePageRange2;

    /**
     * True only for a Microsoft platform 3, encoding 0 subtable; makes toGlyph shift characters
     * into the range starting at SYMBOL_BASE. It differs from the local isSymbolic in readCmap,
     * which also covers other encodings and only feeds flags.
     */
    private boolean symbolic;

    /**
     * From the post table's fixed pitch field; stays false when that table is missing or cannot be
     * read.
     */
    private boolean fixedPitch;

    TrueTypeFont( TrueTypeParser fontCollection, int fontIndex, String faceName )
    {
        this.fontCollection = fontCollection;
        this.fontIndex = fontIndex;
        this.faceName = faceName;
        // load() must run before any getter is used, because it fills every metric field and
        // symbolic.
        load();
    }

    int getNumGlyphs()
    {
        return numGlyphs;
    }

    int[] getAdvanceWidths()
    {
        return advanceWidths;
    }

    CharMap getGlyphMap()
    {
        return glyphMap;
    }

    int getStyleFlags()
    {
        return styleFlags;
    }

    /**
     * Returns without reading anything when there is no collection, leaving widths and glyph map
     * null. The order of the three reads matters: readTables fills numHMetrics and unitsPerEm,
     * which readHmtx needs, and fixedPitch and macStyle, which readCmap folds into flags. Any
     * failure, including a missing table, leaves the constructor as a RuntimeException, while the
     * finally block closes the file on both paths.
     */
    private void load()
    {
        if( fontCollection == null )
        {
            ReportHelper.info( "font collection null" );
            return;
        }
        try
        {
            file = new RandomAccessFile( fontCollection.getFontPath(), "r" );

            readTables();

            readHmtx();

            readCmap();
        }
        catch( Throwable e )
        {
            ReportHelper.printStackTrace( e );
            throw new RuntimeException( "cannot open file", e );
        }
        finally
        {
            close();
        }
    }

    /**
     * readHead must run before readOs2 because the cap height estimate for OS/2 version 1 uses
     * unitsPerEm. A missing head, hhea, OS/2 or maxp table makes getTableOffset throw and aborts
     * loading.
     */
    private void readTables() throws IOException
    {
        // Read the "head" tags
        readHead( getTableOffset( fontCollection.getHeadIndexes()[fontIndex], "head" ) );

        // Read "hhea" tables

        readHhea( getTableOffset( fontCollection.getHheaIndexes()[fontIndex], "hhea" ) );

        // Read "OS/2" table
        readOs2( getTableOffset( fontCollection.getOs2Indexes()[fontIndex], "OS/2" ) );

        // Read "maxp" table
        int maxpOffset = getTableOffset( fontCollection.getMaxpIndexes()[fontIndex], "maxp" );
        file.seek( maxpOffset + 4 );
        numGlyphs = file.readUnsignedShort();

        // Read "post" table, move position at "is fixed pitch" field:
        try
        {
            // The post table is optional here: its absence or a read error is only logged and
            // fixedPitch keeps false.
            readPost( getTableOffset( fontCollection.getPostIndexes()[fontIndex], "post" ) );
        }
        catch( Throwable e )
        {
            ReportHelper.warn( e.getMessage() );
        }
    }

    private void readPost( int offset ) throws IOException
    {
        // Skips the 4-byte format; after the two skips below the file points at the 32-bit fixed
        // pitch field, where any nonzero value means monospaced.
        file.seek( offset + 4 );
        file.skipBytes( 4 ); // italicAngle

        file.skipBytes( 4 ); // underlinePosition, underlineThickness

        fixedPitch = file.readInt() != 0;
    }

    private void readOs2( int offset ) throws IOException
    {
        file.seek( offset );
        // The version decides below which trailing fields exist.
        os2Version = file.readUnsignedShort();

        // These four skips pass 60 bytes between the version and the selection flags: 30 bytes of
        // average width, weight and width class, type flags, sub- and superscript, strikeout and
        // family class fields, then 10 bytes of panose, 16 bytes of Unicode range bits and 4 bytes
        // of vendor id.
        file.skipBytes( 30 );

        file.skipBytes( 10 );

        file.skipBytes( 16 );

        file.skipBytes( 4 );

        // Bit 0 is italic, bit 5 bold and bit 6 regular. A font claiming regular together with
        // bold or italic is logged and treated as plain, so fs 0x61 leaves styleFlags at 0, while
        // fs 0x21 makes it 3.
        int fs = file.readUnsignedShort();
        boolean isItalic = ( fs & 1 ) == 1;
        boolean isBold = ( fs >> 5 & 1 ) == 1;
        boolean isRegular = ( fs >> 6 & 1 ) == 1;
        if( isRegular && ( isItalic || isBold ) )
        {
            ReportHelper.warn( "font " + faceName + " has false selection parameter " + fs + " The style can be errorful" );
            isItalic = false;
            isBold = false;
        }
        if( isBold )
            styleFlags |= 1;
        if( isItalic ) 
            styleFlags |= 2;

        // Skips the first and last character index to reach the typographic metrics.
        file.skipBytes( 4 );

        typoAscender = file.readShort();
        typoDescender = file.readShort();
        typoLineGap = file.readShort();
        winAscent = file.readShort();
        winDescent = file.readShort();

        // OS/2 Version 1 and later
        if( os2Version > 0 )
        {
            // Code page ranges exist only from OS/2 version 1 on; for version 0 they and capHeight
            // stay 0.
            codePageRange1 = file.readInt();
            codePageRange2 = file.readInt();

            // OS/2 Version 2 and later
            if( os2Version > 1 )
            {
                // Skips the x height that precedes the cap height in version 2 and later tables.
                file.skipBytes( 2 );
                capHeight = file.readShort();
            }
            else
            {
                // Version 1 tables have no cap height, so it is estimated as 70% of the em:
                // unitsPerEm 2048 gives (int) 1433.6 = 1433.
                capHeight = (int)( 0.7 * unitsPerEm );
            }
        }
    }

    private void readHhea( int offset ) throws IOException
    {
        // Skips the 4-byte version; ascender, descender and line gap follow directly.
        file.seek( offset + 4 );
        hheaAscender = file.readShort();
        hheaDescender = file.readShort();
        lineGap = file.readShort();

        file.skipBytes( 8 ); // skip: advanceWidthMax, minFrontSideBearing,
                             // maxExtendOfGlyph

        caretSlopeRise = file.readShort();
        caretSlopeRun = file.readShort();

        // Skips caret offset, four reserved shorts and the metric data format, leaving the file at
        // the count of horizontal metrics.
        file.skipBytes( 12 );

        numHMetrics = file.readUnsignedShort();
    }

    private void readHead( int offset ) throws IOException
    {
        // Skips version, font revision, checksum adjustment and magic number, 4 bytes each.
        file.seek( offset + 16 );
        headFlags = file.readUnsignedShort();
        unitsPerEm = file.readUnsignedShort();

        file.skipBytes( 16 ); // skip: created, modified

        xMin = file.readShort();
        yMin = file.readShort();
        xMax = file.readShort();
        yMax = file.readShort();
        // Bit 0 of macStyle marks bold and bit 1 italic; readCmap maps these into flags.
        macStyle = file.readUnsignedShort();
    }

    /**
     * Each of the numHMetrics records holds an advance width and a left side bearing; only the
     * width is kept. Adding half of unitsPerEm before dividing rounds to the nearest thousandth of
     * an em: with unitsPerEm 2048 an advance of 1229 gives (1229000 + 1024) / 2048 = 600. A
     * unitsPerEm of zero throws ArithmeticException, which load rethrows as a RuntimeException.
     */
    private void readHmtx() throws IOException
    {
        int hmtxOffset = getTableOffset( fontCollection.getHmtxIndexes()[fontIndex], "hmtx" );

        file.seek( hmtxOffset );
        advanceWidths = new int[numHMetrics];
        int half = ( unitsPerEm / 2 );
        for( int n = 0; n < numHMetrics; ++n )
        {
            advanceWidths[n] = ( file.readUnsignedShort() * 1000 + half ) / unitsPerEm;
            file.skipBytes( 2 ); // lsb(left side bearing)
        }
    }

    private void readCmap() throws IOException
    {
        int cmapOffset = getTableOffset( fontCollection.getCmapIndexes()[fontIndex], "cmap" );
        file.seek( cmapOffset );

        // The subtable was chosen earlier by the parser; its offset is relative to the start of
        // the cmap table.
        CmapSubtable subtable = fontCollection.getCmapSubtable( fontIndex );
        int subtableOffset = cmapOffset + subtable.getOffset();
        file.seek( subtableOffset );

        boolean isSymbolic = false;
        int formatId;

        // Only platform 0 encoding 3, platform 1 encoding 0 and platform 3 encodings 0 and 1
        // produce a glyph map; the first two accept formats 0, 4 and 6, the Microsoft ones only
        // format 4. Any other combination leaves glyphMap null but flags is still built.
        switch( subtable.getPlatformId() )
        {
            // Apple Unicode
            case 0:
                switch( subtable.getEncodingId() )
                {
                    case 3:
                        isSymbolic = true;

                        // The first unsigned short of every subtable is its format; the readers
                        // continue right after it.
                        formatId = file.readUnsignedShort();
                        switch( formatId )
                        {
                            case 0:
                                glyphMap = readCmapFormat0();
                                break;
                            case 4:
                                glyphMap = readCmapFormat4();
                                break;
                            case 6:
                                glyphMap = readCmapFormat6();
                                break;
                            default:
                        }
                }
                break;

            // Macintosh
            case 1:
                switch( subtable.getEncodingId() )
                {
                    case 0:
                        isSymbolic = true;
                        formatId = file.readUnsignedShort();
                        switch( formatId )
                        {
                            case 0:
                                glyphMap = readCmapFormat0();
                                break;
                            case 4:
                                glyphMap = readCmapFormat4();
                                break;
                            case 6:
                                glyphMap = readCmapFormat6();
                                break;
                            default:
                        }
                        break;
                }
                break;

            // MS
            case 3:
                switch( subtable.getEncodingId() )
                {
                    case 0:
                        isSymbolic = true;
                        // only the MS symbol map keeps its glyphs at 0xf000 (see toGlyph)
                        symbolic = true;

                        formatId = file.readUnsignedShort();

                        if( formatId == 4 )
                            glyphMap = readCmapFormat4();
                        else
                            ReportHelper.info( "font encoding 3,0: cmap format 4 not found" );
                        break;
                    case 1:
                        // Unicode subtable: neither symbolic marker is set, so flags gets 32 and
                        // toGlyph passes characters through unchanged.
                        formatId = file.readUnsignedShort();

                        if( formatId == 4 )
                            glyphMap = readCmapFormat4();
                        else
                            ReportHelper.info( "font encoding 3,1: cmap format 4 not found" );
                        break;
                }
                break;

            default:
        }

        // Example: a fixed pitch font from a non-symbolic subtable with macStyle 3 ends with 1 |
        // 32 | 64 | 262144 = 262241.
        flags = 0;

        if( fixedPitch )
            flags |= 1;

        flags |= ( isSymbolic ) ? 4 : 32;

        if( ( macStyle & 2 ) != 0 )
            flags |= 64;

        if( ( macStyle & 1 ) != 0 )
            flags |= 262144;
    }

    /**
     * check wether symbolic true type font uses user defined glyphs
     */
    static boolean isSymbolFont( TrueTypeParser fontCollection, int fontIndex, RandomAccessFile file ) throws IOException
    {
        boolean isSymbolic = false;
        // Works on the caller's open file and moves its position; the caller owns opening and
        // closing it. A missing cmap makes findTableOffset throw.
        int cmapOffset = findTableOffset( fontCollection, fontIndex, fontCollection.getCmapIndexes()[fontIndex], "cmap" );
        file.seek( cmapOffset );
        CharMap cmap = null;

        // A version other than 0 is only logged; parsing goes on.
        int version = file.readUnsignedShort(); // version
        if( version != 0 )
        {
            ReportHelper.info( "cmap version " + version );
        }

        int tablesNumber = file.readUnsignedShort(); // tables_number
        // More than 5 encoding records is only logged; all of them are still read.
        if( tablesNumber < 0 || tablesNumber > 5 )
        {
            ReportHelper.info( "tables_number=" + tablesNumber );
        }

        int symIndex = 0;
        int msIndex = 0;
        // Each 8-byte encoding record holds platform, encoding and subtable offset; only Microsoft
        // symbol (3,0) and Unicode (3,1) offsets are kept, a later record of the same kind
        // overwriting an earlier one.
        for( int i = 0; i < tablesNumber; ++i )
        {
            int platformId = file.readUnsignedShort();
            int encodingId = file.readUnsignedShort();
            int subtableOffset = file.readInt();

            switch( platformId )
            {
                case 3: // MS
                    switch( encodingId )
                    {
                        case 0: // MS symbol
                            symIndex = subtableOffset;
                            break;
                        case 1:
                            msIndex = subtableOffset;
                            break;
                    }
                    break;
            }
        }

        // A symbol subtable wins over a Unicode one; an offset of 0 counts as absent, so a font
        // with neither returns false without further reads.
        int subtableOffset = ( symIndex > 0 ) ? symIndex : msIndex;

        if( subtableOffset > 0 )
        {
            file.seek( cmapOffset + subtableOffset );
            if( file.readUnsignedShort() == 4 ) // format: 4
            {
                // The first full name of the font only labels log messages.
                cmap = readSymbolCmap( file, fontCollection.getFullNames()[fontIndex][0] );

                isSymbolic = hasUserDefinedGlyphs( cmap );
            }
        }
        return isSymbolic;
    }

    /**
     * check wether cmap has glyphs in user defined range
     */
    static boolean hasUserDefinedGlyphs( CharMap cmap )
    {
        // The probed codes run from 0xF021 up to but not including SYMBOL_BASE + 255, so 0xF0FE is
        // the last. Glyph 0 is the missing glyph and 0xFFFF also counts as none, so the first
        // other value returns true.
        int first = SYMBOL_BASE + 33;
        int last = SYMBOL_BASE + 255;

        int glyph;
        for( int x = first; x < last; ++x )
        {
            glyph = cmap.get( x );
            if( glyph > 0 && glyph != 0xFFFF )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Static twin of readCmapFormat4 for use without an instance; expects the file just after the
     * format field.
     */
    private static CharMap readSymbolCmap( RandomAccessFile file, String fontname ) throws IOException
    { // format: 4, format specifier
        CharMap cmap = new CharMap();
        int length = file.readUnsignedShort(); // length
        file.skipBytes( 2 ); // language
        int segCountX2 = file.readUnsignedShort();
        int segCount = segCountX2 / 2;

        // An odd segCountX2 is only logged; the halved count is used.
        if( segCount * 2 != segCountX2 )
            ReportHelper.error( fontname + ": symbolic ttf check: seg countx2=" + segCountX2 + " segCount=" + segCount );
        
        int searchRange = file.readUnsignedShort(); // search range
        int entrySelector = file.readUnsignedShort(); // entrySelector
        file.skipBytes( 2 ); // rangeShift = segCountX2-searchRange

        // A well-formed table has searchRange equal to 2 times 2^entrySelector: 5 segments give
        // segCountX2 10, searchRange 8 and entrySelector 2, and 8 <= 10 < 16 also passes the check
        // below. Mismatches are only logged.
        if( searchRange != 1 << ( entrySelector + 1 ) )
            ReportHelper.error( fontname + ": symbolic ttf check: search range=" + searchRange + "<> 1<<( entrySelector+1)=" + ( 1 << ( entrySelector + 1 ) ) );

        if( ( segCountX2 < searchRange || segCountX2 >= searchRange * 2 ) && ReportHelper.isWarning() )
            ReportHelper.warn( fontname + ": symbolic ttf check: seg count x2= " + segCountX2 + " is not in the search range:" + searchRange );

        int[] endCodes = new int[segCount];
        int[] startCodes = new int[segCount];
        int[] idDeltas = new int[segCount];
        int[] idRangeOffsets = new int[segCount];

        for( int i = 0; i < segCount; ++i )
            endCodes[i] = file.readUnsignedShort();

        // Skips the reserved pad between the end and start code arrays.
        file.skipBytes( 2 );

        for( int i = 0; i < segCount; ++i )
            startCodes[i] = file.readUnsignedShort();

        for( int i = 0; i < segCount; ++i )
            idDeltas[i] = file.readUnsignedShort();

        for( int i = 0; i < segCount; ++i )
            idRangeOffsets[i] = file.readUnsignedShort();

        // The glyph id array fills the rest of the subtable after 8 header and pad shorts and the
        // four segment arrays: length 64 with 4 segments leaves 32 - 8 - 16 = 8 entries; Math.max
        // keeps a too short length from giving a negative size.
        int[] glyphIdArray = new int[Math.max( 0, length / 2 - 8 - segCount * 4 )];

        for( int i = 0; i < glyphIdArray.length; ++i )
            glyphIdArray[i] = file.readUnsignedShort();

        for( int i = 0; i < segCount; ++i )
        {
            int glyph;
            // The walk stops at 0xFFFF, the code closing the last segment, so that code is never
            // mapped.
            for( int j = startCodes[i]; j <= endCodes[i] && j != 0xFFFF; ++j )
            {
                // With no range offset the glyph is code plus delta modulo 65536, since + binds
                // before &: code 0x41 with delta 0xFFE3 gives 0x10024 & 0xFFFF = 0x24.
                if( idRangeOffsets[i] == 0 )
                    glyph = j + idDeltas[i] & 0xFFFF;
                else
                {
                    // The range offset counts bytes from its own slot in idRangeOffsets; because
                    // glyphIdArray follows that array directly, halving it and subtracting the
                    // slots left (segCount - i) yields an index into glyphIdArray. For segCount 2,
                    // i 0, offset 4, start 0x20 and code 0x22: 0 + 2 - 2 + 2 = 2. Indexes outside
                    // the array map to glyph 0.
                    int index = i + idRangeOffsets[i] / 2 - segCount + j - startCodes[i];
                    if( index >= 0 && index < glyphIdArray.length )
                        glyph = glyphIdArray[index] + idDeltas[i] & 0xFFFF;
                    else
                        glyph = 0;
                }

                if( j < 0x10000 ) // Unicode range
                    cmap.put( j, glyph );
            }
        }

        return cmap;
    }

    /**
     * Format 0 is 256 one-byte glyph ids for codes 0 to 255. A RuntimeException while filling
     * stops the loop and keeps the entries added so far; an IOException such as end of file
     * propagates to load.
     */
    private CharMap readCmapFormat0() throws IOException
    {
        CharMap cmap = new CharMap();

        file.skipBytes( 4 ); // length, language

        try
        {
            for( int i = 0; i < 0x100; ++i )
                cmap.put( i, file.readUnsignedByte() );
        }
        catch( RuntimeException exc )
        {
        }

        return cmap;
    }

    /**
     * Reads the same segmented layout and mapping rules as readSymbolCmap, labelling log messages
     * with faceName; the file must sit just after the format field.
     */
    private CharMap readCmapFormat4() throws IOException
    {
        CharMap cmap = new CharMap();
        int length = file.readUnsignedShort(); // length
        file.skipBytes( 2 ); // language

        int segCountX2 = file.readUnsignedShort();
        int segCount = segCountX2 / 2;

        if( segCount * 2 != segCountX2 )
        {
            ReportHelper.error( faceName + ": seg countx2=" + segCountX2 + "  doesn't coincide with 2*" + segCount );
        }
        int searchRange = file.readUnsignedShort(); // search range
        int entrySelector = file.readUnsignedShort(); // entrySelector
        file.skipBytes( 2 ); // rangeShift = segCountX2-searchRange

        if( searchRange != 1 << ( entrySelector + 1 ) )
        {
            ReportHelper.error( faceName + ": search range=" + searchRange + " != 1<<( entrySelector+1)=" + ( 1 << ( entrySelector + 1 ) ) );
        }

        if( ( segCountX2 < searchRange || segCountX2 >= searchRange * 2 ) && ReportHelper.isWarning() )
            ReportHelper.warn( faceName + ": seg count x2= " + segCountX2 + "  search range=" + searchRange );

        int[] endCodes = new int[segCount];
        int[] startCodes = new int[segCount];
        int[] idDeltas = new int[segCount];
        int[] idRangeOffsets = new int[segCount];

        for( int i = 0; i < segCount; ++i )
        {
            endCodes[i] = file.readUnsignedShort();
        }

        // reserved pad
        file.skipBytes( 2 );

        for( int i = 0; i < segCount; ++i )
        {
            startCodes[i] = file.readUnsignedShort();
        }

        for( int i = 0; i < segCount; ++i )
        {
            idDeltas[i] = file.readUnsignedShort();
        }

        for( int i = 0; i < segCount; ++i )
        {
            idRangeOffsets[i] = file.readUnsignedShort();
        }

        int[] glyphIdArray = new int[Math.max( 0, ( length / 2 ) - 8 - segCount * 4 )];

        for( int i = 0; i < glyphIdArray.length; ++i )
        {
            glyphIdArray[i] = file.readUnsignedShort();
        }

        boolean isOnlyNotDefGlyph = true;

        int glyph;
        for( int i = 0; i < segCount; ++i )
        {
            for( int j = startCodes[i]; j <= endCodes[i] && j != 0xFFFF; ++j )
            {
                if( idRangeOffsets[i] == 0 )
                {
                    glyph = j + idDeltas[i] & 0xFFFF;
                }
                else
                {
                    int index = i + idRangeOffsets[i] / 2 - segCount + j - startCodes[i];
                    if( index >= 0 && index < glyphIdArray.length )
                    {
                        glyph = glyphIdArray[index] + idDeltas[i] & 0xFFFF;
                    }
                    else
                    {
                        glyph = 0;
                    }
                }

                if( j < 0x10000 ) // Unicode BMP
                    cmap.put( j, glyph );

                if( glyph != 0 && isOnlyNotDefGlyph )
                    isOnlyNotDefGlyph = false;
            }
        }
        return cmap;
    }

    /**
     * Format 6 is a dense array of entryCount glyph ids for consecutive codes: firstCode 32 with
     * entryCount 3 maps codes 32, 33 and 34.
     */
    private CharMap readCmapFormat6() throws IOException
    {
        CharMap cmap = new CharMap();

        file.skipBytes( 4 ); // length, language

        int firstCode = file.readUnsignedShort();
        int entryCount = file.readUnsignedShort();

        for( int i = 0; i < entryCount; ++i )
        {
            int code = i + firstCode;
            int entrie = file.readUnsignedShort();
            cmap.put( code, entrie );
        }

        return cmap;
    }

    /**
     * Errors while closing are ignored; clearing the field makes a second call do nothing.
     */
    private void close()
    {
        if( file != null )
        {
            try
            {
                file.close();
            }
            catch( Throwable exc )
            {
            }
            file = null;
        }
    }

    /**
     * The table argument is a slot in this font's row of the parser's offset table; -1 marks a
     * table the font lacks and raises a RuntimeException naming it.
     */
    private int getTableOffset( int table, String tableName )
    {
        if( fontCollection.getTableOffsets()[fontIndex][table] == -1 )
        {
            throw new RuntimeException( "TTF " + fontIndex + ": table " + tableName + " not found" );
        }

        return fontCollection.getTableOffsets()[fontIndex][table];
    }

    /**
     * Static form of getTableOffset for isSymbolFont, which has no instance.
     */
    private static int findTableOffset( TrueTypeParser fontCollection, int fontIndex, int table, String tableName )
    {
        if( fontCollection.getTableOffsets()[fontIndex][table] == -1 )
        {
            throw new RuntimeException( "TTF " + fontIndex + ": table " + tableName + " not found" );
        }

        return fontCollection.getTableOffsets()[fontIndex][table];
    }

    /**
     * Glyph ids past the metrics table reuse the last width: with numHMetrics 3, glyph 10 returns
     * advanceWidths[2].
     */
    int getGlyphAdvance( int glyph )
    {
        if( glyph >= advanceWidths.length )
            glyph = advanceWidths.length - 1;

        return advanceWidths[glyph];
    }

    /**
     * The glyph id comes back as a char.
     */
    char toGlyph( char c )
    {
        // symbolic fonts map their glyphs into the range starting at 0xf000
        if( symbolic && c < 0xf000 )
            c |= 0xf000;

        return glyphMap.get( c );
    }

    /**
     * Result is in thousandths of an em.
     */
    int getCharWidth( char c )
    {
        return getGlyphAdvance( toGlyph( c ) );
    }

    String getFaceName()
    {
        return faceName;
    }

    int getFlags()
    {
        return flags;
    }

    int getUnitsPerEm()
    {
        return unitsPerEm;
    }

    int getWinAscent()
    {
        return winAscent;
    }

    int getWinDescent()
    {
        return winDescent;
    }

    int getLineGap()
    {
        return lineGap;
    }

    int getTypoAscender()
    {
        return typoAscender;
    }

    int getCapHeight()
    {
        return capHeight;
    }

    int getTypoDescender()
    {
        return typoDescender;
    }

    int getTypoLineGap()
    {
        return typoLineGap;
    }

    int getHheaAscender()
    {
        return hheaAscender;
    }

    int getHheaDescender()
    {
        return hheaDescender;
    }

    int getXMin()
    {
        return xMin;
    }

    int getYMin()
    {
        return yMin;
    }

    int getXMax()
    {
        return xMax;
    }

    int getYMax()
    {
        return yMax;
    }

    /**
     * Logs whether the cmap has glyphs in the user-defined range
     */
    void checkUserRange( CharMap cmap, boolean threeZero )
    {
        // Only the two codes 0xF021 and 0xF035 are probed; the first hit logs a warning when
        // warnings are enabled and ends the check.
        String encType = threeZero ? "3_0" : " 3_1";
        char[] userRanges = new char[] { 0xF021, 0xF035 };
        char g;
        for( int i = 0; i < userRanges.length; ++i )
        {
            g = cmap.get( userRanges[i] );
            if( g > 0 && g != 0xFFFF )
            {
                if( ReportHelper.isWarning() )
                    ReportHelper.warn( "true type font: found in " + encType + " in " + faceName + " glyph=" + (int)g );
                return;
            }
        }
        if( ReportHelper.isDebug() )
            ReportHelper.debug( "true type font: no glyphs in user-defined range found" );
    }

    /**
     * Numbers the files dumpMetrics writes; each call takes the next value.
     */
    private static int logCounter = 0;

    private int getHeadFlags()
    {
        return headFlags;
    }

    /**
     * Writes the head, hhea and OS/2 values into a new numbered log file, encoded with the
     * platform default charset; write errors are only logged.
     */
    private void dumpMetrics()
    {
        String text = "Font: " + faceName + "\nfontHeader_flags=" + getHeadFlags() + "\nfontHeader_unitsPerEm=" + getUnitsPerEm() + "\nfontHeader_xMin=" + getXMin()
            + "\nfontHeader_yMin=" + getYMin() + "\nfontHeader_xMax=" + getXMax() + "\nfontHeader_yMax=" + getYMax() + "\nfontHeader_macStyle=" + macStyle
            + "\n\nfontHhea_ascender=" + hheaAscender + "\nfontHhea_descender=" + hheaDescender + "\nfontHhea_lineGap=" + lineGap + "\nfontHhea_caretSlopeRise="
            + caretSlopeRise + "\nfontHhea_caretSlopeRun=" + caretSlopeRun + "\nfontHhea_numberOfHMetrics" + numHMetrics + "\n\nfontOs_2_sTypoAscender="
            + typoAscender + "\nfontOs_2_sTypoDescender=" + typoDescender + "\nfontOs_2_sTypoLineGap=" + typoLineGap + "\nfontOs_2_sCapHeight=" + capHeight
            + "\nOS_2_version=" + os2Version + "\nfontOs_2_usWinAscent=" + winAscent + "\nfontOs_2_usWinDescent=" + winDescent + "\ncodePageRange1=" + codePageRange1
            + "\ncodePageRange2=" + codePageRange2;

        String filename = "C:/fonts/font" + ( logCounter++ ) + ".log";
        try
        {
            FileOutputStream fos = new FileOutputStream( filename );
            fos.write( text.getBytes() );
            fos.flush();
            fos.close();
        }
        catch( Throwable e )
        {
            ReportHelper.error( e );
        }
    }

    /**
     * Same glyph test as hasUserDefinedGlyphs, but on the raw character without the shift toGlyph
     * applies, so for a 3,0 font 'A' is looked up at 0x41, not 0xF041.
     */
    boolean canDisplay( char c )
    {
        char g = glyphMap.get( c );
        return ( g > 0 && g != 0xFFFF );
    }

    int minChar = 0xFFFF, maxChar = 0x0;

    char[] cmapChars;

    String path = "CourierStd.dat";

}
