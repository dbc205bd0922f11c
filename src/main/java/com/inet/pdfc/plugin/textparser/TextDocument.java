package com.inet.pdfc.plugin.textparser;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.crypto.RandomAccessReadInputStream;
import com.inet.shared.bidi.BidiString;
import com.inet.thread.SessionLocator;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Document} implementation for text documents
 */
public class TextDocument implements Document
{

    /**
     * Shared by all instances, so every documentId is distinct within this JVM. The id is handed
     * to PageRenderer for caching.
     */
    private static final AtomicLong idCounter = new AtomicLong();

    /**
     * Length of the document, used to estimate the page count
     */
    private final long length;

    /**
     * The unique identifier of the document used in caching.
     */
    private final String documentId;

    /**
     * Flag is true if the document has more left to right text
     */
    private boolean leftToRight = true;

    /**
     * Number of right to left character in the document
     */
    private long rightCharCount;

    /**
     * Number of neutral character in document
     * 
     */
    private long neutralCharCount;

    /**
     * Number of characters, that was used for count
     * 
     */
    private long totalCharCount;

    /**
     * Store file to open stream when needed
     */
    private File file;

    /**
     * Store contents of an uploaded document
     */
    private byte[] bytes;

    /**
     * Store a stream to read the document
     */
    private RandomAccessRead randomAccessRead;

    /**
     * Current open stream if any
     */
    private InputStream stream;

    /**
     * User requested Font, used to optimize PageDocument cache.
     */
    private Font font;

    /**
     * The constructor for file storage
     * 
     * @param file need to be a readable file, cannot be null
     * @throws PdfcException when the file cannot be read
     */
    public TextDocument( final @Nonnull File file ) throws PdfcException
    {
        this.file = file;
        // The length is taken before the readability check. A missing file gives 0 here and is
        // then rejected below.
        this.length = file.length();
        documentId = "textdocument:" + idCounter.incrementAndGet();
        // Checked up front because scanDocument only logs open failures. Without this check, an
        // unreadable file would become an empty left-to-right document.
        if( file.isFile() && file.canRead() )
        {
            scanDocument();
        }
        else
        {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, file.getName() );
        }
    }

    /**
     * Constructor for uploaded documents.
     *
     * @param bytes the document
     * @param userFileName user readable file name
     */
    public TextDocument( final byte[] bytes, final String userFileName )
    {
        this.bytes = bytes;
        this.length = bytes.length;
        documentId = "textdocument:" + idCounter.incrementAndGet();
        scanDocument();
    }

    /**
     * Constructor for generated reduced documents
     *
     * @param randomAccessRead storing the current document
     * @param userFileName user readable file name
     * @throws PdfcException if the document got lost
     */
    public TextDocument( final @Nonnull RandomAccessRead randomAccessRead, final String userFileName ) throws PdfcException
    {
        this.randomAccessRead = randomAccessRead;
        documentId = "textdocument:" + idCounter.incrementAndGet();
        try
        {
            this.length = randomAccessRead.length();
        }
        catch( IOException e )
        {
            throw PdfcException.create( PdfcErrorCode.cannotReadDocument, userFileName );
        }
        scanDocument();
    }

    /**
     * Read the left to right or right to left status of the document
     * 
     * @see com.inet.pdfc.model.Document#getTextOrientation()
     */
    @Override
    public @Nonnull TextOrientation getTextOrientation()
    {
        return leftToRight ? TextOrientation.LEFTTORIGHT : TextOrientation.RIGHTTOLEFT;
    }

    /**
     * Open a new stream to enumerate the pages of the document.
     * 
     * @see com.inet.pdfc.model.Document#getPages(com.inet.pdfc.model.DocumentProgressListener, int)
     */
    @Override
    public @Nonnull EnumerationProgress getPages( final DocumentProgressListener listener, final int numberToSkip )
            throws RuntimeException
    {
        // close current document stream
        closeStream( stream );
        // Only one enumeration per document reads at a time: the previous stream is closed first.
        // This may be null if the file cannot be opened.
        stream = openStream();
        return new PageEnumeration( listener, stream, numberToSkip );
    }

    /**
     * Open the input stream associated with this document.
     *
     * @return null on failure.
     */
    private @Nullable InputStream openStream()
    {
        // Sources are tried in the order file, then randomAccessRead, then bytes. A failed file
        // open returns null and does not fall back.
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
        }
        else if( randomAccessRead != null )
        {
            return new RandomAccessReadInputStream( randomAccessRead, true );
        }
        else
        {
            return new ByteArrayInputStream( bytes );
        }

        return null;
    }

    /**
     * Read the document to detect text encoding and document parser settings.
     */
    private void scanDocument()
    {
        // try to detect the text encoding
        try( InputStream stream = openStream() )
        {
            // Null only when the file could not be opened. Orientation then stays left to right
            // and all counts stay 0.
            if( stream == null )
            {
                return;
            }
            // Up to 4 bytes can be pushed back, so detectCharset can look at the start of the data
            // and return it for the reader.
            final PushbackInputStream pageBufferStream = new PushbackInputStream( stream, 4 );
            final Charset charset = PageRenderer.detectCharset( pageBufferStream );
            try( InputStreamReader reader = new InputStreamReader( pageBufferStream, charset ) )
            {
                // The loop stops after 33 chunks, since the counter is tested before decrementing
                // from 32. At most 33 × 65636 = 2,165,988 chars are counted. The limit counts
                // reads, not chars, so short reads count less.
                final char[] document_buffer = new char[65636];
                int charCount32k = 32;
                while( true )
                {
                    int charsReadCount = reader.read( document_buffer );
                    if( charsReadCount < 0 )
                    {
                        break;
                    }
                    if( charsReadCount == 0 )
                    {
                        // A read into a non-empty buffer blocks until at least one char arrives or
                        // the stream ends.
                        continue; // in a loop that is not really expected
                    }
                    String text = new String( document_buffer, 0, charsReadCount );
                    countCharacters( text );
                    // only the first chunks of the document are counted
                    if( charCount32k-- == 0 )
                    {
                        break;
                    }
                }
            }
        }
        catch( IOException e )
        {
            // Counts gathered before the error are kept.
            TextParserPlugin.LOGGER.error( e );
        }
    }

    private void countCharacters( @Nonnull String text )
    {
        totalCharCount += text.length();
        rightCharCount += BidiString.getNumberOfRightChar( text );
        neutralCharCount += BidiString.getNumberOfNeutralChar( text );
        // Left-to-right chars are those neither neutral nor right to left, and ties count as left
        // to right. Example: 100 chars, 30 neutral, 35 right gives 35 ≥ 35, so left to right.
        leftToRight = totalCharCount - neutralCharCount - rightCharCount >= rightCharCount;
    }

    /**
     * Nothing to do
     * 
     * @see com.inet.pdfc.model.Document#setProfile(com.inet.pdfc.config.IProfile)
     */
    @Override
    public void setProfile( IProfile profile )
    {
    }

    /**
     * Close the readers and streams
     * 
     * @see com.inet.pdfc.model.Document#close()
     */
    @Override
    public void close()
    {
        closeStream( stream );
        stream = null;
        if( randomAccessRead != null )
        {
            try
            {
                randomAccessRead.close();
            }
            catch( IOException e )
            {
                TextParserPlugin.LOGGER.error( e );
            }
        }
    }

    private void closeStream( @Nullable InputStream stream )
    {
        if( stream == null )
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch( IOException e )
        {
            TextParserPlugin.LOGGER.error( e );
        }
    }

    /**
     * Estimate the number of pages from the document length.
     * 
     * @see com.inet.pdfc.model.Document#getEstimatedPageNum()
     */
    @Override
    public int getEstimatedPageNum()
    {
        if( length == 0 )
        {
            return 0;
        }
        // Roughly one page per 16 KB, with at least 1 page for any non-empty document. Example:
        // 100,000 bytes gives 100000/8096 = 12, then 6. 10,000 bytes gives 0, raised to 1.
        return (int)Math.max( length / 8096 / 2, 1 );
    }

    /**
     * Page rendering implementation.
     */
    private class PageEnumeration implements EnumerationProgress
    {
        private final DocumentProgressListener listener;

        private final PageRenderer renderer;

        /**
         * Create an enumeration object with the current settings.
         * 
         * @param listener may be null, new progress updates are send.
         * @param inputStream stream to read the document from
         * @param skipPages the amount of pages to skip
         */
        public PageEnumeration( @Nullable DocumentProgressListener listener, @Nullable InputStream inputStream, int skipPages )
        {
            this.listener = listener;
            final PdfcRenderCache handler;
            // The session's render cache is reused inside a PdfcSession. Otherwise each
            // enumeration gets its own temporary cache.
            if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession )
            {
                handler = PdfcSession.getSession().getStoreMap();
            }
            else
            {
                handler = new PdfcRenderCache( new DocumentCache( new DocumentCache.TempStorageProvider( true ), true ), true );
            }
            // Layout settings are read now, so the user current at enumeration time decides the
            // page layout.
            renderer = new PageRenderer( inputStream, new ParserLayoutSettings( font ), handler, leftToRight, documentId );
            int skipCount = 0;
            // Skipped pages are still rendered and discarded. Skipping stops early if the document
            // has fewer pages.
            while( renderer.hasMorePages() && skipCount++ < skipPages )
            {
                try
                {
                    renderer.nextPage();
                }
                catch( IOException e )
                {
                    // Read errors are wrapped because the enumeration interface declares no
                    // checked IOException.
                    throw new RuntimeException( e );
                }
            }
        }

        @Override
        public boolean hasMoreElements()
        {
            return renderer.hasMorePages();
        }

        @Override
        public Page nextElement()
        {
            try
            {
                Page page = renderer.nextPage();
                if( listener != null )
                {
                    listener.progress( getProgress() );
                }
                return page;
            }
            catch( IOException e )
            {
                throw new RuntimeException( e );
            }
        }

        @Override
        public double getProgress()
        {
            // The max guards against division by zero for empty documents. Progress is 1 once no
            // pages remain.
            long max = Math.max( totalCharCount, 1 );
            return renderer.hasMorePages() ? 1.0 * renderer.getStreamPosition() / max : 1;
        }

    }
}
