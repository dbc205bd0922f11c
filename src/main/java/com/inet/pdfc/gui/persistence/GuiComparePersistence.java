/*
 * Holds the one comparison of the desktop application: two local file references with optional
 * passwords, a profile, metadata and a result model that is built on first use. Building the model
 * also creates a render session and a change listener. The listener copies model events into the
 * shared compare state and passes them on to observers. comparePersistence starts a run whose
 * chunks go through ChunkDispatcher into a model updater and then, typed by chunk kind, to the
 * registered observers. notifyObservers is the single route for every observer event and drops
 * observers that report themselves invalid. Uploading streams, preview images, viewers,
 * single-page graphics and publishing all throw UnsupportedOperationException.
 */
package com.inet.pdfc.gui.persistence;

import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.TextSearchHandler;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.filter.ResultFilterFactory;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.ThreadPool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Implementation of a {@link ComparePersistence} for the executables only. This
 * implementation holds a single comparison and upon request creates a
 * {@link ResultModel}.
 */
public class GuiComparePersistence implements ComparePersistence
{

    /**
     * Local file of the first document. setDocument with first true sets it, clearDocument sets it
     * back to null, and getDocument turns it into a FilePdfSource on demand.
     */
    private File firstFile;

    private File secondFile;

    /**
     * Fixed at construction and returned unchanged by getGUID.
     */
    private GUID guid;

    private Properties metaData = new Properties();

    /**
     * Read through getCompareState. Both the model change listener and ChunkDispatcher write to
     * it, so it reflects whichever of them updated it last.
     */
    private CompareState compareState = new CompareState();

    /**
     * Handed to each compare runner that comparePersistence creates. Either setProfile overload
     * replaces it.
     */
    private DefaultProfile profile = new DefaultProfile();

    /**
     * Created together with the result model and null before that. comparePersistence and execute
     * both reach the model first, so the session exists by the time they bind it to a thread.
     */
    private PdfcSession session;

    private ResultModelData modelData;

    /**
     * Null until the model is first built. Once set, it also serves as the marker that the model
     * exists, and it is checked both outside and inside the lock.
     */
    private AtomicReference<ResultModel> modelReference;

    /**
     * Future of the running or last comparison. A new run is started only while this is null or
     * already done.
     */
    private CompletableFuture compareFuture;

    /**
     * Guarded by synchronizing on the list itself. notifyObservers walks a copy, so callbacks
     * never run while the lock is held.
     */
    private List<PersistenceObserver> observers = new ArrayList<>();

    /**
     * Set only by setPassword after verification, and applied to each source that getDocument
     * builds. Null means no password for that side.
     */
    private char[] firstPassword;

    private char[] secondPassword;

    /**
     * Search index over the page text of this comparison. It is cleared on model INIT and CLEARED
     * events and queried by searchText.
     */
    private TextSearchHandler textSearchHandler;

    /**
     * @param guid the id of the comparison
     */
    public GuiComparePersistence( GUID guid )
    {
        this.guid = guid;
        this.textSearchHandler = new TextSearchHandler( this );
    }

    /**
     * Returns the single result model, creating it on the first call with double-checked locking
     * on this instance. Creation builds the model data and the model, then a render session with a
     * new render cache whose store map becomes the image cache of an updater, then the listener
     * that maps model changes to compare state and observer events. Later calls return the same
     * instance.
     */
    private ResultModel getOrCreateResultModel()
    {
        if( modelReference != null )
        {
            return modelReference.get();
        }
        synchronized( this )
        {
            // double check
            if( modelReference != null )
            {
                return modelReference.get();
            }
            modelData = new ResultModelData();
            ResultModel model = new ResultModel( modelData );
            modelReference = new AtomicReference<>( model );
            // The session has to exist before the updater below, because its store map is handed
            // to the updater as the image cache.
            session = PdfcSession.createSession( new PdfcRenderCache() );
            ResultModelUpdater modelUpdate = new ResultModelUpdater( model );
            modelUpdate.setImageCache( session.getStoreMap() );

            model.addChangeListener( new ResultModel.ResultModelChangeListener()
            {
                @Override
                public void modelChanged( ResultModel.ChangeInfo change )
                {
                    switch( change.getType() )
                    {
                        // A new run starts at START with progress 0. The old search index is
                        // dropped because it indexed the text of the previous result.
                        case INIT:
                            compareState.setState( State.START );
                            compareState.setProgress( 0f );
                            textSearchHandler.clear();
                            break;
                        // Progress and incremental updates both count as COMPARING and take their
                        // progress value from the change.
                        case PROGRESS_UPDATE:
                        case INCREMENTAL:
                            compareState.setState( State.COMPARING );
                            compareState.setProgress( change.getProgress() );
                            break;
                        // A cleared model goes back to IDLE, and observers get COMPARISON_RESET
                        // with TRUE.
                        case CLEARED:
                            compareState.setState( State.IDLE );
                            compareState.setProgress( 0f );
                            notifyObservers( PersistenceObserver.EventType.COMPARISON_RESET, Boolean.TRUE );
                            textSearchHandler.clear();
                            break;
                        // Completion sets progress to 100 no matter what the last progress update
                        // reported.
                        case COMPLETED:
                            compareState.setState( State.FINISHED );
                            compareState.setProgress( 100f );
                            break;
                        // Turns changed modifications into index pairs: i is the group's position
                        // in getDifferences(true) and j is the modification's position inside that
                        // group. Example: if the third modification of the second group changed,
                        // the update is (1, 2, visible). When the change carries no map, observers
                        // still get the event, but with an empty list.
                        case VISIBILITY_CHANGE:
                            Map<DiffGroup, Set<Modification>> visibilityChanges = change.getVisibilityChanges();
                            List<PersistenceObserver.VisiblityUpdate> updates = new ArrayList<>();
                            if( visibilityChanges != null )
                            {
                                List<DiffGroup> differences = change.getSource().getDifferences( true );
                                for( int i = 0; i < differences.size(); i++ )
                                {
                                    DiffGroup diffGroup = differences.get( i );
                                    Set<Modification> modifications = visibilityChanges.get( diffGroup );
                                    if( modifications != null )
                                    {
                                        List<Modification> list = diffGroup.getModifications();
                                        for( int j = 0; j < list.size(); j++ )
                                        {
                                            Modification mod = list.get( j );
                                            // Only modifications named in the change produce an
                                            // update. Unchanged ones in the same group are
                                            // skipped, but they still count toward j.
                                            if( modifications.contains( mod ) )
                                            {
                                                updates.add( new PersistenceObserver.VisiblityUpdate( i, j, mod.isVisible() ) );
                                            }
                                        }
                                    }
                                }
                            }
                            notifyObservers( PersistenceObserver.EventType.VISIBILITY_CHANGED, updates );
                            break;
                        case FILTER_CHANGE:
                            notifyObservers( PersistenceObserver.EventType.SETTINGS_CHANGED, change.getChangedSettings() );
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public boolean errorOcurred( ExceptionData error, boolean interrupt, BasePresenter.ERROR_SOURCE source )
                {
                    // Errors reported by the model are only recorded in the compare state.
                    // Observers learn of errors through ERROR chunks in ChunkDispatcher.
                    compareState.setError( error );
                    return false;
                }
            } );
            return model;
        }
    }

    @Override
    public GUID getGUID()
    {
        return guid;
    }

    @Override
    public void saveDocument( String filePrefix, long fileSize, InputStream stream, boolean first, boolean generatePreviewImage ) throws IOException, QuotaExceededException
    {
        // Streams cannot be kept here. Documents must be supplied as file URLs through
        // setDocument.
        throw new UnsupportedOperationException( "The GUI has no backing store to cache documents. Use a file reference instead!" );
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "SwingGui - local user input file." )
    @Override
    public void setDocument( URL url, boolean first, boolean generatePreviewImage ) throws IOException, QuotaExceededException
    {
        // Protocols other than file are rejected with an IOException before any field changes.
        if( !"file".equals( url.getProtocol() ) )
        {
            throw new IOException( "The GUI can only access local files" );
        }
        URI uri;
        try
        {
            uri = url.toURI();
        }
        catch( URISyntaxException e )
        {
            // A malformed URI is wrapped so that callers only ever see an IOException.
            throw new IOException( e );
        }
        if( first )
        {
            firstFile = new File( uri );
        }
        else
        {
            secondFile = new File( uri );
        }
        // Changing either document clears every result filter attached to the model, and creates
        // the model if it does not exist yet.
        ResultModelUpdater modelUpdater = new ResultModelUpdater( getOrCreateResultModel() );
        modelUpdater.getResultFilters().forEach( filter -> filter.clear() );
    }

    /**
     * Drops only the file reference. The stored password for that side and the result model are
     * left as they are.
     */
    @Override
    public void clearDocument( boolean firstDocument ) throws IOException
    {
        if( firstDocument )
        {
            firstFile = null;
        }
        else
        {
            secondFile = null;
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "SwingGui - local user input file." )
    @Override
    public PdfSource getDocument( boolean first ) throws IOException
    {
        // Builds a new FilePdfSource on every call, so changes made to a returned source do not
        // reach later calls. Returns null when no file is set for that side.
        File file = first ? firstFile : secondFile;
        if( file != null )
        {
            FilePdfSource source = new FilePdfSource( file );
            char[] password = first ? firstPassword : secondPassword;
            if( password != null )
            {
                // The stored char array is converted to a String because the source's setPassword
                // takes a String.
                source.setPassword( new String( password ) );
            }
            return source;
        }
        return null;
    }

    @Override
    public ResultModel getResult() throws IOException
    {
        return getOrCreateResultModel();
    }

    @Override
    public InputStream getPreviewImage( boolean first, PREVIEW_SIZE previewSize ) throws IOException
    {
        throw new UnsupportedOperationException( "The GUI persistence does not render preview images. Use the ImageCache to retrieve page images instead!" );
    }

    @Override
    public boolean hasPreviewImage( boolean first )
    {
        return false;
    }

    @Override
    public List<UserSession> getViewers()
    {
        throw new UnsupportedOperationException( "The GUI persistence does not viewers since there is only one!" );
    }

    @Override
    public void notifyUserAccess( UserSession viewingUserID, UserState viewingUserClientState ) throws IOException
    {
        throw new UnsupportedOperationException( "The GUI persistence does not viewers since there is only one!" );
    }

    @Override
    public GUID getOwnerID()
    {
        // The owner is always the current GUI user, whatever the comparison holds.
        return GUIUtils.getUser().getID();
    }

    @Override
    public void unpublish() throws IOException
    {
        throw new UnsupportedOperationException( "Publishing is not supported by the desktop application" );
    }

    @Override
    public Properties getMetaData()
    {
        // Returns the live Properties instance, so changes the caller makes go straight into this
        // persistence's metadata.
        return metaData;
    }

    @Override
    public void setMetaProperty( String key, String value ) throws IOException
    {
        metaData.setProperty( key, value );
    }

    @Override
    public void setProfile( DefaultProfile profile ) throws IOException
    {
        this.profile = profile;
    }

    @Override
    public void setProfile( GUID profileGUID ) throws IOException
    {
        // Looks the GUID up among the current GUI user's profiles. If nothing is found, the
        // current profile stays in place.
        ProfilePersistenceManager profileManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        ProfilePersistence profilePersistence = profileManager.getUserProfile( GUIUtils.getUserID(), profileGUID.toString() );
        if( profilePersistence != null )
        {
            profile = profilePersistence.getProfile();
        }
    }

    @Override
    public DefaultProfile getProfile() throws IOException
    {
        return profile;
    }

    @Override
    public Settings getSettings()
    {
        // Settings are stored in the result model, so reading or writing them creates the model if
        // needed.
        return getOrCreateResultModel().getSettings();
    }

    @Override
    public void setSettings( Settings settings )
    {
        getOrCreateResultModel().setSetting( settings );
    }

    @Override
    public long getTotalSize()
    {
        // Nothing is stored by this persistence, so the reported size is always 0.
        return 0;
    }

    @Override
    public CompareState getCompareState()
    {
        return compareState;
    }

    @Override
    public BufferedImage getPageImage( int index, boolean firstDocument, double scale )
    {
        ResultPage page = getOrCreateResultModel().getPage( index, firstDocument );
        // Returns null when the model has no page at that index for that side.
        return page != null ? page.getPageImage( scale ) : null;
    }

    @Override
    public PageGraphicsData getPageGraphicsData( int index, boolean firstDocument, boolean indexIsOriginal, double resolution, boolean enableAnnotation,
                                                 boolean drawHighlights )
    {
        throw new UnsupportedOperationException( "Jpeg/PNG export of single pages is not supported by the desktop application" );
    }

    @Override
    public CompletableFuture<Void> comparePersistence( CompareRunner runner ) throws IOException, IllegalStateException, QuotaExceededException
    {
        // While a comparison is still running, the existing future is returned and nothing new
        // starts. Otherwise the runner argument is replaced by a fresh instance from the
        // CompareRunnerFactory. That instance is configured with the model's settings, this
        // profile and a ChunkDispatcher, so all of its output reaches the model and the observers.
        if( compareFuture == null || compareFuture.isDone() )
        {
            runner = ServerPluginManager.getInstance().getSingleInstance( CompareRunnerFactory.class ).createInstance();
            runner.setSettings( getOrCreateResultModel().getSettings() );
            runner.setProfile( profile );
            runner.overrideDataGeneratorListener( new ChunkDispatcher( getOrCreateResultModel() ) );
            // The compare call runs with this session bound to the current thread. The flag
            // records whether the thread was already bound to it, so the finally block only
            // unbinds a binding that was made here.
            boolean isThreadRegistered = SessionLocator.exists() && SessionLocator.getCurrent() == session;
            try
            {
                session.setThreadLocal();
                // A side without a file gives null from getDocument, and that null is passed to
                // the runner unchanged.
                compareFuture = runner.compare( getDocument( true ), getDocument( false ) );
            }
            finally
            {
                if( !isThreadRegistered )
                {
                    session.resetThreadLocal();
                }
            }
        }
        return compareFuture;
    }

    /**
     * Internal class which receives the event from a compare runner and the forwards it to the
     * {@link ResultModelUpdater} and {@link PersistenceObserver}
     */
    private class ChunkDispatcher implements DataGeneratorListener
    {
        /**
         * Bound to the same model as the dispatcher. Every chunk goes through it before observers
         * are notified.
         */
        private ResultModelUpdater updater;

        private ResultModel model;

        public ChunkDispatcher( ResultModel resultModel )
        {
            this.model = resultModel;
            updater = new ResultModelUpdater( resultModel );
        }

        @Override
        public void addData( Chunk chunk )
        {
            if( chunk.getType() == Chunk.ChunkType.progress )
            {
                ProgressState state = (ProgressState)chunk;
                compareState.setFromProgressState( state );
                // A START progress with value 0 marks a new run. The previous error is dropped and
                // the model is cleared before the updater sees this chunk, so new data goes into
                // an empty model.
                if( state.getId() == State.START && state.getValue() == 0 )
                {
                    compareState.resetError();
                    model.clear();
                }
            }
            else if( chunk.getType() == Chunk.ChunkType.error )
            {
                ErrorData errorData = (ErrorData)chunk;
                // Only interrupting errors change the compare state. Other errors are forwarded
                // without affecting it.
                if( errorData.isInterrupt() )
                {
                    compareState.setFromErrorData( errorData );
                }
            }

            if( updater != null )
            {
                updater.addData( chunk );
            }
            // Each chunk type maps to exactly one observer event. An unknown type throws
            // IllegalStateException, but only after the updater has already received the chunk.
            switch( chunk.getType() )
            {
                case error:
                    notifyObservers( PersistenceObserver.EventType.ERROR, (ErrorData)chunk );
                    break;
                case highlight:
                    notifyObservers( PersistenceObserver.EventType.HIGHLIGHT, (HighlightData)chunk );
                    break;
                case info:
                    notifyObservers( PersistenceObserver.EventType.COMPARISON_INFO, (InfoData)chunk );
                    break;
                case pageAnalyzed:
                    notifyObservers( PersistenceObserver.EventType.PAGE_ANALYZED, (PageReadDone)chunk );
                    break;
                case pageFiltered:
                    notifyObservers( PersistenceObserver.EventType.PAGE_FILTERED, (PageFilterDone)chunk );
                    break;
                case pageParsed:
                    notifyObservers( PersistenceObserver.EventType.PAGE_PARSED, (PageDataImpl)chunk );
                    break;
                case partialDiffs:
                    notifyObservers( PersistenceObserver.EventType.PARTIAL_DIFFS, (PartialDiffs)chunk );
                    break;
                case progress:
                    notifyObservers( PersistenceObserver.EventType.PROGRESS, (ProgressState)chunk );
                    break;
                case textInfoUpdate:
                    notifyObservers( PersistenceObserver.EventType.TEXTINFO_UPDATE, (PageDataImpl)chunk );
                    break;
                default:
                    throw new IllegalStateException( "Unknown chunk type: " + chunk.getType() );
            }

            // fire an additional progress event
            if( chunk.getType() == Chunk.ChunkType.error && ((ErrorData)chunk).isInterrupt() )
            {
                // Built from the compare state that setFromErrorData just updated, so observers
                // that listen only for PROGRESS also see the state an interrupting error left
                // behind.
                notifyObservers( PersistenceObserver.EventType.PROGRESS,
                        new ProgressState( compareState.getState(), compareState.getProgress() ) );
            }
        }

    }

    /**
     * Notify all registered {@link PersistenceObserver} observers
     *
     * @param <T> the type of the event
     * @param type the type of the event
     * @param data the data of the event
     */
    <T> void notifyObservers( PersistenceObserver.EventType<T> type, T data )
    {
        //check quick
        if( observers.size() == 0 )
        {
            // No snapshot is made when nobody is registered.
            return;
        }

        List<PersistenceObserver> copy;
        synchronized( observers )
        {
            // Observers are called on this snapshot outside the lock, so a callback may add or
            // remove observers without a ConcurrentModificationException.
            copy = new ArrayList<>( observers );
        }
        List<PersistenceObserver> remove = null;
        for( PersistenceObserver observer : copy )
        {
            try
            {
                if( observer.isValid() )
                {
                    observer.changed( type, data, false );
                }
                else
                {
                    // Invalid observers are not called. They are collected and removed after the
                    // loop.
                    if( remove == null )
                    {
                        remove = new ArrayList<>();
                    }
                    remove.add( observer );
                }
            }
            catch( Throwable t )
            {
                // An observer that throws is removed only if it has become invalid. A valid one
                // stays registered, and the throwable is logged.
                if( !observer.isValid() )
                {
                    // remove observer that becomes invalid
                    if( remove == null )
                    {
                        remove = new ArrayList<>();
                    }
                    remove.add( observer );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.error( t );
                }
            }
        }
        if( remove != null )
        {
            // All collected observers are removed in one pass under the lock after everyone has
            // been notified.
            synchronized( observers )
            {
                for( PersistenceObserver persistenceObserver : remove )
                {
                    observers.remove( persistenceObserver );
                }
            }
        }
    }

    @Override
    public void cancel( Consumer<GUID> consumer, boolean wait )
    {
        if( compareFuture != null )
        {
            // Requests cancellation with mayInterruptIfRunning false. Before the first comparison
            // there is no future, and nothing happens.
            compareFuture.cancel( false );
        }
    }

    @Override
    public void executeImmediatelyPresenters( Settings settings, BasePresenter... presenters ) throws IOException
    {
        // With null settings each presenter runs on the live model. Otherwise every presenter gets
        // a new model over a copy of the data with those settings applied, so the live model keeps
        // its own settings. The first failure stops the remaining presenters, and anything other
        // than an IOException is wrapped in one.
        for( BasePresenter presenter : presenters )
        {
            try
            {
                ResultModel model = getOrCreateResultModel();
                if( settings != null )
                {
                    ResultModelData modelData = new ResultModelUpdater( model ).getModelData();
                    if( modelData instanceof CollapsePagesModelData )
                    {
                        // Collapsed page data is unwrapped, so the copy is taken from the original
                        // data and not from the collapsed view.
                        modelData = ((CollapsePagesModelData)modelData).getOriginalData();
                    }
                    model = new ResultModel( modelData.createCopy() );
                    model.setSetting( settings );
                }
                presenter.executeImmediately( model );
            }
            catch( Exception e )
            {
                if( e instanceof IOException )
                {
                    throw (IOException)e;
                }
                throw new IOException( e );
            }
        }
    }

    @Override
    public void execute( Consumer<ResultModel> consumer, boolean inPool )
    {
        try
        {
            ResultModel resultModel = getResult();
            if( inPool )
            {
                // In the pool, the consumer runs on a sub-thread tied to this session. Its
                // exceptions are logged there and never reach the caller.
                ThreadPool.DEFAULT.startSubThread( () -> {
                    try
                    {
                        consumer.accept( resultModel );
                    }
                    catch( Exception e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                    }
                }, session );
            }
            else
            {
                // Remembers the session already bound to the calling thread. Unless that was this
                // session, the thread gets it back afterwards. Example: a thread bound to session
                // A is bound to this session while the consumer runs and to A again afterwards. A
                // thread that had no session is left unbound.
                RunnableSession runnable = SessionLocator.exists() ? SessionLocator.getCurrent() : null;
                try
                {
                    session.setThreadLocal();
                    consumer.accept( resultModel );
                }
                finally
                {
                    if( runnable != session )
                    {
                        session.resetThreadLocal();
                        if( runnable != null )
                        {
                            runnable.setThreadLocal();
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            // An IOException from getResult is rethrown unchecked because the method declares no
            // checked exceptions.
            throw new IllegalStateException( e );
        }
    }

    @Override
    public boolean hasPassword( boolean first )
    {
        return first ? firstPassword != null : secondPassword != null;
    }

    @Override
    public boolean setPassword( boolean first, char[] password ) throws IOException
    {
        // The password is stored only if verifyPassword accepts it. The caller's array is kept as
        // it is, not copied.
        boolean isPassed = verifyPassword( first, password );
        if( isPassed )
        {
            if( first )
            {
                firstPassword = password;
            }
            else
            {
                secondPassword = password;
            }
        }
        return isPassed;
    }

    /**
     * Verify the given password against the document
     *
     * @param first true for the first document, false for the second
     * @param password the password to verify
     * @return true if the password matched
     */
    private boolean verifyPassword( boolean first, char[] password )
    {
        try
        {
            // With no file set for that side there is nothing to check, so any password is
            // accepted.
            PdfSource source = getDocument( first );
            if( source == null )
            {
                return true;
            }

            // Get the existing password
            String oldPassword = source.getPassword();

            // Set to the new password
            source.setPassword( String.valueOf( password ) );
            // Reading the document and its first page is the actual check. A PasswordException
            // from this is what rejects the password.
            try( Document document = DocumentReader.getInstance().readDocument( source ) )
            {
                EnumerationProgress pages = document.getPages( null, 0 );
                // read the first page, if any
                if( pages.hasMoreElements() )
                {
                    pages.nextElement();
                }
            }
            finally
            {
                // Reset the old password
                source.setPassword( oldPassword );
            }
        }
        catch( DocumentFactory.PasswordException e )
        {
            // we have an password exception, the password must be wrong
            return false;
        }
        catch( Throwable t )
        {
            // other errors are logged, the password is accepted
            PDFCCore.LOGGER_CORE.error( t );
        }
        return true;
    }

    @Override
    public void addObserver( PersistenceObserver toAdd )
    {
        synchronized( observers )
        {
            // Null and observers already registered, compared with equals, are ignored.
            if( toAdd != null && !observers.contains( toAdd ) )
            {
                observers.add( toAdd );
            }
        }
    }

    @Override
    public void removeObserver( PersistenceObserver toRemove )
    {
        if( toRemove != null )
        {
            synchronized( observers )
            {
                observers.remove( toRemove );
            }
        }
    }

    @SuppressWarnings( "javadoc" )
    public List<PersistenceObserver> getObservers()
    {
        synchronized( observers )
        {
            // Returns a snapshot, so callers can iterate it while observers are being added or
            // removed.
            return new ArrayList<>( observers );
        }
    }

    @Override
    public ResultFilter getResultFilter( String resultFilterName )
    {
        ResultModel resultModel = getOrCreateResultModel();
        ResultModelUpdater updater = new ResultModelUpdater( resultModel );
        // An existing filter with that extension name is returned as is. Otherwise one is created
        // through the ResultFilterFactory registered under that name and attached to the model, so
        // repeated calls give the same instance.
        Optional<ResultFilter> resultFilter = updater.getResultFilters().stream().filter( f -> f.getExtensionName().equals( resultFilterName ) ).findFirst();
        if( resultFilter.isPresent() )
        {
            return resultFilter.get();
        }
        ResultFilterFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultFilterFactory.class, resultFilterName, false );
        ResultFilter resultFilterInstance = factory.createInstance();
        updater.addResultFilter( resultFilterInstance );
        return resultFilterInstance;
    }

    @Override
    public void removeResultFilter( String resultFilterName )
    {
        ResultModel resultModel = getOrCreateResultModel();
        ResultModelUpdater updater = new ResultModelUpdater( resultModel );
        // Nothing happens when no attached filter has that name.
        Optional<ResultFilter> resultFilter = updater.getResultFilters().stream().filter( f -> f.getExtensionName().equals( resultFilterName ) ).findFirst();
        if( resultFilter.isPresent() )
        {
            updater.removeResultFilter( resultFilter.get() );
        }
    }

    @Override
    public Object getTagValue( PersistenceFactory.TAG generationTimestamp )
    {
        // not implemented for GUI info
        return null;
    }

    @Override
    public PUBLICATION_MODE getPublicationMode()
    {
        return PUBLICATION_MODE.none;
    }

    @Override
    public Set<UserOrGroup> getAllowedUsersOrGroups()
    {
        return new HashSet<UserOrGroup>();
    }

    @Override
    public void publish( PUBLICATION_MODE mode, Set<UserOrGroup> allowedUsersAndGroups ) throws IOException
    {
        throw new UnsupportedOperationException( "Publishing is not supported by the desktop application" );
    }

    @Override
    public void searchText( String searchText, CompletableFuture<List<SearchResultChunk>> handler )
    {
        // The handler is always completed and never left pending by a thrown exception. Failures
        // in search or getResult complete it exceptionally, and no hits complete it with an empty
        // list.
        List<List<TextSearchHandler.TextID>> results;
        try
        {
            results = textSearchHandler.search( searchText );
        }
        catch( Throwable t )
        {
            handler.completeExceptionally( t );
            return;
        }
        List<SearchResultChunk> resChunks = new ArrayList<>();
        if( results.isEmpty() )
        {
            handler.complete( resChunks );
            return;
        }
        ResultModel model;
        try
        {
            model = getResult();
        }
        catch( IOException e )
        {
            handler.completeExceptionally( e );
            return;
        }

        int currentIndex = -1;
        boolean currentFirst = true;
        List<TextInfo> currentPageText = null;
        for( List<TextSearchHandler.TextID> result : results )
        {
            // Each hit is a list of word ids in order. The chunk records the start word's page,
            // side and word index, the number of words, and the character count of the last word.
            TextSearchHandler.TextID startId = result.get( 0 );
            TextSearchHandler.TextID lastId = result.get( result.size() - 1 );
            if( lastId.getPageIndex() != currentIndex || lastId.isFirst() != currentFirst )
            {
                currentPageText = TextSelectionUtil.getTextInfos( model.getPage( lastId.getPageIndex(), lastId.isFirst() ) );
            }
            // The last word's character count is the length of its char width array. Example: a
            // hit on words 4 to 6 of page 2 whose last word has 5 characters becomes the chunk (2,
            // side, 4, 3, 5).
            TextInfo lastTextInfo = currentPageText.get( lastId.getWordIndex() );
            resChunks.add( new SearchResultChunkImpl( startId.getPageIndex(), startId.isFirst(), startId.getWordIndex(), result.size(), lastTextInfo.getCharWidth().length ) );
        }
        handler.complete( resChunks );
    }

    @Override
    public void setLocalRenderingBlocked( boolean first, boolean block )
    {
        // nothing we render directly
    }

    @Override
    public boolean canExecute()
    {
        // Always true; this persistence imposes no condition on execution.
        return true;
    }

}
