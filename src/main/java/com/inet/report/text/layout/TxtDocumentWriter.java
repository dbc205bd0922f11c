/*
 * Drives the text export through the page renderer lifecycle and owns the page buffer shared by
 * its helpers. setProperties chooses the line separator and charset, begin keeps the page store,
 * and startPage records page size and margins. startDocument builds the PageBuffer from all of
 * these, so those three calls must come first. Afterwards prepareOutput clears the grid for each
 * page, endPage encodes and stores it, and endDocument drops the grid in direct mode.
 */
package com.inet.report.text.layout;

import com.inet.lib.collections.CharBytesCache;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.AbstractPageRenderer;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the output container for the text based formatter. It handles top level commands, as line breaks and page breaks. The
 * TextDocumentWriter is additionally a wrapper for the {@link PageBuffer}, which is for all pages.
 * <p/>
 * The encoded lines are submitted to the output when a page ends.
 */
public class TxtDocumentWriter extends AbstractPageRenderer
{
    /**
     * Reused for every page; PageBuffer resets it before writing each page.
     */
    private transient OutputBuffer buffer = new OutputBuffer();
    private Properties props;
    private PageBuffer pageBuffer;
    @Nonnull
    private final TxtRenderer2 layout = new TxtRenderer2( this );
    /**
     * Supplies the single fixed-width font used for all text in the export.
     */
    private LayoutSettings fontProvider = new TxtFontProvider();
    private transient CharBytesCache charset;
    private transient String newline;
    private int pageWidth;
    private int pageHeight;
    private int bottomMargin;
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private boolean landscape;
    private com.inet.report.cache3.PageStore output;



    /**
     * Constructor
     */
    public TxtDocumentWriter()
    {
        super();
    }



    /**
     * @return renderer
     */
    @Override
    @Nonnull
    public GraphicsProvider getRenderer()
    {
        return this.layout;
    }



    /**
     * @return the font provider
     */
    @Override
    @Nonnull
    public LayoutSettings getTableWriter()
    {
        return this.fontProvider;
    }



    /**
     * Initialize the data
     *
     * @param p will be owned by the writer
     */
    @Override
    public void setProperties( Properties p )
    {
        super.setProperties( p );
        // A null argument is replaced by empty properties, so the lookups below always fall back
        // to their defaults.
        if( p == null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "TXT export: user properties not defined" );
            }
            p = new Properties();
        }
        this.props = p;
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "TXTDocumentWriter.setUserProperties" );
            for( Map.Entry<Object,Object> entry : p.entrySet() )
            {
                ReportHelper.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }
        // The newline property overrides the system line separator, which itself defaults to a
        // line feed.
        this.newline = System.getProperty( "line.separator", "\n" );
        this.newline = p.getProperty( "newline", newline );
        // The encoding property picks the charset, defaulting to the file.encoding system
        // property; an unsupported name falls back to file.encoding.
        String charsetName = p.getProperty( "encoding", System.getProperty( "file.encoding" ) );
        try
        {
            this.charset = new CharBytesCache( charsetName );
        }
        catch( UnsupportedEncodingException exception )
        {
            try
            {
                this.charset = new CharBytesCache( System.getProperty( "file.encoding" ) );
            }
            catch( UnsupportedEncodingException e )
            {
                ReportHelper.printStackTrace( e );
            }
        }
        // The name of the charset actually in use is written back, replacing an unsupported
        // requested name.
        p.setProperty( "encoding", this.charset.getCharsetName() );
    }



    @Override
    public void startPage( int pageWidth, int pageHeight, boolean landscape, int bottomMargin, int leftMargin, int topMargin,
                           int rightMargin )
    {
        // Every call overwrites the stored geometry, so PageBuffer.initialize sees the values of
        // the latest startPage.
        super.startPage( pageWidth, pageHeight, landscape, bottomMargin, leftMargin, topMargin, rightMargin );
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
        this.bottomMargin = bottomMargin;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
    }



    @Override
    public void begin( com.inet.report.cache3.PageStore output )
        throws ReportException2
    {

        super.begin( output );
        this.output = output;
    }



    /**
     * Initialize the writer. A new page buffer is created that writes all pages into the page store.
     *
     * @throws ReportException2 when the page buffer can not be created
     * @see #endDocument()
     */
    @Override
    public void startDocument()
        throws ReportException2
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "TXTDocumentWriter.startDocument" );
        }
        // PageBuffer's constructor reads the output buffer and table writer, and initialize reads
        // the page size, margins, properties, charset and newline stored here, so setProperties,
        // begin and startPage must come before this.
        this.pageBuffer = new PageBuffer( this, this.output );
        this.pageBuffer.initialize( this.props, this.charset, this.newline );
        this.layout.initialize();
        super.startDocument();
    }



    /**
     * Finish the document and clear the lines of the page buffer.
     *
     * @throws ReportException2 if encoding the data or writing to the stream goes wrong
     * @see #startDocument()
     */
    @Override
    public void endDocument()
        throws ReportException2
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "TXTDocumentWriter.endDocument" );
        }
        // In direct mode this drops the page grid before the superclass finishes the document.
        this.pageBuffer.clearLines();
        super.endDocument();
    }



    /**
     * Start a new page in the page buffer.
     */
    @Override
    public void prepareOutput()
        throws ReportException2
    {
        super.prepareOutput();
        // Every new page starts from a grid filled with spaces.
        this.pageBuffer.newPage();
    }



    /**
     * Fill the output buffer with lines.
     *
     * @throws ReportException2 when writing into the streams fails.
     */
    @Override
    public void endPage()
        throws ReportException2
    {
        super.endPage();
        // The superclass ends the page first, then the buffer encodes the grid and passes it to
        // the page store.
        this.pageBuffer.flushPage();
    }



    int getPageWidth()
    {
        return this.pageWidth;
    }



    int getPageHeight()
    {
        return this.pageHeight;
    }



    /**
     * Called by PageBuffer when the page is too short for one row, raising the height to fit
     * exactly one.
     */
    void setPageHeight( int height )
    {
        this.pageHeight = height;
    }



    boolean isLandscape()
    {
        return this.landscape;
    }



    int getLeftMargin()
    {
        return this.leftMargin;
    }



    int getBottomMargin()
    {
        return this.bottomMargin;
    }



    int getRightMargin()
    {
        return this.rightMargin;
    }



    int getTopMargin()
    {
        return this.topMargin;
    }



    /**
     * The output buffer PageBuffer writes every page into.
     */
    OutputBuffer getBuffer()
    {
        return buffer;
    }


    /**
     * Null until setProperties has created the charset.
     */
    @Nullable
    CharBytesCache getCharset()
    {
        return charset;
    }


    PageBuffer getPageBuffer()
    {
        return pageBuffer;
    }
}
