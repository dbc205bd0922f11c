/*
 * Presents one raster image as a one-page document. The source stays a file or byte array until
 * loadImage first runs. It then reads the bytes, decodes them with PdfcImageIO and records pixel
 * size, DPI and scale. The image goes into the session image cache, keeping only its key, or is
 * held on the object when there is no cache, and the raw bytes are dropped. The single ImagePage
 * handed out by getPages calls loadImage lazily from its size, bounds, element and rendering
 * methods, so every query shares this decoded state. Page size in units is pixel size times scale,
 * rounded up.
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
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.PdfcImageIO;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * A single page document showing one image.
 */
public class ImageDocument implements Document
{

    /**
     * Holds the decoded image only when no session cache existed at decode time; otherwise it
     * stays null and cacheKey is used instead.
     */
    private SerializableImage decodedImage;

    /**
     * Key returned by the session cache; while it is non-null, each loadImage call fetches the
     * image again from the current session's cache.
     */
    private Object cacheKey;

    /**
     * Pixel-to-page factor: 72/DPI when the image reports a DPI, so 2480 px at 300 DPI gives 2480
     * * 0.24 = 595.2, rounded up to 596; otherwise the default DPI divided by 300.
     */
    private double scale;

    /**
     * Pixel width, which stays zero until a successful decode; getWidth uses zero as its "not
     * loaded yet" test.
     */
    private int width;

    private int height;

    /**
     * DPI taken from the image metadata, or the ImageDefaults value when the image reports none;
     * getDPI returns 0 before loading.
     */
    private int dpi;

    /**
     * Set to null once its bytes have been read, so the file is read at most once after a
     * successful read.
     */
    private File file;

    /**
     * Cleared after a successful decode so later loadImage calls skip decoding; if decoding
     * throws, it stays set and the next call tries again.
     */
    private byte[] bytes;

    /**
     * @param file the image file
     */
    public ImageDocument( File file )
    {
        // Only the file reference is kept; nothing is read until loadImage runs.
        this.file = file;
    }

    /**
     * @param bytes the image data
     */
    public ImageDocument( byte[] bytes )
    {
        this.bytes = bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextOrientation getTextOrientation()
    {
        return TextOrientation.LEFTTORIGHT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProfile( IProfile profile )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumerationProgress getPages( DocumentProgressListener progressListener, int pageResolution ) throws RuntimeException
    {
        // Yields exactly one page: hasMoreElements turns false after the first nextElement, and
        // repeated nextElement calls return the same ImagePage instance.
        return new EnumerationProgress()
        {

            private boolean done = false;

            private ImagePage page;

            /**
             * {@inheritDoc}
             */
            @Override
            public Page nextElement()
            {
                done = true;
                if( page == null )
                {
                    page = new ImagePage();
                }
                return page;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean hasMoreElements()
            {
                return !done;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public double getProgress()
            {
                // Progress jumps straight from 0 to 100 once the only page has been fetched.
                return done ? 100 : 0;
            }

        };
    }

    /**
     * Decodes the image on first use and returns it, from the session cache if available.
     */
    private SerializableImage loadImage() throws IOException
    {
        // A file source is first turned into bytes, so the decode step below handles both
        // constructors the same way.
        if( file != null )
        {
            bytes = IOFunctions.readBytes( file );
            file = null;
        }

        if( bytes != null )
        {
            PdfcImageIO.ImageWithMeta im = PdfcImageIO.readImage( new ByteArrayInputStream( bytes ) );
            dpi = im.getDPI() > 0 ? im.getDPI() : new ImageDefaults().getDefaultDpi();
            // With a reported DPI of 96 the scale is 72 / 96 = 0.75; without one it is the default
            // DPI divided by 300, so a default of 300 would give 1.0.
            scale = im.getDPI() > 0 ? 72.0 / im.getDPI() : new ImageDefaults().getDefaultDpi() / 300.0;
            width = im.getImage().getWidth();
            height = im.getImage().getHeight();

            // With a session cache only the key is kept and the cache holds the image; without one
            // the image stays on this object.
            SerializableImageCache storeMapFromSession = PdfcSession.getStoreMapFromSession();
            SerializableImage serializableImage = new SerializableImage( im.getImage(), bytes );
            if( storeMapFromSession != null )
            {
                cacheKey = storeMapFromSession.putImage( serializableImage );
            }
            else
            {
                decodedImage = serializableImage;
            }
            bytes = null;
        }

        // On the cached path, if the current thread has no session cache, decodedImage is
        // returned, and that is null in this case, so callers must allow a null result.
        SerializableImage imageInstance = decodedImage;
        if( cacheKey != null )
        {
            SerializableImageCache storeMapFromSession = PdfcSession.getStoreMapFromSession();
            if( storeMapFromSession != null )
            {
                imageInstance = storeMapFromSession.getImage( cacheKey );
            }
        }
        return imageInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEstimatedPageNum()
    {
        return 1;
    }

    /**
     * Inner page that reads size, DPI and image from the enclosing document's fields, loading the
     * image on demand.
     */
    private class ImagePage extends Page
    {

        /**
         * Ensures the image element is added only once; it is set in finally, so a failed load is
         * not retried on later calls.
         */
        private boolean rendered = false;

        public ImagePage()
        {
            super( 0, 10, 10, 0 );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getWidth()
        {
            // A failed load leaves width at 0, so the page then reports a width of 0.
            if( width == 0 )
            {
                try
                {
                    loadImage();
                }
                catch( IOException e )
                {
                    PDFCCorePlugin.LOGGER_CORE.error( e );
                }
            }
            // Rounded up to whole units, e.g. 1000 px at scale 0.24 gives 240.
            return (int)Math.ceil( width * scale );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getHeight()
        {
            if( height == 0 )
            {
                try
                {
                    loadImage();
                }
                catch( IOException e )
                {
                    PDFCCorePlugin.LOGGER_CORE.error( e );
                }
            }
            return (int)Math.ceil( height * scale );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle2D getBounds()
        {
            // After the first decode this call only returns the image, either stored or fetched
            // from the cache.
            try
            {
                loadImage();
            }
            catch( IOException e )
            {
                PDFCCorePlugin.LOGGER_CORE.error( e );
            }
            return new Rectangle2D.Float( 0, 0, getWidth(), getHeight() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ElementList getElementList()
        {
            if( !rendered )
            {
                // Scales x by the page width and y by the page height, e.g. 596 by 842 for a 2480
                // x 3508 px scan at 300 DPI.
                AffineTransform transform = new AffineTransform();
                transform.setToScale( getWidth(), getHeight() );

                try
                {
                    final SerializableImage loadImage = loadImage();
                    if( loadImage != null )
                    {
                        // Passes the cache key along with the image; the key is null when no
                        // session cache was used.
                        super.getElementList().addDrawableElement( new ImageElement( loadImage, cacheKey, transform, null, 0, false, new ElementID( 0, 0 ) ) );
                    }
                }
                catch( IOException e )
                {
                    PDFCCorePlugin.LOGGER_CORE.error( e );
                }
                finally
                {
                    rendered = true;
                }
            }
            return super.getElementList();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BufferedImage getImage( int width, int height, Rectangle2D area, boolean needsOpaqueBackground, boolean waitForRendering )
        {
            SerializableImage img = null;
            try
            {
                img = loadImage();
            }
            catch( IOException e )
            {
                PDFCCorePlugin.LOGGER_CORE.error( e );
            }
            // A size other than the pixel size gets a new ARGB image of the requested size with
            // the picture stretched into it, and it stays blank if loading failed. A matching size
            // returns the decoded image itself, which may be null.
            if( width != ImageDocument.this.width || height != ImageDocument.this.height )
            {
                BufferedImage bi = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                if( img != null )
                {
                    bi.getGraphics().drawImage( img, 0, 0, width, height, null );
                }
                return bi;
            }
            return img;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void renderPage( Graphics2D g2, Rectangle2D imgBounds )
        {
            SerializableImage img = null;
            try
            {
                img = loadImage();
            }
            catch( IOException e )
            {
                PDFCCorePlugin.LOGGER_CORE.error( e );
            }
            if( img == null )
            {
                return;
            }

            // Works on a copy of the graphics so the scale and hints do not leak to the caller;
            // the copy is disposed after drawing.
            Graphics2D g = (Graphics2D)g2.create();
            // Draws the image at the unrounded page size, width * scale by height * scale units.
            g.scale( scale, scale );

            g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g.setRenderingHint( RenderingHintLowerImage.KEY, 1 );

            g.drawImage( img, 0, 0, null );
            g.dispose();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Exception getRecentError()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void releaseResources()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getDPI()
        {
            return ImageDocument.this.dpi;
        }
    }

}
