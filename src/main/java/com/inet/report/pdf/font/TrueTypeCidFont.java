/*
 * Writes the CIDFontType2 descendant dictionary of a TrueType font embedded as a CID font. The
 * constructor builds a FontDescriptor from the font name, escaped as a PDF name, and the subset
 * writer. It attaches the given font file stream and, when PDF/A is enabled, a CIDSet stream.
 * Registry Adobe, ordering Identity and supplement 0 are fixed. writeEntries appends the
 * CIDSystemInfo, a default width of 1000, a /W array built from the subset writer and, for PDF/A,
 * an identity CIDToGIDMap. Text is not encoded here: canEncode returns false, getGlyphs returns
 * null and writeEncoding writes nothing.
 */
package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.font.BaseFont2;
import com.inet.report.font3.TextOperation;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.PdfConstants;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfStreamObject;

import java.util.Set;

/**
 * CID-keyed font that has an underlying TrueType outline
 */
public class TrueTypeCidFont extends PdfFont
{
    /** pdf /CIDSystemInfo. */
    private static final byte[] cidSystemInfoBytes = FontUtils.getBytes( " /CIDSystemInfo << /Registry  " ); //$NON-NLS-1$

    /** pdf /Ordering. */
    private static final byte[] orderingBytes = FontUtils.getBytes( " /Ordering " ); //$NON-NLS-1$

    /** pdf /Supplement. */
    private static final byte[] supplementBytes = FontUtils.getBytes( " /Supplement " ); //$NON-NLS-1$

    /** pdf /DW 1000. */
    private static final byte[] defaultWidthBytes = FontUtils.getBytes( " /DW 1000 " ); //$NON-NLS-1$

    /**
     * Must equal the value written by defaultWidthBytes, because widths equal to it are left out
     * of /W.
     */
    private static final int    DEFAULT_WIDTH   = 1000;

    private String fontName;

    /** the descriptor. */
    private FontDescriptor      fontDescriptor;

    private String               registry;

    private String               ordering;

    private int                 supplement;

    private TrueTypeSubsetWriter charSet;

    public TrueTypeCidFont( PdfDocumentContext context, long id, int style, String fontName, TrueTypeSubsetWriter charSet,
                            PdfStreamObject fontFileObject )
    {
        super( context, id, style, fontName );
        this.fontName = fontName;
        this.charSet = charSet;
        putEntry( "BaseFont", new TextOperation( fontName ) ); //$NON-NLS-1$

        // The name is escaped through PdfSyntax.writeName so that the descriptor receives a valid
        // PDF name.
        OutputBuffer baseFontPdfName = new OutputBuffer(this.fontName.length() + 10);
        PdfSyntax.writeName(this.fontName, baseFontPdfName);
        byte[] encodedBaseFont = baseFontPdfName.toByteArray();
        fontDescriptor = new FontDescriptor( context, encodedBaseFont, charSet );
        fontDescriptor.setFontFile(fontFileObject);
        // The CIDSet stream, built from the same subset writer, is added only for PDF/A output.
        if (context.getSettings().isPdfA())
        {
            FontFile cidSetStream = new FontFile( context, charSet );
            fontDescriptor.setCidSet(cidSetStream);
        }
        putEntry("FontDescriptor", fontDescriptor);

        ordering = "Identity"; //$NON-NLS-1$
        registry = "Adobe"; //$NON-NLS-1$
        supplement = 0;
    }

    @Override
    public int getType()
    {
        return 0;
    }

    @Override
    protected void writeFontSpecifics( OutputBuffer out )
    {
        out.write( FontUtils.getBytes( "CIDFontType2" ) );
    }

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        super.writeEntries( out );
        out.write( cidSystemInfoBytes );
        PdfSyntax.writeEncodedString( FontUtils.getBytes(registry), out, getObjectNumber(), getDocument());
        out.write( orderingBytes );
        PdfSyntax.writeEncodedString( FontUtils.getBytes(ordering), out, getObjectNumber(), getDocument());
        out.write( supplementBytes );
        out.writeIntAsString(supplement);
        // Closes the CIDSystemInfo dictionary before the default width and the /W array follow.
        out.write(PdfConstants.DICT_END );
        // write default width
        out.write( defaultWidthBytes );
        writeWidths( out );
        // PDF/A output also declares an identity CID-to-glyph mapping.
        if ( getDocument().getSettings().isPdfA() )
        {
            out.writeString("/CIDToGIDMap /Identity\n");
        }
    }

    /**
     * For each used slot (glyph map entry not 0xFFFF), the value getGlyphIndex returns for that id
     * is taken as its width. Runs of consecutive ids with non-default widths share one "first [w1
     * w2 ...]" group. Example: ids 3 and 4 with widths 500 and 600, plus id 7 with width 250, give
     * "[3 [500 600 ]7 [250 ]]".
     */
    private void writeWidths( OutputBuffer out )
    {
        // Without a subset writer, no /W is written and every glyph uses the default width.
        if (charSet != null)
        {
            StringBuffer sb = new StringBuffer( "[" ); //$NON-NLS-1$
            // Starts at -10 so that id 0 never counts as continuing an earlier group.
            int lastChar = -10;
            boolean first = true;
            for ( int i = 0; i < charSet.getGlyphMap().length; i++ )
            {
                if ( charSet.getGlyphMap()[i] != 0xFFFF )
                {
                    int width = charSet.getGlyphIndex( (char) i );
                    // A default-width id does not update lastChar, so it breaks the run and the
                    // next non-default id opens a new group.
                    if ( width != DEFAULT_WIDTH )
                    {
                        if( i == lastChar + 1 )
                        {
                            sb.append( " " ).append( width ); //$NON-NLS-1$
                        } else {
                            if(!first) {
                                sb.append(" ]");
                            }
                            first = false;
                            sb.append( i ).append( " [" ).append( width ); //$NON-NLS-1$
                        }
                        lastChar = i;
                    }
                }
            }
            // When no width differs from 1000, only "[" is in the buffer, and /W is left out.
            if ( sb.length() > 1 )
            { // data has been written
                sb.append( " ]]" ); //$NON-NLS-1$
                out.write( FontUtils.getBytes( "\n/W ")); //$NON-NLS-1$
                out.write( FontUtils.getBytes( sb.toString() ) );
            }
        }
    }

    @Override
    public boolean canEncode( String subString )
    {
        return false;
    }

    @Override
    public BaseFont2 getGlyphs(String text, int flags)
    {
        return null;
    }

    @Override
    public void writeEncoding( String s, OutputBuffer buf )
    {
    }

    @Override
    public void collectReferences( Set<PdfObject> referenced )
    {
        super.collectReferences( referenced );
        // The descriptor is reported as a referenced object in addition to whatever the superclass
        // collects.
        addReference( referenced, fontDescriptor );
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
