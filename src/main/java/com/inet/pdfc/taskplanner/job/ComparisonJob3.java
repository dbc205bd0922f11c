/*
 * Runs one scheduled comparison of two documents. The constructor reads both document locations
 * and the optional profile from the job definition. run() stores both documents in a new
 * comparison persistence, waits for the comparison while passing on progress, then builds export
 * results and metadata chosen by the export format. differenceCount, set during run(), is what
 * evaluateCondition later checks. stopRequested can arrive while run() is in progress: it sets the
 * cancelled flag that run(), the stream wrapper and the cleanup all check, and it cancels the
 * persistence once comparisonId exists.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.plugin.PluginManager;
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
import com.inet.pdfc.taskplanner.result.DifferencesTextResult.ContentMode;
import com.inet.pdfc.taskplanner.result.ExportResultContainer;
import com.inet.pdfc.taskplanner.result.GuidResult;
import com.inet.pdfc.taskplanner.result.PdfExportResult;
import com.inet.pdfc.taskplanner.result.PngExportResult;
import com.inet.pdfc.taskplanner.result.ReportExportResult;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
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
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * Single comparison job
 *
 */
public class ComparisonJob3 extends ComparisonJob2
{

  /**
   * Profile from "comparison.profile"; run() parses it as a GUID for setProfile but passes the raw
   * string to getUserProfile; null means no profile is set and the user's first profile is
   * reported.
   */
  private String profileName;

  /**
   * Stays 0 until run() reads "differences.count" from the persistence metadata; evaluateCondition
   * compares the condition minimum against it.
   */
  private int differenceCount;

  /**
   * Null until run() generates it, which tells stopRequested and run's cleanup that there is
   * nothing to cancel or remove yet.
   */
  private GUID comparisonId;

  private String document1;

  private String document2;

  // set when a stop was requested; checked throughout the run
  private boolean cancelled = false;

  /**
   * Create a new single comparison job
   *
   * @param definition the definition to use
   */
  public ComparisonJob3( @Nonnull JobDefinition definition )
  {
    super( definition );
    document1 = definition.getProperty( "comparison.document1" );
    document2 = definition.getProperty( "comparison.document2" );
    profileName = definition.getProperty( "comparison.profile" );
  }

  // Returns the last modification time of the resource, using the file for file URLs and the
  // URLConnection otherwise; 0 if it cannot be determined.
  private long getLastModifiedTime( URL fileUrl )
  {
    // File URLs use the file's own timestamp; a URISyntaxException is swallowed so the
    // URLConnection path below is tried instead of failing.
    if( "file".equals( fileUrl.getProtocol() ) )
    {
      try
      {
        return new File( fileUrl.toURI() ).lastModified();
      }
      catch( URISyntaxException ignored )
      {
      }
    }

    try
    {
      return fileUrl.openConnection().getLastModified() ;
    }
    catch( IOException ignored )
    {
    }

    // Neither way gave a time, so 0 is handed to saveDocument as the modification time.
    return 0;
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    URL url1 = toDocumentUrl( document1, true );
    URL url2 = toDocumentUrl( document2, false );

    try
    {
      // create comparison id
      comparisonId = GUID.generateNew();

      // The current user's id keys both the persistence session and the profile lookups further
      // down.
      UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
      // The persistence is bound to the fresh id, and the session name is that id's string form.
      ComparePersistence persistence = getPersistenceFactory().createPersistence( comparisonId,
              new UserSession( userAccount.getID(), comparisonId.toString() ), "taskplanner.pdfc" );

      // set profile
      if( profileName != null )
      {
        persistence.setProfile( GUID.valueOf( profileName ) );
      }

      // save first document
      String documentName1 = getFileName( document1 );
      String documentName2 = getFileName( document2 );
      // Checks like this sit between the long steps; returning null ends the job without a result,
      // and because cancelled is set the finally block deletes the persistence.
      if( cancelled )
      {
        return null;
      }
      // Once cancelled, the wrapper reports end of stream, so a stop during a long upload ends
      // saveDocument early; try-with-resources closes the underlying stream either way.
      try( InputStream input = new CancellableInputStream( url1.openStream() ) )
      {
        // The last argument is true for the first document here and false for the second one
        // below.
        persistence.saveDocument( documentName1, getLastModifiedTime( url1 ), input, true );
      }
      if( cancelled )
      {
        return null;
      }

      // save second document
      try( InputStream input = new CancellableInputStream( url2.openStream() ) )
      {
        persistence.saveDocument( documentName2, getLastModifiedTime( url2 ), input, false );
      }
      if( cancelled )
      {
        return null;
      }

      // compare
      CompareRunner compareRunner = CompareRunnerFactory.createRunner();
      compareRunner.setComparerProperty( ComparatorProperty.createTextSelectionData, "false" ); // remove Text Selection layer from result
      // Turns PROGRESS events into job progress; the payload is cast to ProgressState and its
      // value is truncated to int. isValid always answers true, so the observer stays attached
      // until it is removed in the finally block.
      final PersistenceObserver o = new PersistenceObserver()
      {
        @Override
        public boolean isValid()
        {
          return true;
        }

        @Override
        public <T> void changed( EventType<T> event, T payload, boolean onUiThread )
        {
          if( event == PersistenceObserver.EventType.PROGRESS )
          {
            setProgress( (int)((ProgressState)payload).calculateProgressValue() );
          }
        }
      };
      // Attached before the comparison starts so that early progress events are not lost.
      persistence.addObserver( o );
      if( cancelled )
      {
        return null;
      }

      // get() blocks until the comparison finishes, fails or is cancelled.
      CompletableFuture completableFuture = persistence.comparePersistence( compareRunner );
      try
      {
        completableFuture.get();
      }
      catch( InterruptedException ex )
      {
        // Interrupts and comparison failures set cancelled so the finally block deletes the
        // persistence; an ExecutionException is unwrapped to its cause.
        cancelled = true;
        throw new TaskExecutionException( ex );
      }
      catch( ExecutionException ex )
      {
        cancelled = true;
        throw new TaskExecutionException( ex.getCause() );
      }
      catch( CancellationException ex )
      {
        // a requested stop ends the job without a result
        if( cancelled )
          return null;

        // otherwise rethrow
        throw ex;
      }
      finally
      {
        // Runs on every exit path, so no progress updates reach the job after this point.
        persistence.removeObserver( o );
      }

      // remove all unchanged pages, if option collapse is set
      Settings settings = persistence.getSettings();
      // Settings are changed after the comparison and written back before the result objects are
      // created.
      settings.setEnabled( isCollapse(), new VisibilitySetting[]{ Settings.OPTION.ONLYPAGESWITHDIFFS } );
      // outline markers follow the markup export option
      settings.setEnabled( isExportMarkup(), new VisibilitySetting[]{ Settings.METAOPTION.ALLOUTLINEMARKER } );
      persistence.setSettings( settings );

      // add results of comparison
      List results = new ArrayList<>();
      // fileResults collects exported files; results collects the other result flavors.
      List fileResults = new ArrayList<>();
      ComparisonJobFactory.EXPORT exportFormat = getExportFormat();
      // default is listed between report and images, so every format other than report, images and
      // text gets the PDF export plus text and print results. Text produces no file result, only
      // text content in textAndFile mode.
      switch( exportFormat )
      {
        case report:
          fileResults.add( new ReportExportResult( comparisonId, isDetailed(), getReportFormat() ) );
          results.add( new DifferencesTextResult( comparisonId, ContentMode.text ) );
          break;
        default:
          fileResults.add( new PdfExportResult( comparisonId, isCollapse(), false, isScaleToFit(), isHeaderFooter(), isExportComments(), isExportMarkup(), !isPortrait(), getExportDocuments(), getPageDimension() ) );
          results.add( new DifferencesTextResult( comparisonId, ContentMode.text ) );
          results.add( new ComparePrintResult( comparisonId, isCollapse() ) );
          break;
        case images:
          fileResults.add( new PngExportResult( comparisonId, isCollapse() ) );
          results.add( new DifferencesTextResult( comparisonId, ContentMode.text ) );
          results.add( new ComparePrintResult( comparisonId, isCollapse() ) );
          break;
        case text:
          results.add( new DifferencesTextResult( comparisonId, ContentMode.textAndFile ) );
          break;
      }

      // Added for every export format, after the format-specific results.
      results.add( new GuidResult( comparisonId ) );

      // set results of comparison
      differenceCount = Integer.parseInt( persistence.getMetaData().getProperty( "differences.count", "0" ) );

      // get used profile
      ProfilePersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
      // Resolution order: the configured profile by name first, then the first entry of the user's
      // profile list.
      ProfilePersistence usedProfile = null;
      if( profileName != null )
      {
        usedProfile = manager.getUserProfile( userAccount.getID(), profileName );
      }
      if( usedProfile == null )
      {
        usedProfile = manager.getAllProfiles( userAccount.getID() ).get( 0 );
      }

      // add meta data
      HashMap<String, String> metadata = new HashMap<>();
      // These keys match the definition properties and the placeholders SingleComparisonJobFactory
      // declares.
      metadata.put( "comparison.document1", documentName1 );
      metadata.put( "comparison.document2", documentName2 );
      metadata.put( "comparison.differences", Integer.toString( differenceCount ) );
      // Localized with the same "format." plus enum-name key that getSummaryInfo uses.
      metadata.put( "comparison.exportformat", ComparisonMessages.getMsg( "format." + exportFormat ) );
      metadata.put( "comparison.profile", usedProfile.getName() );

      return new ExportResultContainer( results, fileResults, metadata );
    }
    catch( QuotaExceededException | IllegalArgumentException | IOException ex )
    {
      // Quota, argument and I/O errors are wrapped without setting cancelled, so the cleanup below
      // leaves their persistence in place.
      throw new TaskExecutionException( ex );
    }
    finally
    {
      // a stopped or failed run leaves its persistence behind, so remove it
      if( cancelled )
      {
        // Only stopped, interrupted or failed comparisons get here; comparisonId can still be null
        // if the stop came before it was generated.
        if( comparisonId != null )
        {
          try
          {
            // The factory is looked up from PluginManager here, while run() and stopRequested use
            // getPersistenceFactory().
            PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
            factory.remove( comparisonId, false );
          }
          catch( AccessDeniedException | IllegalStateException | IOException ex )
          {
            // Cleanup errors are logged, not thrown, so they do not replace the outcome of run().
            TaskPlannerServerPlugin.LOGGER.error( ex );
          }
        }
      }
    }
  }

  @Override
  public void stopRequested()
  {
    // Set first so that run's checks and the stream wrapper see it even before any comparison
    // exists.
    cancelled = true;
    // Before run() has generated an id, the flag alone stops the job.
    if( comparisonId != null )
    {
      try
      {
        ComparePersistence persistence = getPersistenceFactory().getPersistence( comparisonId );
        if( persistence != null )
        {
          // If this makes the pending get() in run() throw CancellationException, run() returns
          // null because cancelled is already set.
          persistence.cancel( null, false );
        }
      }
      catch( AccessDeniedException | IOException ex )
      {
        TaskPlannerServerPlugin.LOGGER.error( ex );
      }
    }
  }

  @Override
  protected boolean evaluateCondition( ConditionDefinition condition )
  {
    if( condition == null )
    {
      // Without a condition the job always counts as matched.
      return true;
    }

    // Minimum number of differences; an empty or missing value means no limit.
    String minDiff = condition.getProperty( "comparison.differences" );
    if( !StringFunctions.isEmpty( minDiff ) )
    {
      try
      {
        Integer differences = Integer.parseInt( minDiff );
        // For example, a minimum of "5" matches with 7 differences and fails with 4.
        return differenceCount >= differences;
      }
      catch( Exception e )
      {
        // Any parse failure, such as "abc", becomes a localized IllegalArgumentException; verify()
        // rejects the same input earlier.
        throw new IllegalArgumentException( ComparisonMessages.getMsg( "condition.differences.numericError" ) );
      }
    }
    return true;
  }

  @Override
  public JobSummaryInfo getSummaryInfo()
  {
    List<SummaryEntry> info = new ArrayList<>();
    info.add( new SummaryEntry( ComparisonMessages.getMsg( "documents" ), getComparisonTitle( document1, document2 ) ) );

    // The profile entry appears only when the profile resolves; lookup failures are logged and the
    // entry is left out.
    if( profileName != null )
    {
      UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
      try
      {
        ProfilePersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        ProfilePersistence profile = manager.getUserProfile( userAccount.getID(), profileName );
        if( profile != null )
        {
          info.add( new SummaryEntry( ComparisonMessages.getMsg( "profile" ), profile.getName() ) );
        }
      }
      catch( IllegalStateException | IOException ex )
      {
        TaskPlannerServerPlugin.LOGGER.error( ex );
      }
    }

    String format = "";
    ComparisonJobFactory.EXPORT exportFormat = getExportFormat();
    if( exportFormat == ComparisonJobFactory.EXPORT.report )
    {
      // Only report exports show their report format, in parentheses after the format name.
      format = " (" + getReportFormat() + ")";
    }
    info.add( new SummaryEntry( ComparisonMessages.getMsg( "export.format" ), ComparisonMessages.getMsg( "format." + exportFormat ) + format ) );

    // Condition entries go in a separate list from the job entries.
    List<SummaryEntry> conInfo = new ArrayList<>();
    if( getDefinition().getCondition() != null )
    {
      String minDiff = getDefinition().getCondition().getProperty( "comparison.differences" );
      if( !StringFunctions.isEmpty( minDiff ) )
      {
        conInfo.add( new SummaryEntry( ComparisonMessages.getMsg( "condition.differences" ), minDiff ) );
      }
    }
    return new JobSummaryInfo( info, conInfo );
  }

  @Override
  public void validate() throws ValidationException
  {
    List<String> errors = new ArrayList<>();
    // Errors are collected rather than thrown one by one, so a single ValidationException reports
    // every problem.
    checkFileProperty( errors, "document1", "comparison.document1" );
    checkFileProperty( errors, "document2", "comparison.document2" );
    checkProfile( profileName, errors );
    if( errors.size() > 0 )
    {
      throw new ValidationException( errors );
    }
  }

  @Override
  public List<ResultFlavor> getResultFlavors()
  {
    // The same flavor list as the factory default; it does not depend on the chosen export format.
    return ComparisonJobFactory.defaultResultFlavors;
  }

  @Override
  public void verify() throws ValidationException
  {
    if( getDefinition().getCondition() == null )
    {
      return;
    }

    String diffe = getDefinition().getCondition().getProperty( "comparison.differences" );
    if( !StringFunctions.isEmpty( diffe ) )
    {
      try
      {
        // Parsed only to check the syntax; the number itself is used later by evaluateCondition.
        Integer.parseInt( diffe );
      }
      catch( Exception e )
      {
        throw new ValidationException( new String[]{ComparisonMessages.getMsg( "condition.differences.numericError" )} );
      }
    }
  }

  /**
   * Wrapper for an {@link InputStream} to allow cancelation
   */
  public class CancellableInputStream extends InputStream
  {

    /**
     * Uses the enclosing job's cancelled flag, so a stop affects streams that are already open.
     */
    private InputStream wrappedStream;

    public CancellableInputStream( @Nonnull InputStream wrappedStream )
    {
      this.wrappedStream = wrappedStream;
    }

    @Override
    public int read() throws IOException
    {
      // -1 means end of stream, so a reader stops consuming data as soon as a stop is requested.
      return cancelled ? -1 : wrappedStream.read();
    }

    @Override
    public int read( byte[] arr, int off, int len ) throws IOException
    {
      return cancelled ? -1 : wrappedStream.read( arr, off, len );
    }

    @Override
    public int read( byte[] arr ) throws IOException
    {
      return cancelled ? -1 : wrappedStream.read( arr );
    }

    @Override
    public void close() throws IOException
    {
      // Always closes the underlying stream, even after cancellation, so try-with-resources
      // releases it.
      wrappedStream.close();
    }

    @Override
    public int available() throws IOException
    {
      // Reports no bytes ready once cancelled, which matches the end-of-stream answer from read.
      return cancelled ? 0 : wrappedStream.available();
    }

    @Override
    public long skip( long n ) throws IOException
    {
      // skip, mark and reset pass straight through and ignore the cancelled flag.
      return wrappedStream.skip( n );
    }

    @Override
    public boolean markSupported()
    {
      return wrappedStream.markSupported();
    }

    @Override
    public synchronized void mark( int readlimit )
    {
      wrappedStream.mark( readlimit );
    }

    @Override
    public synchronized void reset() throws IOException
    {
      wrappedStream.reset();
    }
  }
}
