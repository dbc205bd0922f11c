package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.results.painter.HighlightPainter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Manages the generation of preview images for a comparison
 *
 */
public class PreviewManager implements Closeable
{

    private CoreComparePersistence persistence;

    private PersistenceEntry rootFolder;

    private static final PersistenceKey annotationsKey = PersistenceKey.create( "annotations" );

    /**
     * One flag per document and size, indexed by getPreviewIndex. It is set when a thread claims
     * that preview for rendering and cleared by storePreviews, always under the matching
     * renderLocks entry.
     */
    private boolean[] renderingInProgress = new boolean[ComparePersistence.PREVIEW_SIZE.values().length * 2];

    /** 
     * locks for rendering of previews
     */
    private Object[] renderLocks = new Object[ComparePersistence.PREVIEW_SIZE.values().length * 2];

    /**
     * Holds one flag per document, selected by isPdf1. While set, getPreviewImage returns null for
     * a missing preview instead of starting a render.
     */
    private Pair<Boolean> localRenderingBlocked = new Pair<>( Boolean.FALSE, Boolean.FALSE );

    private boolean closed;

    /**
     * Holds the identity objects of the renderer threads that are running. cancelPreviews waits on
     * each one until that thread's finally block notifies it.
     */
    private Set<Object> activeRenderers = new HashSet<>();

    /**
     * Holds one monitor per document, so that at most one renderer at a time parses a given
     * document into the document cache.
     */
    private Pair<@Nonnull Object> documentLocks = new Pair<>( new Object(), new Object() );

    public PreviewManager( CoreComparePersistence persistence, PersistenceEntry rootFolder )
    {
        this.persistence = persistence;
        this.rootFolder = rootFolder;
        // Every slot needs its own object because waitForPreview, generatePreviews and
        // storePreviews synchronize on it. A null slot would throw when synchronized on.
        for( int i = 0; i < renderLocks.length; i++ )
        {
            renderLocks[i] = new Object();
        }
    }

    /**
     * Deactivates the rendering of previews for this comparison. Use this with care as it may
     * result in previews that never be delivered if no other source renders them.
     * 
     * @param isPdf1 true to deactivate pdf1 and false to deactivate pdf2
     * @param deactivated true to deactivate, false to enable rendering for the given pdf
     */
    void setLocalRenderingBlocked( boolean isPdf1, boolean deactivated )
    {
        localRenderingBlocked.set( isPdf1, deactivated );
    }

    /**
     * Deletes existing previews
     * 
     * @param isPdf1 true to delete pdf 1 previews, false to delete pdf 2 previews
     */
    public void deletePreviews( boolean isPdf1 )
    {
        // Only the S and XL entries are removed. Previews of any other size stay in place.
        getPreviewEntry( isPdf1, ComparePersistence.PREVIEW_SIZE.S ).deleteValue();
        getPreviewEntry( isPdf1, ComparePersistence.PREVIEW_SIZE.XL ).deleteValue();
    }

    /**
     * @param isPdf1 true to check for pdf 1 and false for pdf 2
     * @param size the preview size
     * @return if the preview exists
     */
    public boolean hasPreview( boolean isPdf1, ComparePersistence.PREVIEW_SIZE size )
    {
        return getPreviewEntry( isPdf1, size ).exists();
    }

    private PersistenceEntry getPreviewEntry( boolean isPdf1, ComparePersistence.PREVIEW_SIZE size )
    {
        // Both documents share one folder and are told apart by the prefix. For example, pdf 2
        // gives "second_" + the size's name part + "preview.jpg".
        return rootFolder.resolve( ( isPdf1 ? "first_" : "second_" ) + size.getNamePart() + "preview.jpg" );
    }

    /**
     * Returns the array index in {@link #renderLocks} and {@link #renderingInProgress}
     */
    private int getPreviewIndex( boolean isPdf1, ComparePersistence.PREVIEW_SIZE size )
    {
        // The first half of the arrays belongs to pdf 1 and the second half to pdf 2. For example,
        // with three sizes, ordinal 1 maps to index 1 for pdf 1 and to index 4 for pdf 2.
        return size.ordinal() + ( isPdf1 ? 0 : ComparePersistence.PREVIEW_SIZE.values().length );
    }

    private PersistenceEntry getCryptoEntry( PersistenceEntry entry, boolean isPdf1 )
    {
        // Preview content is read and written through the comparison key and the per-document
        // salt. Existence, deletion and timestamps use the plain entry.
        return entry.getCryptoInstance( persistence.getCryptoKey(), persistence.getCryptoSalt( isPdf1 ) );
    }

    /**
     * Returns the inputstream if the preview exists, after waiting for a running rendering of it, or null if the preview is
     * not present. A missing preview gets rendered in the background unless local rendering is blocked.
     * 
     * @param isPdf1 true to deliver the preview for pdf 1, false for pdf 2
     * @param size the requested preview size
     * @return the stream or null
     * @throws IOException if it could not be retrieved
     */
    public InputStream getPreviewImage( boolean isPdf1, ComparePersistence.PREVIEW_SIZE size )
        throws IOException
    {
        PersistenceEntry entry = getCryptoEntry( getPreviewEntry( isPdf1, size ), isPdf1 );
        // The file may exist while a render is still writing it, so wait for that render before
        // opening the stream.
        if( entry.exists() )
        {
            waitForPreview( isPdf1, size );
            return entry.getInputStream();
        }
        // No render is started here. The caller gets null until another source stores the preview.
        if( localRenderingBlocked.get( isPdf1 ) )
        {
            return null;
        }
        ComparePersistence.PREVIEW_SIZE[] sizes;
        // A request for S or XL schedules both sizes, so one pass over the document produces both.
        if( size == ComparePersistence.PREVIEW_SIZE.S || size == ComparePersistence.PREVIEW_SIZE.XL )
        {
            sizes = new ComparePersistence.PREVIEW_SIZE[] { ComparePersistence.PREVIEW_SIZE.S,
                                                            ComparePersistence.PREVIEW_SIZE.XL };
        }
        else
        {
            sizes = new ComparePersistence.PREVIEW_SIZE[] { size };
        }
        // Rendering runs in the background. This call returns null, and a PREVIEW_GENERATED event
        // signals when the file is ready.
        generatePreviews( isPdf1, true, sizes );
        return null;
    }

    /**
     * Waits for a preview when rendering is active, at most about 60 seconds.
     */
    public void waitForPreview( boolean isPdf1, ComparePersistence.PREVIEW_SIZE size )
    {
        int index = getPreviewIndex( isPdf1, size );
        Object lock = renderLocks[index];
        synchronized( lock )
        {
            // This waits at most 60 rounds of one second each and returns even if rendering is
            // still active. storePreviews' notifyAll ends a round early. An interrupt is swallowed
            // and still uses up a round.
            int maxTime = 60;
            while( renderingInProgress[index] && maxTime > 0 )
            {
                try
                {
                    lock.wait( 1000 );
                }
                catch( InterruptedException e )
                {
                    // ignore
                }
                maxTime--;
            }
        }
    }

    /**
     * Generates the preview image for one pdf document
     * 
     * @param isPdf1 if generation applies to pdf 1 or pdf 2
     * @param generateNow if the previews should get rendered. If false only the generated event is sent.
     * @param sizes the preview sizes to render
     * @throws IOException never thrown
     */
    public synchronized void generatePreviews( boolean isPdf1, boolean generateNow,
                                               ComparePersistence.PREVIEW_SIZE... sizes )
        throws IOException
    {
        if( MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS )
        {
            // prevent starting new threads while the server is going down
            return;
        }
        // The event always reports size XL, whatever sizes were passed in.
        if( !generateNow )
        {
            // data are already existing so just sending the finished state
            // to allow start of fetching the previews
            ThreadPool.DEFAULT.startSubThread( () -> {
                persistence.fireEvent( PersistenceObserver.EventType.PREVIEW_GENERATED,
                                                      new PersistenceObserver.PreviewData( isPdf1,
                                                                       ComparePersistence.PREVIEW_SIZE.XL ) );
            }, PdfcSession.createSession( (Supplier<PdfcRenderCache>)() -> new PdfcRenderCache( true ) ) );
            return;
        }
        // Only sizes that no other thread is rendering are claimed here. A size that is already
        // claimed is left to the thread rendering it, and storePreviews clears the claim later.
        List<ComparePersistence.PREVIEW_SIZE> list = new ArrayList<>();
        for( int i = 0; i < sizes.length; i++ )
        {
            int index = getPreviewIndex( isPdf1, sizes[i] );
            synchronized( renderLocks[index] )
            {
                if( !renderingInProgress[index] )
                {
                    renderingInProgress[index] = true;
                    list.add( sizes[i] );
                }
            }
        }
        // Every requested size is already being rendered by another thread.
        if( list.isEmpty() )
        {
            return;
        }
        Runnable runnable = () -> {
            // A fresh object per run serves as this renderer's entry in activeRenderers and as the
            // monitor that cancelPreviews waits on.
            Object id = new Object();
            try
            {
                // Document access runs in the comparison owner's account scope and in the session
                // scope of the selected document.
                try(
                     UserAccountScope userScope = UserAccountScope.create( persistence.getOwnerID() );
                     PdfcSession.DocumentScope scope = PdfcSession.getSession().createScope( isPdf1 ) )
                {
                    synchronized( activeRenderers )
                    {
                        activeRenderers.add( id );
                    }
                    PdfSource document = persistence.getDocument( isPdf1 );
                    char[] password = persistence.getPassword( isPdf1 );
                    if( password != null && document != null )
                    {
                        document.setPassword( String.valueOf( password ) );
                    }
                    if( document == null )
                    {
                        return;
                    }
                    DocumentCache documentCache = PdfcSession.getSession().getDocumentCache();
                    CompareState compareState = persistence.getCompareState();
                    // This polls up to 600 times at 100 ms, about 60 seconds, but only while a
                    // comparison that may fill page 0 of the cache is running. Any other state, or
                    // a cached page 0, leaves the loop at once through the outer break.
                    int maxWait = 600;
                    while( maxWait > 0 )
                    {
                        switch( compareState.getState() )
                        {
                            case START:
                            case COMPARING:
                            case CANCELING:
                                if( documentCache.getPageSize( 0 ) == null )
                                {
                                    // An interrupt during this sleep ends the renderer through the
                                    // outer Throwable handler.
                                    Thread.sleep( 100 );
                                    maxWait--;
                                    continue;
                                }
                                break;
                            default:
                        }
                        break;
                    }
                    // The comparison has already cached page 0, so the previews come from the
                    // cache without parsing the document.
                    if( documentCache.getPageSize( 0 ) != null )
                    {
                        // page 0 is already calculated so no need to do more here
                        storePreviews( list, isPdf1, documentCache, false );
                        return;
                    }
                    // This is set to 1 once the previews have been written during the parse, so
                    // the step after the locked block does not write them a second time.
                    int pageZeroStored = 0;
                    synchronized( documentLocks.get( isPdf1 ) )
                    {
                        // Check again under the document lock: another renderer of the same
                        // document may have filled the cache while this one was waiting.
                        if( documentCache.getPageSize( 0 ) == null )
                        {
                            // While we have synchronized on the open of the document, we can be sure that the document will not be
                            // read multiple times unless the caches are cleared. Therefore we will prefetch information that
                            // are small but would require parsing of the complete document as well here.
                            DefaultProfile profile = persistence.getProfile();
                            // The profile is looked up in order: first the comparison's own
                            // profile, then the stored profile under "configuration.guid" for the
                            // current user, then a default profile.
                            if( profile == null )
                            {
                                String guid = persistence.getMetaProperty( "configuration.guid" );
                                if( guid != null )
                                {
                                    ProfilePersistence persistenceProfile = ServerPluginManager.getInstance()
                                                                                                          .getSingleInstance( ProfilePersistenceManager.class )
                                                                                                          .getProfile( UserManager.getInstance()
                                                                                                                                        .getCurrentUserAccountID(),
                                                                                                                       GUID.valueOf( guid ) );
                                    if( persistenceProfile != null )
                                    {
                                        profile = persistenceProfile.getProfile();
                                    }
                                }
                                if( profile == null )
                                {
                                    profile = new DefaultProfile();
                                }
                            }
                            List<DocumentPreAnalyze> preAnalyzers = createPreAnalyzers( profile );

                            try( Document reader = DocumentReader.getInstance().readDocument( document ) )
                            {
                                EnumerationProgress enumeration = reader.getPages( null, 0, -1 );
                                while( enumeration.hasMoreElements() )
                                {
                                    Page page = enumeration.nextElement();
                                    if( page == null )
                                    {
                                        continue;
                                    }
                                    documentCache.putPage( page );
                                    // Previews are written as soon as page 0 is parsed rather than
                                    // after the whole document. Annotations are stored first
                                    // because storePreview reads them from the cache.
                                    if( page.getPageIndex() == 0 )
                                    {
                                        storeAnnotations( page, PdfcSession.getSession()
                                                                                             .getStoreMap(),
                                                                          isPdf1 );
                                        storePreviews( list, isPdf1, documentCache, false );
                                        pageZeroStored = 1;
                                    }
                                    // cancelPreviews cancels the session, and these checks stop
                                    // the parse between pages.
                                    if( Thread.currentThread().isInterrupted() )
                                    {
                                        return;
                                    }
                                    // analyze must run in order and therefore no parallel stream
                                    for( Iterator<DocumentPreAnalyze> iterator = preAnalyzers.iterator(); iterator.hasNext(); )
                                    {
                                        DocumentPreAnalyze analyzer = iterator.next();
                                        // The third argument tells the analyzer whether more pages
                                        // follow. Finished analyzers are removed so they are not
                                        // called for later pages.
                                        analyzer.analyze( page, isPdf1, enumeration.hasMoreElements() );
                                        if( analyzer.isFinished() )
                                        {
                                            iterator.remove();
                                        }
                                    }
                                    if( Thread.currentThread().isInterrupted() )
                                    {
                                        return;
                                    }
                                }
                            }
                            catch( Throwable t )
                            {
                                // A password failure goes to the outer handler, which marks the
                                // document as password-protected instead of writing placeholders.
                                if( t instanceof DocumentFactory.PasswordException )
                                {
                                    throw (DocumentFactory.PasswordException)t;
                                }
                                // on any other failure a placeholder is written for all requested sizes
                                storePreviews( Arrays.asList( sizes ), isPdf1, documentCache, true );
                            }
                        }
                    }
                    // This happens when another renderer filled the cache while this one waited on
                    // the document lock, so no parse ran here.
                    if( documentCache.getPageSize( 0 ) != null && pageZeroStored == 0 )
                    {
                        // In case of caches being already existing and filled with information, it is no big deal to write
                        // the preview here as well after the document has been parsed fully and the synchronize block has
                        // been closed.
                        storePreviews( list, isPdf1, documentCache, false );
                    }
                }
            }
            catch( DocumentFactory.PasswordException e )
            {
                // After close, failures of renderers that are still running are not reported.
                if( !closed )
                {
                    try
                    {
                        persistence.setPasswordRequired( isPdf1 );
                        persistence.fireEvent( PersistenceObserver.EventType.DOCUMENT_CHANGED, Boolean.valueOf( isPdf1 ) );
                    }
                    catch( Exception e1 )
                    {
                        if( !closed )
                        {
                            PDFCCore.LOGGER_CORE.error( e1 );
                        }
                    }
                }
            }
            catch( Throwable t )
            {
                if( !closed )
                {
                    PDFCCore.LOGGER_CORE.error( t );
                }
            }
            finally
            {
                synchronized( id )
                {
                    synchronized( activeRenderers )
                    {
                        activeRenderers.remove( id );
                    }
                    // wake up a cancellation waiting for this renderer
                    id.notifyAll();
                }
                if( !closed )
                {
                    try
                    {
                        // reset the password required flag unless it is set
                        if( !"true".equals( persistence.getMetaProperty( isPdf1 ? "first.passwordrequired"
                                                                                                                 : "second.passwordrequired" ) ) )
                        {
                            persistence.setMetaProperty( isPdf1 ? "first.passwordrequired"
                                                                                                          : "second.passwordrequired",
                                                                              Boolean.FALSE.toString() );
                        }
                    }
                    catch( IOException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }
            }
        };
        // The thread runs in the preview session, which is what cancelPreviews cancels.
        ThreadPool.DEFAULT.startSubThread( runnable, persistence.getPreviewSession() );
    }

    private void storePreviews( @Nonnull List<ComparePersistence.@Nonnull PREVIEW_SIZE> list,
                                boolean isPdf1, @Nonnull DocumentCache documentCache, boolean isErrorPreview )
    {
        for(ComparePersistence.PREVIEW_SIZE size : list)
        {
            if( isErrorPreview )
            {
                writePlaceholder( isPdf1, getPreviewEntry( isPdf1, size ) );
            }
            else
            {
                storePreview( isPdf1, size, getPreviewEntry( isPdf1, size ), documentCache );
            }
            int index = getPreviewIndex( isPdf1, size );
            Object lock = renderLocks[index];
            synchronized( lock )
            {
                // Clearing the flag and notifying wakes threads blocked in waitForPreview for this
                // preview.
                renderingInProgress[index] = false;
                lock.notifyAll();
            }
            persistence.fireEvent( PersistenceObserver.EventType.PREVIEW_GENERATED,
                                                  new PersistenceObserver.PreviewData( isPdf1, size ) );

        }
    }

    /**
     * Creates the annotations from a page and stores it in the store map. Attention the page must be added manually to the
     * documentCache before
     */
    private void storeAnnotations( Page page, PdfcRenderCache documentCache, boolean isFirst )
    {
        IProfile profile = new DefaultProfile();
        profile.putValue( PDFCProperty.COMPARE_TYPES, "" ); //$NON-NLS-1$
        // the filter only collects the highlights by itself, so here we can pass them into the annotations
        ConvertFilter filter = new ConvertFilter( profile, documentCache );
        // Only the first page is previewed, so the filter sees it as page 0.
        filter.sortOrFilterPage( 0, page.getElementList().getListOfVisibleElements(), true, null );
        List<AnnotationHighlight> annotations = filter.getHighlightProvider().getPageHighlights( 0, isFirst );
        Annotations storedInCache = new Annotations( annotations );
        documentCache.get( isFirst ).putData( annotationsKey, storedInCache );
    }

    /**
     * Writes a placeholder when the preview rendering failed
     */
    private void writePlaceholder( boolean isPdf1, PersistenceEntry entry )
    {
        // An existing non-empty preview is kept. The placeholder only fills a missing or empty
        // entry.
        if( !entry.exists() || entry.size() == 0 )
        {
            try( InputStream is = getClass().getResourceAsStream( "sadbroken.png" );
            OutputStream outputStream = getCryptoEntry( entry, isPdf1 ).getOutputStream(); )
            {
                IOFunctions.copyData( is, outputStream );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
    }

    /**
     * Stores a preview of the first page in the given size
     */
    private void storePreview( boolean isPdf1, ComparePersistence.PREVIEW_SIZE previewSize, PersistenceEntry entry, DocumentCache documentCache )
    {
        // Page 0 is rendered at the size's scale on both axes.
        BufferedImage img = documentCache.getPageImage( 0, previewSize.getScale(), previewSize.getScale() );

        // if annotations are selected add these as well,
        // since we need different previews for annotations on and off
        Settings settings = persistence.getSettings();
        // With the annotation filter on, annotations are drawn onto the preview. These are the
        // highlights that storeAnnotations put into the cache.
        if( settings.isEnabled( Settings.FILTER.forKey( "ANNOTATION" ) ) )
        {
            Annotations annotations = (Annotations)documentCache.getCacheContent( annotationsKey );
            if( annotations != null && annotations.getAnnotations() != null && !annotations.getAnnotations().isEmpty() )
            {
                Graphics2D g = (Graphics2D)img.getGraphics();
                PdfcRenderCache storeMap = PdfcSession.getSession().getStoreMap();
                HighlightPainter painter = new HighlightPainter( settings );
                painter.drawHighlights( g, previewSize.getScale(), 0, null, annotations.getAnnotations(), storeMap, true,
                                        isPdf1 );
            }
        }

        // The image is encoded in memory first, so the stored entry is opened only after encoding
        // has succeeded.
        FastByteArrayOutputStream fileData = new FastByteArrayOutputStream();
        ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName( "jpg" ).next();
        jpgWriter.setOutput( new MemoryCacheImageOutputStream( fileData ) );
        JPEGImageWriteParam param = new JPEGImageWriteParam( null );
        if( param.canWriteCompressed() )
        {
            param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
            // The image is written at 0.85 JPEG quality, but only if the writer supports explicit
            // compression.
            param.setCompressionQuality( 0.85f );
        }
        if( param.canWriteProgressive() )
        {
            param.setProgressiveMode( ImageWriteParam.MODE_COPY_FROM_METADATA );
        }
        try
        {
            jpgWriter.write( null, new IIOImage( img, null, null ), param );
            // If the comparison folder no longer exists, nothing is written.
            if( rootFolder.exists() )
            {
                try( OutputStream outputStream = getCryptoEntry( entry, isPdf1 ).getOutputStream(); )
                {
                    fileData.writeTo( outputStream );
                    outputStream.flush();
                }
            }
        }
        catch( IOException e )
        {
            // On any encoding or write failure, a placeholder is written, which only fills a
            // missing or empty entry.
            writePlaceholder( isPdf1, entry );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        // Setting closed first silences error logging in renderers that are still running. Each
        // preview index is then waited on for up to about 60 seconds.
        closed = true;
        for( ComparePersistence.PREVIEW_SIZE size : ComparePersistence.PREVIEW_SIZE.values() )
        {
            waitForPreview( true, size );
            waitForPreview( false, size );
        }
    }

    /**
     * Gets an id for the preview. If the preview exists, it is its change timestamp, else the id of the document.
     * 
     * @param isPdf1 true to get the preview of pdf 1 and false for pdf 2
     * @param size the preview size
     * @return the id or null
     */
    public @Nullable String getPreviewId( boolean isPdf1, ComparePersistence.PREVIEW_SIZE size )
    {
        PersistenceEntry previewEntry = getPreviewEntry( isPdf1, size );
        // The timestamp changes whenever the preview is rewritten, so the id changes with the
        // image. Until a preview exists, the document id is used.
        if( previewEntry.exists() )
        {
            return Long.toString( previewEntry.lastModified() );
        }
        return persistence.getMetaProperty( isPdf1 ? "first.id"
                                                                               : "second.id" );
    }

    /**
     * Cancels all running preview generation by ending the thread directly
     */
    public void cancelPreviews()
    {
        // Without a preview session no renderer thread can be running, so only the flags are
        // reset.
        if( !persistence.hasPreviewSession() )
        {
            for( int i = 0; i < renderingInProgress.length; i++ )
            {
                renderingInProgress[i] = false;
            }
            return;
        }
        try
        {
            ThreadPool.DEFAULT.cancel( persistence.getPreviewSession() );
            List<Object> renderers;
            synchronized( activeRenderers )
            {
                renderers = new ArrayList<>( activeRenderers );
            }
            // ensure all worker threads are gone
            renderers.forEach( id -> {
                try
                {
                    synchronized( id )
                    {
                        boolean active;
                        synchronized( activeRenderers )
                        {
                            active = activeRenderers.contains( id );
                        }
                        // This waits up to 10 seconds per renderer, woken early by the
                        // notifyAll in that renderer's finally block.
                        if( active )
                        {
                            id.wait( 10000 );
                        }
                    }
                }
                catch( InterruptedException e )
                {
                    // we stop at this point even while the threads does not completely stop.
                }
            } );
            for( int i = 0; i < renderingInProgress.length; i++ )
            {
                renderingInProgress[i] = false;
            }
        }
        catch( IOException e )
        {
            // nothing to do
        }
    }

    private @Nonnull List<@Nonnull DocumentPreAnalyze> createPreAnalyzers( IProfile profile )
    {
        // Only analyzers that run during prefetch and are not already finished are kept, in plugin
        // order.
        return PluginManager.get( DocumentPreAnalyzeFactory.class )
                                                    .stream()
                                                    .map( factory -> factory.createAnalyzer( profile ) )
                                                    .filter( analyzer -> analyzer.isRunInPrefetch() && !analyzer.isFinished() )
                                                    .collect( Collectors.toList() );

    }

    /**
     * Stores a list of annotations without need to write an extra serializer for them
     */
    @JsonData
    public static class Annotations implements InetSerializable<@Nonnull Annotations, @Nonnull AnnotationsSerializer>
    {

        /**
         * This field is null when the object is created through the no-argument JSON constructor.
         */
        @Nullable
        private List<AnnotationHighlight> annotations;

        public Annotations( List<AnnotationHighlight> annotations )
        {
            this.annotations = annotations;
        }

        /**
         * For Json only
         */
        public Annotations()
        {
            // for json
        }

        /**
         * @return the annotations
         */
        public List<AnnotationHighlight> getAnnotations()
        {
            return annotations;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull AnnotationsSerializer getSerializer()
        {
            return new AnnotationsSerializer();
        }

    }

    /**
     * Serializer for a list of Annotations. They are stored using BON
     */
    @JsonData
    public static class AnnotationsSerializer implements InetSerializer<@Nonnull Annotations, @Nonnull AnnotationsSerializer>
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( OutputStream outStream, Annotations list ) throws IOException
        {
            // The wrapper object is written in BON binary form, and read restores it from the same
            // form.
            new Bon().toBinary( list, outStream );
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings({ "unchecked", "null" })
        @Override
        public @Nonnull Annotations read( InputStream inStream ) throws IOException
        {
            return (Annotations)new Bon().fromBinary( inStream, Annotations.class );
        }

    }

}
