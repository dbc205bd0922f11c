/*
 * Turns the chars that a PostScript document used into an embeddable font resource. The
 * constructor maps each used char to a TrueType glyph index and loads the font; from a .ttc
 * collection it takes the first member whose name matches the face name. writeFont then subsets
 * the font to those glyphs, writes the subset as sfnts hex strings, defines one Type 42 font per
 * 256 codes and combines them in a Type 0 font. The finished text is registered with the provider
 * only if a font was written.
 */
package com.inet.report.config.font2;

import com.inet.report.config.font.CharMap;
import com.inet.report.config.font.FontNameProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * Writes the glyphs of a TrueType font that a PostScript document uses as PostScript resource and hands it to the
 * {@link FontNameProvider}. The provider names the used chars with {@link FontNameProvider#getFontNames()}: the n-th
 * char is shown with the 2 byte code n. The resource is a composite font (FMapType 2) of Type 42 fonts with 256
 * glyphs each, on a subset of the TrueType font.
 */
class PsFontWriter
{
    /**
     * The tables that a Type 42 font needs.
     */
    private static final List<String> TABLES = Arrays.asList( "head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm" );

    /**
     * Maximum length of a string in the sfnts array.
     */
    private static final int MAX_STRING = 65534;

    /**
     * Write the PostScript font and register it at the provider.
     *
     * @param font the font
     * @param fontPath the path of the TrueType file
     * @param faceName the face name of the font; the resource defines the font under this name without spaces and parentheses
     * @param charMap map from char to glyph index of the font
     * @param psOptions gives the used chars and takes the resource
     * @throws IOException if the font file can't be read
     */
    PsFontWriter( ConfiguredFont font, String fontPath, String faceName, CharMap charMap, FontNameProvider psOptions ) throws IOException
    {
        // Each entry is read as a Number holding a char code, and its array index becomes that
        // char's 2-byte code.
        Object[] chars = psOptions.getFontNames();
        // If no chars were used, no resource is written or registered.
        if( chars == null || chars.length == 0 )
        {
            return;
        }
        int[] glyphs = new int[chars.length];
        for( int i = 0; i < chars.length; i++ )
        {
            char glyph = charMap.get( ((Number)chars[i]).intValue() );
            // Unmapped chars fall back to glyph 0 (.notdef), so every code still gets a slot.
            glyphs[i] = glyph == CharMap.UNMAPPED_CHAR ? 0 : glyph;
        }
        // Spaces and parentheses are stripped from the PostScript name, so "Arial (Bold)" becomes
        // "ArialBold".
        String name = faceName.replace( " ", "" ).replace( "(", "" ).replace( ")", "" );
        StringBuilder ps = new StringBuilder();
        if( fontPath.toLowerCase().endsWith( ".ttc" ) )
        {
            try( TrueTypeCollection collection = new TrueTypeCollection( new File( fontPath ) ) )
            {
                collection.processAllFonts( ttf -> {
                    // The empty-buffer check means only the first member with a matching name is
                    // written; later matches are skipped.
                    if( ps.length() == 0 && hasName( ttf, faceName ) )
                    {
                        writeFont( ps, ttf, name, glyphs );
                    }
                } );
            }
        }
        else
        {
            // The parsed font is closed in finally, so the file is released even when writing
            // fails.
            TrueTypeFont ttf = new TTFParser().parse( new RandomAccessReadBufferedFile( fontPath ) );
            try
            {
                writeFont( ps, ttf, name, glyphs );
            }
            finally
            {
                ttf.close();
            }
        }
        // Stays empty when no member of a collection has the face name, and then nothing is
        // registered.
        if( ps.length() > 0 )
        {
            psOptions.registerFontName( ps.toString() );
        }
    }

    /**
     * Checks if one of the names of the font is the face name.
     *
     * @param ttf the font
     * @param faceName the face name
     * @return true if the font has this name
     * @throws IOException if the naming table can't be read
     */
    private static boolean hasName( TrueTypeFont ttf, String faceName ) throws IOException
    {
        // A font without a naming table never matches; otherwise every name record is compared,
        // ignoring case.
        if( ttf.getNaming() != null )
        {
            for( NameRecord record : ttf.getNaming().getNameRecords() )
            {
                if( faceName.equalsIgnoreCase( record.getString() ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Write the font resource.
     *
     * @param ps the target
     * @param ttf the TrueType font
     * @param name the PostScript name of the composite font
     * @param glyphs the glyph index for every code
     * @throws IOException if the font can't be read
     */
    private static void writeFont( StringBuilder ps, TrueTypeFont ttf, String name, int[] glyphs ) throws IOException
    {
        // Keeps only the tables a Type 42 font needs.
        TTFSubsetter subsetter = new TTFSubsetter( ttf, TABLES );
        // A set, because several codes can share one glyph; for example, every unmapped char uses
        // 0.
        Set<Integer> ids = new HashSet<>();
        for( int glyph : glyphs )
        {
            ids.add( glyph );
        }
        subsetter.addGlyphIds( ids );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        subsetter.writeToStream( out );
        // getGIDMap maps new subset ids to original glyph ids; it is inverted here to look up the
        // new id by original glyph.
        Map<Integer, Integer> newIds = new HashMap<>();
        for( Map.Entry<Integer, Integer> entry : subsetter.getGIDMap().entrySet() )
        {
            newIds.put( entry.getValue(), entry.getKey() );
        }

        // The FontMatrix is the identity, so the bounding box is given in em units: an xMin of
        // -200 with 2048 units per em becomes -0.09765625.
        float upem = ttf.getHeader().getUnitsPerEm();
        String bbox = ttf.getHeader().getXMin() / upem + " " + ttf.getHeader().getYMin() / upem + " " + ttf.getHeader().getXMax() / upem + " "
                      + ttf.getHeader().getYMax() / upem;
        // All Type 42 fonts share one sfnts array, defined once under the name followed by -sfnts.
        ps.append( '/' ).append( name ).append( "-sfnts [\n" );
        writeStrings( ps, out.toByteArray() );
        ps.append( "] def\n" );
        // Ceiling division: 300 codes need 2 fonts, and exactly 256 codes need 1.
        int fonts = (glyphs.length + 255) / 256;
        for( int f = 0; f < fonts; f++ )
        {
            // The last font gets the remainder; with 300 codes, font 1 holds 44.
            int count = Math.min( 256, glyphs.length - f * 256 );
            ps.append( '/' ).append( name ).append( '-' ).append( f ).append( " 11 dict begin\n/FontType 42 def\n/FontName /" ).append( name )
              .append( '-' ).append( f ).append( " def\n/FontMatrix [1 0 0 1 0 0] def\n/FontBBox [" ).append( bbox )
              .append( "] def\n/PaintType 0 def\n/Encoding 256 array def\n0 1 255 { Encoding exch /.notdef put } for\n" );
            for( int i = 0; i < count; i++ )
            {
                // Code i of each font gets the glyph name g followed by i. The names repeat across
                // fonts, but each font has its own CharStrings.
                ps.append( "Encoding " ).append( i ).append( " /g" ).append( i ).append( " put\n" );
            }
            // One extra entry for .notdef, which maps to glyph 0.
            ps.append( "/CharStrings " ).append( count + 1 ).append( " dict def\nCharStrings begin\n/.notdef 0 def\n" );
            for( int i = 0; i < count; i++ )
            {
                // Looks up the glyph for the overall code f*256+i, translated to its subset id; it
                // is 0 if the subsetter left it out.
                Integer newId = newIds.get( glyphs[f * 256 + i] );
                ps.append( "/g" ).append( i ).append( ' ' ).append( newId == null ? 0 : newId ).append( " def\n" );
            }
            ps.append( "end\n/sfnts " ).append( name ).append( "-sfnts def\nFontName currentdict end definefont pop\n" );
        }
        // FMapType 2 reads 2 bytes per char: the first byte picks the descendant font through
        // Encoding and the second picks the code in it. Code 300 is bytes 1 and 44, which is /g44
        // of font name-1.
        ps.append( '/' ).append( name ).append( " << /FontType 0 /FontMatrix [1 0 0 1 0 0] /FMapType 2\n/Encoding [" );
        for( int f = 0; f < fonts; f++ )
        {
            ps.append( ' ' ).append( f );
        }
        ps.append( " ]\n/FDepVector [" );
        for( int f = 0; f < fonts; f++ )
        {
            ps.append( " /" ).append( name ).append( '-' ).append( f ).append( " findfont" );
        }
        ps.append( " ] >> definefont pop\n" );
    }

    /**
     * Write the font file as hex strings of the sfnts array. The strings end at table boundaries or, in the glyf
     * table, at glyph boundaries; each has a padding byte at its end.
     *
     * @param ps the target
     * @param data the font file
     */
    private static void writeStrings( StringBuilder ps, byte[] data )
    {
        ByteBuffer buffer = ByteBuffer.wrap( data );
        TreeSet<Integer> bounds = new TreeSet<>();
        // The end of the data is always a boundary, so the last string can end there.
        bounds.add( data.length );
        // numTables is the unsigned 16-bit value at offset 4 of the sfnt header; the table
        // directory follows at offset 12, with 16 bytes per entry.
        int numTables = buffer.getShort( 4 ) & 0xFFFF;
        int glyf = -1, loca = -1, locaLength = 0, head = -1;
        for( int t = 0; t < numTables; t++ )
        {
            int entry = 12 + 16 * t;
            String tag = new String( data, entry, 4, StandardCharsets.US_ASCII );
            // Each table start is a boundary; in a directory entry the offset is at +8 and the
            // length at +12.
            int offset = buffer.getInt( entry + 8 );
            bounds.add( offset );
            if( tag.equals( "glyf" ) )
            {
                glyf = offset;
            }
            else if( tag.equals( "loca" ) )
            {
                loca = offset;
                locaLength = buffer.getInt( entry + 12 );
            }
            else if( tag.equals( "head" ) )
            {
                head = offset;
            }
        }
        if( glyf >= 0 && loca >= 0 && head >= 0 )
        {
            // indexToLocFormat at offset 50 of the head table: a nonzero value means 4-byte loca
            // entries, otherwise 2-byte entries that store the offset divided by 2.
            boolean longOffsets = buffer.getShort( head + 50 ) != 0;
            for( int pos = loca; pos < loca + locaLength; pos += longOffsets ? 4 : 2 )
            {
                // Every glyph start in the glyf table becomes a boundary, so a glyph is split only
                // when it alone is too large. A short loca entry of 16 marks glyf plus 32.
                bounds.add( glyf + (longOffsets ? buffer.getInt( pos ) : (buffer.getShort( pos ) & 0xFFFF) * 2) );
            }
        }
        int start = 0;
        while( start < data.length )
        {
            // Takes the furthest boundary that keeps the string within MAX_STRING bytes.
            Integer end = bounds.floor( start + MAX_STRING );
            if( end == null || end <= start )
            {
                // no boundary in reach, a single glyph is too large
                end = Math.min( data.length, start + MAX_STRING );
            }
            ps.append( '<' );
            for( int i = start; i < end; i++ )
            {
                // Writes two uppercase hex digits per byte, with the nibbles masked so a negative
                // byte prints as FF, and a line break after every 40 bytes.
                ps.append( Character.toUpperCase( Character.forDigit( (data[i] >> 4) & 0xF, 16 ) ) )
                  .append( Character.toUpperCase( Character.forDigit( data[i] & 0xF, 16 ) ) );
                if( (i - start) % 40 == 39 )
                {
                    ps.append( '\n' );
                }
            }
            // The trailing 00 is the padding byte, so each string holds at most MAX_STRING + 1 =
            // 65535 bytes.
            ps.append( "00>\n" );
            start = end;
        }
    }
}
