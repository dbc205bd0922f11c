package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.SourceMetaAccessor;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.continuous.ContinuousDiff;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE;
import com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.thread.ThreadPool;
import com.inet.thread.ThreadPool.Work;
import com.inet.thread.ThreadUtils;
import com.inet.thread.job.StoppableCallable.CallableState;
import com.inet.thread.job.TerminatedByPausing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

/**
 * The abstract comparator provides common comparing execution as well as the possibility to pause and continue the
 * compare thread. Derivatives of this class should contain the special logic to create the desired compare and result.
 *
 * @see ComparisonGenerator
 */
@InternalApi
public abstract class AbstractComparator
{

    static final Logger LOGGER = PDFCCore.LOGGER_COMPARE;

    private final IProfile profile;

    private PDFParserTask firstParser;

    private PDFParserTask secondParser;

    private ComparisonGenerator comparer;

    private ComparatorProperties comparerProperties = new ComparatorProperties();

    private Document firstDocument;

    private Document secondDocument;

    /**
     * Updated before each stage so that, after a failure, it names the document or phase that
     * failed. Its ordinal goes into ErrorData.
     */
    private ERROR_SOURCE errorSource = ERROR_SOURCE.PREPARE;

    private PdfcSession session;

    private long startTime;

    private Work<Void> firstParserWork;

    private Work<Void> secondParserWork;

    private DataGeneratorListener listener;

    private ProgressTracker progressReporter;

    private PdfcRenderCache renderCache;

    private PageDataGenerator diffComparer;

    /**
     * Set only by the finally block of execute; stopThreads waits on lock until it is true.
     */
    private boolean finished = false;

    private Object lock = new Object();

    /**
     * Filter key that enables reading text without char mapping.
     */
    public static final String NO_CMAP_FILTER_KEY = "NOCMAP";

    /**
     * Constructor with profile information.
     *
     * @param profile the associated profile. Must not be null.
     */
    protected AbstractComparator( IProfile profile )
    {
        super();
        this.profile = profile;
    }

    /**
     * Gets a profile for this comparison. Must not be null.
     *
     * @return profile for this comparison
     */
    protected IProfile getProfile()
    {
        return profile;
    }

    /**
     * Set the comparator properties that should be used then comparing the two pdf documents. If this method is not
     * called, the default configuration is used.
     *
     * @param comparatorProperties the configuration to use for this result.
     */
    public void setProperties( ComparatorProperties comparatorProperties )
    {
        // A null argument resets to the defaults, so comparerProperties is never null.
        this.comparerProperties = comparatorProperties != null ? comparatorProperties : new ComparatorProperties();
    }


    /**
     * This method creates a comparison result producer. The result is only relevant for the current comparison.
     *
     * @param listener the listener to communicate with. Not null.
     * @param tracker the progress tracker reporting to. Not null
     * @param storeMap the render cache of the session. Not null.
     * @return the configured created PageDataGenerator. Not null.
     */

    protected abstract PageDataGenerator createComparer( DataGeneratorListener listener, GeneratorProgressListener tracker,
                                                         PdfcRenderCache storeMap );

    /**
     * Re-associate all attributes of the PageDataGenerator with the current listener. This method is used during
     * restarting the comparison.
     *
     * @param comparer the page data generator reassociate. The requested object must be created by #createComparer. Not
     *            null.
     * @param listener the listener to communicate with. Not null.
     * @param tracker the progress tracker reporting to. Not null
     * @param storeMap the render cache of the session. Not null.
     * @throws ClassNotFoundException if the state cannot be restored
     * @throws IOException if the state cannot be restored
     */
    protected abstract void  reInitComparer( ProfileDataGenerator<Page> comparer,
                                            DataGeneratorListener listener, GeneratorProgressListener tracker,
                                            PdfcRenderCache storeMap ) throws ClassNotFoundException, IOException;

    /**
     * Compare the two pdf document together. This method blocked until the parsing and comparing is done.
     *
     * @throws Exception The runtime exception that has occurred during the processing, might also be a
     *             TerminatedByPausing
     */
    private void execute() throws Exception
    {
        // Marks paths that already closed the documents, so the finally block does not close them
        // a second time.
        boolean wasClosed = false;
        try
        {
            ThreadUtils.checkInterruption();
            try
            {
                comparer.runComparison();
            }
            finally
            {
                // The parser works are joined even if the comparison threw. errorSource is
                // switched before each get, so an exception from get is attributed to that
                // document.
                errorSource = ERROR_SOURCE.FIRST_PDF;
                firstParserWork.get();
                errorSource = ERROR_SOURCE.SECOND_PDF;
                secondParserWork.get();
            }
            LOGGER.info( Msg.getMsg( "Status.finished", Long.toString( System.currentTimeMillis() - startTime ) ) );
            closeDocuments();
            wasClosed = true;
            listener.addData( new ProgressState( State.FINISHED ) );
        }
        catch( InvalidLicenseException ex )
        {
            // License failures are reported to the listener as ErrorData and then rethrown.
            listener.addData( new ErrorData( ExceptionDataFactory.createExceptionData( ex ), errorSource.ordinal(), true ) );
            throw ex;
        }
        catch( CancellationException | InterruptedException e )
        {
            // Cancellation is not treated as an error. The documents are closed, CANCELED is sent,
            // and nothing is rethrown.
            LOGGER.info( Msg.getMsg( "Status.canceled" ) );
            closeDocuments();
            wasClosed = true;
            listener.addData( new ProgressState( State.CANCELED ) );
        }
        catch( TerminatedByPausing pausing )
        {
            // Pausing propagates to the caller. The finally block still closes the documents and
            // releases waiters.
            LOGGER.debug( pausing );
            throw pausing;
        }
        catch( Exception | Error ex )
        {
            // Any other failure announces CANCELING and stops both parser tasks before rethrowing.
            progressReporter.setState( State.CANCELING );
            progressReporter.addData( new ProgressState( State.CANCELING ) );
            CallableState parserState1 = firstParser.stop();
            PDFCCore.LOGGER_COMPARE.debug( "Parser1 thread ended, state is " + parserState1 );
            CallableState parserState2 = secondParser.stop();
            PDFCCore.LOGGER_COMPARE.debug( "Parser2 thread ended, state is  " + parserState2 );
            throw ex;
        }
        finally
        {
            if( !wasClosed )
            {
                closeDocuments();
            }
            // finished is set under the same lock stopThreads waits on, so its wait cannot miss
            // the notification.
            synchronized( lock )
            {
                finished = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Each document is closed on its own, so a failure to close the first still lets the second be
     * closed. It may be called repeatedly: an already closed document's IllegalStateException is
     * ignored.
     */
    private void closeDocuments()
    {
        try
        {
            if( firstDocument != null )
            {
                firstDocument.close();
            }
        }
        catch( IllegalStateException ex )
        {
            // if the document is already closed, then this exception will be thrown
        }
        try
        {
            if( secondDocument != null )
            {
                secondDocument.close();
            }
        }
        catch( IllegalStateException ex )
        {
            // if the document is already closed, then this exception will be thrown
        }
    }

    /**
     * Gets the error source. This may be useful if the compare has ended with an error.
     *
     * @return returns the error source.
     */
    public ERROR_SOURCE getErrorSource()
    {
        return errorSource;
    }

    /**
     * Reads both documents, runs the pre-analyzers if required and creates the parser tasks.<br>
     * This method must be called before calling runCompare().
     *
     *
     * @param firstSource the source of the first document. Not null
     * @param secondSource the source of the second document. Not null
     * @param listener the listener for sending this data.
     * @throws IOException If the first or second file cannot be read
     * @throws InvalidLicenseException If the license check fails.
     * @throws PdfcException If a document cannot be read or the pre-analysis fails.
     */
    private void startComparison( final PdfSource firstSource, final PdfSource secondSource, DataGeneratorListener listener )
        throws IOException, InvalidLicenseException, PdfcException
    {
        session = PdfcSession.getSession();
        Properties prop = new Properties();
        prop.put( "First file name", firstSource.getName() );
        prop.put( "Second file name", secondSource.getName() );
        session.setSessionProperties( prop );
        // check the license before any work is done
        PDFParserTask.checkLicense( true, !PageDataGenerator.isGuiMode() && !PageDataGenerator.isWebServerMode(), false,
                                    PageDataGenerator.isGuiMode() );

        renderCache = session.getStoreMap();
        listener.addData( new ProgressState( State.START, 0.0F ) );
        InfoData info = new InfoData( firstSource, secondSource, profile );
        listener.addData( info );
        // The path is preferred over the name for log messages and parser names. The name is used
        // when no path is set.
        String firstName = firstSource.getPath() != null ? firstSource.getPath() : firstSource.getName();
        String secondName = secondSource.getPath() != null ? secondSource.getPath() : secondSource.getName();
        LOGGER.info( Msg.getMsg( "Status.Scanning", firstName ) );
        // A read failure of the first document is then attributed to FIRST_PDF.
        errorSource = ERROR_SOURCE.FIRST_PDF;
        boolean hasNoCMap = profile.getString( PDFCProperty.FILTERS ).contains( NO_CMAP_FILTER_KEY );
        // Start from all features. The structure is dropped when ORIGINALORDER is among the
        // filters and USE_PDF_STRUCTURE is on. textNoCharMapping is kept only when the filters
        // contain NOCMAP.
        DocumentFactory.FEATURE[] readFeatures = FEATURE.values();
        if( profile.getString( PDFCProperty.FILTERS ).contains( "ORIGINALORDER" ) && profile.getBool( "USE_PDF_STRUCTURE" ) )
        {
            // the structure is not read if the original order is used
            readFeatures = Arrays.asList( FEATURE.values() ).stream().filter( f -> f != FEATURE.structure )
                                 .collect( Collectors.toList() ).toArray( new FEATURE[0] );
        }
        if( !hasNoCMap )
        {
            readFeatures = Arrays.asList( readFeatures ).stream().filter( f -> f != FEATURE.textNoCharMapping )
                                 .collect( Collectors.toList() ).toArray( new FEATURE[0] );
        }
        firstDocument = DocumentReader.getInstance().readDocumentReduced( firstSource, readFeatures );
        firstDocument.setProfile( profile );
        LOGGER.info( Msg.getMsg( "Status.Scanning", secondName ) );
        try
        {
            errorSource = ERROR_SOURCE.SECOND_PDF;
            secondDocument = DocumentReader.getInstance().readDocumentReduced( secondSource, readFeatures );
            secondDocument.setProfile( profile );
        }
        catch( PdfcException e1 )
        {
            // close the document
            firstDocument.close();
            // The first document was closed above. Other exception types are handled by the
            // closeDocuments call in prepare.
            throw e1;
        }

        errorSource = ERROR_SOURCE.PREPARE;
        // The tracker must exist before createComparer, which reports to it.
        progressReporter = new ProgressTracker( listener );
        diffComparer = createComparer( listener, progressReporter, renderCache );
        diffComparer.configure( comparerProperties );

        // Pre-analysis runs only if some analyzer provides a feature the comparer uses.
        List<DocumentPreAnalyze> findPreAnalyzers = findPreAnalyzers( profile, diffComparer.getPreAnalyzeFeatures() );
        if( !findPreAnalyzers.isEmpty() )
        {
            // During pre-analysis the session works on a fresh render cache. The finally block
            // clears it and restores the original one, even on failure.
            PdfcRenderCache finalRenderMapCache = session.getStoreMap();
            session.replaceStoreMap( new PdfcRenderCache() );
            // Sets both halves, so the reported value is 1.0. After analysis 1.5 + 1.5 gives 3.0,
            // the value COMPARING starts with.
            setProgress( 0.5f );
            try
            {
                // The first document is analyzed on a session sub thread and the second on this
                // thread. Each gets its own analyzer list, because analyzeDocument removes
                // finished analyzers from the list it receives.
                Work<Void> firstWork = ThreadPool.DEFAULT.startSubThread( new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        analyzeDocument( firstSource, true, findPreAnalyzers( profile, diffComparer.getPreAnalyzeFeatures() ) );
                        return null;
                    }
                }, session );
                analyzeDocument( secondSource, false, findPreAnalyzers( profile, diffComparer.getPreAnalyzeFeatures() ) );
                firstWork.get();
                setProgress( 1.5f );
            }
            catch( Exception e )
            {
                // Every failure of either analysis leaves this method as a PdfcException.
                throw PdfcException.create( e );
            }
            finally
            {
                // clear the render cache and use the final render cache for later operations
                session.getStoreMap().clear();
                session.replaceStoreMap( finalRenderMapCache );
            }
        }

        errorSource = ERROR_SOURCE.COMPARE;
        listener.addData( new ProgressState( State.COMPARING, 3.0f ) );

        comparer = new ComparisonGenerator( info, diffComparer, listener, progressReporter );

        startTime = System.currentTimeMillis();
        LOGGER.info( Msg.getMsg( "Status.Start" ) );

        // The parser tasks are only created here; runCompare starts them. Each gets the page limit
        // of its source.
        firstParser = new PDFParserTask( firstDocument, firstName, renderCache, progressReporter, comparer, true,
                                         comparerProperties, getPageLimit( firstSource ), profile );
        secondParser = new PDFParserTask( secondDocument, secondName, renderCache, progressReporter, comparer, false,
                                          comparerProperties, getPageLimit( secondSource ), profile );
    }

    /**
     * Reads a temporary copy of the document with the union of the features the analyzers need.
     * Each page is fed to every analyzer until pages run out or all analyzers are finished.
     */
    private void analyzeDocument( final PdfSource firstSource, boolean first, List<DocumentPreAnalyze> findPreAnalyzers )
        throws PdfcException
    {
        LOGGER.info( Msg.getMsg( "Status.Setting" + ( first ? "First" : "Second" ) + "File", firstSource.getName() ) );
        List<DocumentPreAnalyze> finishedAnalyzer = new ArrayList<>();
        if( !findPreAnalyzers.isEmpty() )
        {
            // a null feature set means that all features are read
            Set<FEATURE> readFeatures = new HashSet<>();
            for( DocumentPreAnalyze analyze : findPreAnalyzers )
            {
                Set<FEATURE> requiredFeatures = analyze.getRequiredFeatures();
                // Once any analyzer needs all features, the set stays null, and null makes the
                // reader read everything.
                if( requiredFeatures == null || readFeatures == null )
                {
                    readFeatures = null;
                    continue;
                }
                readFeatures.addAll( requiredFeatures );
            }
            FEATURE[] readFeatures2 = readFeatures != null ? readFeatures.toArray( new FEATURE[0] ) : null;
            try( Document tempDoc = DocumentReader.getInstance().readDocumentReduced( firstSource, readFeatures2 ) )
            {
                // read a page and analyze it with all analyzer for these page
                EnumerationProgress<Page> elements =
                    MultiEnumerationProgress.forPageRanges( tempDoc, FilterUtils.getPageRange( profile, first ) );
                // the loop can be aborted, if there are no more analyzer that can get some informations
                while( elements.hasMoreElements() && !findPreAnalyzers.isEmpty() )
                {
                    Page page = elements.nextElement();
                    for( DocumentPreAnalyze analyze : findPreAnalyzers )
                    {
                        // The last argument tells the analyzer whether more pages follow.
                        analyze.analyze( page, first, elements.hasMoreElements() );
                        if( analyze.isFinished() )
                        {
                            // some pre step is done and feature not needed
                            finishedAnalyzer.add( analyze );
                        }
                    }
                    // Finished analyzers are removed after the inner loop. Removing them while
                    // iterating findPreAnalyzers would throw a ConcurrentModificationException.
                    if( !finishedAnalyzer.isEmpty() )
                    {
                        findPreAnalyzers.removeAll( finishedAnalyzer );
                        finishedAnalyzer.clear();
                    }
                    // Each document contributes up to 1.5, so both together reach 3.0.
                    updateProgress( first, (float)( elements.getProgress() * 1.5 ) );
                }
            }
        }
        // The language comes from a session property and is null if that property is not set.
        firstSource
            .setLanguage( session.getSessionProperties().getProperty( "document." + ( first ? "first" : "second" ) + ".language" ) );
        LOGGER.debug( Msg.getMsg( "Status.SettingFirstFile.language", firstSource.getLanguage() ) );
        updateProgress( first, 1.5f );
    }

    /**
     * Creates fresh analyzer instances from every factory on each call. It keeps those not already
     * finished that provide at least one feature in featureToCompare, and adds each one only once
     * because of the break.
     */
    private List<DocumentPreAnalyze> findPreAnalyzers( IProfile profile, List<FeatureKey> featureToCompare )
    {
        List<DocumentPreAnalyze> analyzerList = PluginManager.get( DocumentPreAnalyzeFactory.class ).stream()
                                                             .map( factory -> factory.createAnalyzer( profile ) )
                                                             .filter( analyzer -> !analyzer.isFinished() ).collect( Collectors.toList() );
        List<DocumentPreAnalyze> filteredAnalyze = new ArrayList<>();
        // check if there is a analyzer that provide a PreAnalyze feature for comparing element
        for( DocumentPreAnalyze analyze : analyzerList )
        {
            for( FeatureKey feature : analyze.getProvidedPreAnalyzeFeatures() )
            {
                if( featureToCompare.contains( feature ) )
                {
                    filteredAnalyze.add( analyze );
                    break;
                }
            }
        }

        return filteredAnalyze;
    }

    /**
     * Pre-analysis progress per document; the value reported is their sum.
     */
    private float firstProgress = 0, secondProgress = 0;

    /**
     * Synchronized because both documents' analyses update progress concurrently.
     */
    private synchronized void updateProgress( boolean first, float progress )
    {
        if( first )
        {
            firstProgress = progress;
        }
        else
        {
            secondProgress = progress;
        }
        listener.addData( new ProgressState( State.START, firstProgress + secondProgress ) );
    }

    private synchronized void setProgress( float progress )
    {
        firstProgress = progress;
        secondProgress = progress;
        listener.addData( new ProgressState( State.START, firstProgress + secondProgress ) );
    }

    /**
     * The LIMIT meta property caps the pages read. Missing or non-numeric values mean no limit,
     * e.g. "10" gives 10 and "abc" gives Integer.MAX_VALUE.
     */
    private int getPageLimit( final PdfSource source )
    {
        String property = SourceMetaAccessor.getMetaProperties( source ).get( "LIMIT" );

        if( property == null )
        {
            return Integer.MAX_VALUE;
        }
        try
        {
            return Integer.parseInt( property );
        }
        catch( NumberFormatException e )
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Prepares the compare of two pdf sources that sends its data to a listener. This method must be called before
     * runCompare().
     *
     * @param firstInputStream the source of the first document to compare. Not null.
     * @param secondInputStream the source of the second document to compare. Not null.
     * @param listener the listener that receives the data. Not null.
     * @throws Exception if the preparation fails
     */
    public void prepare( PdfSource firstInputStream, PdfSource secondInputStream, DataGeneratorListener listener )
        throws Exception
    {
        // Each rejected argument first sets errorSource to the side it belongs to.
        if( firstInputStream == null )
        {
            errorSource = ERROR_SOURCE.FIRST_PDF;
            throw new IllegalArgumentException( "AbstractComparator requires a PDF source as first argument" );
        }
        if( secondInputStream == null )
        {
            errorSource = ERROR_SOURCE.SECOND_PDF;
            throw new IllegalArgumentException( "AbstractComparator requires a PDF source as second argument" );
        }
        if( listener == null )
        {
            errorSource = ERROR_SOURCE.PREPARE;
            throw new IllegalArgumentException( "AbstractComparator requires a result listener as third argument" );
        }
        this.listener = listener;

        // Without highlight data, the listener is wrapped in a ForwardingListener that passes
        // every chunk through unchanged.
        if( !comparerProperties.isCreateHighlightData() )
        {
            this.listener = new ForwardingListener( listener );
        }

        try
        {
            startComparison( firstInputStream, secondInputStream, this.listener );
        }
        catch( InvalidLicenseException e )
        {
            closeDocuments();
            // as in the comparison itself, license failures reach the listener as ErrorData
            listener.addData( new ErrorData( ExceptionDataFactory.createExceptionData( e ), errorSource.ordinal(), true ) );
            throw e;
        }
        catch( Exception | Error e )
        {
            closeDocuments();
            throw e;
        }
    }

    /**
     * Simple make diffs between two lists of DrawableElements.
     *
     * @param leftElements all text elements on the left page side in top ordering.
     * @param rightElements all text elements on the right page side in top ordering.
     * @param profile the profile of the comparison.
     * @param manualPostCompare if set, the ports call second comparator that tries to find similar or identical text
     *            pieces.
     * @return the list of diff groups.
     */
    public static List<CompareDiffGroup> simpleDiff( final List<DrawableElement> leftElements,
                                                     final List<DrawableElement> rightElements, final IProfile profile,
                                                     final boolean manualPostCompare )
    {
        return ContinuousDiff.simpleDiff( leftElements, rightElements, profile, manualPostCompare );
    }

    /**
     * Passes every chunk unchanged to the wrapped listener.
     */
    public static class ForwardingListener implements DataGeneratorListener
    {

        private DataGeneratorListener delegate;

        public ForwardingListener( DataGeneratorListener delegate )
        {
            this.delegate = delegate;
        }

        /**
         * the simple message as forward to the correct listener.
         *
         */
        @Override
        public void addData( Chunk data )
        {
            delegate.addData( data );
        }

    }

    /**
     * Requires a completed prepare or restore. It stops both parsers, signals the comparer, then
     * blocks until execute has finished. It does not wait if runCompare never started the parser
     * works.
     */
    public void stopThreads( State onstate ) throws InterruptedException
    {
        progressReporter.setState( onstate );
        progressReporter.addData( new ProgressState( onstate ) );
        CallableState parserState1 = firstParser.stop();
        PDFCCore.LOGGER_COMPARE.debug( "Parser1 thread ended, state is " + parserState1 );
        CallableState parserState2 = secondParser.stop();
        PDFCCore.LOGGER_COMPARE.debug( "Parser2 thread ended, state is  " + parserState2 );
        comparer.sendStopSignal();
        PDFCCore.LOGGER_COMPARE.debug( "Comparer thread terminated" );
        synchronized( lock )
        {
            if( !finished && firstParserWork != null )
            {
                lock.wait();
            }
        }
    }

    /**
     * The write order must match the read order in restore: tracker, error source, start time,
     * page data generator, comparison generator, first parser, second parser.
     */
    public void writeOnPause( ObjectOutputStream ois ) throws IOException
    {
        ois.writeObject( progressReporter );
        renderCache.swapAll();
        ois.writeObject( errorSource );
        ois.writeLong( startTime );
        ois.writeObject( diffComparer );
        ois.writeObject( comparer );
        ois.writeObject( firstParser );
        ois.writeObject( secondParser );
    }

    /**
     * Requires prepare or restore first. Both parsers run as session sub threads while this thread
     * blocks in execute.
     */
    public void runCompare() throws Exception
    {
        firstParserWork = ThreadPool.DEFAULT.startSubThread( firstParser, session );
        secondParserWork = ThreadPool.DEFAULT.startSubThread( secondParser, session );
        execute();
    }

    /**
     * Reads the state in the order written by writeOnPause. The documents are read again in full
     * and reconnected to the restored parsers and comparer.
     */
    public void restore( ObjectInputStream ois, PdfSource firstSource, PdfSource secondSource, DataGeneratorListener dgl )
        throws Exception
    {
        try
        {
            listener = dgl;

            if( !comparerProperties.isCreateHighlightData() )
            {
                listener = new ForwardingListener( listener );
            }

            session = PdfcSession.getSession();
            progressReporter = (ProgressTracker)ois.readObject();
            progressReporter.init( listener );
            renderCache = session.getStoreMap();
            errorSource = (ERROR_SOURCE)ois.readObject();
            startTime = ois.readLong();
            diffComparer = (PageDataGenerator)ois.readObject();
            // reInitComparer receives the listener as passed in, not the ForwardingListener
            // wrapper.
            reInitComparer( diffComparer, dgl, progressReporter, renderCache );
            firstDocument = DocumentReader.getInstance().readDocument( firstSource );
            secondDocument = DocumentReader.getInstance().readDocument( secondSource );
            comparer = (ComparisonGenerator)ois.readObject();
            comparer.reconnect( new InfoData( firstSource, secondSource, profile ), diffComparer, listener, progressReporter );
            firstParser = (PDFParserTask)ois.readObject();
            firstParser.reconnect( firstDocument, renderCache, progressReporter, comparer, comparerProperties );
            firstParser.stopJobDone();
            secondParser = (PDFParserTask)ois.readObject();
            secondParser.reconnect( secondDocument, renderCache, progressReporter, comparer, comparerProperties );
            secondParser.stopJobDone();
        }
        catch( Exception | Error e )
        {
            // Any failure reports ERROR and closes the documents read so far before rethrowing.
            listener.addData( new ProgressState( State.ERROR ) );
            closeDocuments();
            throw e;
        }
    }

    public void cleanUp()
    {
        closeDocuments();
    }
}
