package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.Type1FontEncoder;
import com.inet.report.font3.TextOperation;
import com.inet.report.pagewriter.fonts.FontUtil;
import com.inet.report.pdf.image.PdfSyntax;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfObjectFactory;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;

/**
 * A TrueType font, one of the non-CID-keyed font types in a pdf.<br>
 * It has a /Widths array and uses either the WinAnsiEncoding or a
 * /Differences encoding.<br>
 */
public abstract class TrueTypeFont extends PdfFont
{
    /**
     * Indexed by style & 3: bit 1 is bold and bit 2 italic, so 3 selects BoldItalic.
     */
    protected static final String[] STYLE_SUFFIXES = {"", "Bold", "Italic", "BoldItalic"};

    private int                 type;

    private PdfObject           widthsObject;

    private FontDescriptor      descriptor;

    private PdfBlockObject      encodingObject;

    private String baseFontName;

    /** If true, the font uses the standard WinAnsiEncoding. */
    private boolean isStandardEncoding;

    private Type1FontEncoder encodingTable;

    private final String fontName;

    /**
     * Creates a new font stream object, for the given font ID.
     *
     * @param context The document context
     * @param id The font ID
     * @param style The font style
     * @param type The type of font.
     * @param fontName The font name
     */
    public TrueTypeFont( PdfDocumentContext context, long id, int style, int type, @Nonnull String fontName )
    {
        super( context, id, style, fontName );
        this.type = type;
        this.fontName = fontName;
    }

    /**
     * Finishes the initialization; called by subclasses.
     *
     * @param factory the object factory
     */
    protected void init( @Nonnull PdfObjectFactory factory)
    {
        // Must run from the subclass constructor after its own fields are set, since
        // createDescriptor and createEncodingTable are called from here. The _NOT_EMB_ marker is
        // dropped from the written name, e.g. Arial_NOT_EMB_ with bold style becomes Arial,Bold.
        String baseName = fontName;
        if( fontName.endsWith( "_NOT_EMB_" ) )
        {
            baseName = fontName.substring( 0, fontName.length() - "_NOT_EMB_".length() );
        }
        baseFontName = applyStyle(baseName);
        putEntry( "BaseFont", new TextOperation( baseFontName ) ); //$NON-NLS-1$

        // Widths are produced when the object is written, not now, so isStandardEncoding, assigned
        // further down, and chars reserved later are both seen.
        widthsObject = new PdfObject( getDocument(), PdfObject.WriteMode.INDIRECT_FOOT )
        {
            @Override
            protected void writeObject( OutputBuffer out )
            {
                out.write('[');
                if (isStandardEncoding())
                {
                    out.write(getFontFileBytes());
                }
                else
                {
                    encodingTable.buildWidths().writeTo(out);
                }
                out.write(']');
            }
        };
        putEntry( "Widths", widthsObject ); //$NON-NLS-1$
        // Created after baseFontName is set, as descriptors built from getEncodedBaseFont read it.
        descriptor = createDescriptor();
        putEntry("FontDescriptor", descriptor); //$NON-NLS-1$

        isStandardEncoding = FontUtil.usesStandardEncoding(fontName);
        if (!isStandardEncoding)
        {
            encodingTable = createEncodingTable();

            // a Symbol font with font ID 1 gets no Encoding, unless it has a longer name and plain style
            if (!baseFontName.startsWith("Symbol") || getFontId() != 1 || baseFontName.length() != "Symbol".length() && getStyle() == 0) //$NON-NLS-1$ //$NON-NLS-2$
            {
                encodingObject = new DifferencesEncoding( getDocument(), encodingTable);
                putEntry( "Encoding", encodingObject ); //$NON-NLS-1$
            }
        }
        else
        {
            putEntry( "Encoding", new TextOperation( "WinAnsiEncoding" )); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Appends suffixes to the font name to indicate bold and/or italic styles
     * @param baseName the font name
     * @return the font name with the appropriate suffix appended
     */
    protected String applyStyle(String baseName)
    {
        // Only the low two style bits count; e.g. Arial with style 3 becomes Arial,BoldItalic.
        if ((getStyle() & 3) != 0)
        {
            baseName += "," + STYLE_SUFFIXES[getStyle() & 3]; //$NON-NLS-1$
        }
        return baseName;
    }

    @Override
    public int getType()
    {
        return type;
    }

    /**
     * Gets the content of the /Widths array used with the standard encoding.
     *
     * @return the widths bytes
     */
    protected abstract byte[] getFontFileBytes();

    @Override
    protected void writeEntries( OutputBuffer out )
    {
        // The standard encoding always covers codes 32 to 255, so the standard widths must hold
        // 224 values; otherwise the range comes from the chars reserved in the encoding table.
        out.write( FontUtils.getBytes( " /FirstChar " ) ); //$NON-NLS-1$
        if (isStandardEncoding)
        {
            out.writeIntAsString(32);
        }
        else
        {
            out.writeIntAsString(encodingTable.getMinChar());
        }
        out.write( FontUtils.getBytes( " /LastChar " ) ); //$NON-NLS-1$
        if (isStandardEncoding)
        {
            out.writeIntAsString(255);
        }
        else
        {
            out.writeIntAsString(encodingTable.getMaxChar());
        }
        super.writeEntries( out );
    }

    @Override
    protected void writeFontSpecifics( OutputBuffer out )
    {
        out.write( FontUtils.getBytes( "TrueType" ) ); //$NON-NLS-1$
    }

    protected abstract FontDescriptor createDescriptor();

    protected abstract Type1FontEncoder createEncodingTable();

    @Override
    public boolean canEncode( String text )
    {
        // The standard encoding accepts any text. Otherwise the chars are reserved in the encoding
        // table, which can refuse them, and the reservation also shapes /Differences and /Widths.
        if( isStandardEncoding() )
        {
            return true;
        }
        return encodingTable.reserveChars( text );
    }

    public String getFontName()
    {
        return fontName;
    }

    /**
     * Return a PDF syntax name suitably quoted
     */
    public byte[] getEncodedBaseFont()
    {
        String baseFont = baseFontName;
        if( baseFontName.endsWith( "_NOT_EMB_" ) )
        {
            baseFont = baseFontName.substring( 0, baseFontName.length() - "_NOT_EMB_".length() );
        }

        OutputBuffer pdfName = new OutputBuffer(baseFont.length() + 10);
        PdfSyntax.writeName(baseFontName, pdfName);
        return pdfName.toByteArray();
    }

    /**
     * If true, the font uses the standard WinAnsiEncoding.
     * @return true for the standard encoding
     */
    public final boolean isStandardEncoding()
    {
        return isStandardEncoding;
    }

    protected final Type1FontEncoder getEncodingTable()
    {
        return encodingTable;
    }

    @Override
    public void writeEncoding(String s, OutputBuffer out)
    {
        byte[] bytes;
        if (isStandardEncoding())
        {
            // Cp1252 matches WinAnsiEncoding; if the JVM lacks it, the platform default charset is
            // used.
            try
            {
                bytes = s.getBytes("Cp1252"); //$NON-NLS-1$
            }
            catch (UnsupportedEncodingException ex)
            {
                bytes = s.getBytes();
            }
        }
        else
        {
            bytes = getEncodingTable().encode(s);
        }
        PdfSyntax.writeLiteralString(bytes, out);
    }
}
