/*
 * Writes the CIDFontType0 descendant dictionary of a CID-keyed font whose name, widths and
 * character collection all come from one CidFontInfo. The constructor registers a FontDescriptor
 * and a /BaseFont entry. writeEntries then appends the /W widths, a default width of 1000 and a
 * /CIDSystemInfo with registry Adobe and the info's ordering and supplement. Text is not encoded
 * here, so canEncode accepts any text, getGlyphs returns null and writeEncoding writes nothing.
 */
package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.BaseFont2;
import com.inet.report.font3.TextOperation;
import com.inet.report.pagewriter.pdf.fonts.CidFontInfo;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;

import javax.annotation.Nonnull;

/**
 * CID-keyed font that has an underlying Type1 outline (aka PostScript)
 */
public class CidFontType0 extends PdfFont
{
    private FontDescriptor descriptor;

    private CidFontInfo cidFontInfo;

    CidFontType0( PdfDocumentContext context, long id, int style, String fontName, CidFontInfo cidFontInfo )
    {
        super( context, id, style, fontName );
        this.cidFontInfo = cidFontInfo;
        // The descriptor is built from the CidFontInfo's own name, not from the fontName passed
        // in.
        descriptor = new FontDescriptor( getDocument(), FontUtils.getBytes( cidFontInfo.getName() ), cidFontInfo );
        putEntry( "FontDescriptor", descriptor ); //$NON-NLS-1$
        // Only bit 1 of the style is checked, so styles 1 and 3 get ",Bold" appended, while
        // italic-only style 2 leaves the name unchanged.
        putEntry( "BaseFont", new TextOperation( cidFontInfo.getName() + ( ( getStyle() & 1 ) != 0 ? ",Bold" : "" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public boolean canEncode(String text)
    {
        return true;
    }

    @Override
    public BaseFont2 getGlyphs(@Nonnull String text, int flags)
    {
        return null;
    }

    @Override
    public int getType()
    {
        // Returns the same type code, 5, as Type0Font.
        return 5;
    }

    @Override
    public void writeEncoding( String s, OutputBuffer out )
    {
        // the text is written by the parent Type0Font
    }

    @Override
    protected void writeFontSpecifics( @Nonnull OutputBuffer out )
    {
        out.writeString( "CIDFontType0" ); //$NON-NLS-1$
    }

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        super.writeEntries( out );
        out.writeString( " /W " ); //$NON-NLS-1$
        out.writeString( cidFontInfo.getWidths() );
        // /DW 1000 gives the width of any CID that the /W array does not list.
        out.writeString( " /DW 1000 /CIDSystemInfo << /Registry  (Adobe) /Ordering  (" ); //$NON-NLS-1$
        out.writeString( cidFontInfo.getOrdering() );
        out.writeString( ") /Supplement " ); //$NON-NLS-1$
        out.writeIntAsString( cidFontInfo.getSupplement() );
        out.writeString( " >> " ); //$NON-NLS-1$
    }
}
