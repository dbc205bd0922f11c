package com.inet.pdfc.server.persistence.impl.file;

import com.inet.cache.MemoryStoreMap;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.PasswordException;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PREVIEW_SIZE;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.painter.HighlightPainter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Caches and generates preview for the left and right side of a compare.
 *
 */
public class PreviewCache implements Closeable
{

    /**
     * One in-progress flag per preview slot, indexed by previewIndex: the first document's sizes
     * come first, then the second's. A flag is only read or written while holding locks at the
     * same index.
     */
    private boolean[] rendering = new boolean[ComparePersistence.PREVIEW_SIZE.values().length * 2];

    /**
     * Monitor for the matching rendering slot. waitForPreview waits on it, and the render task
     * notifies on it when done.
     */
    private Object[] locks = new Object[ComparePersistence.PREVIEW_SIZE.values().length * 2];

    private CoreComparePersistence persistence;

    private PersistenceEntry directory;

    /**
     * Indexed by isFirst. Both sides start unblocked, so a missing preview is rendered on first
     * access.
     */
    private Pair<Boolean> renderingBlocked = new Pair<Boolean>( Boolean.FALSE, Boolean.FALSE );

    /**
     * Set by close(). Render tasks still running afterwards skip logging and property writes.
     */
    private boolean closed;

    /**
     * Create a new object.
     * 
     * @param persistence the persistence
     * @param directory the directory where the previews are stored
     */
    public PreviewCache( CoreComparePersistence persistence, PersistenceEntry directory )
    {
        this.persistence = persistence;
        this.directory = directory;
        // Every slot needs its own monitor before waitForPreview or generatePreviews can
        // synchronize on it.
        for( int i = 0; i < locks.length; i++ )
        {
            locks[i] = new Object();
        }
    }

    /**
     * Blocks or allows the local rendering of a missing preview of a document.
     * 
     * @param isFirst if true then the first/old document otherwise the second/new document
     * @param blocked set to true to not start a rendering of a missing preview on access. Set to false to allow it
     */
    void setLocalRenderingBlocked( boolean isFirst, boolean blocked )
    {
        renderingBlocked.set( isFirst, blocked );
    }

    /**
     * @param isFirst set to true for left preview
     */
    public void deletePreviews( boolean isFirst )
    {
        // Only the S and XL entries are removed.
        previewEntry( isFirst, ComparePersistence.PREVIEW_SIZE.S ).deleteValue();
        previewEntry( isFirst, ComparePersistence.PREVIEW_SIZE.XL ).deleteValue();
    }

    /**
     * @param isFirst set to true to check if the left preview exist
     * @param size the size of the preview
     * @return true if a preview exist
     */
    public boolean previewExists( boolean isFirst, PREVIEW_SIZE size )
    {
        return previewEntry( isFirst, size ).exists();
    }

    /**
     * Gives the location where a preview of the given size should be generated
     * 
     * @param isFirst set to true to generate a preview of the left document otherwise false
     * @param size the size of the preview
     * @return the location for the preview
     */
    private PersistenceEntry previewEntry( boolean isFirst, PREVIEW_SIZE size )
    {
        // For example, the second document yields "second_" + size.getNamePart() + "preview.jpg"
        // inside the compare directory.
        return directory.resolve( ( isFirst ? "first_" : "second_" ) + size.getNamePart() + "preview.jpg" );
    }

    /**
     * Maps a side and size to one slot. With n sizes, the first side uses 0..n-1 and the second
     * uses n..2n-1. For example, with 3 sizes the second side at ordinal 1 gets index 4.
     */
    private int previewIndex( boolean isFirst, PREVIEW_SIZE size )
    {
        int index = size.ordinal();
        if( !isFirst )
        {
            index += ComparePersistence.PREVIEW_SIZE.values().length;
        }
        return index;
    }

    /**
     * Preview content is always read and written through this view, keyed with the owner key and
     * the key of the given side.
     */
    private PersistenceEntry encryptedEntry( PersistenceEntry previewEntry, boolean isFirst )
    {
        return previewEntry.getCryptoInstance( persistence.getOwnerKey(), persistence.getEncryptionKey( isFirst ) );
    }

    /**
     * Gives an image of the preview. If a preview does not exist its generation is started and null is returned.
     * 
     * @param isFirst set to true to get the preview for the left document.
     * @param size the size of the preview
     * @return the image as stream or null if no preview can be provided
     * @throws IOException if an error occurs during read
     */
    public InputStream getPreviewImage( boolean isFirst, PREVIEW_SIZE size ) throws IOException
    {
        PersistenceEntry previewEntry = encryptedEntry( previewEntry( isFirst, size ), isFirst );
        if( previewEntry.exists() )
        {
            // The file can exist while a new rendering is being written, so wait for that
            // rendering before opening the stream.
            waitForPreview( isFirst, size );
            return previewEntry.getInputStream();
        }
        // While blocked, a missing preview is reported as null and no rendering is started.
        if( renderingBlocked.get( isFirst ) )
        {
            return null;
        }
        // Rendering is asynchronous, so this call yields null and the caller has to ask again
        // later.
        generatePreviews( isFirst, true, size );
        return null;
    }

    /**
     * This method blocks if a preview for a document is generated that is currently running
     * 
     * @param isFirst set to true to wait for the left document
     * @param size the size of the preview to wait for
     */
    public void waitForPreview( boolean isFirst, PREVIEW_SIZE size )
    {
        int index = previewIndex( isFirst, size );
        Object lock = locks[index];
        synchronized( lock )
        {
            // Waits at most 60 rounds of one second each, then returns even if rendering is still
            // running. An interrupt is swallowed and only costs one round.
            int maxWait = 60;
            while( rendering[index] && maxWait > 0 )
            {
                maxWait--;
                try
                {
                    lock.wait( 1000 );
                }
                catch( InterruptedException e )
                {
                }
            }
        }
    }

    /**
     * Generates preview images for the given sizes. This method returns immediately and create the preview images async.
     * 
     * @param isFirst set to true to create the preview for the left document or otherwise false.
     * @param ensurePreview If true the previews are generated, otherwise only a preview generated event is sent.
     * @param sizes the sizes of the previews that should be generated.
     * @throws IOException if an error occurs
     */
    public void generatePreviews( boolean isFirst, boolean ensurePreview, PREVIEW_SIZE... sizes ) throws IOException
    {
        // During maintenance nothing is rendered and no event is sent.
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            return;
        }
        if( !ensurePreview )
        {
            // Only the event is fired, in the background. The given sizes are ignored.
            ThreadPool.DEFAULT.startSubThread(
                    () -> persistence.notifyEvent( PersistenceObserver.EventType.PREVIEW_GENERATED, isFirst ),
                    PdfcSession.createSession( () -> new PdfcRenderCache( new MemoryStoreMap( 0, false ) ) ) );
            return;
        }
        // Flags are raised before the task starts, so a waitForPreview issued right after this
        // call already blocks. The finally block of the task lowers them on every outcome.
        for( int i = 0; i < sizes.length; i++ )
        {
            int index = previewIndex( isFirst, sizes[i] );
            Object lock = locks[index];
            synchronized( lock )
            {
                rendering[index] = true;
            }
        }
        ThreadPool.DEFAULT.startSubThread( () -> {
            try
            {
                try( UserAccountScope scope = UserAccountScope.create( persistence.getOwnerID() ) )
                {
                    // The first requested size decides whether the last-modified property is
                    // updated. An empty sizes array fails here and ends in the generic catch.
                    PREVIEW_SIZE size = sizes[0];
                    PdfSource reader = persistence.getDocument( isFirst );
                    if( reader == null )
                    {
                        // No document to render: no event is sent, but the finally block still
                        // clears the flags.
                        return;
                    }
                    char[] password = persistence.getPassword( isFirst );
                    if( password != null )
                    {
                        reader.setPassword( new String( password ) );
                    }
                    try( Document document = DocumentReader.getInstance().readDocument( reader ) )
                    {
                        // Generate preview image for the first page only
                        Page pageRenderer = document.getPages( null, 0 ).nextElement();
                        // Render all sizes
                        Arrays.stream( sizes ).forEach(
                                size2 -> renderPreview( isFirst, size2, previewEntry( isFirst, size2 ),
                                        pageRenderer ) );
                    }
                    catch( Throwable e )
                    {
                        // A password failure must reach the outer catch, so it is rethrown instead
                        // of being replaced by the broken image.
                        if( e instanceof PasswordException )
                        {
                            throw (PasswordException)e;
                        }
                        // copy broken preview
                        Arrays.stream( sizes ).forEach(
                                size2 -> copyBrokenImage( isFirst, previewEntry( isFirst, size2 ) ) );
                    }
                    // Only a run whose first size is XL stamps the side's last-modified time.
                    if( size == ComparePersistence.PREVIEW_SIZE.XL )
                    {
                        // Set a new last modified date in the settings document.
                        persistence.setMetaProperty( isFirst ? "first.lastmodified"
                                : "second.lastmodified", String.valueOf( System
                                        .currentTimeMillis() ) );
                    }
                    // Fired both after successful rendering and after the broken-image fallback.
                    persistence.notifyEvent( PersistenceObserver.EventType.PREVIEW_GENERATED, isFirst );
                }
            }
            catch( PasswordException e )
            {
                // After close() the password state is no longer recorded.
                if( !closed )
                {
                    try
                    {
                        persistence.markPasswordRequired(isFirst);
                        persistence.notifyEvent( PersistenceObserver.EventType.DOCUMENT_CHANGED, isFirst );
                    }
                    catch( Exception ex )
                    {
                        if( !closed )
                        {
                            PDFCCore.LOGGER_CORE.error( ex );
                        }
                    }
                }
                // The finally block still runs and releases the waiting threads.
                return;
            }
            catch( Throwable e )
            {
                if( !closed )
                {
                    PDFCCore.LOGGER_CORE.error( e );
                }
            }
            finally
            {
                if( !closed )
                {
                    try
                    {
                        // A stored "true" is kept; any other value, including a missing one, is
                        // written as "false".
                        if( !"true".equals( persistence.getPropertyStore().getProperty(
                                isFirst ? "first.passwordrequired"
                                        : "second.passwordrequired" ) ) )
                        {
                            persistence.setMetaProperty(
                                    isFirst ? "first.passwordrequired"
                                            : "second.passwordrequired",
                                    Boolean.FALSE.toString() );
                        }
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }
                // Inform all waiting parts
                for( int i = 0; i < sizes.length; i++ )
                {
                    int index = previewIndex( isFirst, sizes[i] );
                    Object lock = locks[index];
                    synchronized( lock )
                    {
                        rendering[index] = false;
                        lock.notifyAll();
                    }
                }
            }
        }, PdfcSession.createSession( new PdfcRenderCache( new MemoryStoreMap( 0, false ) ) ) );
    }

    /**
     * Writes the fallback image only when no non-empty preview exists, so an older good preview is
     * kept.
     */
    private void copyBrokenImage( boolean isFirst, PersistenceEntry entry )
    {
        // no old preview exist. Copy a broken image instead
        if( !entry.exists() || entry.size() == 0 )
        {
            try( InputStream in = getClass().getResourceAsStream( "sadbroken.png" ); OutputStream out = encryptedEntry(
                    entry, isFirst ).getOutputStream() )
            {
                IOFunctions.copyData( in, out );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }

    private void renderPreview( boolean isFirst, PREVIEW_SIZE size, PersistenceEntry previewEntry, Page pageRenderer )
    {
        RenderCacheBufferedGraphics graphics = new RenderCacheBufferedGraphics(
                PdfcSession.getSession().getStoreMap() );
        // Page size times the size scale. For example, a 600 x 800 page at scale 0.5 gives a 300 x
        // 400 image. The int cast truncates fractions.
        Rectangle2D rect = new Rectangle2D.Double( 0, 0, pageRenderer.getWidth() * size.getScale(),
                pageRenderer.getHeight() * size.getScale() );
        pageRenderer.renderPage( graphics, rect );
        BufferedImage image = new BufferedImage( (int)rect.getWidth(), (int)rect.getHeight(),
                BufferedImage.TYPE_INT_RGB );

        Graphics2D gImage = (Graphics2D)image.getGraphics();
        // A new TYPE_INT_RGB image starts black, so the background is painted white before the
        // page is drawn onto it.
        gImage.setColor( Color.white );
        gImage.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        graphics.drawTo( gImage );

        Settings settings = persistence.getSettings();

        // Annotation highlights are painted onto the preview only when the annotation filter is
        // enabled in the compare settings.
        if( settings.isEnabled( Settings.FILTER.forKey( "ANNOTATION" ) ) )
        {
            PdfcRenderCache previewStore = PdfcSession.getSession().getStoreMap();

            IProfile profile = new DefaultProfile();
            profile.putValue( PDFCProperty.COMPARE_TYPES, "" );
            ConvertFilter annotationFilter = new ConvertFilter( profile, PdfcSession.getSession().getStoreMap() );
            annotationFilter.sortOrFilterPage( 0, pageRenderer.getElementList().getListOfVisibleElements(), true,
                    null );

            Rectangle bounds = rect.getBounds();
            // Highlights are drawn in image pixel coordinates: the transform is reset and the
            // scale is passed to drawHighlights instead.
            gImage.setTransform( new AffineTransform() );

            gImage.setClip( bounds );
            HighlightPainter highlightPainter = new HighlightPainter( settings );
            highlightPainter.drawHighlights( gImage, size.getScale(), 0, bounds,
                    annotationFilter.getHighlightProvider().getPageHighlights( 0, true ), previewStore, true );
        }

        // Encoding into memory first means the stored preview is only opened for writing after the
        // JPEG was produced.
        FastByteArrayOutputStream tmpStream = new FastByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpg" ).next();
        MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream( tmpStream );
        writer.setOutput( imageOut );
        JPEGImageWriteParam jpgWriteParam = new JPEGImageWriteParam( null );

        // Quality 0.85 is applied only if the writer supports explicit compression.
        if( jpgWriteParam.canWriteCompressed() )
        {
            jpgWriteParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
            jpgWriteParam.setCompressionQuality( 0.85f );
        }

        if( jpgWriteParam.canWriteProgressive() )
        {
            jpgWriteParam.setProgressiveMode( ImageWriteParam.MODE_COPY_FROM_METADATA );
        }
        try
        {
            try
            {
                writer.write( null, new IIOImage( image, null, null ), jpgWriteParam );
            }
            finally
            {
                writer.dispose();
                imageOut.close();
            }
            // If the compare directory no longer exists, the encoded image is dropped without
            // writing.
            if( directory.exists() )
            {
                try( OutputStream out = encryptedEntry( previewEntry, isFirst ).getOutputStream() )
                {
                    tmpStream.writeTo( out );
                    out.flush();
                }
            }
        }
        catch( IOException e )
        {
            // An encode or write failure falls back to the broken image, but only where no
            // non-empty preview exists.
            copyBrokenImage( isFirst, previewEntry );
        }
    }

    @Override
    public void close() throws IOException
    {
        // Set first so tasks finishing during the waits below stay quiet. Each of the two sides
        // times each size can wait up to about 60 seconds.
        closed = true;
        for( PREVIEW_SIZE size : ComparePersistence.PREVIEW_SIZE.values() )
        {
            waitForPreview( true, size );
            waitForPreview( false, size );
        }
    }
}
