/*
 * Runs a task-planner job that compares every matched file pair from two folders and bundles the
 * outcomes into one job result. The constructor reads folders, profile, match mode and export
 * format from the job definition. run() resolves both folders, picks a FileMatcher for the match
 * mode and passes each pair to compareEntries. compareEntries starts one asynchronous comparison
 * per pair; its completion callback updates the shared summary, the difference total and the
 * running-comparison counter under a common lock. stopRequested can cancel every comparison
 * registered so far, and the returned JobResult later deletes untitled persistences.
 */
package com.inet.pdfc.taskplanner.job;

import static com.inet.pdfc.taskplanner.utils.Messages.getMessage;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.StaticLogger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.presenter.JsonSummaryPresenter;
import com.inet.pdfc.taskplanner.result.DiffImageResult;
import com.inet.pdfc.taskplanner.result.ImageResult;
import com.inet.pdfc.taskplanner.result.JobResult;
import com.inet.pdfc.taskplanner.result.JsonResult;
import com.inet.pdfc.taskplanner.result.JsonSummaryResult;
import com.inet.pdfc.taskplanner.result.PersistenceResult;
import com.inet.pdfc.taskplanner.result.ReportResult;
import com.inet.pdfc.taskplanner.result.ReportSummaryResult;
import com.inet.pdfc.taskplanner.result.TextResult;
import com.inet.pdfc.util.BatchSummaryCreator;
import com.inet.pdfc.util.Pair;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.persistence.StorageEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Job which aggregates a comparison for two complete folder structures.
 * Files are matched by the configured match mode.
 *
 */
@SuppressWarnings("serial")
public class BatchComparisonJob extends ComparisonJob {

    /** Logger that collects all logged messages in a buffer. */
    public static class BufferingLogger extends StaticLogger {

        /**
         * Accumulates every logged line so that toString can return the whole log as one text
         * block.
         */
        private StringBuilder buffer = new StringBuilder();

        public BufferingLogger() {
            // Calls the parent's setLogLevel directly, so the level is fixed at DEBUG; the
            // override below ignores later changes, so no message is filtered out of the buffer.
            super("");
            super.setLogLevel(LogLevel.DEBUG.getValue());
        }

        /**
         * A prefix is written only when one is given, and each message ends with a newline, so the
         * buffer holds one line per message.
         */
        protected void log(LogLevel level, String prefix, Object message) {
            if (prefix != null) {
                buffer.append(prefix);
            }
            buffer.append(message).append('\n');
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return buffer.toString();
        }

        /**
         * Uses the same format as log, so error messages land in the same buffer rather than in a
         * server log.
         */
        public void error(String prefix, Object message) {
            if (prefix != null) {
                buffer.append(prefix);
            }
            buffer.append(message).append('\n');
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setLogLevel(int level) {
            // We don't change the LogLevel here
        }

    }

    private String profileName;

    /**
     * Sum of "differences.count" over all finished comparisons; the completion callbacks add to it
     * under the lock, and evaluateCondition compares against it.
     */
    private int differenceCount = 0;

    /**
     * Holds the latest progress value of each comparison, indexed by the order in which
     * comparisons were started; updateProgress averages these values.
     */
    private int[] pageProgress;

    /**
     * Set by stopRequested; checked before and during comparisons so that no new work starts after
     * a stop.
     */
    private boolean stopped;

    /**
     * GUIDs of the persistences created in this run. It also serves as the monitor that orders new
     * registrations against stopRequested.
     */
    private List<GUID> persistenceIds = new ArrayList<>();

    private BatchSummaryCreator summaryCreator = new BatchSummaryCreator(70);

    private JsonSummaryPresenter jsonPresenter;

    private String folder1Path;

    private String folder2Path;

    /**
     * Used when "files.match" is missing or is not an exact MatchMode constant name.
     */
    private FileMatcher.MatchMode matchMode = FileMatcher.MatchMode.pattern;

    private boolean failOnError;

    /**
     * First error recorded when failOnError is set; once it is non-null, run stops waiting and
     * rethrows it.
     */
    private Throwable failure;

    private String displayName;



    /**
     * Constructs a new Job based on the given definition.
     *
     * @param definition The job definition
     */
    public BatchComparisonJob( @Nonnull JobDefinition definition ) {
        super( definition );
        // The folder values may be URLs or plain file paths; run decides which when it starts.
        folder1Path = definition.getProperty( "comparison.folder1" );
        folder2Path = definition.getProperty( "comparison.folder2" );
        displayName = getMessage( "job.batch.displayname" );
        // Boolean.valueOf gives false for a missing or non-"true" value, so errors are logged and
        // skipped unless the option is set.
        failOnError = Boolean.valueOf( definition.getProperty( "batch.failOnError" ) );

        profileName = definition.getProperty( "comparison.profile" );
        String matchingType = definition.getProperty( "files.match" );
        if( matchingType != null ) {
            try {
                // valueOf needs the exact constant name, e.g. "crossCompare"; "CrossCompare"
                // throws and leaves the default in place.
                matchMode = FileMatcher.MatchMode.valueOf( matchingType );
            } catch( Exception e ) {
                TaskPlannerServerPlugin.LOGGER.error( "Unknown file matching type '" + matchingType + "', using default of '" + matchMode + "'" );
            }
        }

        // With JSON export, one presenter collects the result of each comparison in its completion
        // callback and becomes a summary result at the end of run.
        if( ComparisonJobFactory.EXPORT.json.name().equals( definition.getProperty( "comparison.exportformat" ) ) ) {
            jsonPresenter = new JsonSummaryPresenter( null );
        }
    }

    /**
     * Only the "file" and "drive" protocols need a permission check here; other protocols go on
     * without one.
     */
    private void checkUrlAccess( URL url ) {
        if( "file".equals( url.getProtocol() ) ) {
            if( !isFileAccessAllowed() ) {
                throw new AccessDeniedException( Permission.CONFIGURATION );
            }
        } else if( "drive".equals( url.getProtocol() ) ) {
            if( !isDriveAccessAllowed() ) {
                throw new AccessDeniedException( new Permission( "drive" ) );
            }
        }
    }

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here." )
    protected JobResultContainer run() throws TaskExecutionException {
        // Both folders are required; a missing one fails before any URL is parsed or any storage
        // is touched.
        if( folder1Path == null ) {
            throw new IllegalArgumentException( getMessage( "error.notset.folder1" ) );
        } else if( folder2Path == null ) {
            throw new IllegalArgumentException( getMessage( "error.notset.folder2" ) );
        }

        // First tries the value as a URL; a plain path such as "/data/left" has no protocol, so it
        // throws and is turned into a file URL such as "file:/data/left".
        URL url1;
        try {
            //check if it is a valid URL
            url1 = new URL( folder1Path );
        } catch( MalformedURLException e ) {
            try {
                //check if the URL is a valid file URL
                url1 = new File( folder1Path ).toURI().toURL();
            } catch( MalformedURLException e1 ) {
                // Wraps the first parse error so that the message refers to the value as the user
                // entered it.
                throw new TaskExecutionException( e );
            }
        }
        URL url2;
        try {
            //check if it is a valid URL
            url2 = new URL( folder2Path );
        } catch( MalformedURLException e ) {
            try {
                //check if the URL is a valid file URL
                url2 = new File( folder2Path ).toURI().toURL();
            } catch( MalformedURLException e1 ) {
                throw new TaskExecutionException( e );
            }
        }
        // Permissions are checked before resolving, so neither folder is opened without the
        // required access.
        checkUrlAccess( url1 );
        checkUrlAccess( url2 );
        StorageEntry folder1 = StorageEntry.resolve( url1 );
        StorageEntry folder2 = StorageEntry.resolve( url2 );

        // resolve can return null when no storage is found for a URL; this is reported with the
        // path the user gave.
        if( folder1 == null ) {
            throw new IllegalArgumentException( getMessage( "error.cannotread.folder1", folder1Path ) );
        } else if( folder2 == null ) {
            throw new IllegalArgumentException( getMessage( "error.cannotread.folder2", folder2Path ) );
        }

        try {
            FileMatcher matcher;
            // The three sort modes share one matcher class that gets the mode; any other mode,
            // pattern included, uses the pattern matcher. Each matcher is built with recursive set
            // to false.
            switch( matchMode ) {
                case alphabetical:
                case alphanumeric:
                case chronological:
                    matcher = new SortedFileMatcher( matchMode, false );
                    break;
                case crossCompare:
                    matcher = new CrossCompareMatcher( false );
                    break;
                default:
                    matcher = new PatternFileMatcher( false );
                    break;
            }
            // Each pair holds the left file under true and the right file under false; either side
            // may be null when no partner was found.
            List<Pair<StorageEntry>> entryPairs = matcher.setFirstEntry( folder1 ).setSecondEntry( folder2 ).collectPairs();
            // A stop during the potentially long file collection ends the job with an empty result
            // before any persistence is created.
            if( stopped ) {
                return new ResultContainer( new ArrayList<>() );
            }

            final AtomicInteger threadCount = new AtomicInteger();
            final Object lock = new Object();
            // Only pairs with both sides get a progress slot. compareEntries takes its index from
            // count only after skipping one-sided pairs, so indices run from 0 to this length
            // minus 1.
            pageProgress = new int[(int)entryPairs.stream().filter( p -> p.get( true ) != null && p.get( false ) != null ).count()];
            // Clears earlier GUIDs, so cleanup and the results cover only the comparisons of this
            // run.
            persistenceIds.clear();

            ConcurrentHashMap<GUID, UserSession> userSessions = new ConcurrentHashMap<>();
            final GUID userGUID = UserManager.getInstance().getCurrentUserAccountID();
            AtomicInteger count = new AtomicInteger();
            int maxThreads = JobManager.THREAD_POOL_MAX_SIZE.get();
            // the comparisons are always started from the current thread
            maxThreads = 1;
            // The worker branch needs more than one thread and more than 100 pairs. With
            // maxThreads set to 1 above, the loop below compares the pairs one after another on
            // this thread.
            if( maxThreads > 1 && entryPairs.size() > 100 ) {
                ConcurrentLinkedDeque<Pair<StorageEntry>> entries = new ConcurrentLinkedDeque<>( entryPairs );
                BaseRunnableSession session = new BaseRunnableSession();
                for( int i = 0; i < maxThreads; i++ ) {
                    // Each worker takes pairs from the shared deque until it is empty. A worker
                    // pauses in 100 ms steps while more than 16 comparisons are running, and exits
                    // on stop, failure or interrupt.
                    Thread thread = new Thread( () -> {
                        session.setThreadLocal();
                        while( true ) {
                            // wait while more than 16 comparisons are running
                            if( threadCount.get() > 16 ) {
                                if( !stopped && failure == null ) {
                                    try {
                                        Thread.sleep( 100 );
                                        continue;
                                    } catch( InterruptedException e ) {
                                        return;
                                    }
                                }
                                return;
                            }
                            Pair<StorageEntry> pair = entries.pollFirst();
                            if( pair == null ) {
                                return;
                            }

                            try {
                                compareEntries( pair, userGUID, count, threadCount, lock, userSessions );
                            } catch( QuotaExceededException | AccessDeniedException | IllegalArgumentException | IOException e ) {
                                // The first failing worker records the error and ends; the others
                                // leave their loop at the next throttle check once they see the
                                // failure.
                                failure = e;
                                return;
                            }
                        }
                    }, Thread.currentThread().getName() + "-Executor #" + (i + 1) );
                    thread.start();
                }

                // wait until the executor threads have taken all entries
                while( !entries.isEmpty() && !stopped && failure == null ) {
                    try {
                        synchronized( lock ) {
                            lock.wait( 250 );
                        }
                    } catch( InterruptedException e ) {
                        throw new TaskExecutionException( e );
                    }
                }
            } else {
                // compareEntries returns once a comparison has been started; the comparisons
                // themselves finish asynchronously and are awaited below.
                for( Pair<StorageEntry> pair : entryPairs ) {
                    compareEntries( pair, userGUID, count, threadCount, lock, userSessions );
                }
            }

            // Woken by lock.notify in each completion callback, or after at most 250 ms; a stop or
            // a recorded failure ends the wait early.
            while( threadCount.get() > 0 && !stopped && failure == null ) {
                synchronized( lock ) {
                    try {
                        lock.wait( 250 );
                    } catch( InterruptedException e ) {
                        throw new TaskExecutionException( e );
                    }
                }
            }
            // fail on error, rethrow the failure
            if( failure != null ) {
                throw (RuntimeException)ErrorCode.throwAny( failure );
            }

            // A stopped run returns an empty result, so cancelled comparisons produce no output.
            if( stopped ) {
                return new ResultContainer( new ArrayList<>() );
            }

            ComparisonJobFactory.EXPORT exportType = getExportFormat();
            // result holds the outputs shown to the user, while hiddenResults holds the
            // intermediate results and persistence items for each comparison.
            List result = new ArrayList<>();
            List hiddenResults = new ArrayList<>();
            HashMap<String, String> properties = new HashMap<>();
            properties.put( "comparison.folder1", folder1.getName() );
            properties.put( "comparison.folder2", folder2.getName() );
            properties.put( "comparison.exportformat", getMessage( "format." + exportType ) );
            properties.put( "comparison.differences", Integer.toString( differenceCount ) );
            ProfilePersistenceManager profileManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
            ProfilePersistence profile = null;
            // Falls back to the user's first profile when no name is set or the named profile is
            // not found, so the profile entry names the profile that was in effect.
            if( profileName != null ) {
                profile = profileManager.getUserProfile( userGUID, profileName );
            }
            if( profile == null ) {
                profile = profileManager.getAllProfiles( userGUID ).get( 0 );
            }
            if( profile != null ) {
                properties.put( "comparison.profile", profile.getName() );
            }

            // Non-report formats produce outputs for each comparison; the report format instead
            // produces one summary report over all persistence GUIDs.
            if( exportType != ComparisonJobFactory.EXPORT.report ) {
                for( GUID guid : persistenceIds ) {
                    switch( exportType ) {
                        case json:
                            hiddenResults.add( new JsonResult( guid ) );
                            break;
                        case images:
                            result.add( new ImageResult( guid, isOnlyPagesWithDifferences() ) );
                            hiddenResults.add( new DiffImageResult( guid, isOnlyPagesWithDifferences() ) );
                            break;
                        case pdf:
                        default:
                            result.add( new ReportResult( guid, isOnlyPagesWithDifferences(), isExportOnlyOnDifferences(), getPdfExportMode(), getPdfPageFormat(), getPdfPageOrientation(), isAllOutlineMarkers(), getPdfHeaderText(), getPdfFooterText(), getPdfColorMode(), getPdfResolution() ) );
                            hiddenResults.add( new DiffImageResult( guid, isOnlyPagesWithDifferences() ) );
                            break;
                        case text:
                            hiddenResults.add( new TextResult( guid, TextResult.Kind.text ) );
                            break;
                    }
                    // persistence item always last
                    hiddenResults.add( new PersistenceResult( guid ) );
                }
            } else {
                result.add( new ReportSummaryResult( persistenceIds, getReportTemplate(), getReportLocale(), getReportTimeZone(), getReportFormat(), displayName, folder1Path, folder2Path, profile.getProfile() ) );
            }

            if( jsonPresenter != null ) {
                try {
                    jsonPresenter.onInit();
                    hiddenResults.add( new JsonSummaryResult( jsonPresenter ) );
                } catch( Exception e ) {
                    throw new TaskExecutionException( e );
                }
            }
            // Renders the collected per-pair summary into the buffer and clears the summary
            // creator, then attaches the text as a plain-text hidden result.
            BufferingLogger logger = new BufferingLogger();
            summaryCreator.setLogger( logger );
            summaryCreator.printResultAndClear();
            hiddenResults.add( new StringTextResult( logger.toString(), "text/plain" ) );

            // A copy is taken so that cleanup works on this run's GUIDs even if persistenceIds is
            // cleared by a later run of the same job.
            List<GUID> runIds = new ArrayList<>( persistenceIds );
            return new JobResult( hiddenResults, result, properties, userSessions ) {

                @Override
                public void cleanup() {
                    super.cleanup();
                    PersistenceFactory persistence = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                    for( GUID id : runIds ) {
                        try {
                            //remove created persistence store, unless it is saved for later reference
                            ComparePersistence singlePersistence = persistence.getPersistence( id );
                            // A persistence that has been given a "title" is kept; one with no
                            // title or an empty title is removed.
                            if( singlePersistence != null ) {
                                String title = singlePersistence.getMetaData().getProperty( "title", "" );

                                if( title.isEmpty() ) {
                                    persistence.remove( id, false );
                                }
                            }
                        } catch( AccessDeniedException | IOException e ) {
                            TaskPlannerServerPlugin.LOGGER.error( e );
                        }
                    }
                }
            };

        } catch( QuotaExceededException e ) {
            // On a quota error, every persistence created so far is removed before the job fails,
            // so partial runs leave no stored comparisons.
            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
            for( GUID id : persistenceIds ) {
                try {
                    // cleanup
                    persistenceFactory.remove( id, true );
                } catch( AccessDeniedException | IOException e1 ) {
                    TaskPlannerServerPlugin.LOGGER.debug( e1 );
                }
            }
            throw new TaskExecutionException( e );
        } catch( IllegalArgumentException | IOException e ) {
            throw new TaskExecutionException( e );
        }
    }

    /**
     * Starts the comparison of a single pair of entries. Entries without a partner are only stored in the summary.
     *
     * @param entryPair the pair of entries to compare
     * @param userGUID the user who runs the job
     * @param count counter used to assign the progress index of the comparison
     * @param threadCount the number of currently running comparisons
     * @param lock the object which is notified when a comparison has finished
     * @param userSessions the created user sessions
     * @throws QuotaExceededException if the persistence can not be created
     */
    private void compareEntries( Pair<StorageEntry> entryPair, GUID userGUID, AtomicInteger count, AtomicInteger threadCount, Object lock,
                                 Map<GUID, UserSession> userSessions ) throws QuotaExceededException, AccessDeniedException,
                                                                            IllegalArgumentException,
                                                                            IOException {
        // one of the Entry is null
        if( entryPair.get( true ) == null ) {
            // A pair with only a right file counts as added, and one with only a left file counts
            // as removed. Neither starts a comparison or uses a progress slot.
            summaryCreator.storeAdded( entryPair.get( false ).getName() );
            return;
        } else if( entryPair.get( false ) == null ) {
            summaryCreator.storeRemoved( entryPair.get( true ).getName() );
            return;
        }

        GUID guid = GUID.generateNew();
        UserSession userSession = new UserSession( userGUID, guid.toString() );

        // The index is unique for each compared pair and selects its slot in pageProgress; only
        // the first comparison of the run passes true to createPersistence.
        int index = count.getAndIncrement();
        ComparePersistence comparePersistence = getPersistenceFactory().createPersistence( guid, userSession,
                                                                             "taskplanner.pdfc", index == 0 );
        // The session is kept so that the returned JobResult receives every session created in
        // this run.
        userSessions.put( guid, userSession );
        if( profileName != null ) {
            // The profile name is parsed as a GUID here, unlike run and getSummaryInfo, which look
            // the profile up by this name.
            comparePersistence.setProfile( GUID.valueOf( profileName ) );
        }

        try {
            comparePersistence.setDocument( entryPair.get( true ).toURL(), true, false );
            comparePersistence.setDocument( entryPair.get( false ).toURL(), false, false );
        } catch( Throwable e ) {
            // A failed document load removes the persistence at once, so it never enters
            // persistenceIds or the results.
            removePersistence( guid );
            // fail on error, throw the error
            if( failOnError ) {
                throw (RuntimeException)ErrorCode.throwAny( e );
            } else {
                // do not stop, log the error
                PDFCCore.LOGGER_COMPARE.warn( e );
                return;
            }
        }

        // apply the job's settings to the comparison
        Settings settings = comparePersistence.getSettings();
        // Copies the job's page, outline and export options into the comparison settings before
        // the comparison starts.
        settings.setEnabled( isOnlyPagesWithDifferences(), Settings.OPTION.ONLYPAGESWITHDIFFS );
        settings.setEnabled( isAllOutlineMarkers(), Settings.METAOPTION.ALLOUTLINEMARKER );
        settings.setEnabled( isExportOnlyOnDifferences(), Settings.EXPORT.ONLY_ON_DIFFERENCES );
        comparePersistence.setSettings( settings );

        CompareRunner runner = CompareRunnerFactory.createRunner();
        runner.setComparerProperty( ComparatorProperty.createHighlightData, "false" );

        // Runs under the same monitor as stopRequested: either the GUID is registered before a
        // stop and is then cancelled, or the stop is seen here and the persistence is removed
        // without starting.
        synchronized( persistenceIds ) {
            if( stopped ) {
                removePersistence( guid );
                return;
            }
            persistenceIds.add( guid );
        }
        // Counted before the comparison starts, so the wait loop in run cannot miss a comparison
        // that completes quickly.
        threadCount.incrementAndGet();

        try {
            PersistenceObserver o = new PersistenceObserver() {

                @Override
                public boolean isValid() {
                    return true;
                }

                @Override
                @SuppressWarnings( "unchecked" )
                public <T> void changed( EventType<T> event, T value, boolean isPassive ) {
                    if( event == EventType.PROGRESS ) {
                        // Progress events are turned into a percentage for this pair's slot; run's
                        // overall progress is the average across slots.
                        updateProgress( index, (int)((ProgressState)value).calculateProgressValue() );
                    }
                }

            };
            comparePersistence.addObserver( o );
            comparePersistence.comparePersistence( runner ).whenComplete( ( v, throwable ) -> {
                // Detaches the observer first, so progress events stop once the comparison has
                // ended.
                comparePersistence.removeObserver( o );
                synchronized( lock ) {
                    // The results are stored under the lock too, so concurrent comparisons do not
                    // lose updates.
                    try {
                        // A missing count is read as "0"; parse errors are only logged, but the
                        // decrement and notify below still run, so run's wait loop does not hang.
                        String differencesCount = comparePersistence.getMetaData().getProperty( "differences.count", "0" );
                        int diff = Integer.parseInt( differencesCount );
                        summaryCreator.storeResultForSummary( entryPair.get( true ).getName(), entryPair.get( false ).getName(), diff );
                        if( jsonPresenter != null ) {
                            jsonPresenter.executeImmediately( comparePersistence.getResult() );
                        }
                        differenceCount += diff;
                    } catch( Exception e ) {
                        TaskPlannerServerPlugin.LOGGER.error( e );
                    }
                    threadCount.decrementAndGet();
                    // Only with failOnError does a failed comparison end the job: the error is
                    // recorded and all other comparisons are cancelled.
                    if( throwable != null && failOnError ) {
                        failure = throwable;
                        stopRequested();
                    }
                    lock.notify();
                }
            } );
        } catch( Throwable e ) {
            // If starting the comparison throws, the counter is undone so that the wait loop in
            // run does not wait for a callback that never comes.
            threadCount.decrementAndGet();
        }
    }

    private void removePersistence( GUID guid ) {
        try {
            // Called with false as the second argument, the same value cleanup uses; the quota
            // handler in run passes true instead.
            getPersistenceFactory().remove( guid, false );
        } catch( AccessDeniedException | IOException e ) {
            TaskPlannerServerPlugin.LOGGER.warn( e );
        }
    }

    private void updateProgress( int index, int progress ) {
        // Skips recomputation when a progress value repeats, since the average would not change.
        if( progress == pageProgress[index] ) {
            return;
        }
        pageProgress[index] = progress;

        int totalProgress = 0;
        for( int i : pageProgress ) {
            totalProgress += i;
        }
        // Integer average over all slots, e.g. four pairs at 100, 50, 0 and 0 give 150 / 4 = 37.
        setProgress( totalProgress / pageProgress.length );
    }

    @Override
    public void stopRequested() {
        synchronized( persistenceIds ) {
            // Set inside the monitor, so compareEntries cannot register a new GUID after this loop
            // has cancelled the existing ones.
            stopped = true;
            persistenceIds.forEach( ( guid ) -> {
                try {
                    ComparePersistence persistence = getPersistenceFactory().getPersistence( guid );
                    persistence.cancel( null, false );
                } catch( AccessDeniedException | IOException e ) {
                    TaskPlannerServerPlugin.LOGGER.warn( e );
                }
            } );
        }
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition condition ) {
        // The condition parameter is not used; the condition is read from the job definition, and
        // with no condition the job always counts as met.
        if( getJobDefinition().getCondition() == null ) {
            return true;
        }
        String differences = getJobDefinition().getCondition().getProperty( "comparison.differences" );
        if( !StringFunctions.isEmpty( differences ) ) {
            int diffCount;
            try {
                diffCount = Integer.parseInt( differences );
            } catch( Exception e ) {
                throw new IllegalArgumentException( getMessage( "condition.differences.numericError" ) );
            }
            // Met only when the total is strictly above the threshold, e.g. a threshold of 5
            // passes with 6 differences but not with 5.
            return diffCount < differenceCount;
        }
        return true;
    }

    @Override
    public JobSummaryInfo getSummaryInfo() {
        List<SummaryEntry> details = new ArrayList<>();
        details.add( new SummaryEntry( getMessage( "folders" ), formatPaths( folder1Path, folder2Path ) ) );

        if( profileName != null ) {
            try {
                ProfilePersistenceManager profileManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
                ProfilePersistence userProfile = profileManager.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), profileName );
                if( userProfile != null ) {
                    details.add( new SummaryEntry( getMessage( "profile" ), userProfile.getName() ) );
                }
            } catch( IllegalStateException | IOException e ) {
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
        }

        ComparisonJobFactory.EXPORT exportType = getExportFormat();
        String detailString = "";
        // PDF and image exports show whether they export always or only on differences; the report
        // format shows its report format instead.
        if( exportType == ComparisonJobFactory.EXPORT.pdf || exportType == ComparisonJobFactory.EXPORT.images ) {
            detailString = " (" + getMessage( "export." + (isExportOnlyOnDifferences() ? "diffsOnly" : "always") ) + ")";
        }
        if( exportType == ComparisonJobFactory.EXPORT.report ) {
            detailString = " (" + getReportFormat() + ")";
        }
        details.add( new SummaryEntry( getMessage( "export.format" ), getMessage( "format." + exportType ) + detailString ) );

        List<SummaryEntry> condition = new ArrayList<>();
        if( getJobDefinition().getCondition() != null ) {
            String differences = getJobDefinition().getCondition().getProperty( "comparison.differences" );
            if( !StringFunctions.isEmpty( differences ) ) {
                condition.add( new SummaryEntry( getMessage( "condition.differences" ), differences ) );
            }
        }
        return new JobSummaryInfo( details, condition );
    }

    @Override
    public void validate() throws ValidationException {
        List<String> errors = new ArrayList<>();
        validateRequiredProperty( errors, "folder1", "comparison.folder1" );
        validateRequiredProperty( errors, "folder2", "comparison.folder2" );
        // Collects all problems first, so one ValidationException reports every missing folder and
        // any profile error together.
        validateProfile( profileName, errors );

        if( errors.size() > 0 ) {
            throw new ValidationException( errors );
        }
    }

    @Override
    public List<ResultFlavor> getResultFlavors() {
        // Starts from the default flavors and adds PRINT only for PDF and image exports, which
        // produce printable output.
        List<ResultFlavor> flavors = new ArrayList<>( ComparisonJobFactory.DEFAULT_RESULT_FLAVORS );
        try {
            ComparisonJobFactory.EXPORT exportType = getExportFormat();
            switch( exportType ) {
                case images:
                case pdf:
                    flavors.add( ResultFlavor.PRINT );
                    break;
                case json:
                case report:
                case text:
                default:
                    break;
            }
        } catch( Exception e ) {
            // ignore an invalid export format
        }
        return flavors;
    }

    @Override
    public void validateCondition() throws ValidationException {
        if( getJobDefinition().getCondition() == null ) {
            return;
        }
        String differences = getJobDefinition().getCondition().getProperty( "comparison.differences" );
        if( !StringFunctions.isEmpty( differences ) ) {
            try {
                // Rejects a non-numeric threshold when the job is saved, before evaluateCondition
                // would have to parse it at run time.
                Integer.parseInt( differences );
            } catch( Exception e ) {
                throw new ValidationException( getMessage( "condition.differences.numericError" ) );
            }
        }
    }

}
