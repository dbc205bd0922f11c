package com.inet.report.pdf.font;

import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfStreamObject;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * This class represents the font file stream.<br>
 * It's needed for embedded TrueType fonts
 */
public class FontFileStream extends PdfStreamObject
{

    private final TrueTypeSubsetWriter charSet;

    /**
     * Creates a new font file stream object.
     *
     * @param context The document context
     * @param charSet the character set used to generate this font
     */
    public FontFileStream( PdfDocumentContext context, @Nonnull TrueTypeSubsetWriter charSet )
    {
        super( context, PdfObject.WriteMode.INDIRECT_FOOT );
        this.charSet = charSet;
    }

    /**
     * Returns the content of the FontFile stream.
     *
     * @return the font as byte[]
     */
    @Override
    protected byte[] getData()
    {
        // The subset is built when the stream is written, so it holds every glyph reserved until
        // then. An IOException is rethrown unchecked with the font name, since getData cannot
        // declare it.
        try
        {
            return charSet.build( false, true );
        }
        catch( IOException e )
        {
            throw new IllegalStateException( "Cannot access font file of " + charSet.getFontInstance().getDisplayName(), e );
        }
    }

    @Override
    protected boolean isCompressed()
    {
        return true;
    }
}
