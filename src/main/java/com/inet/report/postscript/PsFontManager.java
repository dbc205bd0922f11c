package com.inet.report.postscript;

import com.inet.config.ConfigValue;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontNameProvider;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.FontWrapper;
import com.inet.report.font.TextChunk;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This manages the font data being written out to a PostScript file.
 * Font family codes: 1 serif, 2 sans serif or standard font, 3 monospaced, 4 embedded font.
 */
class PsFontManager implements FontNameProvider {

    /**
     * Last used AWT font
     */
    private transient Font font;

    /**
     * Last used AWT font metrics
     */
    private transient FontMetrics fontMetrics;

    /**
     * Suffix values for standard font styles
     */
    static final String[] STYLE_SUFFIXES = new String[] { "", " Bold", " Italic", " Bold Italic" };

    /**
     * Configured font names substituted by mapFamily for the generic serif, sans serif and
     * monospaced families.
     */
    private static final ConfigValue<String> serifFamily = new ConfigValue<String>( ConfigProperty.fontMappingPsSerif );

    private static final ConfigValue<String> sansFamily = new ConfigValue<String>( ConfigProperty.fontMappingPsSansSerif );

    private static final ConfigValue<String> monoFamily = new ConfigValue<String>( ConfigProperty.fontMappingPsMonospaced );

    /**
     * Names of the fonts to embed
     */
    private ArrayList<String> fontNames;

    /**
     * fontNames, fontStyles, fontKeys, glyphCodes, glyphNames and syntheticBoldFlags are parallel
     * lists. registerFont appends to all six together, so index i means the same font in each.
     * fontNames holds the value of the loaded font's getEncoding().
     */
    private ArrayList<Integer> fontStyles;

    /**
     * Keys are a name plus a style suffix, for example "Arial Bold Italic". They are used as-is
     * for lookup and passed through cleanFontName for output.
     */
    private ArrayList<String> fontKeys;

    private ArrayList<ArrayList<Integer>> glyphCodes;

    private ArrayList<ArrayList<String>> glyphNames;

    private ArrayList<Boolean> syntheticBoldFlags;

    /**
     * Exists only from level 3. Below that, registerFont returns before any loadFont call that
     * uses it.
     */
    private HashMap fontCache;

    /**
     * Font data picked up in a resource
     */
    private String resourceText = "";

    /**
     * Glyph codes passed to the font loader
     */
    private Object[] fontArgs;

    private int level = 1;

    /**
     * Create the whole thing
     */
    PsFontManager( int level ) {
        super();

        this.level = level;
        // Below level 3 the lists stay null. Every method that reads them either checks for null
        // or returns early below level 3.
        if( level >= 3 ) {
            fontNames = new ArrayList<String>();
            fontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            glyphCodes = new ArrayList<ArrayList<Integer>>();
            glyphNames = new ArrayList<ArrayList<String>>();
            syntheticBoldFlags = new ArrayList<Boolean>();
            fontCache = new HashMap();
        }
    }

    /**
     * Set AWT font
     *
     * @param font font to set
     */
    void setFont( Font font ) {
        // font must not be null. Metrics are fetched before the field is assigned; assigning first
        // would make getFontMetrics return the previous font's metrics.
        if( !font.equals( this.font ) ) { // only calc if different to last call
            fontMetrics = getFontMetrics( font );
            this.font = font;
        }
    }

    /**
     * Get AWT font
     *
     * @return Font
     */
    Font getFont() {
        if( font == null ) {
            // Fallback used when no font has been set yet: Arial, plain, size 150.
            Font f = new Font( "Arial", Font.PLAIN, 150 ); // just in case
            fontMetrics = getFontMetrics( f );
            font = f;
        }
        return font;
    }

    /**
     * Get any FontMetrics
     */
    private final FontMetrics getFontMetrics( Font f ) {
        // Cached metrics belong only to the current font. Any other font is resolved through
        // getFont(name, style, size).
        if( !f.equals( font ) ) {
            return FontRegistry.getFontMetrics( getFont( f.getName(), f.getStyle(), f.getSize() ) );
        }
        return fontMetrics;
    }

    /**
     * Write font select operator
     *
     * @param fontChunk font to write
     * @param contentBuffer Output Buffer to add operator to
     * @throws IllegalArgumentException If we receive an invalid chunk
     */
    void writeFontSwitch( Chunk2 fontChunk, int kerning, OutputBuffer contentBuffer ) throws IllegalArgumentException {
        boolean found = false;
        FontKey fontKey;
        // Only chunk type 1 (text) and type 3 (bullet) carry a font. Any other type throws, with
        // the type number as the message.
        switch( fontChunk.getChunkType() ) {
            case 1:
                fontKey = ( ( TextChunk )fontChunk ).getFontKey();
                break;
            case 3:
                fontKey = ( ( BulletChunk )fontChunk ).getFont();
                break;
            default:
                throw new IllegalArgumentException( "" + fontChunk.getChunkType() );
        }
        BaseFont2 font = fontKey.getFont();
        String fontName = font.getName();

        int fontStyle = fontKey.getStyle();
        // BOLD is 1 and ITALIC is 2, so the masked style is 0..3 and can index STYLE_SUFFIXES. For
        // example, 3 selects " Bold Italic".
        fontStyle &= Font.BOLD | Font.ITALIC; // Don't care about other styles
        int fontSize = font.getSize();
        int lineWidth = fontSize;
        String pdfName;
        // At level 3, generic family names are first replaced by configured names. The embedded
        // font is used only if its key was registered.
        if( level >= 3 ) {
            String newFontName = mapFamily( fontName );
            registerFont( newFontName, fontStyle );
            pdfName = newFontName + STYLE_SUFFIXES[fontStyle];
            int index = fontKeys.indexOf( pdfName );
            if( index != -1 ) {
                cleanFontName( fontNames.get( index ) );
                // Spaces and parentheses are stripped, so "Arial Bold" is selected as "ArialBold",
                // the same name writeEmbeddedFonts puts in its resource header.
                pdfName = cleanFontName( pdfName );
                writeFontSelect( contentBuffer, pdfName, fontSize );
                found = true;
            }
        }

        if( !found ) {
            // Non-embedded fonts fall back to a standard font chosen from the generic family.
            pdfName = psFontName( fontName, fontStyle );
            writeFontSelect( contentBuffer, pdfName, fontSize );
        }

        // just write out the line effects if we have no TrueType data for this font

        if( !( font instanceof FontWrapper ) ) {

            // mode 4 with extra style bits set draws no lines
            if( kerning != 4 || ( fontKey.getStyle() & 0xc ) <= 0 ) {
                // write out underline and strikethru information if set
                if( fontKey.isUnderline() ) {
                    contentBuffer.writeString( " [ ] 0 d " );
                    if( !found ) {
                        contentBuffer.writeString( " ul " );
                    } else {
                        // The line value is derived from the font size by integer division. Size
                        // 240 gives 24 for the underline and 80 for the strikethrough; sizes below
                        // 10 give 0 for ul3.
                        int dashValue = lineWidth / 10;
                        contentBuffer.writeString( " " + dashValue + " ul3 " );
                    }
                }
                if( fontKey.isStrikethrough() ) {
                    contentBuffer.writeString( " [ ] 0 d " );
                    if( !found ) {
                        contentBuffer.writeString( " sk " );
                    } else {
                        int dashValue = lineWidth / 3;
                        contentBuffer.writeString( " " + dashValue + " sk3 " );
                    }
                }
            }
        }
    }

    /**
     * Get a java.awt.Font mapping to the fontname and style we've received
     *
     * @param fontName Base font name
     * @param fontStyle Font style bits
     * @param fontSize Font size
     * @return java.awt.Font mapped to this, with same name as buffered writes
     */
    Font getFont( String fontName, int fontStyle, int fontSize ) {
        int fontFamily;
        // Generic names map directly to family codes, and "dialog" is treated as sans serif. These
        // keep their style bits.
        if( fontName.equalsIgnoreCase( "SERIF" ) ) {
            fontFamily = 1;
        } else if( fontName.equalsIgnoreCase( "SANSSERIF" ) ) {
            fontFamily = 2;
        } else if( fontName.equalsIgnoreCase( "dialog" ) ) {
            fontFamily = 2;
        } else if( fontName.equalsIgnoreCase( "MONOSPACED" ) ) {
            fontFamily = 3;
        } else {
            // registerFont returns only 4 (embedded) or 2. Below level 3 it is always 2, so every
            // other name resolves to plain Helvetica.
            int family = registerFont( fontName, fontStyle );
            if( family != 4 ) {
                fontStyle = 0; //  draw non-embedded fonts without font style
                fontFamily = family;
            } else {
                fontFamily = family;
            }

        }

        if( fontFamily == 4 ) {
            // Family 4 implies a successful registration at level 3 or higher, so fontKeys exists
            // here.
            int index = fontKeys.indexOf( fontName + STYLE_SUFFIXES[fontStyle] );
            if( index != -1 ) {
                return FontRegistry.getFont( fontName, fontStyle, fontSize );
            }

        }

        return FontRegistry.getFont( standardFontName( fontFamily, fontStyle ), fontStyle, fontSize );
    }

    /**
     * This method parses an external font to get a list of embeddable resources
     * and returns the internal code used to reference it
     *
     * @param fontName Base font name
     * @param fontStyle Font style bits
     * @return 4 if we embedded this font, else 2 for a standard font
     */
    private int registerFont( String fontName, int fontStyle ) {
        if( level < 3 ) { // no embedding for PS < 3
            return 2;
        }

        if( fontNames == null ) {
            fontNames = new ArrayList<String>();
            fontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            glyphCodes = new ArrayList<ArrayList<Integer>>();
            glyphNames = new ArrayList<ArrayList<String>>();
            syntheticBoldFlags = new ArrayList<Boolean>();
        }
        String key = fontName + STYLE_SUFFIXES[fontStyle];
        // A name and style pair is loaded at most once; later calls return 4 straight away.
        if( fontKeys.contains( key ) ) { // already registered
            return 4;
        }

        try {

            TrueTypeSubsetWriter ttf = FontRegistry.loadFont( fontName, fontStyle, null, fontCache );

            // Nothing is recorded on failure, so the same font is retried and warned about on
            // every later call.
            if( ttf == null || !ttf.isCacheable() ) {
                if( ReportHelper.isWarning() ) {
                    ReportHelper.warn( "Following font not available for PS export: " + fontName );
                }
                return 2;
            }

            String encoding = ttf.getEncoding();
            Integer nStyle = fontStyle;
            fontNames.add( encoding );
            boolean noStyle = ttf.getFontInstance().getStyle() == 0;
            boolean synthBold = noStyle && ( fontStyle & Font.ITALIC ) != 0;
            syntheticBoldFlags.add( Boolean.valueOf( synthBold ) );
            fontStyles.add( nStyle );
            fontKeys.add( key );

            ArrayList<Integer> glyphs = new ArrayList<Integer>();
            // Each glyph list starts with code 0 under the name "0000". encodeGlyph numbers names
            // by list size, so the first new glyph becomes number 1.
            glyphs.add( Integer.valueOf( 0 ) );
            glyphCodes.add( glyphs );
            ArrayList<String> names = new ArrayList<String>();
            names.add( "0000" );
            glyphNames.add( names );
            return 4;
        } catch( Exception e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.logDebug( e );
            }
            return 2;
        }
    }

    /**
     * This maps from a font name and style to a PostScript font resource name.
     *
     * It maps every font to one of the standard PostScript fonts.
     *
     * @param fontName Arbitrary font name
     * @param fontStyle Font style bits
     */
    private static final String psFontName( String fontName, int fontStyle ) {
        // Symbol is matched by name before the family lookup.
        if( fontName.equalsIgnoreCase( "Symbol" ) ) {
            return "fSymbol";
        }
        String generic = FontUtils.getGenericFamily( fontName );
        int fontFamily;
        if( generic == "SERIF" ) {
            fontFamily = 1;
        } else if( generic == "SANSSERIF" ) {
            fontFamily = 2;
        } else if( generic.toLowerCase().equalsIgnoreCase( "dialog" ) ) {
            fontFamily = 2;
        } else if( generic == "MONOSPACED" ) {
            fontFamily = 3;
        } else {
            // Families that are not recognized map to sans serif, that is Helvetica.
            fontFamily = 2;
        }
        return standardFontName( fontFamily, fontStyle );

    }

    /**
     * Map from family and style to standard font
     */
    private static final String standardFontName( int fontFamily, int fontStyle ) {

        String psBaseFont;
        // Family 3 is Courier, 2 is Helvetica, and anything else is Times. A style outside 0..3
        // selects the plain face.
        switch( fontFamily ) {
            case 3:
                switch( fontStyle ) {
                    case Font.BOLD:
                        psBaseFont = "fCourier-Bold";
                        break;
                    case Font.BOLD | Font.ITALIC:
                        psBaseFont = "fCourier-BoldOblique";
                        break;
                    case Font.ITALIC:
                        psBaseFont = "fCourier-Oblique";
                        break;
                    case Font.PLAIN:
                    default:
                        psBaseFont = "fCourier";
                }

                break;
            case 2:

                switch( fontStyle ) {
                    case Font.BOLD:
                        psBaseFont = "fHelvetica-Bold";
                        break;
                    case Font.BOLD | Font.ITALIC:
                        psBaseFont = "fHelvetica-BoldOblique";
                        break;
                    case Font.ITALIC:
                        psBaseFont = "fHelvetica-Oblique";
                        break;
                    case Font.PLAIN:
                    default:
                        psBaseFont = "fHelvetica";
                }
                break;
            default:
                switch( fontStyle ) {
                    case Font.BOLD:
                        psBaseFont = "fTimes-Bold";
                        break;
                    case Font.BOLD | Font.ITALIC:
                        psBaseFont = "fTimes-BoldItalic";
                        break;
                    case Font.ITALIC:
                        psBaseFont = "fTimes-Italic";
                        break;
                    case Font.PLAIN:
                    default:
                        psBaseFont = "fTimes-Roman";
                }
        }

        return psBaseFont;
    }

    /**
     * Write out all the PostScript fonts used in the document
     *
     * @param objFileBuffer Buffer to write fonts to
     */
    void writeEmbeddedFonts( OutputBuffer objFileBuffer ) {
        if( level < 3 ) { // nothing to do
            return;
        }

        if( fontNames == null || fontNames.isEmpty() ) {
            return;
        }
        int len = fontNames.size();
        int len1 = 0;
        String fontString = null;
        String outlineName = null;

        for( int i = 0; i < len; i++ ) {

            outlineName = fontNames.get( i );
            fontString = null;

            try {
                // The loader reports through registerFontName, so resourceText is cleared first.
                // If it is still empty afterwards, the font is skipped.
                resourceText = "";

                // Get valid glyph Set
                ArrayList<Integer> glyphSet = glyphCodes.get( i );
                len1 = glyphSet.size();

                if( len1 == 0 ) {
                    continue;
                }

                // The glyph codes are published in fontArgs before loadFont, which reads them back
                // through getFontNames because this is passed as the provider.
                fontArgs = new Object[len1];

                for( int ii = 0; ii < len1; ii++ ) {
                    fontArgs[ii] = glyphSet.get( ii );
                }
                FontRegistry.loadFont( outlineName, fontStyles.get( i ).intValue(), this, fontCache );

            } catch( Exception e ) {
                // do nothing: resourceText = "" is not embedded
            }
            if( resourceText.trim().length() == 0 ) { // no embedded fonts
                continue;
            }

            StringBuilder sb = new StringBuilder();
            int index = 0;
            int pointer = 0;
            String key = fontKeys.get( i );
            int fLen = cleanFontName( outlineName ).length();

            // Every occurrence of the cleaned fontNames entry in the resource is replaced by the
            // cleaned key. This way the resource defines the name that writeFontSwitch selects.
            // fLen equals the match length, so pointer skips exactly one match; the loop ends
            // after the tail is appended.
            if( !outlineName.equals( key ) ) { // not the same key

                fontString = cleanFontName( outlineName );
                key = cleanFontName( key );
                index = 0;
                pointer = 0;
                while( index != -1 ) {
                    index = resourceText.indexOf( fontString, pointer );
                    if( index != -1 ) {
                        sb.append( resourceText.substring( pointer, index ) );
                        sb.append( key );
                        pointer = index + fLen;
                    } else {
                        sb.append( resourceText.substring( pointer ) ); // rest of the string
                    }
                }
                resourceText = sb.toString();

            }
            // DSC resource markers use the cleaned key, matching the list from writeFontResources.
            objFileBuffer.writeString( "%%BeginResource: font " + cleanFontName( key ) + "\n" );
            objFileBuffer.writeString( resourceText + "\n" );
            objFileBuffer.writeString( "%%EndResource\n" );
        }
    }

    /**
     * Used to support the font embedding mechanism provided by trueType
     */
    @Override
    public Object[] getFontNames() {
        return fontArgs;
    }

    /**
     * Store the font resource text produced by the font loader
     */
    @Override
    public void registerFontName( String resourceText ) {
        this.resourceText = resourceText;
    }

    /**
     * Write out the list of used fonts
     *
     * @param llFileBuffer Buffer to write fonts to
     */
    void writeFontResources( OutputBuffer llFileBuffer ) {
        if( level < 3 ) { // nothing to do
            return;
        }
        if( fontNames == null || fontNames.isEmpty() ) {
            return;
        }
        int len = fontNames.size();
        String font = null;
        // One continuation line per registered key, including fonts that writeEmbeddedFonts
        // skipped because their resource came back empty.
        llFileBuffer.writeString( "%%DocumentSuppliedResources:\n" );
        for( int i = 0; i < len; i++ ) {
            font = cleanFontName( fontKeys.get( i ) );
            llFileBuffer.writeString( "%%+ font " + font + "\n" );
        }
    }

    /**
     * Removes spaces, '(' and ')', which delimit names and strings in PostScript. For example,
     * "Arial Bold (Sub)" becomes "ArialBoldSub".
     */
    static String cleanFontName( String name ) {
        StringBuilder srb = new StringBuilder( name );
        StringBuilder drb = new StringBuilder();
        for( int i = 0; i < srb.length(); i++ ) {
            if( srb.charAt( i ) != ' ' && srb.charAt( i ) != '(' && srb.charAt( i ) != ')' ) {
                drb.append( srb.charAt( i ) );
            }
        }
        return new String( drb );
    }

    /**
     * Register glyph in set.
     *
     * @param code glyph code
     * @param glyphCodes array of codes encountered
     * @param glyphNames array of names used
     * @return glyph name
     */
    static String encodeGlyph( int code, ArrayList<Integer> glyphCodes, ArrayList<String> glyphNames ) {
        String gname;

        Integer gcode = new Integer( code );
        // A code that is already known reuses its name. glyphCodes and glyphNames must stay the
        // same length because names are found by index.
        int idx = glyphCodes.indexOf( gcode );
        if( idx != -1 ) {
            gname = glyphNames.get( idx );
        } else {
            glyphCodes.add( gcode );
            int glyphNumber = glyphNames.size();
            // Two-byte glyph number. For example, 300 gives hi 1 and lo 44.
            int hi = glyphNumber / 256;
            int lo = glyphNumber % 256;
            StringBuilder sb = new StringBuilder();
            PostScriptOps.appendHexByte( sb, hi );
            PostScriptOps.appendHexByte( sb, lo );
            gname = sb.toString();
            glyphNames.add( gname );
        }
        return gname;
    }

    /**
     * @return the fontNames
     */
    protected ArrayList<String> getFontNames2() {
        return fontNames;
    }

    /**
     * @return the fontKeys
     */
    protected ArrayList<String> getFontKeys() {
        return fontKeys;
    }

    /**
     * @return the syntheticBoldFlags
     */
    protected ArrayList<Boolean> getSyntheticBoldFlags() {
        return syntheticBoldFlags;
    }

    /**
     * @return the glyphCodes
     */
    protected ArrayList<ArrayList<Integer>> getGlyphCodes() {
        return glyphCodes;
    }

    /**
     * @return the glyphNames
     */
    protected ArrayList<ArrayList<String>> getGlyphNames() {
        return glyphNames;
    }

    static String mapFamily( String fontName ) {
        // Case-insensitive; any name other than the three generic ones is returned unchanged.
        switch( fontName.toUpperCase() ) {
            case "SERIF":
                return serifFamily.get();
            case "SANSSERIF":
                return sansFamily.get();
            case "MONOSPACED":
                return monoFamily.get();
            default:
                return fontName;
        }
    }

    /**
     * Writes, for example, "/fHelvetica FF 12 F ". patchEuroFont relies on this " FF " and " F "
     * layout. The result is always 0.
     */
    static int writeFontSelect( OutputBuffer contentBuffer, String pdfName, int fontSize ) {
        contentBuffer.writeString( "/" + pdfName + " FF " );
        contentBuffer.writeString( fontSize + " F " );
        return 0;
    }

    static void patchEuroFont( OutputBuffer xy, OutputBuffer xy1 ) {
        if( xy == null || xy1 == null || xy.size() == 0 ) { // Nothing to do
            return;
        }
        // xy1 is cleared even when no " FF " is found, leaving it empty.
        xy1.reset();
        String s = xy.toString();
        int index = s.indexOf( " FF " );
        if( index == -1 ) {
            return;
        }
        // The first " F " must come after " FF ". Then "/fHelvetica FF 12 F " yields
        // "/Euro-Helvetica FF 12 F ".
        int index1 = s.indexOf( " F " );
        xy1.writeString( "/Euro-Helvetica" );
        xy1.writeString( s.substring( index, index1 ) );
        xy1.writeString( " F " );
    }
}
