/*
 * Lets a CompositeFont appear in the document under a second name. The font id and style are taken
 * from the delegate, and only the name differs. Encoding checks, the type, the font-specific
 * output and text encoding are all forwarded to the delegate.
 */
package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;

import javax.annotation.Nonnull;

/**
 * Delegates all calls to another font, which is written under a different name
 */
public class DelegatingFont extends PdfFont
{
    private CompositeFont delegate;
    private String name;

    public DelegatingFont( PdfDocumentContext context, CompositeFont delegate, String name )
    {
        // Sharing the delegate's font id means both objects resolve to the same font data.
        super( context, delegate.getFontId(), delegate.getStyle(), name );
        this.delegate = delegate;
        this.name = name;
    }


    @Override
    public boolean canEncode(String text)
    {
        return delegate.canEncode(text);
    }

    @Override
    public int getType()
    {
        return delegate.getType();
    }

    @Override
    protected void writeFontSpecifics(@Nonnull OutputBuffer out)
    {
        delegate.writeFontSpecifics(out);
    }

    @Override
    public BaseFont2 getGlyphs( @Nonnull String text, int flags)
    {
        // The delegate receives the stored name, not the text argument, so every lookup is made
        // with the name given at construction.
        return delegate.getGlyphs(name, flags);
    }

    @Override
    public void writeEncoding( String s, OutputBuffer out )
    {
        delegate.writeEncoding( s, out);
    }

    /**
     * This type of font can create subset fonts for the document.
     *
     * @return true
     */
    @Override
    public boolean supportsSubset()
    {
        return true;
    }
}
