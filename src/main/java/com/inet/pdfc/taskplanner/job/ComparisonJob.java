/*
 * Compares the PDF files of two folders as a scheduled task-planner job, one stored comparison per
 * matched pair of files. The job definition's properties give the folders, an optional profile and
 * the file matching type. run() pairs the files and starts every comparison asynchronously. It
 * waits for them on a shared lock and a counter, then builds export results, metadata and a text
 * summary. stopRequested() shares the stopped flag with run() and cancels the comparisons listed
 * in persistenceIds, using that list as its monitor. The total difference count that run() sums up
 * is then checked against an optional numeric threshold in evaluateCondition().
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.Logger;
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
import com.inet.pdfc.taskplanner.result.ComparePrintResult;
import com.inet.pdfc.taskplanner.result.DifferencesTextResult;
import com.inet.pdfc.taskplanner.result.ExportResultContainer;
import com.inet.pdfc.taskplanner.result.GuidResult;
import com.inet.pdfc.taskplanner.result.PdfExportResult;
import com.inet.pdfc.taskplanner.result.PngExportResult;
import com.inet.pdfc.taskplanner.result.ReportExportResult;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.pdfc.util.BatchSummaryCreator;
import com.inet.pdfc.util.Pair;
import com.inet.permissions.AccessDeniedException;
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
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

public class ComparisonJob extends ComparisonJob2
{
  /**
   * Profile id as a GUID string; null means the comparisons keep their default settings and the
   * summary falls back to the user's first profile.
   */
  private String profileId;

  private String folder1Path;

  private String folder2Path;

  /**
   * Sum of the differences of all finished comparisons, added under the run's lock by completion
   * handlers; evaluateCondition compares it to the threshold.
   */
  private int differenceCount = 0;

  /**
   * Latest progress value per started comparison, indexed in start order; updateProgress averages
   * it into the job progress.
   */
  private int[] pageProgress;

  /**
   * Set by stopRequested while holding persistenceIds; run checks it before each registration, in
   * its wait loop and after matching.
   */
  private boolean stopped;

  /**
   * Ids of the comparisons registered by the current run, also used as the monitor shared by run
   * and stopRequested.
   */
  private List<GUID> persistenceIds = new ArrayList<>();

  private BatchSummaryCreator summaryCreator = new BatchSummaryCreator(70);

  /**
   * Stays pattern when the definition names no matching type or an unknown one.
   */
  private FileMatcher.MatchType matchType = FileMatcher.MatchType.pattern;

  /**
   * Create a new instance of this job with an external definition.
   *
   * @param definition the external definition
   */
  public ComparisonJob( @Nonnull JobDefinition definition )
  {
    super( definition );
    folder1Path = definition.getProperty( "comparison.folder1" );
    folder2Path = definition.getProperty( "comparison.folder2" );
    profileId = definition.getProperty( "comparison.profile" );
    String type = definition.getProperty( "files.match" );
    if( type != null )
    {
      try
      {
        // valueOf throws on any name outside the enum, so the catch below logs it and keeps the
        // default.
        matchType = FileMatcher.MatchType.valueOf( type );
      }
      catch( Exception e )
      {
        TaskPlannerServerPlugin.LOGGER.error( "Unknown file matching type '" + type + "', using default of '" + matchType + "'" );
      }
    }
  }

  protected JobResultContainer run() throws TaskExecutionException
  {
    // These checks sit before the try, so a missing folder leaves run as a plain
    // IllegalArgumentException, not wrapped in a TaskExecutionException.
    if( folder1Path == null )
    {
      throw new IllegalArgumentException( "The first folder has to be set" );
    }
    if( folder2Path == null )
    {
      throw new IllegalArgumentException( "The second folder has to be set" );
    }

    File folder1 = new File( folder1Path );
    File folder2 = new File( folder2Path );
    try
    {
      FileMatcher matcher;
      // The three sorting types share one collector that gets the type itself; pattern and any
      // other value fall to pattern pairing; every matcher gets false, so files are grouped and
      // paired per relative sub folder.
      switch( matchType )
      {
        case alphabetical:
        case alphanumeric:
        case chronological:
          matcher = new SortingBatchDataCollector( matchType, false );
          break;
        case crossCompare:
          matcher = new CrossProductPairing( false );
          break;
        default:
          matcher = new PatternPairing( false );
  
      }
      // Each pair holds the folder1 file under true and the folder2 file under false, with null on
      // the side where a file has no partner.
      List<Pair<File>> fileMatches = matcher.setFolder1( folder1 ).setFolder2( folder2 ).matchFiles();
  
      if( stopped )
      {
        return new ResultContainer( new ArrayList<>() );
      }
  
      AtomicInteger count = new AtomicInteger();
      Object lock = new Object();
  
      // alloc the progress array for all documents being compared
      pageProgress = new int[(int)fileMatches.stream().filter( p -> p.get( true ) != null && p.get( false ) != null ).count()];
      persistenceIds.clear();
      int progressIndex = 0;
      for( Pair<File> match : fileMatches )
      {
        File oldFile = match.get( true );
        File newFile = match.get( false );
        // A file only in folder2 is recorded as added and a file only in folder1 as removed;
        // neither is compared.
        if( oldFile == null )
        {
          summaryCreator.storeAdded( newFile.getName() );
          continue;
        }
        if( newFile == null )
        {
          summaryCreator.storeRemoved( oldFile.getName() );
          continue;
        }
        GUID id = GUID.generateNew();
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Each comparison gets its own persistence under a session of the current user, keyed by a
        // fresh GUID.
        ComparePersistence comparePersistence = getPersistenceFactory().createPersistence( id,
                                                                                           new UserSession( user.getID(),
                                                                                                            id.toString() ),
                                                                                           "taskplanner.pdfc" );
        if( profileId != null )
        {
          comparePersistence.setProfile( GUID.valueOf( profileId ) );
        }
        try
        {
          comparePersistence.setDocument( oldFile.toURI().toURL(), true, false );
          comparePersistence.setDocument( newFile.toURI().toURL(), false, false );
        }
        catch( IOException | QuotaExceededException | RuntimeException ex )
        {
          removePersistence( id );
          throw ex;
        }
        final Settings settings = comparePersistence.getSettings();
        // Collapse keeps only pages with differences, and export markup turns on all outline
        // markers, before the settings are written back.
        settings.setEnabled( isCollapse(), Settings.OPTION.ONLYPAGESWITHDIFFS );
        settings.setEnabled( isExportMarkup(), Settings.METAOPTION.ALLOUTLINEMARKER );
        comparePersistence.setSettings( settings );
  
        CompareRunner comparePersistenceRunner = CompareRunnerFactory.createRunner();
        // Text selection and highlight data are switched off for these runs.
        comparePersistenceRunner.setComparerProperty( ComparatorProperty.createTextSelectionData, "false" );
        comparePersistenceRunner.setComparerProperty( ComparatorProperty.createHighlightData, "false" );
  
        // Checking stopped and adding the id under the same monitor as stopRequested means each
        // comparison is either cancelled by stopRequested or removed here before it starts.
        synchronized( persistenceIds )
        {
          if( stopped )
          {
            removePersistence( id );
            return new ResultContainer( new ArrayList<>() );
          }
          persistenceIds.add( id );
        }
        // Raised before the comparison starts so that a fast completion handler can never take the
        // counter below zero.
        count.incrementAndGet();
        try
        {
          // Captured as a final copy so the observer keeps its own slot in pageProgress.
          final int index = progressIndex++;
          PersistenceObserver observer = new PersistenceObserver()
          {
            public boolean isValid()
            {
              return true;
            }
  
            public <T> void changed( PersistenceObserver.EventType<T> eventType, T eventData, boolean stateChange )
            {
              if( eventType == PersistenceObserver.EventType.PROGRESS )
              {
                updateProgress( index, (int)( (ProgressState)eventData ).calculateProgressValue() );
              }
            }
          };
          comparePersistence.addObserver( observer );
          // whenComplete runs on success and on failure alike. The count is lowered and the lock
          // notified in both cases, after the differences are stored, so the wait loop always wakes
          // once per started comparison and finds them. A missing difference count counts as 0.
          comparePersistence.comparePersistence( comparePersistenceRunner ).whenComplete( ( v, t ) -> {
            comparePersistence.removeObserver( observer );
            try
            {
              // For example, a handler that reads "4" adds 4 to differenceCount and stores the
              // pair with 4 in the summary.
              int differences = Integer.parseInt( comparePersistence.getMetaData().getProperty( "differences.count", "0" ) );
              synchronized( lock )
              {
                summaryCreator.storeResultForSummary( oldFile.getName(), newFile.getName(), differences );
                differenceCount += differences;
              }
            }
            catch( Exception ex )
            {
              TaskPlannerServerPlugin.LOGGER.error( ex );
            }
            synchronized( lock )
            {
              count.decrementAndGet();
              lock.notify();
            }
          } );
        }
        catch( Throwable ex )
        {
          // the completion handler will not run, so release the count here to not wait forever.
          // The comparison never ran, so it gets no results and its persistence is removed.
          count.decrementAndGet();
          synchronized( persistenceIds )
          {
            persistenceIds.remove( id );
          }
          removePersistence( id );
          TaskPlannerServerPlugin.LOGGER.error( ex );
        }
      }
  
      // Waiting on the same lock that the handlers use to lower the count and notify means no
      // notify can be missed between the test and the wait; an interrupt ends the run as a
      // TaskExecutionException.
      synchronized( lock )
      {
        while( count.get() > 0 && !stopped )
        {
          try
          {
            lock.wait();
          }
          catch( InterruptedException ex )
          {
            throw new TaskExecutionException( ex );
          }
        }
      }
  
      // A stop during the wait returns no results, although comparisons may still be finishing.
      if( stopped )
      {
        return new ResultContainer( new ArrayList<>() );
      }
  
      // Compute the results of all comparisons for the selected export format
      ComparisonJobFactory.EXPORT format = getExportFormat();
      List<ExportResultContainer.Exportable> persistentResults = new ArrayList<>();
      List<Result> tempResults = new ArrayList<>();
      HashMap<String, String> metaData = new HashMap<>();
      // Only the last name segment of each folder is kept for the metadata.
      metaData.put( "comparison.folder1", folder1.getName() );
      metaData.put( "comparison.folder2", folder2.getName() );
      metaData.put( "comparison.exportformat", ComparisonMessages.getMsg( "format." + format ) );
      metaData.put( "comparison.differences", Integer.toString( differenceCount ) );
      ProfilePersistenceManager profilepersistanceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
      ProfilePersistence profile = null;
      UserAccount user = UserManager.getInstance().getCurrentUserAccount();
      // A missing or unknown profile id falls back to the first profile of the current user.
      if( profileId != null )
      {
        profile = profilepersistanceManager.getUserProfile( user.getID(), profileId );
      }
      if( profile == null )
      {
        profile = profilepersistanceManager.getAllProfiles( user.getID() ).get( 0 );
      }
      if( profile != null )
      {
        metaData.put( "comparison.profile", profile.getName() );
      }
  
      // Persistent results are exported files, while temp results are passed on directly. The
      // images and pdf formats add a print result, which matches the PRINT flavour that
      // getResultFlavors adds for them, and text gives only a differences text.
      for( GUID id : persistenceIds )
      {
        switch( format )
        {
          case report:
            persistentResults.add( new ReportExportResult( id, isDetailed(), getReportFormat() ) );
            break;
          case images:
            persistentResults.add( new PngExportResult( id, isCollapse() ) );
            tempResults.add( new ComparePrintResult( id, isCollapse() ) );
            break;
          case text:
            tempResults.add( new DifferencesTextResult( id, DifferencesTextResult.ContentMode.text ) );
            break;
          case pdf:
          default:
            persistentResults.add( new PdfExportResult( id, isCollapse(), isPdfForNoDifferences(), isScaleToFit(), isHeaderFooter(), isExportComments(), isExportMarkup(), !isPortrait(), getExportDocuments(), getPageDimension() ) );
            tempResults.add( new ComparePrintResult( id, isCollapse() ) );
            break;
        }
  
        // GUID Results
        tempResults.add( new GuidResult( id ) );
      }
  
      // The summary creator writes into a StringLogger, whose text becomes a plain text result.
      StringLogger logger = new StringLogger();
      summaryCreator.setLogger( logger );
      summaryCreator.printResultAndClear();
      tempResults.add( new StringTextResult( logger.toString(), "text/plain" ) );
  
      // Lastly create a custom result container, so we can delete empty persistences when the result were cleared
      List<GUID> runIds = new ArrayList<>( persistenceIds );
      ResultContainer resultContainer = new ExportResultContainer( tempResults, persistentResults, metaData )
      {
        @Override
        public void cleanup()
        {
          super.cleanup();
          PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
          for( GUID id : runIds )
          {
            try
            {
              ComparePersistence persistence = factory.getPersistence( id );
              // Only persistences whose metadata has an empty or missing title are removed; the
              // rest are kept.
              if( persistence != null && persistence.getMetaData().getProperty( "title", "" ).isEmpty() )
              {
                factory.remove( id, false );
              }
            }
            catch( AccessDeniedException | IOException e )
            {
              TaskPlannerServerPlugin.LOGGER.error( e );
            }
          }
        }
      };
      return resultContainer;
    }
    catch( QuotaExceededException e )
    {
      // Every comparison registered so far is removed before the quota error is wrapped and
      // rethrown.
      PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
      for( GUID id : persistenceIds )
      {
        try
        {
          factory.remove( id, true );
        }
        catch( AccessDeniedException | IOException persistenceEx )
        {
          TaskPlannerServerPlugin.LOGGER.debug( persistenceEx );
        }
      }
      throw new TaskExecutionException( e );
    }
    catch( IllegalArgumentException | IOException ex )
    {
      throw new TaskExecutionException( ex );
    }
  }

  /**
   * Removes a persistence that was created but not registered, so no cleanup would find it.
   */
  private void removePersistence( GUID id )
  {
    try
    {
      // Failures are only logged as warnings, so a failed removal never hides the exception that
      // caused it.
      getPersistenceFactory().remove( id, false );
    }
    catch( AccessDeniedException | IOException e )
    {
      TaskPlannerServerPlugin.LOGGER.warn( e );
    }
  }

  private void updateProgress( int index, int progress )
  {
    // Unchanged values return early so the task planner is not notified again.
    if( progress == pageProgress[index] )
    {
      // do not notify tp if there is no change present
      return;
    }

    pageProgress[index] = progress;

    // compute overall progress
    int value = 0;
    for( int i : pageProgress )
    {
      value += i;
    }
    // Integer average over all slots, for example progress values 100, 50 and 0 give 150 / 3 = 50.
    setProgress( value / pageProgress.length );
  }

  /**
   * Cancels every registered comparison; run sees the flag at its next check and returns an empty
   * result container.
   */
  public void stopRequested()
  {
    synchronized( persistenceIds )
    {
      stopped = true;
      persistenceIds.forEach( guid -> {
        try
        {
          ComparePersistence persistence = getPersistenceFactory().getPersistence( guid );
          persistence.cancel( null, false );
        }
        catch( AccessDeniedException | IOException e )
        {
          TaskPlannerServerPlugin.LOGGER.warn( e );
        }
      } );
    }
  }

  /**
   * The job counts as done only when the total differences exceed the condition's threshold. For
   * example, a threshold of 3 passes with 4 differences and fails with 3. No condition or an empty
   * threshold always passes, and a non-numeric one throws an IllegalArgumentException.
   */
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    if( getDefinition().getCondition() == null )
    {
      return true;
    }
    String differences = getDefinition().getCondition().getProperty( "comparison.differences" );
    if( !StringFunctions.isEmpty( differences ) )
    {
      int number = 0;
      try
      {
        number = Integer.parseInt( differences );
      }
      catch( Exception e )
      {
        throw new IllegalArgumentException( ComparisonMessages.getMsg( "condition.differences.numericError" ) );
      }
      return number < differenceCount;
    }
    return true;
  }

  @Override
  public JobSummaryInfo getSummaryInfo()
  {
    List<SummaryEntry> entries = new ArrayList<>();
    // Lists the folder pair, then the profile name when the stored id still resolves, then the
    // export format, plus the difference threshold as a condition.
    entries.add( new SummaryEntry( ComparisonMessages.getMsg( "folders" ), getComparisonTitle( folder1Path, folder2Path ) ) );
    if( profileId != null )
    {
      UserAccount user = UserManager.getInstance().getCurrentUserAccount();
      try
      {
        ProfilePersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        ProfilePersistence profile = manager.getUserProfile( user.getID(), profileId );
        if( profile != null )
        {
          entries.add( new SummaryEntry( ComparisonMessages.getMsg( "profile" ), profile.getName() ) );
        }
      }
      catch( IllegalStateException | IOException e )
      {
        TaskPlannerServerPlugin.LOGGER.error( e );
      }
    }
    ComparisonJobFactory.EXPORT format = getExportFormat();
    String type = "";
    // For pdf and images the suffix takes the diffsOnly message when isPdfForNoDifferences is true
    // and the always message when it is false; report shows its report format instead.
    if( format == ComparisonJobFactory.EXPORT.pdf || format == ComparisonJobFactory.EXPORT.images )
    {
      type = " (" + ComparisonMessages.getMsg( "export." + ( isPdfForNoDifferences() ? "diffsOnly" : "always" ) ) + ")";
    }
    if( format == ComparisonJobFactory.EXPORT.report )
    {
      type = " (" + getReportFormat() + ")";
    }
    entries.add( new SummaryEntry( ComparisonMessages.getMsg( "export.format" ), ComparisonMessages.getMsg( "format." + format ) + type ) );
    List<SummaryEntry> conditions = new ArrayList<>();
    if( getDefinition().getCondition() != null )
    {
      String differences = getDefinition().getCondition().getProperty( "comparison.differences" );
      if( !StringFunctions.isEmpty( differences ) )
      {
        conditions.add( new SummaryEntry( ComparisonMessages.getMsg( "condition.differences" ), differences ) );
      }
    }
    return new JobSummaryInfo( entries, conditions );
  }

  @Override
  public void validate() throws ValidationException
  {
    // All errors from both folder checks and the profile check are collected, so one
    // ValidationException reports them together.
    List<String> errors = new ArrayList<>();
    checkFileProperty( errors, "folder1", "comparison.folder1" );
    checkFileProperty( errors, "folder2", "comparison.folder2" );
    checkProfile( profileId, errors );
    if( errors.size() > 0 )
    {
      throw new ValidationException( errors );
    }
  }

  @Override
  public List<ResultFlavor> getResultFlavors()
  {
    // Starts from the factory's default flavours and adds PRINT only for pdf and images, the
    // formats for which run adds a print result.
    ArrayList<ResultFlavor> flavors = new ArrayList<>( ComparisonJobFactory.defaultResultFlavors );
    try
    {
      switch( getExportFormat() )
      {
        case pdf:
        case images:
          flavors.add( ResultFlavor.PRINT );
          break;
        case report:
        case text:
        default:
          break;
      }
    }
    catch( Exception e )
    {
      // nothing if we are unable to read the export type
    }
    return flavors;
  }

  @Override
  public void verify() throws ValidationException
  {
    // Does the same numeric check on the threshold as evaluateCondition, but reports it as a
    // ValidationException before the job runs.
    if( getDefinition().getCondition() == null )
    {
      return;
    }
    String differences = getDefinition().getCondition().getProperty( "comparison.differences" );
    if( !StringFunctions.isEmpty( differences ) )
    {
      try
      {
        Integer.parseInt( differences );
      }
      catch( Exception e )
      {
        throw new ValidationException( ComparisonMessages.getMsg( "condition.differences.numericError" ) );
      }
    }
  }

  /**
   * Collects every message into one string, one message per line and whatever its level, so run
   * can turn the batch summary into a text result.
   */
  public static class StringLogger implements Logger
  {
    private StringBuilder buffer = new StringBuilder();

    @Override
    public String toString()
    {
      return buffer.toString();
    }

    public void status( Object message )
    {
      buffer.append( message ).append( '\n' );
    }

    @Override
    public void debug( Object message )
    {
      buffer.append( message ).append( '\n' );
    }

    @Override
    public void error( Object message )
    {
      buffer.append( message ).append( '\n' );
    }

    public void fatal( Object message )
    {
      buffer.append( message ).append( '\n' );
    }

    public void info( Object message )
    {
      buffer.append( message ).append( '\n' );
    }

    @Override
    public void warn( Object message )
    {
      buffer.append( message ).append( '\n' );
    }

    /**
     * The level is ignored, and every level check answers true, so no message is ever filtered
     * out.
     */
    public void setLogLevel( int level )
    {

    }

    public int getLogLevel()
    {
      return LogLevel.DEBUG.getValue();
    }

    public boolean isDebug()
    {
      return true;
    }

    public boolean isInfo()
    {
      return true;
    }

    public boolean isWarning()
    {
      return true;
    }

    public boolean isError()
    {
      return true;
    }

  }
}
