package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.FontHolder;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;

import javax.annotation.Nonnull;

/**
 * The font encoding dictionary, used for non-standard encoded (not CID) fonts to assign
 * glyph names to char codes which have been used in the report, but are not in
 * the base encoding (WinAnsiEncoding).<br>
 */
public class DifferencesEncoding extends PdfBlockObject
{

    private FontHolder differences;

    /**
     * Creates a new font encoding instance.
     *
     * @param context The document context
     * @param encoding The font which has a Differences-List
     */
    public DifferencesEncoding( PdfDocumentContext context, @Nonnull FontHolder encoding )
    {
        super( context, PdfObject.WriteMode.DIRECT );
        differences = encoding;
    }

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        // Codes missing from the Differences list keep their WinAnsiEncoding glyphs. The holder
        // writes the list entries between the brackets at write time, so chars reserved later are
        // included.
        out.write( FontUtils.getBytes( " /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [" ) ); //$NON-NLS-1$
        differences.getFont().writeTo(out);
        out.write( ']' );
    }

}
