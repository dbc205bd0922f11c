/*
 * Runs one comparison of two PDF sources on three threads. One PageReader per file loads pages,
 * stores them in the render cache, collects word text selections and feeds them to a shared
 * CompareWorker, which drives the PageComparer that subclasses supply through createComparer.
 * compare() opens both files, reports start, info and progress to the receiver, waits for the
 * readers and the worker in turn, then sends two finish progress steps. Failures reach the
 * receiver as ErrorData tagged with the stage that was running. Opened files are closed in a
 * finally block, and cancel() makes later checkCancelled calls throw CancellationException.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.filter.ElementTypeFilter;
import com.inet.pdfc.generator.filter.HighlightFilter;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.FontPool;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageTextData;
import com.inet.pdfc.generator.message.ProgressData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.normalizers.chart.ChartNormalizer;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.font.otf.OTFPool;

import inet.elements.DrawableElement;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Compares two PDF files.
 */
public abstract class PdfComparator {

    /**
     * Set by cancel() and read by checkCancelled in both readers and in compare().
     */
    private boolean cancelled = false;

    private final IConfiguration config;

    /**
     * Reads one file page by page on its own pool thread; both readers share one CompareWorker and
     * one ProgressTracker.
     */
    private class PageReader implements Callable<Void> {
        private DataGeneratorListener listener;
        private RenderCache cache;
        private ProgressTracker progress;
        private PDFFile file;
        private int pageCount;
        private String fileName;
        private CompareWorker compareWorker;
        private boolean firstFile;

        private PageReader( RenderCache cache, DataGeneratorListener listener, ProgressTracker progress, PDFFile file, int pageCount, String fileName,
                CompareWorker compareWorker, boolean firstFile ) throws Exception {
            this.cache = cache;
            this.listener = listener;
            this.progress = progress;
            this.file = file;
            this.pageCount = pageCount;
            this.fileName = fileName;
            this.compareWorker = compareWorker;
            this.firstFile = firstFile;
        }

        @Override
        public Void call() throws Exception {
            // The thread name uses the source name, or #1/#2 when there is none.
            Thread.currentThread().setName( "PDF Reader " + ( fileName != null ? fileName : firstFile ? "#1" : "#2" ) );
            int i = 0;
            try {
                for(; i < pageCount; i++ ) {
                    checkCancelled();
                    // Blocks while the comparer still has pending pages, which keeps this reader
                    // from running far ahead; throws InterruptedException once the worker has
                    // failed.
                    compareWorker.awaitReader( i );

                    PDFPage firstPage = file.getPage( i, false, null, null, null, false );

                    // A null page is skipped without progress. A page carrying a read error ends
                    // this reader by rethrowing it, and compare() then sees it through this
                    // reader's future.
                    if( firstPage != null ) {
                        if( firstPage.getRecentError() != null ) {
                            throw firstPage.getRecentError();
                        }

                        checkCancelled();

                        // The page is cached before it reaches the comparer, then its text data
                        // goes to the listener and progress counts it.
                        cache.putPage( firstFile, i, firstPage );

                        PageTextData pageTextData = new PageTextData( i );
                        pageTextData.setPosition( firstFile, firstPage.getWidth(), firstPage.getHeight() );
                        addTextSelections( firstPage, pageTextData );

                        compareWorker.addPage( firstPage, firstFile );

                        checkCancelled();

                        listener.addData( pageTextData );
                        progress.markFileRead( firstFile );
                        checkCancelled();
                    }
                }
            } catch( CancellationException e ) {
                // nothing to do here
            } catch( InterruptedException e ) {
                // Interruption, for example from awaitReader after a compare error or from
                // shutdownNow, only ends the loop; the worker's own failure surfaces through its
                // future.
                LOG.debug( e.getMessage() );
            } finally {
                // Runs in finally, so the worker's loop can end even when this reader stops early.
                compareWorker.finish( firstFile );
            }
            return null;
        }

        private void addTextSelections( PDFPage page, PageTextData pageTextData ) {
            // A fresh configuration limited to TEXT compare types is used for these filters; it
            // takes only the text align ratio from the comparison config.
            IConfiguration configuration = new DefaultConfiguration();
            configuration.putObject( PDFCProperty.CONTINUOUS_COMPARE, Boolean.TRUE );
            configuration.putObject( PDFCProperty.CONTINUOUS_COMPARE_TYPES, CompareType.TEXT );
            configuration.putObject( PDFCProperty.TEXT_ALIGN_RATIO, config.getObject( PDFCProperty.TEXT_ALIGN_RATIO ) );

            // filter fuer highlight
            HighlightFilter highlightFilter = new HighlightFilter( configuration, cache );

            // filter fuer nur worte
            ElementTypeFilter elementTypeFilter = new ElementTypeFilter( configuration );

            List<DrawableElement> lelement = page.getAttachedList().getListOfVisibleElements();
            // The highlight filter runs first, then the type filter. Each resulting PdfWord
            // becomes a selection in this file's list on pageTextData; other elements are only
            // logged.
            List<DrawableElement> highlightedList = highlightFilter.filter( pageTextData.getPageIndex(), lelement, firstFile, null );
            List<DrawableElement> wordList = elementTypeFilter.filter( pageTextData.getPageIndex(), highlightedList, firstFile, null );

            List<PdfTextSelection> textselection = pageTextData.getTextSelections( firstFile );
            for( DrawableElement pdfgeneratorElement : wordList ) {
                if( pdfgeneratorElement instanceof PdfWord ) {
                    PdfTextSelection pdfTextSelection = new PdfTextSelection( (PdfWord)pdfgeneratorElement, firstFile, pageTextData.getPageIndex() );
                    textselection.add( pdfTextSelection );
                } else {
                    LOG.debug( pdfgeneratorElement + " IST KEIN TEXTWORD SONDERN " + pdfgeneratorElement.getClass().getName() );
                }
            }
        }
    }

    /**
     * @param config the configuration
     */
    protected PdfComparator( IConfiguration config ) {
        this.config = config;
        // create the font pool for the outline fonts from the PC:
        if( config.getBool( PDFCProperty.SCAN_OTF_DIRECTORIES ) ) {
            String[] paths = config.getString( PDFCProperty.OTF_DIRECTORIES ).split( ";" );
            // if paths are not explicitly configured, try to use some paths that
            // are likely to be a location where fonts are installed, especially on OS X
            boolean defined = false;
            // Example: " ; " splits into blank entries, so no directory counts as defined. Then,
            // on a system whose os.name contains "os x", the system and user Library/Fonts folders
            // are used; elsewhere OTFPool is not initialised.
            for( String dir : paths ) {
                if( !dir.trim().isEmpty() ) {
                    defined = true;
                    break;
                }
            }
            if( !defined ) {
                if( System.getProperty( "os.name" ).toLowerCase().contains( "os x" ) ) {
                    paths = new String[] { "/Library/Fonts", System.getProperty( "user.home" ) + "/Library/Fonts" };
                    defined = true;
                }
            }
            if( defined ) {
                OTFPool.init( paths );
            }
        }
    }

    protected IConfiguration getConfig() {
        return config;
    }

    protected abstract PageComparer<PDFPage> createComparer( DataGeneratorListener listener, ProgressTracker progress, RenderCache imageCache );

    private static final Logger LOG = Logger.getLogger( "PdfComparator" );

    /**
     * Compares two pdf files and sends the differences to the receiver.
     * 
     * @param firstFileSource The first pdf file
     * @param secondFileSource The second pdf file
     * @param receiver a {@link DataGeneratorListener} instance; may not be null
     * @throws Exception if something goes wrong
     */
    public void compare( PdfSource firstFileSource, PdfSource secondFileSource, DataGeneratorListener receiver ) throws Exception {
        PDFFile firstFile = null;
        PDFFile secondFile = null;
        // Records the running stage so ErrorData can tell where a failure came from. It moves from
        // PREPARE to COMPARE, then to each awaited future in turn.
        BasePresenter.ERROR_SOURCE errorSource = BasePresenter.ERROR_SOURCE.PREPARE;
        try {
            if( firstFileSource == null ) {
                throw new IllegalArgumentException( "PdfComparator requires a PDF source as first argument" );
            }
            if( secondFileSource == null ) {
                throw new IllegalArgumentException( "PdfComparator requires a PDF source as second argument" );
            }
            if( receiver == null ) {
                throw new IllegalArgumentException( "PdfComparator requires a result listener as third argument" );
            }

            // Checked before any file is opened; a LicenseException is reported to the receiver
            // and rethrown.
            DiffGroupImpl.checkLicense( true, ChartNormalizer.notInBackgroundTask() );

            RenderCache imageCache = createImageCache();
            receiver.setPageContentAccess( imageCache );
            receiver.addData( new ProgressData( ProgressData.State.STATE_START ) );
            InfoData infoData = new InfoData( firstFileSource, secondFileSource, config );
            receiver.addData( infoData );

            LOG.info( Messages.getMsg( "Status.Scanning", firstFileSource.getName() ) );
            firstFile = firstFileSource.getContent();
            firstFile.setFontGenerationListener( FontPool.getInstance() );
            LOG.info( Messages.getMsg( "Status.Scanning", secondFileSource.getName() ) );
            try {
                secondFile = secondFileSource.getContent();
            } catch( IOException ioex ) {
                firstFile.close();
                throw ioex;
            }
            secondFile.setFontGenerationListener( FontPool.getInstance() );

            LOG.info( Messages.getMsg( "Status.SettingFirstFile", firstFileSource.getName() ) );
            LOG.info( Messages.getMsg( "Status.SettingSecondFile", secondFileSource.getName() ) );

            errorSource = BasePresenter.ERROR_SOURCE.COMPARE;
            checkCancelled();
            int pageCount1 = firstFile.getNumPages();
            int pageCount2 = secondFile.getNumPages();

            // The progress total is twice the combined page count, and readers add one per page
            // read. Example: 3 + 5 pages give a total of 16.
            ProgressTracker progress = new ProgressTracker( pageCount1, pageCount2, receiver );
            InfoData newInfoData = new InfoData( firstFileSource, secondFileSource, pageCount1, pageCount2, config );
            receiver.addData( newInfoData );

            PageComparer<PDFPage> comparer = createComparer( receiver, progress, imageCache );

            CompareWorker worker = new CompareWorker( config, comparer, receiver, imageCache );
            // The counts pass through the worker to the comparer that createComparer supplied.
            worker.setPageCounts( pageCount1, pageCount2 );

            long startTime = System.currentTimeMillis();
            LOG.info( Messages.getMsg( "Status.Start" ) );

            // Three threads let both readers and the worker run at once; shutdown only stops new
            // submissions.
            ExecutorService e = Executors.newFixedThreadPool( 3 );
            Future<Void> f1 = e.submit( new PageReader( imageCache, receiver, progress, firstFile, pageCount1, firstFileSource.getName(), worker, true ) );
            Future<Void> f2 = e.submit( new PageReader( imageCache, receiver, progress, secondFile, pageCount2, secondFileSource.getName(), worker, false ) );
            Future<Void> f3 = e.submit( worker );
            e.shutdown();

            // Futures are awaited in order, and errorSource is set before each get, so a failure
            // is tagged with the first stage found failing. Example: if the first reader succeeds
            // but the worker fails, f3.get() throws while errorSource is COMPARE.
            try {
                errorSource = BasePresenter.ERROR_SOURCE.FIRST_PDF;
                f1.get();
                errorSource = BasePresenter.ERROR_SOURCE.SECOND_PDF;
                f2.get();
                errorSource = BasePresenter.ERROR_SOURCE.COMPARE;
                f3.get();
            } finally {
                // When a get throws, shutdownNow interrupts any task still running, and
                // awaitTermination waits for all three to end before the files are closed.
                e.shutdownNow();
                e.awaitTermination( Long.MAX_VALUE, TimeUnit.MILLISECONDS );
            }
            // After the threads end, a cancel becomes a CancellationException here, which is
            // caught below and ends compare() without ErrorData or a thrown exception.
            checkCancelled();

            long finishTime = System.currentTimeMillis();
            long timeNeeded = ( finishTime - startTime );

            LOG.info( Messages.getMsg( "Status.finished", Long.toString( timeNeeded ) ) );

            // Two finish steps, 1 of 2 and 2 of 2, each after a 50 ms pause.
            for( int i = 1; i <= 2; i++ ) {
                Thread.sleep( 50 );
                ProgressData progressData = new ProgressData( ProgressData.State.STATE_FINISH, i, 2.f );
                receiver.addData( progressData );
            }
        } catch( DiffGroupImpl.LicenseException le ) {
            receiver.addData( new ErrorData( le, errorSource, true ) );
            throw le;
        } catch( CancellationException e ) {
            // nothing to do here
        } catch( InterruptedException e ) {
            // nothing to do here
        } catch( Exception e ) {
            // An ExecutionException from a future is replaced by its cause when that is an
            // Exception, so the receiver and the caller see the reader's or worker's own failure.
            if( e instanceof ExecutionException && e.getCause() instanceof Exception ) {
                e = (Exception)e.getCause();
            }
            LOG.error( e );
            receiver.addData( new ErrorData( e, errorSource, true ) );
            throw e;
        } catch( Error e ) {
            // Errors are logged, reported and rethrown the same way as exceptions.
            LOG.error( e );
            receiver.addData( new ErrorData( e, errorSource, true ) );
            throw e;
        } finally {
            try {
                // An IllegalStateException from close is ignored, so closing the second file is
                // still attempted.
                if( firstFile != null ) {
                    firstFile.close();
                }
            } catch( IllegalStateException e ) {
            }
            try {
                if( secondFile != null ) {
                    secondFile.close();
                }
            } catch( IllegalStateException e ) {
            }
        }
    }

    /**
     * Subclasses can override this to supply another cache; it is given to the receiver and to
     * both readers.
     */
    protected RenderCache createImageCache() {
        return RenderCache.createInstance();
    }

    /**
     * Called by both readers and by compare(); it throws once cancel() has set the flag.
     */
    void checkCancelled() throws CancellationException {
        if( cancelled ) {
            throw new CancellationException();
        }
    }

    public void cancel() {
        cancelled = true;
    }

}
