/*
 * Builds a TrueType font file for one font of a parsed font collection. It writes either a subset
 * that keeps only the glyphs recorded through onGlyphMapped (plus glyph 0 and the components of
 * kept composite glyphs), or a byte-for-byte copy of every table. build opens the font file and
 * picks writeSubset or writeAllTables by whether the font is active, then optionally deflates the
 * result. The subset path runs readLocaOffsets, createGlyphUsage, markComposites, copyGlyphData,
 * buildLocaTable and writeTables in that order, sharing glyphOffsets, shortLocaFormat, the
 * per-build checksum and length copies, and the outputBuffer/outputPos cursor. glyphMap must be
 * filled before build, because every usage decision is read from it.
 */
package com.inet.report.config.font2;

import com.inet.report.ReportHelper;
import com.inet.report.biff.FormatElements;
import com.inet.report.config.font.FontUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A TrueType subsetter and writer
 */
public class TrueTypeSubsetWriter extends FontMetrics2
{
    /**
     * Table in der Reihenfolge aus dem Directory
     */
    static final String[] TABLE_NAMES_FULL = new String[] { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca",
                                                            "maxp", "prep", "name", "post", "OS/2" };

    /**
     * Its ten entries are the first ten of TABLE_NAMES_FULL in the same order, so position i
     * addresses the same slot of the per-font table index array with either list. Subset mode also
     * starts at position 1, which leaves out cmap; name, post and OS/2 are not in this list at
     * all.
     */
    private static final String[] TABLE_NAMES_SUBSET = new String[] { "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx",
                                                                      "loca", "maxp", "prep" };

    /**
     * Holds floor(log2(n)) for table counts 0 to 36, indexed by the count, and supplies the
     * entrySelector of the offset table. For example, 10 tables give 3, so searchRange is 8*16 =
     * 128 and rangeShift is (10-8)*16 = 32.
     */
    private static final int[] ENTRY_SELECTOR_LOG2 = new int[] { 0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4,
                                                                 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };

    /**
     * Offset im head-Table fÃ¼r loca-format
     */
    private static final int HEAD_LOC_FORMAT_OFFSET = 51;

    /**
     * These bits are tested against the flags word of each composite-glyph component in
     * markComponent: bit 1 means the two arguments are words, 8 adds one scale value, 32 means
     * another component follows, 64 adds separate x and y scales, and 128 adds a 2x2 matrix.
     */
    private static final int VERSION_FLAG = 0x0001;

    private static final int FLAG_BITS = 8;

    private static final int FLAG_32 = 32;

    private static final int FLAG_64 = 64;

    private static final int FLAG_128 = 128;

    private static final int BYTE_SIZE = 8;

    /**
     * Masks are most-significant-bit first, so glyph index 8*k+j sets bit (7-j) of byte k in
     * getGlyphBitmap.
     */
    private static final byte[] BIT_MASKS = new byte[] { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    private RandomAccessFile fontFile;

    private boolean unused = false;

    private byte[] outputBuffer;

    private int outputPos;

    /**
     * All tables are one of short or long.
     */
    private boolean shortLocaFormat;

    /**
     * Unpadded byte length of the rebuilt loca table, set by buildLocaTable: 2 or 4 bytes per
     * entry.
     */
    private int locaSize;

    /**
     * Byte offsets into the glyf table, one per glyph index plus one end entry, so glyph i spans
     * glyphOffsets[i] up to glyphOffsets[i+1]. Values are already in bytes for both loca formats.
     * The array is set by readLocaOffsets and cleared at the end of build.
     */
    private int[] glyphOffsets;

    /**
     * Unpadded total of the copied glyph bytes, set by copyGlyphData.
     */
    private int glyfSize;

    /**
     * Character recorded for each glyph index; the value 0xffff marks a glyph nobody mapped and so
     * counts as unused.
     */
    private char[] glyphMap;

    private boolean subset;

    /**
     * Per-build copies of the font's directory checksums and lengths, indexed by table slot, which
     * the subset path overwrites for glyf, loca and hhea.
     */
    private int[] tableChecksums;

    private int[] tableLengths;

    private static int format = 3;

    /**
     * @param font
     *            the font to use in this subsetter
     */
    public TrueTypeSubsetWriter( ConfiguredFont font )
    {
        super( font );
        initGlyphMap();
    }

    /**
     * Builds the font data, optionally compressed.
     */
    public byte[] build( boolean compressed, boolean subset ) throws IOException
    {
        try
        {
            this.subset = subset;
            ConfiguredFont font = getFontInstance();
            TrueTypeParser parser = font.fontCollection;
            // Every table read in the writers goes through this handle; it is closed and nulled in
            // the finally block below.
            fontFile = new RandomAccessFile( parser.getFontPath(), "r" );
            // Cloning keeps the checksum and length edits of the subset path out of the parser's
            // shared arrays, so later builds start again from the original values.
            tableChecksums = parser.getTableChecksums()[font.fontIndex].clone();
            tableLengths = parser.getTableLengths()[font.fontIndex].clone();
            // The font's active state alone picks subset writing; the subset argument only selects
            // which table list writeTables walks.
            if( font.isActive() )
            {
                writeSubset();
            }
            else
            {
                writeAllTables();
            }

            if( compressed )
            {
                // If deflating fails, compress logs the error and returns the input, so the caller
                // then receives uncompressed bytes.
                outputBuffer = compress( outputBuffer, outputBuffer.length );
            }
            // Resets the write cursor so a later use of writeShort or writeInt starts at the
            // beginning of a buffer.
            outputPos = 0;
        }
        catch( IOException e )
        {
            throw e;
        }
        catch( Throwable e )
        {
            // IOExceptions pass through unchanged; any other failure, such as an index out of
            // range while parsing the tables, is wrapped unchecked.
            throw new IllegalStateException( e );
        }
        finally
        {
            try
            {
                fontFile.close();
                fontFile = null;
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
        // The output and loca offsets are released after each build, while glyphMap is kept, so
        // the recorded glyph usage survives repeated builds.
        byte[] result = outputBuffer;
        outputBuffer = null;
        glyphOffsets = null;
        return result;
    }

    private void initGlyphMap()
    {
        // Sized by getAvgWidth(), the same value readLocaOffsets treats as the glyph count, and
        // filled with the 0xffff sentinel so that every slot starts unused.
        glyphMap = new char[getFontInstance().getAvgWidth()];
        Arrays.fill( glyphMap, (char)0xffff );
    }

    /**
     * Returns 0 in place of the 0xffff result that mapCharCode gives for an unmapped character, so
     * callers always get a glyph they can draw.
     */
    public char mapGlyph( char c )
    {
        char r = getFontInstance().mapCharCode( c );
        if( r == '\uffff' )
        {
            return 0;
        }
        return r;
    }

    /**
     * Loca offsets must be read first, because markComposites and copyGlyphData both index
     * glyphOffsets; usage must be complete before copying, because unmarked components would be
     * dropped.
     */
    private void writeSubset() throws IOException
    {
        readLocaOffsets();
        boolean[] used = createGlyphUsage();
        if( used == null )
        {
            ReportHelper.error( "can not create glyph used" );
            return;
        }
        markComposites( used );
        int[] newIndexes = new int[glyphOffsets.length];
        byte[] glyfData = copyGlyphData( used, newIndexes );
        // Records the new glyf checksum and unpadded length; writeTables later sets this length to
        // the padded array length for the directory entry.
        tableChecksums[getFontInstance().fontCollection.getGlyfIndexes()[getFontInstance().fontIndex]] = calcChecksum( glyfData );
        tableLengths[getFontInstance().fontCollection.getGlyfIndexes()[getFontInstance().fontIndex]] = glyfSize;
        byte[] locaData = buildLocaTable( newIndexes );
        tableChecksums[getFontInstance().fontCollection.getLocaIndexes()[getFontInstance().fontIndex]] = calcChecksum( locaData );
        tableLengths[getFontInstance().fontCollection.getLocaIndexes()[getFontInstance().fontIndex]] = locaSize;
        writeTables( glyfData, locaData );
    }

    /**
     * Return the glyph usage index. If the glyph is used the entry is true.
     * 
     * @return the glyphIndex usage
     */
    private boolean[] createGlyphUsage()
    {
        boolean[] used = null;
        // Marks a glyph index as used exactly when a character was recorded for it in glyphMap.
        used = new boolean[glyphMap.length];
        for( int i = 0; i < glyphMap.length; i++ )
        {
            used[i] = glyphMap[i] != 65535;
        }
        return used;
    }

    private String[] getTableNames()
    {
        if( subset )
        {
            return TABLE_NAMES_SUBSET;
        }
        return TABLE_NAMES_FULL;
    }

    private void writeTables( byte[] glyfData, byte[] locaData ) throws IOException
    {
        String[] names = getTableNames();
        int total = 0;
        // Subset mode skips position 0, which is cmap in both lists.
        int first = subset ? 1 : 0;
        // calc
        int count = 0;
        int tableCount = 0;
        byte[] nameData = buildNameTable();
        int[] indexes = getFontInstance().fontCollection.getTableIndexes()[getFontInstance().fontIndex];
        // First pass: counts the tables present and sums their 4-byte-aligned sizes, so the output
        // buffer can be allocated once.
        for( int i = first; i < names.length; i++ )
        {
            String name = names[i];
            int index = indexes[i];
            if( index == -1 )
            {
                ReportHelper.info( "table " + name + " not found" );
                continue;
            }
            if( getFontInstance().active )
            {
                // Only glyf, loca and name have replacement data; the index checks confirm their
                // positions 3, 7 and 10 in the full list.
                switch( name )
                {
                    case "glyf":
                        tableLengths[index] = glyfData.length;
                        if( i != 3 )
                        {
                            ReportHelper.info( "error in table order i=" + i );
                        }
                        break;
                    case "loca":
                        tableLengths[index] = locaData.length;
                        if( i != 7 )
                        {
                            ReportHelper.info( "error in table order i=" + i );
                        }
                        break;
                    case "name":
                        if( i != 10 )
                        {
                            ReportHelper.info( "error in table order i=" + i );
                        }
                        tableLengths[index] = nameData.length;
                        break;
                }
            }
            count++;
            // Precedence makes this (length + 3) & ~3, which rounds up to a multiple of 4; a
            // 13-byte table reserves 16 bytes.
            total += tableLengths[index] + 3 & ~0x3;
        }
        // The offset table takes 12 bytes and each directory entry 16, so table data starts right
        // after them; with 10 tables that is byte 172.
        int headerPos = 16 * count + 12;
        outputBuffer = new byte[total + headerPos];
        outputPos = 0;
        // write
        writeInt( 0x00010000 );
        writeShort( count );
        // The search fields follow the TrueType offset table rules: searchRange is the largest
        // power of two not above count, times 16.
        int selector = ENTRY_SELECTOR_LOG2[count];
        writeShort( ( 1 << selector ) * 16 );
        writeShort( selector );
        writeShort( ( count - ( 1 << selector ) ) * 16 );
        // write table header
        for( int i = subset ? 1 : 0; i < names.length; i++ )
        {
            String name = names[i];
            int index = indexes[i];
            if( index == -1 )
            {
                continue;
            }
            // Tags are four characters; "cvt " keeps its trailing space to fill the fourth byte.
            writeTag( name );
            writeInt( tableChecksums[index] );

            int length = tableLengths[index];
            // Directory offsets advance by the same padded lengths as outputPos in the third loop,
            // so each entry points at exactly where its data is written.
            writeInt( headerPos );
            writeInt( length );
            headerPos += length + 3 & ~0x3;
        }
        // write tables
        for( int i = subset ? 1 : 0; i < names.length; i++ )
        {
            String name = names[i];
            int index = indexes[i];
            if( index == -1 )
            {
                continue;
            }
            // Third pass: copies replacement arrays where they exist and reads every other table
            // straight from the font file.
            byte[] source = null;
            if( getFontInstance().active )
            {
                switch( name )
                {
                    case "glyf":
                        source = glyfData;
                        break;
                    case "loca":
                        source = locaData;
                        break;
                    case "name":
                        source = nameData;
                        break;
                }
            }
            int length;
            if( source != null )
            {
                length = source.length;
                System.arraycopy( source, 0, outputBuffer, outputPos, source.length );
            }
            else
            {
                // Unchanged tables are read at their original offset and original length;
                // tableLengths is not used here.
                int offset = getFontInstance().fontCollection.getTableOffsets()[getFontInstance().fontIndex][index];
                length = getFontInstance().fontCollection.getTableLengths()[getFontInstance().fontIndex][index];
                fontFile.seek( offset );
                // For shadowed fonts, the three 16-bit fields at hhea offsets 4, 6 and 8
                // (ascender, descender and lineGap in the hhea layout) are replaced by the shadow
                // dx, the negated dy and the shadow width, all big-endian.
                if( getFontInstance().hasShadow() && name.equals( "hhea" ) )
                {
                    byte[] hhea = new byte[length];
                    fontFile.read( hhea, 0, length );
                    final int dx = getFontInstance().getShadowDx();
                    final int dy = -getFontInstance().getShadowDy();
                    final int width = getFontInstance().getShadowWidth();
                    hhea[4] = (byte)( dx >> 8 & 0xFF );
                    hhea[5] = (byte)( dx & 0xFF );
                    hhea[6] = (byte)( dy >> 8 & 0xFF );
                    hhea[7] = (byte)( dy & 0xFF );
                    hhea[8] = (byte)( width >> 8 & 0xFF );
                    hhea[9] = (byte)( width & 0xFF );
                    System.arraycopy( hhea, 0, outputBuffer, outputPos, length );
                    // The recalculated hhea checksum goes into the per-build array only after this
                    // table's directory entry has already been written.
                    tableChecksums[getFontInstance().fontCollection.getHheaIndexes()[getFontInstance().fontIndex]] = calcChecksum( hhea );
                }
                else
                {
                    fontFile.read( outputBuffer, outputPos, length );
                }
            }
            // Padding bytes need no writing, because the freshly allocated buffer is zero-filled.
            outputPos += length + 3 & ~0x3;

        }
    }

    /**
     * Builds a subset name table
     * 
     * @return data the data of the name table
     */
    private byte[] buildNameTable()
    {
        FormatElements out = new FormatElements();
        // Builds a String.hashCode-style value (31*h + c) over the recorded characters in
        // glyph-index order, so different glyph selections usually produce different font names.
        int hash = 0;
        for( int i = 0; i < glyphMap.length; i++ )
        {
            if( glyphMap[i] != 65535 )
            {
                hash = 31 * hash + glyphMap[i];
            }
        }
        // The name is the encoding followed by the hex hash, stored as UTF-16 big-endian: two
        // bytes per char, high byte first.
        String text = getEncoding() + Integer.toHexString( hash );
        final int textLength = text.length() * 2;
        byte[] bytes = new byte[textLength];
        int pos = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            char charAt = text.charAt( i );
            bytes[pos++] = (byte)( charAt >> 8 );
            bytes[pos++] = (byte)charAt;
        }
        out.writeShort( 0 ); // Hdr.Id
        out.writeShort( 14 ); // Hdr.Rec.Anz
        // 174 is the 6-byte header plus 14 records of 12 bytes, so the string storage begins
        // immediately after the records.
        out.writeShort( 174 );// Hdr.Sting Offset
        int offset = 0;
        // Writes Windows-platform records (platform 3, encoding 1, language 1033) for name IDs 0
        // to 13, each with its own offset into the string storage.
        for( int i = 0; i < 14; i++ )
        {
            out.writeShort( 3 ); // Rec[i].Platform
            out.writeShort( 1 ); // Rec[i].Enc
            out.writeShort( 1033 ); // Rec[i].Lang
            out.writeShort( i ); // Rec[i].NameId
            out.writeShort( textLength );// Rec[i].Len
            out.writeShort( offset );// Rec[i].Offset
            offset += textLength; // Next Offset
        }

        // Writes one copy of the same string per record, matching the offsets that grow by
        // textLength each time.
        for( int i = 0; i < 14; i++ )
        {
            out.write( bytes );
        }
        return out.toByteArray();
    }

    /**
     * Write all tables.
     * 
     * @throws IOException
     */
    @SuppressWarnings( "resource" )
    protected void writeAllTables() throws IOException
    {
        // Copies every table of the font in the parser's order, using its original checksums and
        // lengths, with the same layout arithmetic as writeTables.
        int total = 0;
        // calc
        int length = getFontInstance().fontCollection.getTableTags()[getFontInstance().fontIndex].length;
        for( int i = 0; i < length; i++ )
        {
            total += getFontInstance().fontCollection.getTableLengths()[getFontInstance().fontIndex][i] + 3 & ~0x3;
        }
        int headerPos = 16 * length + 12;
        outputBuffer = new byte[total + headerPos];
        outputPos = 0;
        // write
        writeInt( 0x00010000 ); // version 1.0
        writeShort( length );
        int selector = ENTRY_SELECTOR_LOG2[length];
        writeShort( ( 1 << selector ) * 16 );
        writeShort( selector );

        writeShort( ( length - ( 1 << selector ) ) * 16 );
        // write header
        for( int i = 0; i < length; i++ )
        {
            writeTag( getFontInstance().fontCollection.getTableTags()[getFontInstance().fontIndex][i] );
            writeInt( getFontInstance().fontCollection.getTableChecksums()[getFontInstance().fontIndex][i] );
            int tableLength = getFontInstance().fontCollection.getTableLengths()[getFontInstance().fontIndex][i];
            writeInt( headerPos );
            writeInt( tableLength );
            headerPos += tableLength + 3 & ~0x3;
        }
        // write tables
        for( int i = 0; i < length; i++ )
        {
            int offset = getFontInstance().fontCollection.getTableOffsets()[getFontInstance().fontIndex][i];
            int tableLength = getFontInstance().fontCollection.getTableLengths()[getFontInstance().fontIndex][i];
            fontFile.seek( offset );
            fontFile.read( outputBuffer, outputPos, tableLength );
            outputPos += tableLength + 3 & ~0x3;
        }
    }

    /**
     * builds the new loca table.
     *
     * @param offsets the offsets must be short or long offsets
     * @return the new data
     */
    byte[] buildLocaTable( int[] offsets )
    {
        // offsets holds byte offsets for every glyph plus the end entry, so a font with 3 glyphs
        // gives 4 entries, which is 8 bytes short or 16 bytes long.
        if( shortLocaFormat )
        {
            locaSize = offsets.length * 2;
        }
        else
        {
            locaSize = offsets.length * 4;
        }

        // The array is padded to 4 bytes so calcChecksum, which ignores trailing bytes, covers
        // everything; locaSize keeps the unpadded length.
        byte[] bytes = new byte[locaSize + 3 & ~0x3];
        int pos = 0;
        for( int i = 0; i < offsets.length; i++ )
        {
            if( shortLocaFormat )
            {
                // Short loca stores half the byte offset, so offset 40 is written as 20; glyph
                // data must therefore start on even offsets.
                pos = writeShortAt( bytes, pos, offsets[i] / 2 );
            }
            else
            {
                pos = writeIntAt( bytes, pos, offsets[i] );
            }
        }
        return bytes;
    }

    private void readLocaOffsets() throws IOException
    {
        int headIndex = getFontInstance().fontCollection.getHeadIndexes()[getFontInstance().fontIndex];
        int headOffset;
        // The head table is needed only for the loca format flag read below.
        if( headIndex == -1 || ( headOffset = getTableOffset( headIndex ) ) == -1 )
        {
            throw new IOException( "Table head not found" );
        }
        // Read the short local format flag
        fontFile.seek( headOffset + HEAD_LOC_FORMAT_OFFSET );
        // Reads an unsigned short at HEAD_LOC_FORMAT_OFFSET; zero selects short (16-bit, halved)
        // loca entries, anything else long 32-bit entries.
        shortLocaFormat = fontFile.readUnsignedShort() == 0;

        // read loca table
        int locaIndex = getFontInstance().fontCollection.getLocaIndexes()[getFontInstance().fontIndex];
        int locaOffset;
        if( locaIndex == -1 || ( locaOffset = getTableOffset( locaIndex ) ) == -1 )
        {
            throw new IOException( "Table loca not found" );
        }
        fontFile.seek( locaOffset );
        int locaLength = getTableLength( locaIndex );
        // Loca may hold more entries than glyphs; entries are capped at glyph count + 1 so
        // glyphOffsets never extends past what glyphMap can mark.
        int glyphCount = getFontInstance().getAvgWidth();
        if( shortLocaFormat )
        {
            int entries = locaLength / 2;
            if( entries > glyphCount + 1 )
            {
                ReportHelper.info( "entries number " + entries + " corrected through " + ( glyphCount + 1 ) );
                entries = glyphCount + 1;
            }

            glyphOffsets = new int[entries];
            for( int i = 0; i < entries; i++ )
            {
                // Short entries are doubled back into bytes, so a stored 0x0010 becomes offset 32.
                glyphOffsets[i] = fontFile.readUnsignedShort() * 2;
            }
        }
        else
        {
            int entries = locaLength / 4;
            if( entries > glyphCount + 1 )
            {
                ReportHelper.info( "entries number " + entries + " corrected through " + ( glyphCount + 1 ) );
                entries = glyphCount + 1;
            }
            glyphOffsets = new int[entries];
            for( int i = 0; i < entries; i++ )
            {
                glyphOffsets[i] = fontFile.readInt();
            }
        }
    }

    /**
     * read all glyph data in a array and create the new loca.
     * 
     * @param used the usage flag of each glyph index
     * @param newIndexes
     * @return the data array
     * @throws IOException on file errors
     */
    private byte[] copyGlyphData( boolean[] used, int[] newIndexes ) throws IOException
    {
        // i is the running byte offset in the new glyf data, which becomes each glyph's new loca
        // entry.
        int i = 0;
        int glyfIndex = getFontInstance().fontCollection.getGlyfIndexes()[getFontInstance().fontIndex];
        int glyfOffset;
        if( glyfIndex == -1 || ( glyfOffset = getTableOffset( glyfIndex ) ) == -1 )
        {
            throw new IOException( "Table glyph not found" );
        }
        FormatElements out = new FormatElements();
        // copy glyf data
        for( int i2 = 0; i2 < newIndexes.length - 1; i2++ )
        {
            // Each glyph gets the offset reached so far; an unused glyph gets the same offset as
            // the next one and so becomes empty. For glyph sizes 20 (used), 30 (unused) and 12
            // (used), newIndexes is 0, 20, 20, 32.
            newIndexes[i2] = i;
            if( !used[i2] )
            {
                continue;
            }
            int start = glyphOffsets[i2];
            int size = glyphOffsets[i2 + 1] - start;
            // Empty glyphs, those with equal start and end offsets, contribute no bytes even when
            // used.
            if( size > 0 )
            {
                int position = glyfOffset + start;
                byte[] bs = new byte[size];
                fontFile.seek( position );
                fontFile.read( bs );
                out.write( bs );
                i += size;
            }
        }
        // The final entry closes the last glyph, so the new loca has the same number of entries as
        // the old one.
        newIndexes[newIndexes.length - 1] = i;
        glyfSize = i;
        // Pads the data to a multiple of 4 with zeros; a 34-byte total gets 2 padding bytes, while
        // glyfSize stays 34.
        int pad = i % 4;
        if( pad != 0 )
        {
            for( int i3 = 0; i3 < 4 - pad; i3++ )
            {
                out.write( 0 );
            }
        }
        return out.toByteArray();
    }

    /**
     * Guards against a table slot whose stored offset is the -1 marker by throwing instead of
     * returning it.
     */
    private int getTableOffset( int i ) throws IOException
    {
        if( getFontInstance().fontCollection.getTableOffsets()[getFontInstance().fontIndex][i] == -1 )
        {
            throw new IOException( "Table not found " + getFontInstance().fontIndex + " : " + i );
        }
        return getFontInstance().fontCollection.getTableOffsets()[getFontInstance().fontIndex][i];
    }

    private int getTableLength( int i ) throws IOException
    {
        if( getFontInstance().fontCollection.getTableOffsets()[getFontInstance().fontIndex][i] == -1 )
        {
            throw new IOException( "Table not found " + getFontInstance().fontIndex + " : " + i );
        }
        return getFontInstance().fontCollection.getTableLengths()[getFontInstance().fontIndex][i];
    }

    /**
     * this function marks all component of compound glyphs used. These is done before the glyph offsets and newly generated.
     * 
     * @param used
     * @throws IOException
     */
    private void markComposites( boolean[] used ) throws IOException
    {
        int glyphIndex = getFontInstance().fontCollection.getGlyfIndexes()[getFontInstance().fontIndex];
        if( glyphIndex == -1 || getTableOffset( glyphIndex ) == -1 )
        {
            throw new IOException( "table glyph not found" );
        }
        // Glyph 0 is always kept, since TrueType renders it for missing characters.
        used[0] = true; // with glyph zero start
        // Marks are set during one ascending pass, so a component with a higher index than its
        // parent is itself scanned for components later in the same loop.
        for( int i = 1; i < used.length; i++ )
        {
            if( !used[i] )
            {
                continue;
            }
            markComponent( i, used );
        }
    }

    /**
     * This method defines the used components in compound glyphs in the used array.
     * 
     * @param i
     * @param used
     * @throws IOException
     */
    private void markComponent( int i, boolean[] used ) throws IOException
    {
        int start = glyphOffsets[i];
        // An empty glyph has no header to read.
        if( start == glyphOffsets[i + 1] )
        {
            return;
        }
        int glyfIndex = getFontInstance().fontCollection.getGlyfIndexes()[getFontInstance().fontIndex];
        int glyfOffset;
        if( glyfIndex == -1 || ( glyfOffset = getTableOffset( glyfIndex ) ) == -1 )
        {
            throw new IOException( "Table glyph not found" );
        }
        fontFile.seek( glyfOffset + start );
        // A negative numberOfContours marks a composite glyph; simple glyphs reference no other
        // glyphs.
        if( fontFile.readShort() >= 0 )
        {
            // this is not an composite glyph
            return;
        }
        // Skip xMin, yMin, xMax, yMax
        fontFile.skipBytes( 8 );
        // Each component record is a flags word and a glyph index, followed by arguments and an
        // optional transform whose size the flags determine.
        for( ;; )
        {
            int flags = fontFile.readUnsignedShort();
            int skip;
            int cGlyph = fontFile.readUnsignedShort();

            try
            {
                // A component index outside the usage array is logged and skipped rather than
                // stopping the subset.
                used[cGlyph] = true;
            }
            catch( Throwable e )
            {
                ReportHelper.info( "cGlyph= " + cGlyph + " lenght=" + used.length );
            }
            // Without the more-components bit this record was the last one.
            if( ( flags & FLAG_32 ) == 0 )
            {
                return;
            }
            if( ( flags & VERSION_FLAG ) != 0 )
            {
                skip = 4;
            }
            else
            {
                skip = 2;
            }
            if( ( flags & FLAG_BITS ) != 0 )
            {
                skip += 2;
            }
            else if( ( flags & FLAG_64 ) != 0 )
            {
                skip += 4;
            }
            if( ( flags & FLAG_128 ) != 0 )
            {
                skip += 8;
            }
            // Skips the 2 or 4 argument bytes plus 2, 4 or 8 transform bytes, which leaves the
            // file at the next record's flags.
            fontFile.skipBytes( skip );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.config.font2.FontMetrics2#onGlyphMapped(char, int)
     */
    @Override
    protected void onGlyphMapped( char c, int glyphIndex )
    {
        // Stores the character under its glyph index; when several characters map to one glyph,
        // the last one recorded wins.
        glyphMap[glyphIndex] = c;
    }

    /**
     * write a short at a position in a array. pos+=2
     * 
     * @param bytes
     * @param pos
     * @param value
     * @return the new position
     */
    private int writeShortAt( byte[] bytes, int pos, int value )
    {
        bytes[pos++] = (byte)( value >> 8 );
        bytes[pos++] = (byte)value;
        return pos;
    }

    /**
     * write a int at a position in a array. pos+=4
     * 
     * @param bytes
     * @param pos
     * @param value
     * @return the new position
     */
    private int writeIntAt( byte[] bytes, int pos, int value )
    {
        bytes[pos++] = (byte)( value >> 24 );
        bytes[pos++] = (byte)( value >> 16 );
        bytes[pos++] = (byte)( value >> 8 );
        bytes[pos++] = (byte)value;
        return pos;
    }

    private void writeShort( int value )
    {
        outputBuffer[outputPos++] = (byte)( value >> 8 );
        outputBuffer[outputPos++] = (byte)value;
    }

    private void writeInt( int value )
    {
        outputBuffer[outputPos++] = (byte)( value >> 24 );
        outputBuffer[outputPos++] = (byte)( value >> 16 );
        outputBuffer[outputPos++] = (byte)( value >> 8 );
        outputBuffer[outputPos++] = (byte)value;
    }

    private void writeTag( String tag )
    {
        byte[] bytes = FontUtils.getBytes( tag );
        System.arraycopy( bytes, 0, outputBuffer, outputPos, bytes.length );
        outputPos += bytes.length;
    }

    /**
     * @param bytes
     * @return the checksum
     */
    private int calcChecksum( byte[] bytes )
    {
        // Sums bytes per column into four accumulators and shifts them into place, which equals
        // the sum of big-endian 32-bit words modulo 2^32; bytes beyond a multiple of 4 are
        // ignored.
        int n = bytes.length / 4;
        int b0 = 0;
        int b1 = 0;
        int b2 = 0;
        int b3 = 0;
        for( int i = 0, pos = 0; i < n; i++ )
        {
            b3 += bytes[pos++] & 0xFF;
            b2 += bytes[pos++] & 0xFF;
            b1 += bytes[pos++] & 0xFF;
            b0 += bytes[pos++] & 0xFF;
        }
        // Example: bytes 00 00 01 02 00 00 00 03 give b1=1 and b0=5, so the result is 0x105 =
        // 0x102 + 0x3.
        return b0 + ( b1 << 8 ) + ( b2 << 16 ) + ( b3 << 24 );
    }

    private static byte[] compress( byte[] ub, int len )
    {
        FormatElements out = new FormatElements();
        Deflater deflater;
        try
        {
            // Deflater with default settings emits a zlib-wrapped stream; closing the output
            // stream finishes it before the bytes are taken.
            deflater = new Deflater();
            DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream( out, deflater );
            deflaterOutputStream.write( ub, 0, len );
            deflaterOutputStream.close();
            deflater.end();
            return out.toByteArray();
        }
        catch( Throwable e )
        {
            ReportHelper.error( "font compress failed because of exception:" );
            ReportHelper.error( e );
            return ub;
        }
    }

    /**
     * @return the visual char count
     */
    public int getCharCount()
    {
        // Counts the glyph slots that have a recorded character, not distinct characters.
        int count = 0;
        for( int i = 0; i < glyphMap.length; i++ )
        {
            if( glyphMap[i] != 65535 )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * @param c the char
     * @return the glyph index
     */
    public int getGlyphIndex( char c )
    {
        return getFontInstance().getGlyphIndex( c );
    }

    /**
     * @return the glyphMap
     */
    public char[] getGlyphMap()
    {
        return glyphMap;
    }

    public FormatElements getGlyphBitmap()
    {
        byte bs[];
        int last = glyphMap.length - 1;
        boolean found = false;
        // Finds the highest used glyph index, which sets how many bitmap bytes are needed.
        for( int i = last; i >= 0; i-- )
        {
            if( glyphMap[i] != 65535 )
            {
                found = true;
                last = i;
                break;
            }
        }
        if( found )
        {
            // Example: used glyphs 0, 3 and 9 give last = 9, two bytes, and with format 3, bytes
            // 0x90 and 0x40.
            bs = new byte[last / BYTE_SIZE + 1];
            for( int i = 0; i <= last; i++ )
            {
                // format 4 marks every glyph up to the last used one
                if( getFormat() != 4 )
                {
                    if( glyphMap[i] == 65535 )
                    {
                        continue;
                    }
                }
                int byteIndex = i / BYTE_SIZE;
                int bitIndex = i % BYTE_SIZE;
                bs[byteIndex] |= BIT_MASKS[bitIndex];
            }
        }
        else
        {
            // With no recorded glyph, the bitmap is one byte that marks only glyph 0.
            bs = new byte[1];
            bs[0] = BIT_MASKS[0];
        }
        FormatElements out = new FormatElements( bs.length );
        out.write( bs );
        return out;
    }

    /**
     * Format 3 is the value the static field starts with; getGlyphBitmap marks every glyph up to
     * the last used one only when it reports 4.
     */
    public static int getFormat()
    {
        return format;
    }
}
