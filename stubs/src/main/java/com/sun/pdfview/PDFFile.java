// Stand-in for the PDF library's class com.sun.pdfview.PDFFile; the file is read and drawn by Apache PDFBox.
package com.sun.pdfview;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFontLike;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.error.PDFParseException;
import com.sun.pdfview.font.PDFFont;

/**
 * An opened PDF file. Each {@link #getPage(int)} parses the page and feeds its content to the listener of the file.
 */
public class PDFFile
{
    private final PDDocument document;

    private final IDataBuffer buf;

    private final String password;

    private final CacheAccess cache;

    private final ParserListener listener;

    private final PDFDecrypter decrypter = new PDFDecrypter();

    private final Map<PDFontLike, PDFFont> fonts = new HashMap<>();

    private Map<COSDictionary, PDTerminalField> widgetFields;

    private org.apache.pdfbox.rendering.PDFRenderer renderer;

    private boolean downScaling = true;

    /**
     * Open a PDF file.
     *
     * @param buf the data of the file
     * @param filename the name of the file, for messages
     * @param password the password, null or empty for none
     * @param cache the caches of the application
     * @param listener receives the content of each page that is read
     * @throws PDFParseException if the file cannot be read; a {@link PDFDecrypter.DecryptionExcpetion} if the password
     *             does not open it
     */
    public PDFFile( IDataBuffer buf, String filename, String password, CacheAccess cache, ParserListener listener ) throws PDFParseException
    {
        this.cache = cache;
        this.listener = listener;
        this.buf = buf;
        this.password = password == null ? "" : password;
        RandomAccessRead reader = null;
        try
        {
            reader = buf.createReader();
            document = Loader.loadPDF( reader, this.password );
        }
        catch( InvalidPasswordException ex )
        {
            closeQuietly( reader );
            throw new PDFDecrypter.DecryptionExcpetion( ex, filename, password != null && !password.isEmpty() );
        }
        catch( IOException ex )
        {
            closeQuietly( reader );
            throw new PDFParseException( "Cannot read the PDF file " + filename + ": " + ex.getMessage(), ex );
        }
        if( listener != null )
        {
            listener.setCrystalReportsExport( isCrystalReportExport() );
        }
    }

    private static void closeQuietly( RandomAccessRead reader )
    {
        try
        {
            if( reader != null )
            {
                reader.close();
            }
        }
        catch( IOException ex )
        {
            // nothing more to release
        }
    }

    PDDocument getDocument()
    {
        return document;
    }

    CacheAccess getCache()
    {
        return cache;
    }

    PDFDecrypter getDecrypter()
    {
        return decrypter;
    }

    boolean isDownScaling()
    {
        return downScaling;
    }

    /**
     * @param font a font of PDFBox
     * @return the one font object of this file for it
     */
    synchronized PDFFont getFont( PDFontLike font )
    {
        return fonts.computeIfAbsent( font, f -> PDFFont.create( f, cache ) );
    }

    /**
     * @param widget a widget annotation
     * @return its form field, or null
     */
    synchronized PDTerminalField getField( COSDictionary widget )
    {
        if( widgetFields == null )
        {
            widgetFields = new HashMap<>();
            PDAcroForm form = document.getDocumentCatalog().getAcroForm( null );
            if( form != null )
            {
                for( PDField field : form.getFieldTree() )
                {
                    if( field instanceof PDTerminalField )
                    {
                        for( PDAnnotationWidget w : field.getWidgets() )
                        {
                            widgetFields.put( w.getCOSObject(), (PDTerminalField)field );
                        }
                    }
                }
            }
        }
        return widgetFields.get( widget );
    }

    /**
     * Draw a page with PDFBox.
     */
    void render( int index, Graphics2D g, float scaleX, float scaleY, boolean subsampling ) throws IOException
    {
        synchronized( document )
        {
            if( document.getDocument().isClosed() )
            {
                // the page of a closed file is still drawn, from the data of the file read again
                try( PDDocument reopened = Loader.loadPDF( buf.createReader(), password ) )
                {
                    org.apache.pdfbox.rendering.PDFRenderer once = TextPageDrawer.createRenderer( reopened );
                    once.setSubsamplingAllowed( subsampling );
                    once.renderPageToGraphics( index, g, scaleX, scaleY );
                }
                return;
            }
            if( renderer == null )
            {
                renderer = TextPageDrawer.createRenderer( document );
            }
            renderer.setSubsamplingAllowed( subsampling );
            renderer.renderPageToGraphics( index, g, scaleX, scaleY );
        }
    }

    /**
     * @param downScaling true, if images are read with no more pixels than needed for their size on the page
     */
    public void setDownScaling( boolean downScaling )
    {
        this.downScaling = downScaling;
    }

    /**
     * @return true, if Crystal Reports made the file
     */
    public boolean isCrystalReportExport()
    {
        PDDocumentInformation info = document.getDocumentInformation();
        String maker = info.getProducer() + " " + info.getCreator();
        return maker.toLowerCase( Locale.ROOT ).contains( "crystal reports" );
    }

    /**
     * @return the number of pages
     */
    public int getNumPages()
    {
        return document.getNumberOfPages();
    }

    /**
     * Parse a page and feed its content to the listener of this file. An error while parsing is kept as
     * {@link PDFPage#getRecentError()}.
     *
     * @param index the index of the page
     * @return the page
     */
    public PDFPage getPage( int index )
    {
        // Each call builds a new PDFPage and parses it again, and nothing is kept between calls.
        // PDFRenderer's PDFFile first looks the page up in its page cache and builds and parses it
        // only when it is missing.
        PDFPage page;
        synchronized( document )
        {
            page = new PDFPage( this, index, document.getPage( index ) );
            if( listener != null )
            {
                new PDFParser( page ).parse( listener, true );
            }
        }
        return page;
    }

    /**
     * Close the file.
     */
    public void close()
    {
        try
        {
            document.close();
        }
        catch( IOException ex )
        {
            PDFParser.LOGGER.debug( ex );
        }
    }

    /**
     * @param obj an array of four numbers
     * @return the rectangle with positive width and height
     * @throws PDFParseException if the array has less than four numbers
     */
    public static Rectangle2D.Float parseRect( PDFObject obj ) throws PDFParseException
    {
        PDFObject[] a = obj.getArray();
        // Any array with four or more entries is accepted here, and only its first four numbers
        // are read. PDFRenderer's parseRect throws a PDFParseException unless the array has
        // exactly four entries.
        if( a.length < 4 )
        {
            throw new PDFParseException( "Rectangle needs four numbers: " + obj );
        }
        float x1 = a[0].getFloatValue(), y1 = a[1].getFloatValue(), x2 = a[2].getFloatValue(), y2 = a[3].getFloatValue();
        return new Rectangle2D.Float( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ), Math.abs( y2 - y1 ) );
    }
}
