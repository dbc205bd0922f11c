/*
 * Turns parsed PDF fonts into FontInfo objects that describe a font for comparison, keeping one
 * per PDFFont so each font is analysed only once per cache. A PDFFontInfo normalizes the PDF base
 * font name and derives a family name and an AWT style from name parts, the font descriptor and
 * lists of style suffixes. Space width, metrics and ascent are computed lazily, either from the
 * parsed glyphs or from an AWT font sized through a shared two-level cache of derived fonts. When
 * serialized, a PDFFontInfo is replaced by a SerializedFontInfo that keeps only the names, style,
 * hash and ascent.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.JsonData;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.pdfc.model.FontInfo;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.font.OutlineFont;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFFontDescriptor;
import com.sun.pdfview.font.PDFFontToUnicodeMap;
import com.sun.pdfview.font.PDFGlyph;
import com.sun.pdfview.font.Type0Font;
import com.sun.pdfview.font.Type3Font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontInfoCache
{
    /**
     * Used only in the crystalReportsExport branch of normalizeName, to recognise a tag of exactly
     * six upper-case letters after a '+'.
     */
    private static final Pattern sixUpperCasePattern = Pattern.compile( "[A-Z]{6}" );

    /**
     * Matches PDF name escapes of the form #xx; only upper-case hex digits match, so "#2d" is left
     * as it is.
     */
    private static final Pattern hexEscapePattern = Pattern.compile( "#([0-9A-F]{2})" );

    /**
     * Keyed by the PDFFont instance; entries are never removed, so each info lives as long as this
     * cache.
     */
    private HashMap<PDFFont, PDFFontInfo> fontInfoByFont = new HashMap<PDFFont, PDFFontInfo>();

    /**
     * Maps a base font to a map from attribute map to derived font; nothing is evicted, and a
     * large size only leads to a debug log.
     */
    private Map<Font, Map<Object, Font>> derivedFontCache = new ConcurrentHashMap<Font, Map<Object, Font>>();

    /**
     * Read only when a new PDFFontInfo is built, so changing it affects fonts not yet in
     * fontInfoByFont but not infos already cached.
     */
    private boolean crystalReportsExport;

    /**
     * @param crystalReportsExport set to true, if a CR Report PDF bittet be read
     */
    public FontInfoCache( boolean crystalReportsExport )
    {
        this.crystalReportsExport = crystalReportsExport;
    }

    /**
     * Create a FontInfo for a PDF font.
     * 
     * @param font the PDF font.
     * @return the FontInfo descriping the PDF font.
     */
    public FontInfo getFontInfo( PDFFont font )
    {
        // An info found here keeps the crystalReportsExport value that was current when it was
        // first built.
        PDFFontInfo info = fontInfoByFont.get( font );
        if( info == null )
        {
            info = new PDFFontInfo( font, crystalReportsExport );
            fontInfoByFont.put( font, info );
        }
        return info;
    }

    /**
     * Set if the cache should handle the CR export.
     * 
     * @param crystalReportsExport set to true, if a CR Report PDF bittet be read
     */
    public void setCrystalReportsExport( boolean crystalReportsExport )
    {
        this.crystalReportsExport = crystalReportsExport;
    }

    /**
     * @param font the base font to derive from
     * @param size the size of the font
     * @return the created font
     */
    private Font deriveSizedFont( Font font, float size )
    {
        // SIZE is the only attribute, so two calls with the same size build equal maps and hit the
        // same cache entry.
        HashMap<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
        map.put( TextAttribute.SIZE, new Float( size ) );
        return deriveFont( font, map );
    }

    /**
     * Returns font.deriveFont(map), memoized first by base font and then by the content of the
     * attribute map, because HashMap equality compares entries. The map becomes a cache key, so
     * the caller must not change it after the call.
     */
    public Font deriveFont( Font font, HashMap<TextAttribute, Object> map )
    {
        Map<Object, Font> derivedCache = derivedFontCache.get( font );
        // This counts base fonts, not derived fonts; the check only logs and does not limit
        // growth.
        if( derivedFontCache.size() > 1000 )
        {
            PDFParser.LOGGER.debug( "Many derivated fonts in the cache, currently " + derivedFontCache.size()
                                    + ". This can be a performance issue!" );
        }
        if( derivedCache == null )
        {
            derivedCache = new ConcurrentHashMap<Object, Font>();
            derivedFontCache.put( font, derivedCache );
            // The first derivation for a new base font goes straight to deriveAndCache, because
            // its inner map is still empty.
            return deriveAndCache( font, map, derivedCache );

        }
        else
        {
            if( derivedCache.size() > 1000 )
            {
                PDFParser.LOGGER.debug( "Many derivated fonts in the cache for one font(" + font + "), currently "
                                        + derivedCache.size() + ". This can be a performance issue!" );
            }
            Font derivedFont = derivedCache.get( map );
            if( derivedFont == null )
            {
                derivedFont = deriveAndCache( font, map, derivedCache );
            }
            return derivedFont;
        }
    }

    /**
     * @param font the base font
     * @param map the attributes of the derived font
     * @param derivedCache the cache of derived fonts for the base font
     * @return the derived font
     */
    private static Font deriveAndCache( Font font, HashMap<TextAttribute, Object> map, Map<Object, Font> derivedCache )
    {
        Object test;
        if( font instanceof SerializableGeneralFont )
        {
            // Fonts of this type derive through deriveSerializableFont, so the cached derived font
            // stays of the serializable type.
            test = ((SerializableGeneralFont)font).deriveSerializableFont( map );
        }
        else
        {
            test = font.deriveFont( map );
        }
        derivedCache.put( map, (Font)test );
        return (Font)test;
    }

    /**
     * Holds the normalized font name, family name, AWT style bits and PDF subtype of one PDFFont,
     * plus lazily filled metrics and ascent.
     */
    @JsonData
    public class PDFFontInfo implements FontInfo, Serializable
    {

        private static final long serialVersionUID = 8592625767968348243L;

        private PDFFont.Subtype type;

        private String fontName;

        private String familyName;

        private int style;

        /**
         * Computed once in the constructor from the same four values that equals compares, so
         * equal infos get equal hashes.
         */
        private int hashCode;

        /**
         * Per-size FontMetrics cache, created on first use by getMetrics.
         */
        private HashMap<Integer, FontMetrics> fontMetricsMap;

        private PDFFont pdfFont;

        /**
         * NaN marks an ascent that has not been computed yet.
         */
        private float ascend = Float.NaN;

        /**
         * Each entry is tested with startsWith against the text after the last '-' of the raw base
         * font name.
         */
        private final String[] FONTSTYLEITALIC = {"It","LightItalic","LtIt","RomanSCObliqued","BookIt","LightIt","Obl","LightIta","LightIt","CondensedIta","BookOblique","MediIta","LightObl","MediumItalic","MdIt","LightCnObl","MdObl","MediumOblique"};

        private final String[] FONTSTYLEBOLD = {"Bold","SemiBold","Black","Heavy","Bd","Hvy","Demi","BlackCn","BlkCn","BdCn","DemiBold","BlackSemiExt","Xbold"};

        private final String[] FONTSTYLEBOLDITALIC = {"Bolditalic","BoldIt","BdIt","SemiBoldIt","HeavyOblique","BlackOblique","HeavyItalic","BoldIta","BlackItalic","BkCdIt","SemiCnIt"};

        /**
         * Construct a necessary informations about the font to be compared.
         * 
         * @param pdfFont The font to extract the informations from
         * @param crystalReportsExport set to true, if a CR Report PDF bittet be read
         */
        public PDFFontInfo( PDFFont pdfFont, boolean crystalReportsExport )
        {
            this.pdfFont = pdfFont;
            PDFFont.Subtype type = pdfFont.getSubtype();
            String baseFont = pdfFont.getBaseFont();
            this.type = type;
            setWinFontNameAndStyle( baseFont, crystalReportsExport );
            // A positive style reported by the PDF font replaces the style bits derived from the
            // name instead of being OR-ed with them.
            int size = pdfFont.getStyle();
            if( size > 0 )
            {
                style = size;
            }

            // Example: subtype ordinal 1, the two name hashes and style 3 (bold and italic) are
            // summed; the sum may overflow, which only wraps the int.
            hashCode = type.ordinal() + ( fontName != null ? fontName.hashCode() : 0 ) + ( familyName != null
                            ? familyName.hashCode()
                            : 0 )
                            + style;

        }

        /** {@inheritDoc} */
        @Override
        public double getWSWidth( float size )
        {
            try
            {
                PDFGlyph spaceGlyph = pdfFont.getGlyph( ' ', null, false );

                // When no glyph is found, or the glyph reports the space character itself, the
                // ToUnicode mapping is asked which glyph code maps to a space.
                if( spaceGlyph == null || spaceGlyph.getChar() == ' ' )
                {
                    PDFFontToUnicodeMap unicodeMapping = pdfFont.getUnicodeMapping();
                    if( unicodeMapping != null )
                    {
                        int code = unicodeMapping.findGlyphCode( ' ' );
                        spaceGlyph = pdfFont.getGlyph( (char)code, null, false );
                    }
                }
                double width;
                if( spaceGlyph != null && spaceGlyph.getShape() != null )
                {
                    width = spaceGlyph.getAdvance().getX();
                    // A zero or negative advance falls back to the right edge of the glyph
                    // outline.
                    if( width <= 0 )
                    {
                        width = spaceGlyph.getShape().getBounds2D().getMaxX();
                    }
                }
                else
                {
                    // Without a usable glyph shape, the AWT width of a space at (int)(size * 20)
                    // is returned as a negative value.
                    return -getMetrics( (int)( size * 20 ) ).charWidth( ' ' );
                }
                // Example: size 12 gives (int)240, and an advance of 0.25 gives a width of 60.
                return width * (int)( size * 20 );
            }
            catch( IllegalArgumentException ex )
            {
                // Any IllegalArgumentException from glyph lookup uses the same negative AWT
                // fallback as a missing glyph shape.
                return -getMetrics( (int)( size * 20 ) ).charWidth( ' ' );
            }

        }

        /** {@inheritDoc} */
        @Override
        public FontMetrics getMetrics( int s )
        {
            if( fontMetricsMap == null )
            {
                fontMetricsMap = new HashMap<Integer, FontMetrics>();
            }
            Integer size = Integer.valueOf( s );
            FontMetrics fm = fontMetricsMap.get( size );
            if( fm != null )
            {
                return fm;
            }
            // Without an AWT font, a plain Font is built from the normalized name and style, which
            // AWT may map to a substitute family.
            Font f = pdfFont.getAWTFont();
            if( f == null )
            {
                f = new Font( getFontName(), style, s );
            }
            else
            {
                // The Integer key is unboxed to float, and the sized font comes from the shared
                // derived-font cache.
                f = deriveSizedFont( f, size );
            }
            fm = Toolkit.getDefaultToolkit().getFontMetrics( f );
            fontMetricsMap.put( size, fm );
            return fm;
        }

        @Override
        public float getAscend( int size )
        {
            // The unscaled ascent is computed once per info; later calls only multiply it by size.
            if( Float.isNaN( ascend ) )
            {
                ascend = getAscend( pdfFont );
            }

            return ascend * size;
        }

        /**
         * @param pdfFont the font to measure
         * @return the ascent relative to a font size of 1
         */
        private float getAscend( PDFFont pdfFont )
        {
            // Starts with the ascent the font type reports, then takes the larger of that and the
            // AWT maximum ascent measured at size 200 and divided by 200.
            float result = 0;
            if( pdfFont instanceof OutlineFont )
            {
                result = ( (OutlineFont)pdfFont ).getAscent();
            }
            else if( pdfFont instanceof Type0Font )
            {

                Type0Font tmpFont = (Type0Font)pdfFont;

                float newResult = 0f;
                // A composite font uses the mean ascent of its descendant fonts, each measured by
                // a recursive call.
                for( int i = 0; i < tmpFont.getDescendantCount(); i++ )
                {
                    newResult = newResult + getAscend( tmpFont.getDescendantFont( i ) );
                }
                result = newResult / tmpFont.getDescendantCount();
            }
            else if( pdfFont instanceof Type3Font )
            {
                ascend = (float)( (Type3Font)pdfFont ).getBaseAscend();
                result = ascend;
            }
            float derivedAscend;
            // The own font reuses this info's metrics cache; a descendant font is measured through
            // a temporary info built with crystalReportsExport false.
            if( pdfFont == this.pdfFont )
            {
                derivedAscend = getMetrics( 200 ).getMaxAscent() / 200f;
            }
            else
            {
                derivedAscend = new PDFFontInfo( pdfFont, false ).getMetrics( 200 ).getMaxAscent() / 200f;
            }
            result = Math.max( result, derivedAscend );
            return result;
        }

        /**
         * Set fontName and style of the font
         * 
         * @param name name of the font
         * @param crystalReportsExport set to true, if a CR Report PDF bittet be read
         */
        private void setWinFontNameAndStyle( String name, boolean crystalReportsExport )
        {
            // Style bits are only ever OR-ed in below, so each later check can add bold or italic
            // but never remove them.
            fontName = normalizeName( name, crystalReportsExport );
            PDFFontDescriptor fontDescriptor = pdfFont.getDescriptor();
            String newName = fontName.toLowerCase();

            // indexOf > 0 ignores a match at index 0, so a name that begins with "bold" does not
            // set BOLD here.
            style |= newName.indexOf( "bold" ) > 0 ? Font.BOLD : 0;
            style |= newName.indexOf( "italic" ) > 0 ? Font.ITALIC : 0;
            style |= newName.indexOf( "oblique" ) > 0 ? Font.ITALIC : 0;

            // The descriptor's family name is used only when it differs from the descriptor's font
            // name; otherwise the normalized font name serves as the family.
            if( fontDescriptor != null && fontDescriptor.getFontName() != null && fontDescriptor.getFontFamilyName() != null
                            && !fontDescriptor.getFontName().equals( fontDescriptor.getFontFamilyName() ) )
            {
                familyName = normalizeName( fontDescriptor.getFontFamilyName(), crystalReportsExport );
            }
            else
            {
                familyName = fontName;
            }

            newName = familyName.toLowerCase();
            final int idx = newName.indexOf( "bold" );
            if( idx != -1 )
            {
                // Only the first "bold" is cut out, and BOLD is set.
                familyName = familyName.substring( 0, idx ) + familyName.substring( idx + "bold".length() );
                style |= Font.BOLD;
            }

            familyName = familyName.trim();

            // A trailing "roman" is removed unless the name contains "times", so "TimesNewRoman"
            // keeps it and later becomes "Times New Roman".
            if( familyName.toLowerCase().endsWith( "roman" ) && !familyName.toLowerCase().contains( "times" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - "roman".length() ).trim();
            }

            if( familyName.toLowerCase().endsWith( "regular" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - "regular".length() ).trim();
            }

            // Italic is checked first; "oblique" is removed only when the family contains no
            // "italic".
            final int idx2 = familyName.toLowerCase().indexOf( "italic" );
            if( idx2 != -1 )
            {
                familyName = familyName.substring( 0, idx2 ) + familyName.substring( idx2 + "italic".length() );
                familyName = familyName.trim();
                style |= Font.ITALIC;
            }
            else
            {
                int idx3 = familyName.toLowerCase().indexOf( "oblique" );
                if( idx3 != -1 )
                {
                    familyName = familyName.substring( 0, idx3 ) + familyName.substring( idx3 + "oblique".length() );
                    familyName = familyName.trim();
                    style |= Font.ITALIC;
                }
            }

            // Family names starting with "Adv" mark style with ".BI", ".B" or ".I", tested in that
            // order so ".BI" is not also read as ".B".
            if( familyName.startsWith( "Adv" ) )
            {
                if( familyName.contains( ".BI" ) )
                {
                    style |= Font.ITALIC;
                    style |= Font.BOLD;
                }
                else if( familyName.contains( ".B" ) )
                {
                    style |= Font.BOLD;
                }
                else if( familyName.contains( ".I" ) )
                {
                    style |= Font.ITALIC;
                }
            }

            // Uses the raw name passed in, not the normalized one. Example: for
            // "Arial-BoldItalicMT" the end part "BoldItalicMT" matches "BoldIt" (bold and italic)
            // and "Bold" (bold).
            if( name.contains( "-" ) )
            {
                String[] nameArray = name.split( "-" );
                String endPart = nameArray[nameArray.length - 1];
                for( String i : FONTSTYLEBOLDITALIC )
                {
                    if( endPart.startsWith( i ) )
                    {
                        style |= Font.ITALIC;
                        style |= Font.BOLD;
                    }
                }
                for( String i : FONTSTYLEBOLD )
                {
                    if( endPart.startsWith( i ) )
                    {
                        style |= Font.BOLD;
                    }
                }
                for( String i : FONTSTYLEITALIC )
                {
                    if( endPart.startsWith( i ) )
                    {
                        style |= Font.ITALIC;
                    }
                }
            }

            // Repeated suffixes are removed, for example "Arial MT" becomes "Arial", and "FooPSMT"
            // loses both suffixes.
            while( familyName.matches( ".*(MT|PS)$" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - 2 ).trim();
            }

            // separate camel case words with a space
            familyName = familyName.replaceAll( "([a-z])([A-Z])(?=[a-z])", "$1 $2" ).trim();
        }

        /**
         * Decode #xx escapes, remove the subset prefix and replace separators by spaces.
         * 
         * @param fName the font name from the PDF
         * @param crystalReportsExport set to true, if a CR Report PDF bittet be read
         * @return the normalized name
         */
        private String normalizeName( String fName, boolean crystalReportsExport )
        {
            String result = fName;
            Matcher hexMatcher = hexEscapePattern.matcher( result );
            StringBuffer hexResult = null;
            // Each #xx escape becomes one character decoded from that single byte; the buffer is
            // created only when a first escape is found.
            while( hexMatcher.find() )
            {
                if( hexResult == null )
                {
                    hexResult = new StringBuffer( result.length() - 2 );
                }
                hexMatcher.appendReplacement( hexResult,
                                              new String( new byte[]{(byte)Integer.parseInt( hexMatcher.group( 1 ), 16 )} ) );
            }
            if( hexResult != null )
            {
                hexMatcher.appendTail( hexResult );
                result = hexResult.toString();
            }

            // Non-CR example: "ABCDEF+Arial-BoldMT" has its only '+' at 6, so the text after it is
            // kept, and the '-' later becomes a space, giving "Arial BoldMT".
            int plus = result.indexOf( '+' );
            if( plus != -1 )
            {
                // With more than one '+', everything from the last '+' on is dropped before the
                // first '+' is handled.
                int plusr = result.lastIndexOf( '+' );
                if( plusr != plus )
                {
                    result = result.substring( 0, plusr );
                }
                // CR mode: a trailing '+' is dropped, and a six-upper-case tag after '+' is cut
                // off unless the '+' sits at index 6. Example: "Arial+ABCDEF" gives "Arial", while
                // "ABCDEF+Arial" gives "Arial".
                if( crystalReportsExport )
                {
                    if( plus == ( result.length() - 1 ) )
                    {
                        result = result.substring( 0, plus );
                    }
                    else
                    {
                        String subResult = result.substring( plus + 1 );
                        if( subResult.length() == 6 && sixUpperCasePattern.matcher( subResult ).matches()
                                        && ( plus != 6 ) )
                        {
                            result = result.substring( 0, plus );
                        }
                        else
                        {
                            result = subResult;
                        }
                    }
                }
                else if( plus < ( result.length() - 1 ) )
                {
                    result = result.substring( plus + 1 );
                }
                else
                {
                    // A '+' at the very end is simply cut off, so "Arial+" becomes "Arial".
                    result = result.substring( 0, plus );
                }
            }
            if( result.startsWith( "Courier" ) )
            {
                // \w does not match '-', so "CourierNew-Bold" becomes "Courier-Bold".
                result = result.replaceFirst( "Courier\\w+", "Courier" );
            }
            if( result.indexOf( '-' ) != -1 )
            {
                result = result.replace( '-', ' ' );
            }
            if( result.indexOf( ',' ) != -1 )
            {
                result = result.replace( ',', ' ' );
            }
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        /** {@inheritDoc} */
        @Override
        public int getStyle()
        {
            return style;
        }

        /**
         * @return the type of the pdf font this is based on.
         */
        public PDFFont.Subtype getType()
        {
            return type;
        }

        /** {@inheritDoc} */
        @Override
        public String getFontName()
        {
            return fontName;
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals( Object object )
        {
            if( !( object instanceof PDFFontInfo ) )
            {
                return false;
            }
            PDFFontInfo pdfFontInfo = (PDFFontInfo)object;
            // Compares only PDFFontInfo objects, by font name, family name, style and subtype; the
            // PDFFont itself and the cached measurements are not compared.
            if( fontName != null ? !fontName.equals( pdfFontInfo.fontName ) : pdfFontInfo.fontName != null )
            {
                return false;
            }
            if( familyName != null ? !familyName.equals( pdfFontInfo.familyName ) : pdfFontInfo.familyName != null )
            {
                return false;
            }
            if( style != pdfFontInfo.style || type != pdfFontInfo.type )
            {
                return false;
            }
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode()
        {
            return hashCode;
        }

        /**
         * Java serialization writes a SerializedFontInfo instead, so the PDFFont and the metrics
         * cache are not serialized.
         */
        private Object writeReplace()
        {
            return new SerializedFontInfo( this );
        }
    }

    /**
     * Detached copy of a PDFFontInfo's names, style, hash and ascent; anything that needs the PDF
     * font throws UnsupportedOperationException.
     */
    private static class SerializedFontInfo implements FontInfo, Serializable
    {

        private String fontName;

        private String familyName;

        private int style;

        private int hashCode;

        private float ascent = Float.NaN;

        /**
         * Construct a necessary informations about the font to be compared.
         * 
         * @param pdfFontInfo The font to extract the informations from
         */
        public SerializedFontInfo( PDFFontInfo pdfFontInfo )
        {
            fontName = pdfFontInfo.fontName;
            familyName = pdfFontInfo.familyName;
            style = pdfFontInfo.style;
            hashCode = pdfFontInfo.hashCode;
            // Copies the field as it is, so an ascent never computed before serialization stays
            // NaN.
            ascent = pdfFontInfo.ascend;
        }

        /** 
         * {@inheritDoc}
         * @throws UnsupportedOperationException in this deserialized mode
         */
        @Override
        public double getWSWidth( float size )
        {
            throw new UnsupportedOperationException(
                            "After Serialization/deserialization you cannot invoke this with" + size );
        }

        /** 
         * {@inheritDoc}
         * @throws UnsupportedOperationException in this deserialized mode
         */
        @Override
        public FontMetrics getMetrics( int size )
        {
            throw new UnsupportedOperationException(
                            "After Serialization/deserialization you cannot invoke this with" + size );
        }

        @Override
        public float getAscend( int size )
        {
            // An ascent that was never computed is returned as NaN, whatever the size.
            if( Float.isNaN( ascent ) )
            {
                return ascent;
            }

            return ascent * size;
        }

        /** {@inheritDoc} */
        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        /** {@inheritDoc} */
        @Override
        public int getStyle()
        {
            return style;
        }

        /** {@inheritDoc} */
        @Override
        public String getFontName()
        {
            return fontName;
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals( Object object )
        {
            // Accepts any FontInfo and compares names and style only, without a subtype.
            if( !( object instanceof FontInfo ) )
            {
                return false;
            }
            FontInfo fontInfo = (FontInfo)object;
            if( fontName != null ? !fontName.equals( fontInfo.getFontName() ) : fontInfo.getFontName() != null )
            {
                return false;
            }
            if( familyName != null ? !familyName.equals( fontInfo.getFamilyName() ) : fontInfo.getFamilyName() != null )
            {
                return false;
            }
            if( style != fontInfo.getStyle() )
            {
                return false;
            }
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode()
        {
            return hashCode;
        }

    }

}
