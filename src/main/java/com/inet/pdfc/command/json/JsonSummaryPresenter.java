package com.inet.pdfc.command.json;

import com.inet.annotations.JsonData;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.util.FileNameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This exporter provides machine readable output of comparisons.
 */
public class JsonSummaryPresenter extends BasePresenter
{

  /**
   * Contains all results of one comparison. There is an outer SummaryJsonResult
   * object, which contains a list of all comparisons that were performed.
   */
  @JsonData
  private static class SingleJsonResult
  {

    /**
     * The name of the first file/directory being compared
     */
    private String firstName;

    /**
     * The name of the second file/directory being compared
     */
    private String secondName;

    /**
     * The total number of differences between this comparison. A difference can
     * be addition, removal, or modification. If this number is zero, then the
     * files/directories are identical according to the comparison parameters.
     */
    private int totalDifferences;

    /**
     * Total number of addition differences
     */
    private int added;

    /**
     * Total number of removed differences
     */
    private int removed;

    /**
     * Total number of replaced differences
     */
    private int replaced;

    /**
     * Total number of modified differences
     */
    private int modified;

    private int pagesFirst;

    private int pagesSecond;

    /**
     * Flag when generator could not process the comparison properly.
     */
    private boolean comparisonFailed;

    private SingleJsonResult()
    {
    }
  }

  @JsonData
  private static class SummaryJsonResult
  {
    /**
     * A list of all performed comparisons, no matter if successful or not.
     */
    private List<SingleJsonResult> results = new ArrayList<>();

    /**
     * Total number of performed comparisons
     */
    private int numberOfComparisons;

    /**
     * Total number of document pairs that had at least one difference.
     */
    private int numberOfDifferentDocuments;

    private long startTimestamp;

    private long endTimestamp;

    private long jobDuration;

    private int pagesFirst;

    private int pagesSecond;

    private int pagesTotal;

    private SummaryJsonResult()
    {
    }

    /**
     * Adds the given result to the results list and correctly updates the
     * aggregated values.
     */
    private synchronized void addResult( SingleJsonResult result )
    {
      results.add( result );
      numberOfComparisons++;
      // Failed comparisons have zero differences, so they are never counted as different
      // documents.
      if( result.totalDifferences > 0 )
      {
        numberOfDifferentDocuments++;
      }
    }
  }

  /**
   * This data structure collects the results of all performed comparisons.
   * This will be serialized to the output file by onFinish.
   * If there is no parent, then the field will be used, otherwise it is
   * inaccessible (and therefore empty).
   */
  private SummaryJsonResult summaryResult = new SummaryJsonResult();

  /**
   * The folder where to save the output file.
   */
  private File outputFolder;

  /**
   * We try to remember the content folder of the files we process
   */
  private String firstFolder;

  /**
   * We try to remember the content folder of the files we process
   */
  private String secondFolder;

  /**
   * The reference to the actual summary presenter. All other presenters without
   * a parent will have null here.
   */
  private JsonSummaryPresenter parent;

  /**
   * Creates a new JsonSummaryPresenter with the given output folder. If the
   * output folder is null, then no JSON output is produced at all.
   * 
   * @param outputFolder the folder where the output file is written
   */
  public JsonSummaryPresenter( File outputFolder )
  {
    this.outputFolder = outputFolder;
  }

  @Override
  public void onComparisonDone() throws Exception
  {

    SingleJsonResult result = new SingleJsonResult();
    result.firstName = getModel().getComparisonParameters().getFirstFile().getName();
    result.secondName = getModel().getComparisonParameters().getSecondFile().getName();
    rememberFolder( getModel().getComparisonParameters().getFirstFile(), true );
    rememberFolder( getModel().getComparisonParameters().getSecondFile(), false );
    result.pagesFirst = getModel().getPageCount( true );
    result.pagesSecond = getModel().getPageCount( false );
    // The breakdown below may not add up to this total, since only three group types are split
    // out.
    result.totalDifferences = getModel().getDifferencesCount( true );

    List< DiffGroup > differences = getModel().getDifferences( true );
    for( DiffGroup diffGroup : differences )
    {
      switch( diffGroup.getType() )
      {
        case Modified:
          result.modified += diffGroup.getDifferencesCount();
          break;
        case Replaced:
          result.replaced += diffGroup.getDifferencesCount();
          break;
        case AddedOrRemoved:
          // Each modification counts once. It counts as removed when it has elements on the first
          // side, otherwise as added.
          for( Modification m : diffGroup.getModifications() )
          {
            if( m.getAffectedElements( true ).size() > 0 )
            {
              result.removed++;
            }
            else
            {
              result.added++;
            }
          }
          break;
        // Other group types are not broken down but are still included in totalDifferences.
        default:
      }
    }
    summary().addResult( result );

    // Without a parent, the summary file is written right away.
    if( parent == null )
    {
      onFinish();
    }
  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Only admin has access to taskplanner," )
  @Override
  public void onFinish()
  {
    // Spawned batch presenters only feed the parent's summary. The parent alone writes the file.
    if( outputFolder == null || parent != null )
    {
      // no folder given, nothing to do.
      // Or we have a parent, then the file should be written by the parent.
      return;
    }

    // recalculate summary
    SummaryJsonResult summary = summary();
    summary.endTimestamp = System.currentTimeMillis();
    if( summary.startTimestamp == 0 )
      summary.startTimestamp = summary.endTimestamp;
    // Whole seconds, truncated, so 2500 ms gives 2. Without a prior onInit the start equals the
    // end and the duration is 0.
    summary.jobDuration = ( summary.endTimestamp - summary.startTimestamp ) / 1000;
    // summed afresh on each call: onFinish runs after each comparison and again when the job ends
    synchronized( summary )
    {
      summary.pagesFirst = summary.pagesSecond = summary.pagesTotal = 0;
      for( SingleJsonResult e : summary.results )
      {
        summary.pagesFirst += e.pagesFirst;
        summary.pagesSecond += e.pagesSecond;
        // Counts the longer document of each pair, so 3 and 5 pages add 5.
        summary.pagesTotal += Math.max( e.pagesFirst, e.pagesSecond );
      }
    }

    if( !outputFolder.exists() )
    {
      if( !outputFolder.mkdirs() )
      {
        // A failed mkdirs is only an error if the folder still does not exist. The write is
        // attempted either way, and a failure to open the file is logged.
        if( !outputFolder.isDirectory() )
        {
          PDFCCore.LOGGER_PRESENTER.error( "Could not create output folder '" + outputFolder.getAbsolutePath() + "'" );
        }
      }
    }

    String first = lastPathSegment( this.firstFolder, secondFolder );
    String second = lastPathSegment( secondFolder, this.firstFolder );
    // "batch_" marks a file holding more than one comparison.
    String sb = ( summary.numberOfComparisons > 1 ? "batch_" : "" ) + "differences";
    String filename = FileNameUtil.createExportFilename( sb, first, second ) + ".json";
    File f = new File( outputFolder, filename );
    PDFCCore.LOGGER_PRESENTER.info( "Writing JSON result to: " + f.getAbsolutePath() );
    try ( OutputStream out = new FastBufferedOutputStream( new FileOutputStream( f ), 32768 ) )
    {
      synchronized( summary )
      {
        new Json().toJson( summary, out );
      }
    }
    catch( FileNotFoundException e )
    {
      PDFCCore.LOGGER_PRESENTER.error( e );
    }
    catch( IOException e )
    {
      PDFCCore.LOGGER_PRESENTER.error( e );
    }
  }
  
  /**
   * Picks the text after the last slash only if at least two characters follow it. "a/b/cd" gives
   * "cd", but "a/b/c" and "a/b/" are returned whole. A null name falls back to the other folder,
   * then to the current time in milliseconds.
   */
  private String lastPathSegment( String name, String alternativeName )
  {
    if (name == null)
    {
      name = alternativeName;
    }
    if (name == null)
    {
      name = Long.toString( System.currentTimeMillis() );
    }
    name = name.replace( '\\', '/' );
    int idx = name.lastIndexOf( '/' );
    if (idx>=0 && idx < name.length()-2)
    {
      return name.substring(idx+1);
    }
    return name;
  }

  @Override
  public void onError( ExceptionData error, boolean critical, ERROR_SOURCE errorSource )
  {

    // All counts stay zero for a failed comparison.
    SingleJsonResult entry = new SingleJsonResult();

    // store which files were involved
    InfoData info = getModel().getComparisonParameters();
    // Parameters may be absent when the error happens before a comparison starts. The entry then
    // has null names.
    if( info != null )
    {
      rememberFolder( info.getFirstFile(), true );
      rememberFolder( info.getSecondFile(), false );

      entry.firstName = info.getFirstFile() != null ? info.getFirstFile().getName() : null;
      entry.secondName = info.getSecondFile() != null ? info.getSecondFile().getName() : null;
    }

    // signal that a problem with the comparison was encountered
    entry.comparisonFailed = true;

    summary().addResult( entry );
  }

  /**
   * Stores the folder of the given file as the "potentially usable folder
   * name" for the output file name, if the folder is not empty. The folder is
   * stored at the parent if there is one.
   * 
   * @param file the compared file
   * @param allEqualFolder true for the first (left) file, false for the second
   */
  private void rememberFolder( PdfSource file, boolean allEqualFolder )
  {
    if( file == null || file.getPath() == null )
      return;
    String path = file.getPath();
    if( !path.endsWith( file.getName() ) )
    {
      path = path.replace( '\\', '/' );
      int idx = path.lastIndexOf( '/' );
      // With no slash or a trailing slash there is no usable folder, so the previously remembered
      // folder stays.
      if( idx < 0 || idx == path.length() - 1 )
      {
        return;
      }
      path = path.substring( 0, idx );
    }
    else
    {
      // Strips the file name and the separator before it. "/data/x.pdf" with name "x.pdf" becomes
      // "/data". "/x.pdf" becomes empty and is not stored.
      path = path.substring( 0, Math.max( 0, path.length() - file.getName().length() - 1 ) );
      if( path.length() == 0 )
        return;
    }
    // In batch mode the folder goes to the parent, so the batch file name uses the folders of the
    // last comparison that reported one.
    JsonSummaryPresenter presenter = parent != null ? parent : this;
    if( allEqualFolder )
    {
      presenter.firstFolder = path;
    }
    else
    {
      presenter.secondFolder = path;
    }
  }

  /**
   * Returns the summary object for this presenter. If there is a parent (which
   * does the file write), then the parents summary object will be returned.
   * Otherwise this object's own summary object will be returned.
   * 
   * @return a valid summary result, never null.
   */
  private SummaryJsonResult summary()
  {
    // Children of a batch share the parent's summary. Their own summaryResult field stays empty.
    if( parent != null )
    {
      return parent.summaryResult;
    }
    else
    {
      return summaryResult;
    }
  }

  @Override
  public void onInit() throws Exception
  {
    // In batch mode only the first presenter to initialize sets the start time, so the duration
    // covers the whole batch.
    if( parent != null )
    {
      // we are in batch mode
      if( summary().startTimestamp == 0 )
      {
        summary().startTimestamp = System.currentTimeMillis();
      }
    }
    else
    {
      // we are in single mode, measure this job
      summary().startTimestamp = System.currentTimeMillis();
    }
  }

  @Override
  public BasePresenter spawn( boolean isBatch )
  {
    // A presenter spawned outside batch mode has no parent, so it keeps its own summary and writes
    // its own file.
    JsonSummaryPresenter jsonSummaryPresenter = new JsonSummaryPresenter( outputFolder );
    if( isBatch )
    {
      jsonSummaryPresenter.parent = JsonSummaryPresenter.this;
    }
    return jsonSummaryPresenter;
  }

  @Nonnull
  public String getExtensionName()
  {
    return "Presenter_JSON";
  }
}
