/*
 * Feeds one side of a comparison page by page on its own thread. call walks the pages in the
 * profile's page range and may put each into the render cache, then announces the page, hands it
 * to the comparer and reports it done. The collaborators are transient and are set again through
 * reconnect after the task is restored. pagesRead is kept, so a resumed call skips the pages
 * already compared. stop, stopJobDone and the volatile flags let another thread pause the loop
 * between pages and learn whether it finished, is running or was stopped. The static checkLicense
 * methods stand apart from the loop.
 */
package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.util.FilterUtils;
import com.inet.thread.job.StoppableCallable.CallableState;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Reads the pages of one document of a comparison and passes them to the {@link ComparisonGenerator}. It also holds
 * the license check that every comparison runs before it starts.
 */
@InternalApi
public class PDFParserTask implements Callable<Void>, Serializable
{
    /**
     * The transient collaborators are null after deserialization until reconnect sets them again,
     * so a restored task must be reconnected before call runs.
     */
    private transient Document document;

    private transient PdfcRenderCache renderCache;

    private transient ProgressTracker progress;

    private transient ComparisonGenerator comparer;

    private transient ComparatorProperties properties;

    /**
     * Used only for the thread name and the page error log; if it is null the thread is named
     * after the side, "#1" or "#2".
     */
    private final String name;

    private final boolean first;

    /**
     * Counts every enumerated page, including the ones skipped after a pause, so it caps the total
     * over all runs and also the announced page total.
     */
    private final int pageLimit;

    private final IProfile profile;

    /** the number of pages that were passed to the comparison, also over a pause */
    private int pagesRead;

    /**
     * Written by stop from another thread and read once per loop pass, so a stop takes effect only
     * after the current page is fully handed over.
     */
    private transient volatile boolean stopped;

    /**
     * True only while call executes, so stop can report RUNNING.
     */
    private transient volatile boolean running;

    /**
     * True when the last call ended without a stop request; stop then reports FINISHED rather than
     * RUNNING or STOPPED.
     */
    private transient volatile boolean done;

    /**
     * Create a task.
     * @param document the document to read
     * @param name the name of the document for the log
     * @param renderCache receives the pages for rendering
     * @param progress receives the progress and the page data
     * @param comparer compares the pages
     * @param first true for the first document
     * @param properties the properties of the comparison
     * @param pageLimit the maximum number of pages to read
     * @param profile the profile of the comparison
     */
    public PDFParserTask( Document document, String name, PdfcRenderCache renderCache, ProgressTracker progress, ComparisonGenerator comparer,
                          boolean first, ComparatorProperties properties, int pageLimit, IProfile profile )
    {
        this.name = name;
        this.first = first;
        this.pageLimit = pageLimit;
        this.profile = profile;
        // Fresh and restored tasks share the same assignment path for the transient collaborators.
        reconnect( document, renderCache, progress, comparer, properties );
    }

    /**
     * Connects a task that was restored after a pause with the newly read document.
     * @param document the document to read
     * @param renderCache receives the pages for rendering
     * @param progress receives the progress and the page data
     * @param comparer compares the pages
     * @param properties the properties of the comparison
     */
    public void reconnect( Document document, PdfcRenderCache renderCache, ProgressTracker progress, ComparisonGenerator comparer,
                           ComparatorProperties properties )
    {
        this.document = document;
        this.renderCache = renderCache;
        this.progress = progress;
        this.comparer = comparer;
        this.properties = properties;
    }

    /**
     * Clears the stop request of a restored task, so that it can run again.
     */
    public void stopJobDone()
    {
        // Both flags must be cleared. A set stopped flag would end the next loop before its first
        // page. A set done flag would make stop report FINISHED for a task that is about to run
        // again.
        stopped = false;
        done = false;
    }

    /**
     * Asks the task to stop after the current page.
     * @return the state of the task
     */
    public CallableState stop()
    {
        // The flag is set before the state is read, and done is checked first, so a task that has
        // completed reports FINISHED even if it is asked to stop.
        stopped = true;
        if( done )
        {
            return CallableState.FINISHED;
        }
        return running ? CallableState.RUNNING : CallableState.STOPPED;
    }

    @Override
    public Void call() throws Exception
    {
        running = true;
        // For example, a task without a name that reads the second document runs on a thread named
        // "PDF Reader #2".
        Thread.currentThread().setName( "PDF Reader " + ( name != null ? name : first ? "#1" : "#2" ) );
        try
        {
            // The announced total is the smaller of the estimate and the limit. For example, an
            // estimate of 120 pages with a limit of 50 gives 50.
            comparer.setTotalPages( first, Math.min( document.getEstimatedPageNum(), pageLimit ) );
            EnumerationProgress<Page> pages = MultiEnumerationProgress.forPageRanges( document, FilterUtils.getPageRange( profile, first ) );
            progress.setProgress( pages, first );
            // Counts every page that the enumeration yields. With pagesRead 3 after a pause,
            // indexes 0 to 2 are skipped and the fourth page is processed.
            int index = 0;
            while( pages.hasMoreElements() && index < pageLimit && !stopped )
            {
                Page page = pages.nextElement();
                // the pages that were compared before a pause are skipped
                if( index++ < pagesRead )
                {
                    continue;
                }
                // A page with a recent error is still cached and compared; the log shows its page
                // number counted from 1.
                if( page.getRecentError() != null )
                {
                    PDFCCore.LOGGER_COMPARE.warn( Msg.getMsg( "Error.ReadingPage", Integer.toString( page.getPageIndex() + 1 ), name ) );
                    PDFCCore.LOGGER_COMPARE.debug( page.getRecentError() );
                }
                // The page is cached and announced before the comparison may change its elements.
                if( properties.isCreateImages() )
                {
                    renderCache.putPage( page, first );
                }
                // The page size is announced before the comparer gets the page, and PageReadDone
                // and pageCompleted follow only after addPage returns.
                progress.addData( new PageDataImpl( page.getPageIndex(), first, page.getWidth(), page.getHeight() ) );
                comparer.addPage( page, first );
                progress.addData( new PageReadDone( page.getPageIndex(), first ) );
                progress.pageCompleted( first );
                // Counted only after the page went through every step. If addPage throws, that
                // page is not counted, and a resumed run starts with it again.
                pagesRead++;
            }
        }
        finally
        {
            running = false;
            // done becomes true whenever no stop was requested, also when an exception leaves the
            // loop, and then setFinished closes this side. A stopped task leaves its side open for
            // the resumed run.
            done = !stopped;
            if( done )
            {
                comparer.setFinished( first );
            }
        }
        return null;
    }

    /**
     * Checks the stored license.
     * @param logErrors true to log why the license is not valid
     * @param api true if the comparison is used through the API
     * @param commandLine true if the comparison runs from the command line
     * @param gui true if the comparison runs in the desktop application
     * @throws InvalidLicenseException if the license is missing or not valid for this use
     */
    public static void checkLicense( boolean logErrors, boolean api, boolean commandLine, boolean gui ) throws InvalidLicenseException
    {
        try
        {
            // The current license model is checked with the same rules as an explicit one.
            checkLicense( PDFCLicenseChecker.getCurrentLicenseModel(), api, commandLine, gui );
        }
        catch( InvalidLicenseException e )
        {
            if( logErrors )
            {
                PDFCCore.LOGGER_CORE.error( e.getMessage() );
            }
            // The same exception is rethrown after the optional log, so callers see the message
            // from the failed check.
            throw e;
        }
    }

    /**
     * Checks a license.
     * @param model the license
     * @param api true if the license must allow the API
     * @param commandLine true if the license must allow the command line
     * @param gui true if the license must allow the desktop application
     * @throws InvalidLicenseException if the license is missing or not valid for this use
     */
    public static void checkLicense( LicenseModel model, boolean api, boolean commandLine, boolean gui ) throws InvalidLicenseException
    {
        // The checks run in a fixed order and the first failure decides the message. A license
        // that is expired and also lacks the API gets the expiry message.
        if( model == null || model.isNoLicense() )
        {
            throw new InvalidLicenseException( Msg.getMsg( Msg.LICENSE_INVALID ) );
        }
        if( model.isBetaExpired() )
        {
            throw new InvalidLicenseException( Msg.getMsg( Msg.LICENSE_BETA_EXPIRED ) );
        }
        if( !model.isValid() )
        {
            throw new InvalidLicenseException( model.getLicenseInfoText() );
        }
        if( model.isExpired() )
        {
            throw new InvalidLicenseException( Msg.getMsg( Msg.LICENSE_EXPIRED ) );
        }
        if( !model.isSufficientMajorVersion() )
        {
            throw new InvalidLicenseException( Msg.getMsg( "License.OldVersion", Integer.toString( model.getLicenseVersion() ) ) );
        }
        // The hardware check applies only when the license carries a hash; without one, any
        // machine passes.
        String hardwareHash = model.getHardwareHash();
        if( hardwareHash != null && !PDFCLicenseChecker.isValidHardwareHash( hardwareHash ) )
        {
            throw new InvalidLicenseException( Msg.getMsg( "License.WrongHardware" ) );
        }
        // The use checks apply only for the flags passed as true; with all three false, none of
        // them run.
        if( api && !model.isAPI() )
        {
            throw new InvalidLicenseException( Msg.getMsg( Msg.LICENSE_NOT_API ) );
        }
        if( commandLine && !model.isCommandLine() )
        {
            throw new InvalidLicenseException( Msg.getMsg( Msg.LICENSE_NOT_COMMANDLINE ) );
        }
        if( gui && !model.isGUI() )
        {
            throw new InvalidLicenseException( Msg.getMsg( Msg.LICENSE_NOT_GUI ) );
        }
    }
}
