package com.inet.report.pdf.font;

import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontHolder2;
import com.inet.report.font.Type1FontEncoder;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObjectFactory;

/**
 * This class implements TrueType fonts of type 7.
 */
public class SimpleTrueTypeFont extends TrueTypeFont
{
    private final int fontIndex;

    /**
     * Creates a new font stream object, for the given font ID.
     *
     * @param context The document context
     * @param id The font ID
     * @param style The font style
     * @param fontName The font name
     * @param fontIndex The font index
     * @param factory The object factory
     */
    public SimpleTrueTypeFont( PdfDocumentContext context, long id, int style, String fontName, int fontIndex, PdfObjectFactory factory )
    {
        // 7 is the type reported by getType. fontIndex is assigned before init because init calls
        // createEncodingTable, which reads it.
        super( context, id, style, 7, fontName );
        this.fontIndex = fontIndex;
        init( factory);
    }

    @Override
    public BaseFont2 getGlyphs(String text, int flags)
    {
        return FontContextProvider.getProvider().getContext().findFont(text, getStyle(), flags, true);
    }

    @Override
    protected FontDescriptor createDescriptor()
    {
        return new FontDescriptor( getDocument(), getEncodedBaseFont(), this);
    }


    @Override
    protected Type1FontEncoder createEncodingTable()
    {
        // fontIndex goes into the flags parameter of getGlyphs.
        return new Type1FontEncoder((FontHolder2) getGlyphs(getFontName(), fontIndex) );
    }

    public int getSize()
    {
        return fontIndex;
    }

    @Override
    protected byte[] getFontFileBytes()
    {
        // Widths are rebuilt from the glyph set on every call.
        return ((FontHolder2) getGlyphs(getFontName(), fontIndex)).buildWidths().toByteArray();
    }

}
