/*
 * Builds the RTF font table. The constructor reads three configured font names, finds the code
 * page from file.encoding, and writes the table header plus five fixed entries. registerFont
 * appends further entries on demand. It returns each font's position in registeredFonts, which
 * always equals the number written after the font tag. loadFont looks up a font through the font
 * context, registers its name and maps the font object to that number. getFontIndex later reads
 * the number back from that map.
 */
package com.inet.report.rtf;

import com.inet.config.ConfigValue;
import com.inet.lib.layout2.SystemProps;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.ReportConstants;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font.BaseFont2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RTF font table manager. Tracks font index assignments and writes the font
 * table declaration.
 */
public class RtfFontTable
{
    private static final byte[] fontTableStart = ReportHelper.getBytes( "{\\fonttbl" );
    private static final ConfigValue<String> defaultFontName = new ConfigValue<>( ConfigProperty.fontMappingRtfSerif );
    private static final ConfigValue<String> defaultFontAlt = new ConfigValue<>( ConfigProperty.fontMappingRtfSansSerif );
    private static final ConfigValue<String> defaultFontFallback = new ConfigValue<>( ConfigProperty.fontMappingRtfMonospaced );
    /**
     * Filled from configuration by every constructor; resolveFontName maps a match at position i
     * of ReportConstants.FONT_FAMILY_NAMES to entry i here.
     */
    private static final String[] fontNames = new String[3];
    private static final String[] unicodeFontNames = { "ARIAL UNICODE MS" };
    /**
     * Value passed to setFontIndex when a Unicode font reports zero leading.
     */
    private static final int unicodeFontLeading = 17;
    private static final byte[][] pitchCodes = { ReportHelper.getBytes( "\\fpqr0" ), ReportHelper.getBytes( "\\fpqr1" ),
                    ReportHelper.getBytes( "\\fpqr2" ) };
    private static final byte[][] familyCodes = { ReportHelper.getBytes( "ftech" ), ReportHelper.getBytes( "froman" ),
                    ReportHelper.getBytes( "fswiss" ), ReportHelper.getBytes( "fmodern" ), ReportHelper.getBytes( "fscript" ),
                    ReportHelper.getBytes( "fdecor" ), ReportHelper.getBytes( "fbidi" ), ReportHelper.getBytes( "fnil" ) };
    private static final int fontCount = 5;
    /**
     * Parallel to familyIndex, pitchIndex and charsetIndex. For example, entry 1 "Arial" picks
     * familyCodes[2] "fswiss", charsetCodes[0] "\fcharset0" and pitchCodes[2].
     */
    static final String[] fontNameList = { "Times New Roman", "Arial", "Courier New", "Symbol", "MS Mincho", "MS Sans Serif",
                    "Pica", "Palatino", "Zapf", "Cursive", "Miriam", "Tahoma", "Century", "" };
    private static final int[] familyIndex = { 1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1 };
    private static final int[] pitchIndex = { 2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2 };
    private static final int[] charsetDefaults = { 0, 0, 0, 0, 0, 11, 10, 0, 4 };
    private static final String[] charsetSuffixes = { "", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic", "" };
    private static final byte[][] charsetCodes = { ReportHelper.getBytes( "\\fcharset0" ), ReportHelper.getBytes( "\\fcharset238" ),
                    ReportHelper.getBytes( "\\fcharset204" ), ReportHelper.getBytes( "\\fcharset161" ),
                    ReportHelper.getBytes( "\\fcharset162" ), ReportHelper.getBytes( "\\fcharset177" ),
                    ReportHelper.getBytes( "\\fcharset178" ), ReportHelper.getBytes( "\\fcharset186" ),
                    ReportHelper.getBytes( "\\fcharset128" ), ReportHelper.getBytes( "\\fcharset134" ),
                    ReportHelper.getBytes( "\\fcharset136" ) };
    /**
     * The position of the matching name becomes codePageIndex.
     */
    private static final String[] javaCodePages = { "Cp1252", "Cp1250", "Cp1251", "Cp1253", "Cp1254", "Cp1255", "Cp1256", "Cp1257",
                    "Cp932" };
    /**
     * Only entry 4 "MS Mincho" (charsetCodes[8], "\fcharset128") and entries 10 and 11 differ from
     * charset 0.
     */
    private static final int[] charsetIndex = { 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0 };
    private OutputBuffer output;
    private ArrayList<String> registeredFonts;
    /**
     * Keys are font objects and values are Integer table numbers; entries are written only by
     * loadFont.
     */
    private final HashMap fontIndexByFont;
    private int fontTableSize;
    private static String systemCodePage;
    private int codePageIndex;

    RtfFontTable( OutputBuffer output )
    {
        fontNames[0] = defaultFontName.get();
        fontNames[1] = defaultFontAlt.get();
        fontNames[2] = defaultFontFallback.get();
        this.output = null;
        this.registeredFonts = null;
        this.fontTableSize = 0;
        this.codePageIndex = -1;
        this.output = output;
        this.registeredFonts = new ArrayList<>();
        this.fontTableSize = 0;
        this.fontIndexByFont = new HashMap<>();
        // The code page is detected before the table is written, and codePageIndex is still -1 at
        // this point, so detection always runs here.
        this.detectCodePage();
        this.writeFontTable();
    }

    private void detectCodePage()
    {
        // A value of -1 means not yet detected; any other value is kept as is.
        if( this.codePageIndex != -1 )
        {
            return;
        }
        else
        {
            try
            {
                // Linear search of javaCodePages. A name that is not in the list, such as "UTF-8",
                // runs the index up to 9 and falls through to the Cp1252 default, as does any
                // exception.
                systemCodePage = SystemProps.getSystemProperty( "file.encoding" );
                this.codePageIndex = 0;

                for( ; this.codePageIndex < javaCodePages.length && !javaCodePages[this.codePageIndex].equals( systemCodePage );
                     ++this.codePageIndex )
                {
                    ;
                }

                if( this.codePageIndex < javaCodePages.length )
                {
                    return;
                }
            }
            catch( Throwable e )
            {
            }

            ReportHelper.info( "File encoding not found: default code page 1252 will be used" );
            systemCodePage = "Cp1252";
            this.codePageIndex = 0;
        }
    }

    private void writeFontTable()
    {
        // Writes RtfUtil.DEFF followed by fontTableSize, which is 0 here, so the default font
        // number is that of the first entry, "Times New Roman".
        this.output.write( RtfUtil.DEFF );
        this.output.writeIntAsString( this.fontTableSize );
        this.output.write( fontTableStart );

        // Only the first five names are written, in order, so their list positions 0 to 4 match
        // the numbers written after the font tag.
        for( int i = 0; i < 5; ++i )
        {
            this.output.write( RtfUtil.FONT_TABLE_OPEN );
            this.output.writeIntAsString( i );
            // Byte 92 is the backslash before the family keyword, and byte 32 separates the
            // control words from the font name.
            this.output.write( 92 );
            this.output.write( familyCodes[familyIndex[i]] );
            this.output.write( charsetCodes[charsetIndex[i]] );
            this.output.write( pitchCodes[pitchIndex[i]] );
            this.output.write( 32 );
            this.output.write( ReportHelper.getBytes( fontNameList[i] ) );
            this.output.write( RtfUtil.FONT_TABLE_CLOSE );
            this.registeredFonts.add( fontNameList[i] );
        }
    }

    public BaseFont2 loadFont( String name, int style, int size, String encoding )
    {
        // Only the two lowest style bits are kept; for example, a style of 7 becomes 3.
        style &= 3;
        int charset = 0;
        String fontName = resolveFontName( name );
        BaseFont2 font = FontContextProvider.getProvider().getContext().findFont( fontName, style, size, false );
        // Case-insensitive match against "ARIAL UNICODE MS", and only when findFont reports zero
        // leading.
        if( this.isUnicodeFont( fontName ) && font.getLeading() == 0 )
        {
            font.setFontIndex( unicodeFontLeading );
        }

        int fontIndex = this.registerFont( fontName, charset );
        // Maps the returned font object, so getFontIndex can later find the table number for
        // exactly this object.
        this.fontIndexByFont.put( font, new Integer( fontIndex ) );
        return font;
    }

    private boolean isUnicodeFont( String name )
    {
        name = name.toUpperCase();

        for( int i = 0; i < unicodeFontNames.length; ++i )
        {
            if( unicodeFontNames[i].equals( name ) )
            {
                return true;
            }
        }

        return false;
    }

    static String resolveFontName( String name )
    {
        // Upper-cases the name only for the comparison. A name that matches no family name is
        // returned unchanged in its original case.
        String upperName = name.toUpperCase();

        for( int i = 0; i < ReportConstants.FONT_FAMILY_NAMES.length; ++i )
        {
            if( ReportConstants.FONT_FAMILY_NAMES[i].equals( upperName ) )
            {
                name = fontNames[i];
                break;
            }
        }

        return name;
    }

    int registerFont( String name, int charset )
    {
        name = resolveFontName( name );
        // The lookup is exact and case-sensitive. A name that is already registered returns its
        // existing number and writes nothing.
        int index = this.registeredFonts.indexOf( name );
        if( index == -1 )
        {
            // An unknown charset (-1) falls back to 0, and charset 0 writes no \fcharset control;
            // for example, 2 writes "\fcharset204".
            int charsetId = FontCharsetRegistry.charsetFor( name );
            if( charsetId == -1 )
            {
                charsetId = 0;
            }

            // The size before the add becomes the new number, so the first font added after the
            // five fixed entries gets 5.
            index = this.registeredFonts.size();
            this.registeredFonts.add( name );
            this.output.write( RtfUtil.FONT_TABLE_OPEN );
            this.output.writeIntAsString( index );
            if( charsetId > 0 )
            {
                this.output.write( charsetCodes[charsetId] );
            }

            this.output.write( 32 );
            this.output.write( ReportHelper.getBytes( name ) );
            this.output.write( RtfUtil.FONT_TABLE_CLOSE );
        }

        return index;
    }

    int getFontIndex( BaseFont2 font )
    {
        // A null font or a font never passed through loadFont yields 0, the first table entry.
        int index = 0;
        if( font != null )
        {
            Integer value = (Integer) this.fontIndexByFont.get( font );
            if( value != null )
            {
                index = value;
            }
        }

        return index;
    }

    /**
     * The position in javaCodePages found by detectCodePage; it is 0 when the default Cp1252 was
     * used.
     */
    int getCodePageIndex()
    {
        return this.codePageIndex;
    }
}
