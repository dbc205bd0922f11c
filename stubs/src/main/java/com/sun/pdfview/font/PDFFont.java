// Stand-in for the PDF library's class com.sun.pdfview.font.PDFFont; it wraps a font that Apache PDFBox has read.
package com.sun.pdfview.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDFontLike;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

import com.inet.plugin.ServerPluginManager;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.font.otf.OTFFactory;

/**
 * A font of a PDF file.
 */
public class PDFFont
{
    /**
     * The font types of PDF.
     */
    public enum Subtype
    {
        Type0, Type1, MMType1, Type3, TrueType, CIDFontType0, CIDFontType2
    }

    private final PDFontLike font;

    private final FontGenerationListener listener;

    private Font awtFont;

    private boolean awtFontDone;

    /**
     * @param font the font of PDFBox
     * @param listener learns of fonts made from embedded font files, can be null
     */
    PDFFont( PDFontLike font, FontGenerationListener listener )
    {
        this.font = font;
        this.listener = listener;
    }

    /**
     * @param font the font of PDFBox
     * @param listener learns of fonts made from embedded font files, can be null
     * @return the font of its type
     */
    public static PDFFont create( PDFontLike font, FontGenerationListener listener )
    {
        if( font instanceof PDType0Font )
        {
            return new Type0Font( (PDType0Font)font, listener );
        }
        if( font instanceof PDType3Font )
        {
            return new Type3Font( (PDType3Font)font, listener );
        }
        return new OutlineFont( font, listener );
    }

    /**
     * @return the font of PDFBox
     */
    PDFontLike getFont()
    {
        return font;
    }

    /**
     * @return the font type, Type1 if unknown
     */
    public Subtype getSubtype()
    {
        String name = ( (COSDictionary)( (COSObjectable)font ).getCOSObject() ).getNameAsString( COSName.SUBTYPE );
        for( Subtype type : Subtype.values() )
        {
            if( type.name().equals( name ) )
            {
                return type;
            }
        }
        return Subtype.Type1;
    }

    /**
     * @return the PostScript name of the font, with a subset prefix if the file has one
     */
    public String getBaseFont()
    {
        String name = font.getName();
        return name != null ? name : "";
    }

    /**
     * @return the AWT style from the font descriptor, 0 if it has no bold or italic marks
     */
    public int getStyle()
    {
        PDFontDescriptor fd = font.getFontDescriptor();
        if( fd == null )
        {
            return 0;
        }
        int style = fd.isForceBold() || fd.getFontWeight() >= 700 ? Font.BOLD : 0;
        return style | ( fd.isItalic() || fd.getItalicAngle() != 0 ? Font.ITALIC : 0 );
    }

    /**
     * @return the font descriptor, or null
     */
    public PDFFontDescriptor getDescriptor()
    {
        PDFontDescriptor fd = font.getFontDescriptor();
        return fd == null ? null : new PDFFontDescriptor( fd );
    }

    /**
     * @return the ToUnicode map of the font, or null if it has none
     */
    public PDFFontToUnicodeMap getUnicodeMapping()
    {
        if( font instanceof PDFont && ( (PDFont)font ).getCOSObject().containsKey( COSName.TO_UNICODE ) )
        {
            return new PDFFontToUnicodeMap( (PDFont)font );
        }
        return null;
    }

    /**
     * @param src the character code
     * @param name the glyph name, not needed
     * @param vertical not used
     * @return the glyph for a font size of 1, or null if the font has no such glyph
     */
    public PDFGlyph getGlyph( char src, String name, boolean vertical )
    {
        try
        {
            int code = src;
            if( !( font instanceof PDVectorFont ) || !( (PDVectorFont)font ).hasGlyph( code ) )
            {
                return null;
            }
            GeneralPath path = ( (PDVectorFont)font ).getPath( code );
            path.transform( font.getFontMatrix().createAffineTransform() );
            String unicode = font instanceof PDFont ? ( (PDFont)font ).toUnicode( code ) : null;
            char c = unicode != null && unicode.length() > 0 ? unicode.charAt( 0 ) : src;
            return new PDFGlyph( c, path, new Point2D.Float( font.getWidth( code ) / 1000f, 0 ) );
        }
        catch( IOException | RuntimeException ex )
        {
            PDFParser.LOGGER.debug( "No glyph " + (int)src + " in font " + getBaseFont() + ": " + ex );
            return null;
        }
    }

    /**
     * The AWT font of an embedded TrueType or OpenType font file, or of a font of the font folders for a font that
     * is not embedded.
     *
     * @return the font of size 1, or null if there is none
     */
    public synchronized Font getAWTFont()
    {
        if( !awtFontDone )
        {
            awtFontDone = true;
            byte[] data = getFontFile();
            try
            {
                if( data != null )
                {
                    awtFont = createFont( data );
                    if( listener != null )
                    {
                        listener.fontGenerated( awtFont, data, getCMap() );
                    }
                }
                else
                {
                    File file = OTFFactory.getInstance().getPool().find( getBaseFont() );
                    awtFont = file == null ? null : Font.createFont( Font.TRUETYPE_FONT, file );
                }
            }
            catch( IOException | FontFormatException | RuntimeException ex )
            {
                PDFParser.LOGGER.debug( "No AWT font for " + getBaseFont() + ": " + ex );
            }
        }
        return awtFont;
    }

    /**
     * @return the embedded TrueType or OpenType font file, or null
     */
    private byte[] getFontFile()
    {
        PDFontDescriptor fd = font.getFontDescriptor();
        if( fd == null && font instanceof PDType0Font )
        {
            fd = ( (PDType0Font)font ).getDescendantFont().getFontDescriptor();
        }
        PDStream stream = fd == null ? null : fd.getFontFile2() != null ? fd.getFontFile2() : fd.getFontFile3();
        if( stream == null || ( stream == fd.getFontFile3() && !"OpenType".equals( stream.getCOSObject().getNameAsString( COSName.SUBTYPE ) ) ) )
        {
            return null;
        }
        try
        {
            return stream.toByteArray();
        }
        catch( IOException ex )
        {
            return null;
        }
    }

    /**
     * Make the font with the factory of the application, else with AWT.
     */
    private static Font createFont( byte[] data ) throws FontFormatException, IOException
    {
        List<FontFactory> factories = new ArrayList<>();
        try
        {
            factories.addAll( ServerPluginManager.getInstance().get( FontFactory.class ) );
            factories.addAll( ServerPluginManager.getInstance().get( com.inet.pdfview.font.FontFactory.class ) );
        }
        catch( RuntimeException ex )
        {
            // no plugin manager: plain AWT fonts
        }
        for( FontFactory factory : factories )
        {
            try
            {
                return factory.createFont( data );
            }
            catch( RuntimeException ex )
            {
                PDFParser.LOGGER.debug( "Font factory failed: " + ex );
            }
        }
        return Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( data ) );
    }

    /**
     * @return the Unicode characters of the one byte character codes
     */
    private Map<Character, char[]> getCMap()
    {
        Map<Character, char[]> cmap = new HashMap<>();
        if( font instanceof PDFont )
        {
            int max = font instanceof PDType0Font ? 0xFFFF : 0xFF;
            for( int code = 0; code <= max; code++ )
            {
                String unicode = ( (PDFont)font ).toUnicode( code );
                if( unicode != null )
                {
                    cmap.put( (char)code, unicode.toCharArray() );
                }
            }
        }
        return cmap;
    }

    @Override
    public String toString()
    {
        return getSubtype() + " " + getBaseFont();
    }
}
