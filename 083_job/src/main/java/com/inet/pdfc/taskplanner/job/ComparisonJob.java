/*
 * Runs a scheduled batch comparison of two folders and turns the outcome into task results. The
 * constructor reads the folders, profile, matching mode and error policy from the job definition.
 * run() pairs the files with a matcher, starts one asynchronous comparison per complete pair and
 * waits for them all. It then builds export and summary results for every registered comparison.
 * Counters, the progress array and the GUID list are shared between run(), the completion
 * callbacks and stopRequested(), which can cancel the job from another thread.
 */
package com.inet.pdfc.taskplanner.job;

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
import com.inet.pdfc.taskplanner.job.BatchComparison.MatchType;
import com.inet.pdfc.taskplanner.job.ComparisonJobFactory.EXPORT;
import com.inet.pdfc.taskplanner.result.ComparisonResultContainer;
import com.inet.pdfc.taskplanner.result.FullResult;
import com.inet.pdfc.taskplanner.result.ImageDiffResult;
import com.inet.pdfc.taskplanner.result.ImagesResult;
import com.inet.pdfc.taskplanner.result.ReportResult;
import com.inet.pdfc.taskplanner.result.ResultMarker;
import com.inet.pdfc.taskplanner.result.TextResult;
import com.inet.pdfc.taskplanner.utils.Messages;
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
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * {@link com.inet.taskplanner.server.api.job.Job} implementation for the comparison.
 *
 *
 */
@SuppressWarnings("serial")
public class ComparisonJob extends BaseJob
{

  /**
   * Gives a {@link StaticLogger} which writes into a StringBuilder.
   *
   *
   */
  public static class TextLogger extends StaticLogger
  {
    /**
     * Collects every logged line so the whole log can be read back at once through toString().
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Create a new instance and set the log level to debug.
     */
    public TextLogger()
    {
      super( "" );
      // The level set here stays fixed because the setLogLevel override below ignores every later
      // change.
      super.setLogLevel( LogLevel.DEBUG.getValue() );
    }

    @Override
    protected void log( LogLevel level, String logPrefix, Object message )
    {
      // A null prefix is skipped, so the line holds only the message and a newline.
      if( logPrefix != null )
      {
        buffer.append( logPrefix );
      }
      buffer.append( message ).append( '\n' );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return buffer.toString();
    }

    /**
     * Writes error messages into the same buffer, in the same format as log().
     */
    public void error( String logPrefix, Object message )
    {
      if( logPrefix != null )
      {
        buffer.append( logPrefix );
      }
      buffer.append( message ).append( '\n' );
    }

    @Override
    public void setLogLevel( int logLevel )
    {
      // keeps the debug level set in the constructor
    }
  }

  /**
   * Profile GUID in string form; null means the persistence keeps its default profile.
   */
  private String profile;

  /**
   * Sum of the differences over all finished comparisons, added to under the completion lock.
   * evaluateCondition compares against it and the result properties report it.
   */
  private int totalDifferences = 0;

  /**
   * One progress value per complete pair, indexed by the order in which comparisons were started;
   * it is sized anew in each run.
   */
  private int[] progress;

  /**
   * Set by stopRequested() and checked at several points in run(), so a stop ends the run with an
   * empty result.
   */
  private boolean stopped;

  /**
   * GUIDs of registered comparisons; it is also the lock that keeps registration and
   * stopRequested() from overlapping.
   */
  private List<GUID> guids = new ArrayList<>();

  private BatchSummaryCreator summaryCreator = new BatchSummaryCreator( 70 );

  /**
   * Raw folder settings, either URLs or plain file system paths.
   */
  private String folder1, folder2;

  /**
   * Pattern matching is used when the definition sets no matching type or an unknown one.
   */
  private MatchType matchType = MatchType.pattern;

  private boolean failOnError;

  /**
   * Failure of a comparison, recorded only when failOnError is set and rethrown by run() after the
   * wait.
   */
  private Throwable error;

  /**
   * @param definition {@link JobDefinition}
   */
  public ComparisonJob( @Nonnull JobDefinition definition )
  {
    super( definition );
    folder1 = definition.getProperty( "comparison.folder1" );
    folder2 = definition.getProperty( "comparison.folder2" );
    // A missing property gives false, because Boolean.valueOf(null) is false.
    failOnError = Boolean.valueOf( definition.getProperty( "batch.failOnError" ) );
    profile = definition.getProperty( "comparison.profile" );
    String matchTypeProperty = definition.getProperty( "files.match" );
    if( matchTypeProperty != null )
    {
      try
      {
        // The text must equal a constant name exactly, for example "crossCompare"; any other text
        // throws and the default stays in place.
        matchType = MatchType.valueOf( matchTypeProperty );
      }
      catch( Exception ex )
      {
        TaskPlannerServerPlugin.LOGGER.error( "Unknown file matching type '" + matchTypeProperty + "', using default of '" + matchType + "'" );
      }
    }
  }

  /**
   * Only the file and drive protocols are checked; a URL with any other protocol passes unchecked.
   */
  private void checkUrlPermission( URL url )
  {
    if( "file".equals( url.getProtocol() ) && !isFileAccessAllowed() )
    {
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }
    if( "drive".equals( url.getProtocol() ) && !isDriveAccessAllowed() )
    {
      throw new AccessDeniedException( new Permission( "drive" ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here." )
  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    // Checked here as well as in validate(), because run() can be reached with a definition that
    // was never validated.
    if( folder1 == null )
    {
      throw new IllegalArgumentException( "The first folder has to be set" );
    }
    if( folder2 == null )
    {
      throw new IllegalArgumentException( "The second folder has to be set" );
    }
    URL folderUrl1;
    try
    {
      // A value without a protocol, such as "/data/in", throws MalformedURLException, and the next
      // step turns it into a file: URL.
      folderUrl1 = new URL( folder1 );
    }
    catch( MalformedURLException e )
    {
      try
      {
        folderUrl1 = new File( folder1 ).toURI().toURL();
      }
      catch( MalformedURLException e2 )
      {
        // The first parse failure is reported, not the second one.
        throw new TaskExecutionException( e );
      }
    }
    URL folderUrl2;
    try
    {
      folderUrl2 = new URL( folder2 );
    }
    catch( MalformedURLException e )
    {
      try
      {
        folderUrl2 = new File( folder2 ).toURI().toURL();
      }
      catch( MalformedURLException e2 )
      {
        throw new TaskExecutionException( e );
      }
    }
    // Permissions are checked on both URLs before either folder is resolved or read.
    checkUrlPermission( folderUrl1 );
    checkUrlPermission( folderUrl2 );

    // These locals hide the String fields of the same names for the rest of the method.
    StorageEntry folder1 = StorageEntry.resolve( folderUrl1 );
    StorageEntry folder2 = StorageEntry.resolve( folderUrl2 );

    try
    {
      BatchComparison batchComparison;
      switch( matchType )
      {
        case alphabetical:
        case alphanumeric:
        case chronological:
          batchComparison = new SortedMatcher( matchType, false );
          break;
        case crossCompare:
          batchComparison = new CrossCompareMatcher( false );
          break;
        case pattern:
        default:
          batchComparison = new PatternMatcher( false );
          break;
      }
      // Pairs with one side null stand for a file found in only one folder.
      List<Pair<StorageEntry>> pairs = batchComparison.setFirst( folder1 ).setSecond( folder2 ).computePairs();
      // A stop requested while pairs were being computed ends the job before any persistence is
      // created.
      if( stopped )
      {
        //we are stopped and return an empty result
        return new ResultContainer( new ArrayList<>() );
      }
      AtomicInteger running = new AtomicInteger();
      Object lock = new Object();
      // Counts only pairs that have both sides, e.g. 3 complete pairs and 2 one-sided pairs give a
      // length of 3.
      progress = new int[(int)pairs.stream().filter( p -> p.get( true ) != null && p.get( false ) != null ).count()];
      guids.clear();
      Map<GUID, UserSession> sessions = new HashMap<>();
      // Each comparison session is created for the user running the job, and this account is used
      // again below to resolve the profile name.
      UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
      int i = 0;
      for( Pair<StorageEntry> pair : pairs )
      {
        //check the pairs for added or removed entries
        if( pair.get( true ) == null )
        {
          summaryCreator.storeAdded( pair.get( false ).getName() );
        }
        else if( pair.get( false ) == null )
        {
          summaryCreator.storeRemoved( pair.get( true ).getName() );
        }
        else
        {
          GUID guid = GUID.generateNew();
          // A fresh GUID per pair names both the persistence and its session; the session is
          // handed on to the result container.
          UserSession session = new UserSession( currentUserAccount.getID(), guid.toString() );
          @SuppressWarnings( "resource" ) ComparePersistence persistence = getPersistenceFactory().createPersistence( guid, session, "taskplanner.pdfc" );
          sessions.put( guid, session );
          if( profile != null )
          {
            // Throws if the string is not a valid GUID.
            persistence.setProfile( GUID.valueOf( profile ) );
          }
          try
          {
            persistence.setDocument( pair.get( true ).toURL(), true, false );
            persistence.setDocument( pair.get( false ).toURL(), false, false );
          }
          catch( Throwable t )
          {
            // With failOnError the first pair whose document cannot be set aborts the whole job;
            // otherwise the pair is skipped without a registered GUID, summary entry or progress
            // index. Its persistence is removed in both cases.
            removePersistence( guid );
            if( failOnError )
            {
              throw (RuntimeException)ErrorCode.throwAny( t );
            }
            PDFCCore.LOGGER_COMPARE.warn( t );
            continue;
          }
          Settings settings = persistence.getSettings();
          // The job options are copied into the settings of the persistence before the comparison
          // starts.
          settings.setEnabled( isOnlyPagesWithDiffs(), Settings.OPTION.ONLYPAGESWITHDIFFS );
          settings.setEnabled( isAllOutlineMarker(), Settings.METAOPTION.ALLOUTLINEMARKER );
          settings.setEnabled( isExportOnlyOnDifferences(), Settings.EXPORT.ONLY_ON_DIFFERENCES );
          persistence.setSettings( settings );
          CompareRunner runner = CompareRunnerFactory.createRunner();
          runner.setComparerProperty( ComparatorProperty.createHighlightData, "false" ); // disable highlight data

          // Registering under the guids lock means stopRequested() either already sees this GUID
          // and cancels it, or has set stopped and the check below removes the persistence
          // instead.
          synchronized( guids )
          {
            if( stopped )
            {
              removePersistence( guid );
              return new ResultContainer( new ArrayList<>() );
            }
            guids.add( guid );
          }
          // Counted before the comparison starts, so a callback that ends right away cannot bring
          // the counter below zero.
          running.incrementAndGet();
          try
          {
            // Only pairs that get this far consume an index, so the indexes follow start order.
            final int n = i++;
            PersistenceObserver updateObserver = new PersistenceObserver()
            {
              @Override
              public boolean isValid()
              {
                return true;
              }

              @Override
              public <T> void changed( EventType<T> type, T object, boolean passive )
              {
                // Only progress events are forwarded, and each lands in this pair's own slot of
                // the progress array.
                if( type == EventType.PROGRESS )
                {
                  updateProgress( n, (int)((ProgressState)object).calculateProgressValue() );
                }
              }
            };
            persistence.addObserver( updateObserver );
            persistence.comparePersistence( runner ).whenComplete( ( differences, ex ) -> {
              // The observer is detached first so no late progress update follows the completion.
              persistence.removeObserver( updateObserver );
              // The lock serializes the summary and total updates from concurrent callbacks and
              // pairs with the wait loop below.
              synchronized( lock )
              {
                try
                {
                  // A missing count is read as zero; e.g. finished comparisons with 2, 0 and 5
                  // differences give a total of 7.
                  int count = Integer.parseInt( persistence.getMetaData().getProperty( "differences.count", "0" ) );
                  summaryCreator.storeResultForSummary( pair.get( true ).getName(), pair.get( false ).getName(), count );
                  totalDifferences += count;
                }
                catch( Exception e )
                {
                  TaskPlannerServerPlugin.LOGGER.error( e );
                }
                // Decremented even when reading the count failed, so the waiting thread cannot
                // hang on a lost completion.
                running.decrementAndGet();

                // store the error and stop other executions (if asked for)
                if( ex != null && failOnError )
                {
                  error = ex;
                  stopRequested();
                }
                // notify wakes the single thread waiting in run(), which checks the counter again.
                lock.notify();
              }

            } );
          }
          catch( Throwable t )
          {
            // If starting the comparison throws, the counter and registration are undone and the
            // persistence is removed, so the wait loop and cleanup never see it.
            running.decrementAndGet();
            synchronized( guids )
            {
              guids.remove( guid );
            }
            removePersistence( guid );
            if( failOnError )
            {
              throw (RuntimeException)ErrorCode.throwAny( t );
            }
            PDFCCore.LOGGER_COMPARE.warn( t );
          }
        }
      }
      //wait for the end of all compares
      synchronized( lock )
      {
        // Leaves the loop once every started comparison has finished or a stop was requested; with
        // failOnError, a failed comparison leads here through stopRequested().
        while( running.get() > 0 && !stopped )
        {
          try
          {
            lock.wait();
          }
          catch( InterruptedException e )
          {
            throw new TaskExecutionException( e );
          }
        }
      }
      // A recorded comparison failure wins over the stop it caused and is rethrown unchanged.
      if( error != null )
      {
        throw (RuntimeException)ErrorCode.throwAny( error );
      }
      if( stopped )
      {
        //we are stopped and return an empty result
        return new ResultContainer( new ArrayList<>() );
      }
      EXPORT format = getExportFormat();
      List<com.inet.taskplanner.server.api.result.Result> result = new ArrayList<>();
      List<com.inet.taskplanner.server.api.result.Result> sequentialResults = new ArrayList<>();

      Map<String, String> properties = new HashMap<>();
      properties.put( "comparison.folder1", folder1.getName() );
      properties.put( "comparison.folder2", folder2.getName() );
      // Export format name as shown to the user, for example the message under "format.pdf".
      properties.put( "comparison.exportformat", Messages.getMsg( "format." + format ) );
      properties.put( "comparison.differences", Integer.toString( totalDifferences ) );

      ProfilePersistenceManager profilePersistenceManager =
          ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
      ProfilePersistence profileUsed = null;
      // A named profile is looked up first; if it cannot be found, the first profile of the user
      // is used.
      if( profile != null )
      {
        profileUsed = profilePersistenceManager.getUserProfile( currentUserAccount.getID(), profile );
      }
      if( profileUsed == null )
      {
        List<ProfilePersistence> profiles = profilePersistenceManager.getAllProfiles( currentUserAccount.getID() );
        profileUsed = profiles.get( 0 );
      }
      if( profileUsed != null )
      {
        properties.put( "comparison.profile", profileUsed.getName() );
      }

      // One result set per registered comparison, in registration order; failed or skipped pairs
      // have no GUID here.
      for( GUID guid : guids )
      {
        // create results
        switch( format )
        {
          case report:
            //this produces a HTML report
            result.add( new ReportResult( guid, getReportSettings(), getReportFormat() ) );
            break;
          case images:
            //only an images export
            result.add( new ImagesResult( guid, isOnlyPagesWithDiffs() ) );
            sequentialResults.add( new ImageDiffResult( guid, isOnlyPagesWithDiffs() ) );
            break;
          case text:
            //this produces a plain text report
            sequentialResults.add( new TextResult( guid, TextResult.TextMode.text ) );
            break;
          case pdf:
          default:
            // normally this is a pdf with the compare
            result.add( new FullResult( guid, isOnlyPagesWithDiffs(), isExportOnlyOnDifferences(), getPdfExportMode(), getPdfExportStyle(), getPdfExportView(), isAllOutlineMarker(), getPdfExportFilter(),
                getPdfExportScope(), getPdfExportOrder(), getPdfExportDetail() ) );
            sequentialResults.add( new ImageDiffResult( guid, isOnlyPagesWithDiffs() ) );
            break;
        }
        // Closes the sequential results of this GUID, so each comparison's results stay grouped.
        sequentialResults.add( new ResultMarker( guid ) );
      }
      TextLogger logger = new TextLogger();
      // The summary is written through a TextLogger so its text can be collected as a string and
      // added as the final sequential result.
      summaryCreator.setLogger( logger );
      summaryCreator.printResultAndClear();
      sequentialResults.add( new StringTextResult( logger.toString(), "text/plain" ) );
      // Copy of the GUIDs for cleanup, so a later change to the field does not alter which
      // persistences are checked.
      List<GUID> runGuids = new ArrayList<>( guids );
      return new ComparisonResultContainer( sequentialResults, result, properties, sessions )
      {
        /**
         * {@inheritDoc}
         */
        @Override
        public void cleanup()
        {
          // The persistences are checked only after the container's own cleanup has run.
          super.cleanup();

          // Keep only if the persistence has a title
          PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
          for( GUID guid : runGuids )
          {
            try
            {
              ComparePersistence persistence = persistenceFactory.getPersistence( guid );
              if( persistence != null )
              {
                // A persistence that still has no title afterwards is removed; a titled one is
                // kept.
                String title = persistence.getMetaData().getProperty( "title", "" );
                if( title.isEmpty() )
                {
                  persistenceFactory.remove( guid, false );
                }
              }
            }
            catch( AccessDeniedException | IOException e )
            {
              TaskPlannerServerPlugin.LOGGER.error( e );
            }
          }
        }
      };
    }
    catch( QuotaExceededException e )
    {
      // remove all persistences which have been created
      PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
      // Only registered GUIDs are removed here; persistences of pairs that were skipped were
      // removed where they failed.
      for( GUID guid : guids )
      {
        try
        {
          // The true flag differs from the removals with false elsewhere in this class.
          persistenceFactory.remove( guid, true );
        }
        catch( AccessDeniedException | IOException e2 )
        {
          TaskPlannerServerPlugin.LOGGER.debug( e2 );
        }
      }
      throw new TaskExecutionException( e );
    }
    catch( IllegalArgumentException | IOException e )
    {
      throw new TaskExecutionException( e );
    }
  }

  /**
   * Removes a persistence that was created but not registered, so no cleanup would find it.
   */
  private void removePersistence( GUID guid )
  {
    try
    {
      // A failure to remove is only logged so that the error that caused the removal is not
      // hidden.
      getPersistenceFactory().remove( guid, false );
    }
    catch( AccessDeniedException | IOException e )
    {
      TaskPlannerServerPlugin.LOGGER.warn( e );
    }
  }

  /**
   * We update the progress of the job
   *
   * @param i in the list {@link #progress}
   * @param p the progress to set
   */
  private void updateProgress( int i, int p )
  {
    // Repeated progress events with the same value skip the recalculation.
    if( p == progress[i] )
    {
      //this is the same
      return;
    }
    progress[i] = p;
    int value = 0;
    for( int j : progress )
    {
      value += j;
    }
    // Integer mean over all pairs, e.g. values 100, 50, 0 and 0 give 150 / 4 = 37.
    setProgress( value / progress.length );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopRequested()
  {
    // Holding the guids lock means no comparison can register while the list is walked, and any
    // later registration sees stopped.
    synchronized( guids )
    {
      stopped = true;
      guids.forEach( guid -> {
        try
        {
          ComparePersistence persistence = getPersistenceFactory().getPersistence( guid );
          // Cancels every registered comparison; a failure for one is logged and the others are
          // still canceled.
          persistence.cancel( null, false );
        }
        catch( AccessDeniedException | IOException e )
        {
          // that is possible
          TaskPlannerServerPlugin.LOGGER.warn( e );
        }
      } );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    // No condition, or a condition without a difference threshold, always lets the job's results
    // through.
    if( getJobDefinition().getCondition() == null )
    {
      return true;
    }
    String diffsAsString = getJobDefinition().getCondition().getProperty( "comparison.differences" );
    if( !StringFunctions.isEmpty( diffsAsString ) )
    {
      int diffs = 0;
      try
      {
        diffs = Integer.parseInt( diffsAsString );
      }
      catch( Exception e )
      {
        // the evaluation of the parameters was not correct
        throw new IllegalArgumentException( Messages.getMsg( "condition.differences.numericError" ) );
      }

      // Strictly greater is needed: threshold "5" passes with 7 differences but not with exactly
      // 5.
      return diffs < totalDifferences;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobSummaryInfo getSummaryInfo()
  {
    List<SummaryEntry> summaryDetails = new ArrayList<>();
    summaryDetails.add( new SummaryEntry( Messages.getMsg( "folders" ), describeFolders( folder1, folder2 ) ) );
    if( profile != null )
    {
      try
      {
        ProfilePersistenceManager profilePersistenceManager =
            ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        ProfilePersistence profPers =
            profilePersistenceManager.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), profile );
        if( profPers != null )
        {
          summaryDetails.add( new SummaryEntry( Messages.getMsg( "profile" ), profPers.getName() ) );
        }
      }
      catch( IllegalStateException | IOException e )
      {
        TaskPlannerServerPlugin.LOGGER.error( e );
      }
    }
    // Only pdf, images and report exports get extra detail in brackets after the format name.
    String exportInfo = "";
    EXPORT export = getExportFormat();
    if( export == EXPORT.pdf || export == EXPORT.images )
    {
      exportInfo = " (" + Messages.getMsg( "export." + (isExportOnlyOnDifferences() ? "diffsOnly" : "always" ) ) + ")";
    }
    if( export == EXPORT.report )
    {
      exportInfo = " (" + getReportFormat() + ")";
    }
    summaryDetails.add( new SummaryEntry( Messages.getMsg( "export.format" ), Messages.getMsg( "format." + export ) + exportInfo ) );

    List<SummaryEntry> summaryConditions = new ArrayList<>();
    if( getJobDefinition().getCondition() != null )
    {
      String diffsCondition = getJobDefinition().getCondition().getProperty( "comparison.differences" );
      if( !StringFunctions.isEmpty( diffsCondition ) )
      {
        summaryConditions.add( new SummaryEntry( Messages.getMsg( "condition.differences" ), diffsCondition ) );
      }
    }

    return new JobSummaryInfo( summaryDetails, summaryConditions );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate() throws ValidationException
  {
    List<String> errors = new ArrayList<>();
    checkRequiredProperty( errors, "folder1", "comparison.folder1" );
    checkRequiredProperty( errors, "folder2", "comparison.folder2" );
    checkProfile( profile, errors );
    // All missing or invalid properties are collected first and reported in one exception.
    if( errors.size() > 0 )
    {
      throw new ValidationException( errors );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ResultFlavor> getResultFlavors()
  {
    // Starts from the default flavors; images and pdf exports add PRINT.
    ArrayList<ResultFlavor> flavors = new ArrayList<>( ComparisonJobFactory.DEFAULT_FLAVORS );
    try
    {
      EXPORT export = getExportFormat();
      switch( export )
      {
        case images:
        case pdf:
          flavors.add( ResultFlavor.PRINT );
        // The pdf case falls through to this break on purpose, with no extra flavor.
        default:
          break;
      }
    }
    catch( Exception ex )
    {
      //do nothing an set no more flavors as the normal ones
    }
    return flavors;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateCondition() throws ValidationException
  {
    if( getJobDefinition().getCondition() == null )
    {
      return;
    }
    String diffsAsString = getJobDefinition().getCondition().getProperty( "comparison.differences" );
    if( !StringFunctions.isEmpty( diffsAsString ) )
    {
      int diffs;
      try
      {
        // Only checks that the threshold parses as an integer; the value is compared later in
        // evaluateCondition.
        diffs = Integer.parseInt( diffsAsString );
      }
      catch( Exception e )
      {
        // the evaluation of the parameters was not correct
        throw new ValidationException( Messages.getMsg( "condition.differences.numericError" ) );
      }
    }
  }
}
