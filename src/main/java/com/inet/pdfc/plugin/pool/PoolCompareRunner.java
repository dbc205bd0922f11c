/*
 * Runs PDF comparisons asynchronously on a shared executor, with one result model per pair of
 * documents. Callers first set settings, profile, presenters, comparer properties and an optional
 * listener. compare then captures the caller's render cache and returns a future, while
 * batchCompare pairs the files of two folders by name and waits for each pair in turn. On the pool
 * thread, runOnce opens its own session, wires the presenters to a fresh model and runs the
 * comparator for the profile's compare mode. cancel may come from any thread.
 */
package com.inet.pdfc.plugin.pool;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.PresenterManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Runs each comparison on a thread of the pool of {@link PoolCompareRunnerFactory}, with the comparator of the compare
 * mode of the profile.
 */
class PoolCompareRunner implements CompareRunner
{
    /**
     * Defaults let a runner work before any setter is called. Each setter replaces the whole
     * object, and the presenters list is kept by reference, not copied.
     */
    private Settings settings = new DefaultSetting();

    private IProfile profile = new DefaultProfile();

    private List<BasePresenter> presenters = new ArrayList<>();

    private ComparatorProperties properties = new ComparatorProperties();

    private DataGeneratorListener overrideListener;

    /**
     * Set only while a comparator runs, so that cancel, called from another thread, can reach it
     * and stop it.
     */
    private volatile AbstractComparator running;

    /**
     * Reset at the start of every compare call, so a cancel made before a comparison starts is
     * forgotten.
     */
    private volatile boolean cancelled;

    @Override
    public void setSettings( Settings settings )
    {
        this.settings = settings;
    }

    @Override
    public void setProfile( IProfile profile )
    {
        this.profile = profile;
    }

    @Override
    public void setPresenters( List<BasePresenter> presenters )
    {
        this.presenters = presenters;
    }

    @Override
    public void setComparerProperty( ComparatorProperty property, String value )
    {
        properties.setComparerProperty( property, value );
    }

    @Override
    public void overrideDataGeneratorListener( DataGeneratorListener listener )
    {
        this.overrideListener = listener;
    }

    @Override
    public CompletableFuture<ResultModel> compare( PdfSource first, PdfSource second )
    {
        return compare( first, second, presenters, true );
    }

    /**
     * Starts a comparison on a thread of the pool.
     * @param finishPresenters true to tell the presenters when the comparison is done that nothing follows
     */
    private CompletableFuture<ResultModel> compare( PdfSource first, PdfSource second, List<BasePresenter> presenters, boolean finishPresenters )
    {
        cancelled = false;
        // the comparison works over the store of the caller's session, e.g. of the stored comparison that starts it
        PdfcRenderCache store = PdfcSession.hasSession() ? PdfcSession.getSession().getStoreMap() : null;
        // A RuntimeException is rethrown as it is and a checked exception is wrapped in
        // CompletionException. Errors such as OutOfMemoryError pass these catch blocks untouched,
        // and in every case the future completes exceptionally.
        return CompletableFuture.supplyAsync( () -> {
            try
            {
                return run( first, second, presenters, store );
            }
            catch( RuntimeException e )
            {
                throw e;
            }
            catch( Exception e )
            {
                throw new CompletionException( e );
            }
            finally
            {
                // Runs after success and failure alike. batchCompare passes false and finishes its
                // own presenters once, after all pairs.
                if( finishPresenters )
                {
                    presenters.forEach( PresenterManager::finish );
                }
            }
        }, PoolCompareRunnerFactory.POOL );
    }

    /**
     * Runs a comparison on this thread. On low memory it is tried once more if the property says so.
     */
    private ResultModel run( PdfSource first, PdfSource second, List<BasePresenter> presenters, PdfcRenderCache store ) throws Exception
    {
        try
        {
            return runOnce( first, second, presenters, store );
        }
        catch( OutOfMemoryError e )
        {
            // Boolean.parseBoolean gives false for null, so without the property there is no
            // retry. A second OutOfMemoryError is not caught and ends the comparison.
            if( !Boolean.parseBoolean( properties.getProperty( ComparatorProperty.retryOnLowMemory ) ) || cancelled )
            {
                throw e;
            }
            PDFCCore.LOGGER_COMPARE.warn( Msg.getMsg( "Status.RetryOnLowMemory", first.getName() ) );
            return runOnce( first, second, presenters, store );
        }
    }

    /**
     * Runs a comparison on this thread in a session of its own, with the results in a new model.
     * @param store the store of the caller's session, null for a new one
     */
    private ResultModel runOnce( PdfSource first, PdfSource second, List<BasePresenter> presenters, PdfcRenderCache store ) throws Exception
    {
        // A new model for each attempt, so a retry after low memory starts from empty results.
        ResultModel model = new ResultModel();
        model.setSetting( settings );
        // Each attempt gets its own session. It reuses the caller's store if one was captured and
        // otherwise a fresh cache.
        PdfcSession session = PdfcSession.createSession( store != null ? store : new PdfcRenderCache() );
        // The session is bound to this pool thread and unbound in the outer finally, so the thread
        // carries no session into its next task.
        session.setThreadLocal();
        try
        {
            ResultModelUpdater updater = new ResultModelUpdater( model );
            updater.setImageCache( session.getStoreMap() );
            for( BasePresenter presenter : presenters )
            {
                presenter.setModel( model );
            }
            String mode = profile.getString( PDFCProperty.CONTINUOUS_COMPARE );
            ComparatorFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ComparatorFactory.class, mode, false );
            AbstractComparator comparator = factory.createComparator( profile );
            comparator.setProperties( properties );
            running = comparator;
            // An override listener takes the place of the updater, so the data of this run goes to
            // the override and not to the updater that fills the model.
            DataGeneratorListener listener = overrideListener != null ? overrideListener : updater;
            try
            {
                comparator.prepare( first, second, listener );
                // A cancel during prepare ends the run here: the comparator cleans up, and the
                // model is returned with whatever it holds and with no error reported.
                if( cancelled )
                {
                    comparator.cleanUp();
                    return model;
                }
                comparator.runCompare();
            }
            catch( Exception e )
            {
                // the presenters and the listeners of the model learn of the error; the license error is sent by the comparator
                if( !( e instanceof InvalidLicenseException ) )
                {
                    listener.addData( new ErrorData( ExceptionDataFactory.createExceptionData( e ), comparator.getErrorSource().ordinal(), true ) );
                }
                listener.addData( new ProgressState( State.ERROR ) );
                // Rethrown so the future fails. OutOfMemoryError is not an Exception, so it skips
                // this report on its way to the retry in run.
                throw e;
            }
            finally
            {
                running = null;
            }
            return model;
        }
        finally
        {
            for( BasePresenter presenter : presenters )
            {
                presenter.detachFromModel();
            }
            session.resetThreadLocal();
        }
    }

    @Override
    public void batchCompare( DirectoryPdfSource left, DirectoryPdfSource right )
    {
        // Pairs are compared one after another on the pool while this thread waits for each. Left
        // files are matched by name on the right, and files without a match are logged and
        // skipped.
        try
        {
            for( PdfSource first : left.getPdfSources() )
            {
                // A cancel stops the loop before the next pair. The pair already running is
                // stopped by cancel itself.
                if( cancelled )
                {
                    break;
                }
                PdfSource second = right.getPdfSource( first.getName() );
                if( second == null )
                {
                    PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.NoCorrespondingFileFound", first.getName(), right.getName() ) );
                    continue;
                }
                List<BasePresenter> spawned = new ArrayList<>();
                for( BasePresenter presenter : presenters )
                {
                    // Each pair gets freshly spawned copies of the presenters, so every comparison
                    // writes to presenters of its own.
                    spawned.add( presenter.spawn( true ) );
                }
                try
                {
                    compare( first, second, spawned, false ).join();
                }
                catch( CompletionException e )
                {
                    // the error was reported to the presenters; the other pairs are still compared
                    PDFCCore.LOGGER_CORE.error( e.getCause() );
                }
            }
            for( PdfSource second : right.getPdfSources() )
            {
                if( left.getPdfSource( second.getName() ) == null )
                {
                    PDFCCore.LOGGER_CORE.error( Msg.getMsg( "Error.NoCorrespondingFileFound", second.getName(), left.getName() ) );
                }
            }
        }
        finally
        {
            // The main presenters are finished once, after all pairs, even when the loop ends
            // through cancel or an error.
            presenters.forEach( PresenterManager::finish );
        }
    }

    @Override
    public void cancel()
    {
        cancelled = true;
        AbstractComparator comparator = running;
        if( comparator != null )
        {
            try
            {
                // Stops the threads of the running comparator with the state CANCELED. If this
                // thread is interrupted while waiting, its interrupt flag is restored for the
                // caller.
                comparator.stopThreads( State.CANCELED );
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
