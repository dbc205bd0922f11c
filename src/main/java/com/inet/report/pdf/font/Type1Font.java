/*
 * Writes a simple Type1 font dictionary for a standard base font, with an optional /Encoding. The
 * constructor picks the encoding: if both the base font and the font name are "Symbol"
 * (case-insensitive), font id 1 gets SymbolEncoding and other ids get none; otherwise the given
 * encoding is kept. writeEncoding sends raw bytes for the cases that needsRawBytes picks and
 * converts all other text to Cp1252 through the WinAnsi mapping.
 */
package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.BaseFont;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.RenderContext;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.pagewriter.fonts.FontUtil;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.PdfConstants;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;

/**
 * A PdfFont implementation for standard PDF base fonts (Symbol, Helvetica, etc).
 */
public class Type1Font extends PdfFont
{
    private static final String SYMBOL_ENCODING_NAME = "SymbolEncoding";

    private String baseFont;
    private String encoding;

    public Type1Font( PdfDocumentContext context, long id, int style, String baseFont, String encoding, String fontName )
    {
        super( context, id, style, fontName );
        this.baseFont = baseFont;
        // Both names are compared case-insensitively, so "symbol" and "SYMBOL" also match.
        if( "Symbol".equalsIgnoreCase( baseFont ) && "Symbol".equalsIgnoreCase( fontName ) )
        {
            if( id == 1 )
            {
                this.encoding = SYMBOL_ENCODING_NAME;
            }
            else
            {
                // other font IDs use the built-in font encoding
                this.encoding = null;
            }
        }
        else
        {
            this.encoding = encoding;
        }
    }

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        super.writeEntries( out );
        out.write( PdfConstants.BASE_FONT );
        out.write( FontUtils.getBytes( baseFont ) );
        // The /Encoding entry is left out when there is no encoding, or when the base font
        // resolves to family 3.
        if( encoding != null && !isSymbolic() )
        {
            out.write( PdfConstants.ENCODING );
            out.write( FontUtils.getBytes( encoding ) );
        }
    }

    @Override
    protected void writeFontSpecifics( OutputBuffer out )
    {
        out.write( FontUtils.getBytes( "Type1" ) );
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public BaseFont2 getGlyphs(String text, int flags)
    {
        // The family is resolved from the given text together with this font's id before the
        // styled font is looked up.
        return FontContextProvider.getProvider().getContext().findStyledFont(BaseFont.getFamily(text, getFontId()), text, getStyle(), flags, getFontId());
    }

    public String getBaseFont()
    {
        return baseFont;
    }

    @Override
    public boolean canEncode(String subString)
    {
        return true;
    }

    @Override
    public void writeEncoding(String text, OutputBuffer out)
    {
        byte[] bytes = null;
        if( needsRawBytes() )
        {
            // The second argument is true unless the encoding is SymbolEncoding.
            bytes = RenderContext.getRawBytes( text, !SYMBOL_ENCODING_NAME.equals( encoding ) );
        }
        else
        {
            String iText = FontUtil.convertForWinAnsi(text);

            try
            {
                // If the Cp1252 charset is missing, the platform default charset is used instead.
                bytes = iText.getBytes( "Cp1252" ); //$NON-NLS-1$
            }
            catch( Exception e )
            {
                bytes = iText.getBytes();
            }
        }
        PdfSyntax.writeLiteralString(bytes, out);
 }

    private boolean needsRawBytes()
    {
        long fontId = getFontId();
        // Raw bytes are used for font id 4, for font id 2 with a family-3 base font, or when the
        // base font is exactly "Symbol". This comparison is case-sensitive, unlike the one in the
        // constructor.
        return fontId == 0x04 || (fontId == 0x02 && isSymbolic()) || baseFont.equals( "Symbol" );
    }

    private boolean isSymbolic()
    {
        return BaseFont.getFamily(baseFont, getFontId()) == 3;
    }
}
