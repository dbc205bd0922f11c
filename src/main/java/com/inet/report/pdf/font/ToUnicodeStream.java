package com.inet.report.pdf.font;

import com.inet.report.font.CMapFont;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfStreamObject;

import javax.annotation.Nonnull;

/**
 * The stream behind the ToUnicode (cmap) entry of pdf-font objects, used for non-CID font
 * objects.<br>
 */
public class ToUnicodeStream extends PdfStreamObject
{
    private CMapFont metrics;

    /**
     * Creates a new stream that maps the font's chars to unicode.
     *
     * @param context The document context
     * @param metrics The font this cmap stream belongs to
     */
    public ToUnicodeStream( PdfDocumentContext context, @Nonnull CMapFont metrics )
    {
        super( context, PdfObject.WriteMode.INDIRECT_FOOT );
        this.metrics = metrics;
    }

    /**
     * Returns the ToUnicode map data of the font.
     */
    @Override
    protected byte[] getData()
    {
        // Built from the metrics when the stream is written, so it covers every char reserved in
        // the font until then.
        return metrics.buildToUnicode().toByteArray();
    }

    @Override
    protected boolean isCompressed()
    {
        return true;
    }
}
