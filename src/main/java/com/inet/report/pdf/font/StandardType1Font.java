package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.BaseFont;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.CMapFont;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.PdfConstants;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;
import com.inet.report.pdf.objects.PdfObject;

/**
 * A standard Type1 font (Minion Pro, Myriad Pro or Courier Std) with a
 * /Differences encoding, a /Widths array and a ToUnicode map.
 */
public class StandardType1Font extends PdfFont
{
    private CMapFont metrics;

    private FontDescriptor fontDescriptor;

    private DifferencesEncoding encodingObject;

    private PdfObject widthsObject;

    private ToUnicodeStream toUnicode;

    private byte[] fontProgram;

    private int styleIndex;

    /**
     * Rows are indexed by family index and columns by style: regular, bold, italic, bold italic.
     * style must be 0 to 3 and the family index 0 to 2, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[][] FONT_NAMES = {
            { "MinionPro-Regular", "MinionPro-Bold", "MinionPro-It", "MinionPro-BoldIt" },
            { "MyriadPro-Regular", "MyriadPro-Bold", "MyriadPro-It", "MyriadPro-BoldIt" },
            { "CourierStd", "CourierStd-Bold", "CourierStd-Oblique", "CourierStd-BoldOblique" }
    };

    /**
     * Constructor
     *
     * @param context  The document context
     * @param id       The font ID
     * @param style    The font style
     * @param fontName The font name
     * @param rangeIndex The index of the range used for the font descriptor
     */
    public StandardType1Font( PdfDocumentContext context, long id, int style, String fontName, int rangeIndex )
    {
        super( context, id, style, fontName );

        styleIndex = BaseFont.getFamily( fontName, id );
        String actualName = FONT_NAMES[styleIndex][style];

        metrics = new CMapFont( fontName, style, styleIndex );

        // The PostScript name is encoded once as PDF name syntax and reused for the descriptor and
        // /BaseFont.
        OutputBuffer fontFileName = new OutputBuffer(actualName.length() + 10);
        PdfSyntax.writeName(actualName, fontFileName);
        fontProgram = fontFileName.toByteArray();

        fontDescriptor = new FontDescriptor( context, fontProgram, metrics.getRange( rangeIndex ) );
        putEntry( "FontDescriptor", fontDescriptor );

        // Encoding, Widths and ToUnicode all read the same metrics when written, so chars reserved
        // through canEncode after construction show up alike in all three and in /FirstChar and
        // /LastChar.
        encodingObject = new DifferencesEncoding( context, metrics );
        putEntry( "Encoding", encodingObject );

        widthsObject = new PdfObject( context, PdfObject.WriteMode.INDIRECT_FOOT )
        {
            @Override
            protected void writeObject( OutputBuffer out )
            {
                out.write( '[' );
                metrics.buildWidths().writeTo( out );
                out.write( ']' );
            }
        };
        putEntry( "Widths", widthsObject ); //$NON-NLS-1$

        toUnicode = new ToUnicodeStream( context, metrics );
        putEntry( "ToUnicode", toUnicode );
    }

    @Override
    public boolean canEncode( String text )
    {
        // Returns false when the metrics cannot reserve the chars; reserved chars change what the
        // encoding, widths and ToUnicode map will contain.
        return metrics.reserveChars( text );
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    protected void writeFontSpecifics( OutputBuffer out )
    {
        out.write( FontUtils.getBytes( "Type1") );
    }

    @Override
    public BaseFont2 getGlyphs( String text, int rangeIndex )
    {
        // The second parameter is used as a range index here, not as flags.
        return metrics.getRange( rangeIndex );
    }

    @Override
    public void writeEncoding( String s, OutputBuffer out )
    {
        // write the encoded characters
        PdfSyntax.writeLiteralString( metrics.encode( s ), out );
    }

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        super.writeEntries( out );
        out.write( PdfConstants.BASE_FONT );
        out.write( fontProgram );
        out.write( FontUtils.getBytes( " \n/FirstChar " ) );
        out.writeIntAsString( metrics.getMinChar() );
        out.write( FontUtils.getBytes( " /LastChar " ) );
        out.writeIntAsString( metrics.getMaxChar() );
    }

    /**
     * Gets the index of the font family in the font name table
     *
     * @return the style index
     */
    public int getStyleIndex()
    {
        return styleIndex;
    }
}
