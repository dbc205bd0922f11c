/*
 * Presents the entries of a zip archive as a Document with one page per image entry, reading from
 * either a random-access ZipFile or a sequential ZipInputStream through a common EntryEnumeration.
 * getPages hands out a single lazy enumeration. Each nextElement call advances the shared entry
 * cursor to the next image entry, reads and decodes that entry's bytes, derives a pixel-to-point
 * scale from the image DPI and builds an ImagePage, or an ErrorPage if decoding or reading fails.
 * ImagePage moves its image into the session image cache when one exists, and looks it up again
 * when drawing.
 */
package com.inet.pdfc.plugin.imageparser;

import com.inet.cache.image.RenderingHintLowerImage;
import com.inet.cache.image.SerializableImage;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.PdfcImageIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This class collects image-pages from a zip-input-stream.
 *
 */
public class ZipImageDocument implements Document {

    /**
     * Cursor shared by the skipping loop in getPages and by the page enumeration it returns, so
     * every entry it hands out is consumed once for both.
     */
    private EntryEnumeration entries;
    /**
     * Set by the first getPages call. The entries cursor cannot be rewound, so a second
     * enumeration would start where the first one stopped.
     */
    private boolean pagesRequested = false;
    private Closeable source;
    /**
     * Estimated page count given by the caller. It caps how many pages the enumeration returns and
     * is the basis for getProgress.
     */
    private int pageCount;

    /**
     * Creates a new class to collect image-pages from a {@link ZipFile} input.
     *
     * @param input the input
     * @param pageCount estimated page count
     */
    public ZipImageDocument( ZipFile input, int pageCount )
    {
        this( new ZipFileEntries( input ), pageCount );
        // The ZipFile (or ZipInputStream below) is also kept as the Closeable that close()
        // releases, because the delegated constructor only receives the entry enumeration.
        source = input;
    }

    /**
     * Creates a new class to collect image-pages from a {@link ZipInputStream} input.
     *
     * @param input the input
     * @param pageCount estimated page count
     */
    public ZipImageDocument( ZipInputStream input, int pageCount )
    {
        this( new ZipStreamEntries( input ), pageCount );
        source = input;
    }

    /**
     * Shared constructor; source is filled in afterwards by the public constructors.
     */
    private ZipImageDocument( EntryEnumeration input, int pageCount )
    {
        entries = input;
        this.pageCount = pageCount;
    }

    @Override
    public void close()
    {
        // A failure while closing is only logged, so close() never throws IOException to the
        // caller.
        try
        {
            source.close();
        }
        catch( IOException e )
        {
            ImageParserPlugin.LOGGER.error( e );
        }
    }

    @Override
    public TextOrientation getTextOrientation()
    {
        return TextOrientation.LEFTTORIGHT;
    }

    @Override
    public void setProfile( IProfile profile )
    {
        // not used
    }

    @Override
    public EnumerationProgress getPages( DocumentProgressListener documentProgressListener, int skipPages ) throws RuntimeException
    {
        // A second call fails here instead of returning an enumeration that would continue from
        // wherever the cursor already stands.
        if( pagesRequested )
        {
            throw new IllegalStateException( "The page enumeration can only be retrieved once since a zip-input stream cannot be reset" );
        }
        pagesRequested = true;

        // skip pages
        for( int i = 0; i < skipPages; i++ )
        {
            // Each skipped page consumes exactly one zip entry, whether or not that entry is an
            // image.
            entries.nextElement();
        }

        return new EnumerationProgress()
        {
            // Starts at skipPages so page indices stay absolute. With skipPages 3, the first
            // returned page has index 3.
            private int pageIndex = skipPages;
            // Size given to an ErrorPage. Later images overwrite it, so an error page takes the
            // size of the last good page, or 600x800 if no image has been read yet.
            private int lastWidth = 600;
            private int lastHeight = 800;

            @Override
            public Page nextElement()
            {
                // take first image entry
                String entryName = "page " + pageIndex;

                // Non-image entries are passed over. If no image entry remains, the default name
                // "page N" is kept and the stream of whatever entry is current is read.
                while( entries.hasMoreElements() )
                {
                    ZipEntry entry = entries.nextElement();
                    if( ImageDocumentFactory.isImageEntry( entry ) )
                    {
                        entryName = entry.getName();
                        break;
                    }
                }

                try
                {
                    // For the stream variant this is the ZipInputStream itself, positioned on the
                    // current entry, so it must be read before the cursor moves again.
                    InputStream entryInput = entries.getEntryStream();

                    // Only the ZipFile variant returns null, when there is no current entry or its
                    // stream cannot be opened. A null page then marks the end.
                    if( entryInput == null )
                    {
                        return null;
                    }

                    // read image
                    final byte[] rawImageData = IOFunctions.readBytes( entryInput );
                    // The whole entry is buffered first so the same bytes can be decoded here and
                    // also kept in the SerializableImage.
                    PdfcImageIO.ImageWithMeta image = PdfcImageIO.readImage( new ByteArrayInputStream( rawImageData ) );

                    if( image == null )
                    {
                        return new ErrorPage( pageIndex++, lastWidth, lastHeight, "Cannot read image " + entryName );
                    }

                    // The scale is image pixels per PDF point (1/72 inch). At 144 DPI the scale is
                    // 2, so a 1200x1600 image becomes a 600x800 page. Without DPI the scale is
                    // 25/6, which equals 300/72.
                    int imageDpi = image.getDPI();
                    // without a known DPI, 300 DPI is assumed
                    double scale = imageDpi > 0 ? (imageDpi / 72.0) : 25.0 / 6.0;

                    // page size
                    lastWidth = (int)(image.getImage().getWidth() / scale);
                    lastHeight = (int)(image.getImage().getHeight() / scale);

                    // pageIndex is advanced only when a page is returned, on success or error
                    // alike, so indices have no gaps.
                    return new ImagePage( new SerializableImage(image.getImage(), rawImageData), pageIndex++, scale );
                }
                catch( Exception e )
                {
                    // Any failure, including an undecodable entry, turns into an ErrorPage showing
                    // the exception's type and message, and the enumeration carries on.
                    PDFCCorePlugin.LOGGER_CORE.error( e );
                    return new ErrorPage( pageIndex++, lastWidth, lastHeight, e.getClass().getSimpleName() + ": " + e.getMessage() );
                }

            }

            @Override
            public boolean hasMoreElements()
            {
                // Ends at the estimated pageCount even if more entries remain, or earlier when the
                // zip runs out of entries.
                return pageIndex < pageCount && entries.hasMoreElements();
            }

            @Override
            public double getProgress()
            {
                // Integer percent of pages delivered after the skip. With pageCount 10, skipPages
                // 2 and pageIndex 6: (4*100)/8 = 50. The zero branch avoids a division by zero
                // when everything was skipped.
                return pageCount - skipPages == 0 ? 1
                                                  : (pageIndex - skipPages) * 100 / (pageCount - skipPages);
            }
        };
    }

    @Override
    public int getEstimatedPageNum()
    {
        return pageCount;
    }

    /**
     * An image-page for a zip entry.
     */
    private class ImagePage extends Page
    {
        /** Image for the page, set to null if it was put into the session cache */
        private BufferedImage image;
        /** Key for the image if it was stored in the cache */
        private Object storedImageKey;
        /** Image scale */
        private double scale;
        private int imageWidth;
        private int imageHeight;

        /**
         * Create a new page
         * @param image the image
         * @param pageIndex the page index for the page
         * @param scale the scale
         */
        private ImagePage( SerializableImage image, int pageIndex, double scale )
        {
            // Page size is the pixel size divided by the scale, rounded up. A 1000 px width at
            // scale 25/6 gives ceil(240.0) = 240 points.
            super( pageIndex, (int)Math.ceil( image.getWidth() / scale ), (int)Math.ceil( image.getHeight() / scale ), 0 );
            this.image = image;
            this.imageWidth = image.getWidth();
            this.imageHeight = image.getHeight();
            this.scale = scale;

            // create transform
            AffineTransform transform = new AffineTransform();
            // The transform scales by the page width and height in points.
            transform.setToScale( getWidth(), getHeight() );

            // Store the images
            SerializableImageCache imagesCache = PdfcSession.getStoreMapFromSession();
            // With a session cache, the image is stored there and the page keeps only the key.
            if( imagesCache != null )
            {
                this.storedImageKey = imagesCache.putImage( image );
            }
            // Add a DrawableElement for the image.
            getElementList().addDrawableElement( new ImageElement( image, storedImageKey, transform, null, 0, false, new ElementID( pageIndex, 0 ) ) );

            // The field is cleared only after the ImageElement has been built with the image, so
            // the element still receives it.
            if( imagesCache != null )
            {
                // Only keep the image if no cache is available
                this.image = null;
            }
        }

        /**
         * Prefers the cache entry whenever a key exists. In a thread without a session cache this
         * returns the field, which is null for cached images.
         */
        private BufferedImage resolveImage()
        {
            BufferedImage image = this.image;
            if( storedImageKey != null )
            {
                SerializableImageCache imagesCache = PdfcSession.getStoreMapFromSession();
                if( imagesCache != null )
                {
                    image = imagesCache.getImage( storedImageKey );
                }
            }
            return image;
        }

        @Override
        public BufferedImage getImage( int width, int height, Rectangle2D clipRange, boolean whiteBackground, boolean waitOnMissingResources )
        {
            BufferedImage image = resolveImage();
            // The decoded image is returned as-is only when the exact pixel size is requested.
            // Otherwise a copy of the requested size is drawn.
            if( width == imageWidth && height == imageHeight && image != null )
            {
                return image;
            }

            // scale image
            // TODO: high quality scale
            BufferedImage scaledImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            // Without a resolvable image, the result is a fully transparent image of the requested
            // size.
            if( image != null )
            {
                scaledImage.getGraphics().drawImage( image, 0, 0, width, height, null );
            }
            return scaledImage;
        }

        @Override
        public void renderPage( Graphics2D g2d, Rectangle2D clipRange )
        {
            final BufferedImage image = resolveImage();
            if( image == null )
            {
                PDFCCorePlugin.LOGGER_CORE.error( "Missing session data in page render thread: " + Thread.currentThread().getName() );
                return;
            }

            // A child graphics object keeps the scale and hints below from leaking into the
            // caller's g2d. dispose() releases it again.
            Graphics2D g = (Graphics2D)g2d.create();

            // Undoes the DPI scale so one image pixel maps to 1/scale points, and the image fills
            // exactly the page size.
            g.scale( 1.0 / scale, 1.0 / scale );

            // image rendering hint
            g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g.setRenderingHint( RenderingHintLowerImage.KEY, 1 );

            // paint image
            g.drawImage( image, 0, 0, null );

            g.dispose();
        }

        @Override
        public void releaseResources()
        {
            // nothing to do here
        }

        @Override
        public Exception getRecentError()
        {
            return null;
        }
    }

    /**
     * A page that indicates an error text.
     */
    private static class ErrorPage extends Page
    {
        /** Text to show on the page */
        private String message;

        /**
         * Create a new page.
         *
         * @param pageIndex the page index
         * @param width the width of the page
         * @param height the height of the page
         * @param message the message
         */
        public ErrorPage( int pageIndex, int width, int height, String message )
        {
            super( pageIndex, width, height, 0 );
            this.message = message;
        }

        @Override
        public BufferedImage getImage( int width, int height, Rectangle2D clipRange, boolean whiteBackground, boolean waitOnMissingResources )
        {
            // The error page ignores clipRange and always paints the full requested size on white.
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
            Graphics2D g = (Graphics2D)image.getGraphics();
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, width, height );

            // print error text
            g.setColor( Color.RED );
            // Font size scales with the target width, integer-divided. A width of 600 gives 12 pt,
            // 1200 gives 24 pt, and a width under 50 gives size 0.
            Font f = new Font( "Sans Serif", Font.PLAIN, 12 * width / 600 );

            // font antialiasing
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

            // print error text
            g.setFont( f.deriveFont( Font.BOLD ) );
            String explaining = "Error while reading page image";
            Rectangle2D dim = f.getStringBounds( explaining, g.getFontRenderContext() );
            // The headline is centered horizontally and placed 1.2 text heights above the vertical
            // middle. The message below starts 2 pixels under the middle.
            g.drawString( explaining, (int)((width - dim.getWidth()) / 2.0), (int)(height / 2.0 - dim.getHeight() * 1.2) );

            // print error message
            g.setFont( f );
            dim = f.getStringBounds( message, g.getFontRenderContext() );
            g.drawString( message, (int)((width - dim.getWidth()) / 2.0), (int)(height / 2.0 + 2.0) );
            return image;
        }

        @Override
        public void releaseResources()
        {
            // nothing to do here
        }

        @Override
        public Exception getRecentError()
        {
            return null;
        }
    }

    /**
     * A zip-file and stream enumeration.
     */
    private interface EntryEnumeration extends Enumeration<ZipEntry>
    {
        /**
         * Gets the stream for the current entry.
         *
         * @return the stream for the current entry.
         */
        InputStream getEntryStream();
    }

    /**
     * A {@link ZipFile} iterator.
     */
    private static class ZipFileEntries implements EntryEnumeration
    {
        /** The zip file */
        private ZipFile zipFile;
        /** Iterator over the names files */
        private ListIterator<String> nameIterator;
        /** Current entry */
        private ZipEntry currentEntry = null;
        /**
         * The stream opened for currentEntry. It is kept so it can be closed before the next one
         * is opened.
         */
        private InputStream currentStream;

        /**
         * Create a new enumeration.
         *
         * @param zipFile the zip file
         */
        public ZipFileEntries( ZipFile zipFile )
        {
            this.zipFile = zipFile;

            // collect the names of all file entries in sorted order
            ArrayList<String> names = new ArrayList<String>();
            // Directories are dropped and the remaining names are sorted, so pages follow
            // alphabetical name order, not the order inside the archive.
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while( e.hasMoreElements() )
            {
                ZipEntry entry = e.nextElement();
                if( !entry.isDirectory() )
                {
                    names.add( entry.getName() );
                }
            }
            Collections.sort( names );
            this.nameIterator = names.listIterator();
        }

        @Override
        public boolean hasMoreElements()
        {
            return nameIterator.hasNext();
        }

        @Override
        public ZipEntry nextElement()
        {
            return nextEntry();
        }

        @Override
        public InputStream getEntryStream()
        {
            // At most one entry stream is open at a time: the previous one is closed before the
            // stream for the current entry is opened.
            if( currentEntry != null )
            {
                if( currentStream != null )
                {
                    try
                    {
                        currentStream.close();
                    }
                    catch( IOException e )
                    {
                        ImageParserPlugin.LOGGER.error( e );
                    }
                    currentStream = null;
                }

                try
                {
                    currentStream = zipFile.getInputStream( currentEntry );
                    return currentStream;
                }
                catch( IOException e )
                {
                    // An open failure is logged and yields null, which ends the page enumeration.
                    PDFCCorePlugin.LOGGER_CORE.error( e );
                }
            }
            return null;
        }

        /**
         * @return the entry
         */
        public ZipEntry nextEntry()
        {
            // Throws NoSuchElementException from the iterator once all names are used. The entry
            // is looked up again by name in the ZipFile.
            String name = nameIterator.next();
            currentEntry = zipFile.getEntry( name );
            return currentEntry;
        }
    }

    /**
     * A {@link ZipInputStream} iterator.
     */
    private static class ZipStreamEntries implements EntryEnumeration
    {
        /**
         * The entry the stream is currently positioned on. It is null before the first fetch and
         * after the last entry.
         */
        private ZipEntry currentEntry = null;
        private ZipInputStream stream;
        /**
         * True when an entry has been pulled from the stream by hasMoreElements but not yet
         * returned by nextEntry.
         */
        private boolean entryFetched = false;
        /**
         * True when the next hasMoreElements call must move the stream to a new entry. This makes
         * repeated hasMoreElements calls idempotent.
         */
        private boolean needsAdvance = true;

        /**
         * Create a new enumeration.
         *
         * @param stream the source stream
         */
        public ZipStreamEntries( ZipInputStream stream )
        {
            this.stream = stream;
        }

        @Override
        public boolean hasMoreElements()
        {
            // Already advanced and not yet consumed, so the same answer is given again without
            // moving the stream.
            if( !needsAdvance )
            {
                return currentEntry != null;
            }

            needsAdvance = false;
            entryFetched = true;
            if( currentEntry != null )
            {
                try
                {
                    // closeEntry skips any unread data of the previous entry so getNextEntry can
                    // reach the next header.
                    stream.closeEntry();
                }
                catch( IOException e )
                {
                    // ignored
                }
            }
            try
            {
                currentEntry = stream.getNextEntry();
                return currentEntry != null;
            }
            catch( IOException e )
            {
                // A read error is treated as the end of entries, so the enumeration simply stops.
                return false;
            }
        }

        @Override
        public ZipEntry nextElement()
        {
            return nextEntry();
        }

        @Override
        public InputStream getEntryStream()
        {
            // The shared ZipInputStream is returned, not a separate stream. Reads end at the
            // current entry's end.
            return stream;
        }

        /**
         * @return the entry
         */
        public ZipEntry nextEntry()
        {
            // Lets nextElement work without a preceding hasMoreElements call. At the end of the
            // stream it returns null rather than throwing.
            if( !entryFetched )
            {
                hasMoreElements();
            }
            entryFetched = false;
            needsAdvance = true;
            return currentEntry;
        }
    }
}
