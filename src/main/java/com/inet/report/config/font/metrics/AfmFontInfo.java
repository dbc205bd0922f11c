/*
 * Builds FontInfo metrics for a standard PDF font from the AFM data that PDFBox bundles. A static
 * char map, built once from the ISOAdobe charset and the Adobe glyph list, maps Unicode chars to
 * glyph indices 1 to 228. The widths array uses the same indices and is read by glyph name from
 * the AFM. The constructor passes both to FontInfo and then sets the remaining metrics from the
 * AFM header.
 */
package com.inet.report.config.font.metrics;

import com.inet.report.config.font.CharMap;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.cff.CFFISOAdobeCharset;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Metrics of a built-in font, read from the standard font metrics (AFM) that PDFBox ships. The glyph
 * indices follow the CFF ISOAdobe charset (0 is .notdef, 1 to 228 the standard glyphs), the order of the
 * widths in StyledFontInfo.
 */
class AfmFontInfo extends FontInfo
{
    /**
     * Number of glyphs in the ISOAdobe charset, .notdef included.
     */
    private static final int GLYPH_COUNT = 229;

    /**
     * Char to glyph index map of the ISOAdobe charset, shared by all built-in fonts.
     */
    static CharMap charMap2 = createCharMap();

    /**
     * Create the metrics of a built-in font.
     * 
     * @param afmName the name of the standard font whose metrics are used
     * @param style the style slot of FontInfo.forStyle
     */
    AfmFontInfo( String afmName, int style )
    {
        // getAFM is called twice because the super call must come first; the widths are computed
        // before the local afm variable exists.
        super( charMap2, createWidths( Standard14Fonts.getAFM( afmName ) ), style );
        FontMetrics afm = Standard14Fonts.getAFM( afmName );
        BoundingBox box = afm.getFontBBox();
        // PDF font flags: 1 fixed pitch, 2 serif, 32 non-symbolic, 64 italic
        int flags = 32 | (afm.getIsFixedPitch() ? 1 : 0) | (afmName.startsWith( "Times" ) ? 2 : 0) | (afm.getItalicAngle() != 0 ? 64 : 0);
        // as in StyledFontInfo the ascent and descent are the limits of the bounding box
        setMetrics( Math.round( afm.getItalicAngle() ), (int)box.getUpperRightY(), -(int)box.getLowerLeftY(), 0, (int)afm.getCapHeight(),
                    (int)box.getLowerLeftX(), (int)box.getLowerLeftY(), (int)box.getUpperRightX(), (int)box.getUpperRightY(),
                    (int)afm.getStandardVerticalWidth(), flags );
        xHeight = (int)afm.getXHeight();
    }

    /**
     * Map the chars of the ISOAdobe glyphs to their glyph index.
     * 
     * @return the map
     */
    private static CharMap createCharMap()
    {
        CharMap map = new CharMap();
        CFFISOAdobeCharset charset = CFFISOAdobeCharset.getInstance();
        // Starts at 1, so .notdef (index 0) is never mapped to a char.
        for( int gid = 1; gid < GLYPH_COUNT; gid++ )
        {
            String unicode = GlyphList.getAdobeGlyphList().toUnicode( charset.getNameForGID( gid ) );
            // Glyph names without a Unicode value, or with a value of several chars, are left out
            // of the map.
            if( unicode != null && unicode.length() == 1 )
            {
                map.put( unicode.charAt( 0 ), gid );
            }
        }
        return map;
    }

    /**
     * Read the widths of the ISOAdobe glyphs.
     * 
     * @param afm the font metrics
     * @return the widths by glyph index
     */
    private static int[] createWidths( FontMetrics afm )
    {
        CFFISOAdobeCharset charset = CFFISOAdobeCharset.getInstance();
        int[] widths = new int[GLYPH_COUNT];
        // Index 0 (.notdef) takes defaultWidth from FontInfo instead of an AFM width.
        widths[0] = defaultWidth;
        for( int gid = 1; gid < GLYPH_COUNT; gid++ )
        {
            // AFM widths are floats in thousandths of an em and are rounded here, so 277.8 becomes
            // 278.
            widths[gid] = Math.round( afm.getCharacterWidth( charset.getNameForGID( gid ) ) );
        }
        return widths;
    }
}
