package com.inet.pdfc.plugin.docxparser;

import static com.inet.pdfc.plugin.docxparser.DocXParserPlugin.LOGGER;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.docxparser.document.DocumentParser;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;
import com.inet.pdfc.plugin.docxparser.xwpf.ParsedXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Word Document.
 */
public class DocxDocument implements Document
{

    /**
     * Byte length of the source, taken once at construction. A value of zero makes
     * getEstimatedPageNum answer 0 without parsing.
     */
    private final long length;

    /** name, which is used to access the file (with permission!) **/
    private final String name;

    /** Access the file */
    private File file;

    /** Access the document in memory */
    private byte[] data;

    /** Stream to the document */
    private InputStream stream;

    /** True if the text is left to right oriented */
    private boolean leftToRight = true;

    /** All pages of the document */
    private List<PageLayout> pages;

    /**
     * File Constructor
     * @param file    the file to read
     * @param fileId  the id for the file system access
     * @throws PdfcException Any Exception
     */
    public DocxDocument( File file, String fileId ) throws PdfcException
    {
        this.file = file;
        // The length is read before the readability check. A missing file therefore gives 0 here,
        // and the exception below follows.
        this.length = file.length();
        this.name = fileId;

        if( !(file.isFile() && file.canRead()) )
        {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, file.getName() );
        }
    }

    /**
     * Constructor
     * @param file    the file in inMemory representation
     * @param fileName name of the file as the user gave it. (Display)
     */
    public DocxDocument( byte[] file, String fileName, String password )
    {
        this.data = file;
        this.length = file.length;
        this.name = password;
    }

    @Override
    public void close()
    {
        if( stream != null )
        {
            try
            {
                stream.close();
            }
            catch( IOException e )
            {
                LOGGER.error( e );
            }
        }
    }

    @Override
    public void setProfile( IProfile profile )
    {
        // profile not yet supported
    }

    @Override
    public TextOrientation getTextOrientation()
    {
        return leftToRight ? TextOrientation.LEFTTORIGHT : TextOrientation.RIGHTTOLEFT;
    }

    /**
     * Parses the XWPFDocument and fills the pages array
     * @throws IOException
     */
    private void parse() throws IOException
    {
        // DocumentParser does parsing and layout inside its constructor, so the stream is not
        // needed once that returns.
        InputStream is = openStream();
        ParsedXWPFDocument docx = new ParsedXWPFDocument( is );
        DocumentParser dp = new DocumentParser( docx );
        is.close();

        this.pages = dp.getPages();
    }

    /**
     * Load all Pages.
     * @return a List of all pages found
     * @throws PdfcException
     *             Any exception
     */
    private List<PageLayout> loadPages() throws PdfcException
    {
        // Parsing happens once, on first access. Later calls reuse the cached list.
        if( pages == null )
        {
            try
            {
                parse();
            }
            catch( IOException e )
            {
                // An empty list is cached so later calls do not retry the failed parse and see no
                // pages instead.
                this.pages = new ArrayList<>();
                throw PdfcException.create( e );
            }
        }
        return pages;
    }

    @Override
    public int getEstimatedPageNum()
    {
        if( length == 0 )
        {
            return 0;
        }

        // -1 reports that the pages could not be loaded. Because the failure caches an empty list,
        // the first failing call returns -1 and later calls return 0.
        int num = -1;
        try
        {
            num = loadPages().size();
        }
        catch( PdfcException e )
        {
            // nothing to do.
        }
        return num;
    }

    @Override
    public EnumerationProgress getPages( DocumentProgressListener listener, int startPageIndex ) throws RuntimeException
    {
        try
        {
            return new PageEnumeration( listener, loadPages(), startPageIndex );
        }
        catch( Exception e )
        {
            // The interface allows only unchecked exceptions, so PdfcException is wrapped here.
            throw new RuntimeException( e );
        }
    }

    /**
     * Opens a stream from the path or the name
     * @return an inputStream if there is some
     */
    private InputStream openStream()
    {
        // The file constructor sets only file, and the byte constructor sets only data. That
        // decides the source.
        if( file != null )
        {
            try
            {
                return new FileInputStream( file );
            }
            catch( IOException e )
            {
                LOGGER.error( e );
                return null;
            }
        }
        else
        {
            return new ByteArrayInputStream( data );
        }
    }

    /**
     * Internal page enumeration for getPages(int)
     */
    private class PageEnumeration implements EnumerationProgress
    {

        private DocumentProgressListener listener;

        private int index;

        private List<PageLayout> pages;

        /**
         * Constructor
         * @param listener
         *            progress listener
         */
        public PageEnumeration( DocumentProgressListener listener, List<PageLayout> pages, int index )
        {
            this.listener = listener;
            this.index = index;
            this.pages = pages;
        }

        @Override
        public boolean hasMoreElements()
        {
            // A start index at or beyond the page count yields no elements at all.
            return pages.size() > index;
        }

        /**
         * Iterate over all pages and translate the elements.
         */
        @Override
        public Page nextElement()
        {
            // index is post-incremented, so index - 1 is the zero-based number of the returned
            // page. Starting at 0, the first call creates page 0.
            return pages.get( index++ ).createPage( index - 1 );
        }

        @Override
        public double getProgress()
        {
            // Fraction of pages already passed. With 4 pages and one call made from 0 it is 0.25,
            // and 1.0 once exhausted. A later start index begins at startIndex / size.
            return hasMoreElements() ? ((1.0 * index) / pages.size()) : 1.0;
        }

    }

}
