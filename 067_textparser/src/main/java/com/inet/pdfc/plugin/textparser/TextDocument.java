package com.inet.pdfc.plugin.textparser;

import com.inet.cache.HardDiskStoreMap;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.shared.bidi.BidiString;
import com.inet.thread.SessionLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A plugin Document type for PDF Converter that reads text data
 */
public class TextDocument implements Document
{
    /** Length of the document */
    private final long length;

    private boolean leftToRight = true;

    private long rightToLeftCount = 0;

    private long neutralCount = 0;

    private long charCount = 0;

    /** Source for parsing. If a file is used the cache is null otherwise it's a byte[] with a fix length. */
    private File file;

    /** Source for parsing. If a file is used the cache is null otherwise it's a byte[] with a fix length. */
    private byte[] content;

    private InputStream stream;

    /**
     * Creates a document from a text file.
     *
     * @param file the text file to read.
     * @throws PdfcException if the document can not be used.
     */
    public TextDocument( File file ) throws PdfcException
    {
        this.file = file;
        // The length is taken before the readability check; for a path that does not exist
        // File.length() returns 0, and the check below rejects it anyway.
        length = file.length();
        if( !file.isFile() || !file.canRead() )
        {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, file.getName() );
        }
        // count characters in file to get the text oriantation
        byte[] buffer = new byte[65636]; // about 64k for utf-8
        try (InputStream in = openStream())
        {
            // Reading ends as soon as the stream reports no more available bytes.
            while( in.available() > 0 )
            {
                int count = in.read( buffer );
                if( count > 0 )
                {
                    String text = new String( buffer, 0, count, "UTF-8" );
                    countCharacters( text );
                }
            }
        }
        catch( IOException e )
        {
            // A read error is only logged. The document is still created, and its orientation
            // comes from whatever was counted so far, which is left-to-right if nothing was
            // counted.
            TextParserPlugin.LOGGER.error( e );
        }
    }

    /**
     * Loads the file content as is into the Document.
     *
     * @param content text content of the document
     * @param fileName name of the file
     */
    public TextDocument( byte[] content, String fileName )
    {
        this.content = content;
        length = content.length;
        try
        {
            // Byte content is decoded in one piece, so no character is split across chunks here.
            countCharacters( new String( content, "UTF-8" ) );
        }
        catch( UnsupportedEncodingException e )
        {
            TextParserPlugin.LOGGER.error( e );
        }
    }

    /**
     * Count characters in a text.
     *
     * @param text the text
     */
    private void countCharacters( String text )
    {
        charCount += text.length();
        rightToLeftCount += BidiString.getNumberOfRightChar( text );
        neutralCount += BidiString.getNumberOfNeutralChar( text );
        // Strongly left-to-right characters are everything that is neither neutral nor
        // right-to-left. For example, 100 chars with 30 neutral and 40 RTL leaves 30 LTR, and 30 <
        // 40 gives right-to-left. Ties and empty text stay left-to-right.
        leftToRight = charCount - neutralCount - rightToLeftCount >= rightToLeftCount;
    }

    @Override
    public void close()
    {
        // Only the stream opened by getPages is held here. The scanning stream in the constructor
        // is closed by its own try block.
        if( stream != null )
        {
            try
            {
                stream.close();
            }
            catch( IOException e )
            {
                TextParserPlugin.LOGGER.error( e );
            }
        }
    }

    /**
     * Retrieves the length of the resource, in bytes.
     *
     * @return the resource length, in bytes.
     */
    private long getLength()
    {
        return length;
    }

    /**
     * Profile settings have no effect on this document type.
     */
    @Override
    public void setProfile( IProfile profile )
    {
    }

    /**
     * Returns the orientation of the text, has to be one of TextOrientation.LEFTTORIGHT or TextOrientation.RIGHTTOLEFT
     *
     * @return the direction guess
     */
    @Override
    public TextOrientation getTextOrientation()
    {
        return leftToRight ? TextOrientation.LEFTTORIGHT : TextOrientation.RIGHTTOLEFT;
    }

    /**
     * Returns a {@link com.inet.pdfc.model.EnumerationProgress} object whose elements provide progress information. The enumeration is implemented so that the information that it
     * represents are only computed as needed.
     *
     * @param listener the {@link DocumentProgressListener} object listening to progress information emitted during this enumeration.
     * @param offset the 0 based page offset where to start the enumeration
     * @return an enumeration of type {@link EnumerationProgress} providing the progress information of the process thread
     * @throws RuntimeException Only if something unexpected went wrong
     */
    @Override
    @SuppressWarnings("resource")
    public EnumerationProgress getPages( final DocumentProgressListener listener, int offset ) throws RuntimeException
    {
        // Each call restarts from the first byte on a fresh stream. Closing the old stream ends
        // any enumeration still reading from it.
        if( stream != null )
        {
            try
            {
                stream.close();
            }
            catch( IOException e )
            {
                TextParserPlugin.LOGGER.error( e );
            }
        }
        stream = openStream();
        return new PageEnumeration( listener, stream, offset );
    }


    /**
     * Opens a new stream on the file or on the content.
     *
     * @return the stream, or null if the file could not be opened
     */
    private InputStream openStream()
    {
        if( file != null )
        {
            try
            {
                return new FileInputStream( file );
            }
            catch( IOException e )
            {
                TextParserPlugin.LOGGER.error( e );
            }
            return null;
        }
        return new ByteArrayInputStream( content );
    }

    /**
     * Returns the estimated maximum number of pages of the document. This value is used by the converter to layout and show the page index. At least 1 page should be estimated.
     *
     * @return the estimated maximum number of pages of the document.
     */
    @Override
    public int getEstimatedPageNum()
    {
        // An empty document estimates 0 pages. Any other length estimates at least 1.
        if( length == 0 )
        {
            return 0;
        }
        else
        {
            // For example, 100,000 bytes / 8096 = 12, / 2 = 6 pages. 10,000 bytes gives 0, which
            // is raised to 1.
            return (int)Math.max( length / 8096 / 2, 1 );
        }
    }

    /**
     * Enumeration of the pages read from the input stream.
     */
    private class PageEnumeration implements EnumerationProgress
    {
        private DocumentProgressListener listener;

        private PageRenderer pageRenderer;

        /**
         * Creates the enumeration and skips the given number of pages.
         *
         * @param listener the listener to inform
         * @param dataStart the inputstream the data started from
         * @param offset the number of pages to skip
         * @throws RuntimeException Only if something went unexpected wrong
         */
        PageEnumeration( DocumentProgressListener listener, InputStream dataStart, int offset )
        {
            this.listener = listener;
            PdfcRenderCache storeMap;
            // The session's shared render cache is used only when the current session is a
            // PdfcSession. Otherwise each enumeration gets its own disk-backed cache.
            if( !SessionLocator.exists() || !(((Object)SessionLocator.getCurrent() instanceof PdfcSession )) )
            {
                storeMap = new PdfcRenderCache( new HardDiskStoreMap() );
            }
            else
            {
                storeMap = PdfcSession.getSession().getStoreMap();
            }
            // The orientation is fixed from the counts made when the document was constructed.
            pageRenderer = new PageRenderer( dataStart, new TextContentHandler(), storeMap, leftToRight );
            int index = 0;
            // hasNextPage is tested first, so at most offset pages are skipped, or fewer if the
            // text ends. With offset 2, pages 0 and 1 are skipped.
            while( pageRenderer.hasNextPage() && index++ < offset )
            {
                try
                {
                    pageRenderer.nextPage();
                }
                catch( IOException e )
                {
                    // Enumeration methods cannot throw checked exceptions, so I/O failures are
                    // wrapped.
                    throw new RuntimeException( e );
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasMoreElements()
        {
            return pageRenderer.hasNextPage();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Page nextElement()
        {
            try
            {
                Page page = pageRenderer.nextPage();
                if( listener != null )
                {
                    // Progress is reported after the page is read, so it includes that page's
                    // bytes.
                    listener.progress( getProgress() );
                }
                return page;
            }
            catch( IOException e )
            {
                throw new RuntimeException( e );
            }
        }

        /**
         * {@inheritDoc}
         */
        public double getProgress()
        {
            if( pageRenderer.hasNextPage() )
            {
                // Progress is the bytes consumed over the total length. For example, position
                // 4,000 of 16,000 gives 0.25. It is 1 once no page remains.
                return (1d * pageRenderer.getPosition()) / getLength();
            }
            return 1;
        }

    }
}
