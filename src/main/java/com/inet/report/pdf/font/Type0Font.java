/*
 * Writes the top-level Type0 font of a CID-keyed font whose data comes from the CidFontInfo
 * selected by the document settings' CID font type. The constructor creates a CidFontType0
 * descendant with the same id, style, name and info. writeEntries writes that descendant inline in
 * /DescendantFonts, followed by the info's encoding and name. Text is written as two-byte hex
 * codes, and glyph metrics come from CachedFontMetrics.
 */
package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;
import com.inet.report.pagewriter.fonts.CachedFontMetrics;
import com.inet.report.pagewriter.pdf.fonts.CidFontInfo;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;

import javax.annotation.Nonnull;

/**
 * This class is the CID-keyed font embedder
 */
public class Type0Font extends PdfFont
{
    private CidFontType0 descendantFont;
    private CidFontInfo cidFontInfo;

    /**
     * Constructor
     *
     * @param context The document context
     * @param fontId The font ID
     * @param style The font style
     * @param fontName The font name
     */
    public Type0Font( PdfDocumentContext context, long fontId, int style, String fontName )
    {
        super( context, fontId, style, fontName );
        // The info depends only on the document setting, so every Type0Font in one document uses
        // the same CID font data.
        cidFontInfo = CidFontInfo.getInstance( getDocument().getSettings().getCidFontType() );
        descendantFont = new CidFontType0( getDocument(), getFontId(), getStyle(), fontName, cidFontInfo );
    }

    @Override
    public boolean canEncode(String text)
    {
        return true;
    }

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        super.writeEntries( out );
        out.writeString( "/DescendantFonts [" );
        // The descendant is written directly inside the array, not through a reference.
        descendantFont.writeStream( out );
        out.writeString( " ]\n" );
        out.writeString( "/Encoding /" );
        out.writeString( cidFontInfo.getEncoding() );
        out.writeByte( '\n' );
        out.writeString( "/BaseFont /" );
        out.writeString( cidFontInfo.getName() );
        out.writeByte( '\n' );
    }

    @Override
    protected void writeFontSpecifics( @Nonnull OutputBuffer out )
    {
        out.writeString( "Type0" ); //$NON-NLS-1$
    }

    @Override
    public int getType()
    {
        return 5;
    }

    /**
     * Creates the font metrics for the given text.
     */
    @Override
    public BaseFont2 getGlyphs(String text, int flags)
    {
        // Only the bold and italic bits (style & 3) are passed on to the metrics.
        return new CachedFontMetrics(cidFontInfo, text, getStyle() & 3, flags );
    }

    @Override
    public void writeEncoding( String s, OutputBuffer out )
    {
        // write as 2 byte chars
        out.write( '<' );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            // Tabs are written as spaces, and CR and LF are dropped. Example: "A\tB" becomes
            // <004100200042>.
            if( c == '\t' )
            {
                c = ' ';
            }
            else if( c == '\r' || c == '\n' )
            {
                continue;
            }
            // Each char is written high byte first. A character outside the BMP is written as its
            // two surrogate chars, one code each.
            byte high = (byte) ( c >> 8 );
            byte low = (byte) ( c & 0xFF );
            out.writeByteAsHexString( high );
            out.writeByteAsHexString( low );
        }
        out.write( '>' );
    }

    @Override
    public boolean isBold()
    {
        // Always reports not bold, while italic follows bit 2 of the style.
        return false;
    }

    @Override
    public boolean isItalic()
    {
        return ( getStyle() & 2 ) != 0;
    }
}
