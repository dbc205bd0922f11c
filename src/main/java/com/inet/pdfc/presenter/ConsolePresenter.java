/*
 * Reports comparison results as text, either to the log or to a given writer. After each
 * comparison it prints the differences up to a limit and records a count under the first file's
 * name. onFinish prints all recorded names as a two-column summary table and then empties the
 * record. Errors are printed too, and when only one of the two files is known, that file is
 * recorded with an added or removed marker instead of a count. Because spawn returns this
 * instance, all pairs of a batch fill the same record, so one summary covers the whole batch.
 */
package com.inet.pdfc.presenter;

import com.inet.logging.Logger;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.ResultModel;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsolePresenter extends BasePresenter {

  private static final Logger LOG = LOGGER;
  /**
   * onFinish compares entries with these markers by identity, so only these exact objects print as
   * added or removed. Any count that happens to have the same value still prints as a number.
   */
  private static final Integer ADDED_MARKER = new Integer( -4711 );
  private static final Integer REMOVED_MARKER = new Integer( -815 );

  /**
   * Insertion order gives the order of the summary rows. A second result under the same name
   * replaces the count but keeps the row's first position.
   */
  private Map<String, Integer> resultCounts = new LinkedHashMap<String, Integer>();

  /**
   * When set, the output goes to this writer instead of the log.
   */
  private PrintWriter logWriter;

  /**
   * The number of differences printed for each file.
   */
  private int maxErrors = ((Number)PDFCProperty.MAX_ERRORS_PER_FILE.getDefaultValue()).intValue();

  @Override
  public void onInit() throws Exception {
    final InfoData data = getModel().getComparisonParameters();

    Messages.getMsg( "Status.ComparingFiles", data.getFirstFile().getName(), data.getSecondFile().getName() );
  }

  @Override
  public String getExtensionName() {
    return "console";
  }

  @Override
  public BasePresenter spawn( boolean seperateThread ) {
    // The summary of a batch collects the results of all pairs, so all pairs share this presenter.
    return this;
  }

  @Override
  public ConsolePresenter configure( IProfile config ) {
    // only a limit that the profile holds; -logmaxerror sets the limit and removes it from the profile
    if( !(config instanceof DefaultProfile) || ((DefaultProfile)config).getProperties().getProperty( PDFCProperty.MAX_ERRORS_PER_FILE.name() ) != null ) {
      setMaxErrors( config.getInt( PDFCProperty.MAX_ERRORS_PER_FILE ) );
    }
    return this;
  }

  public void setMaxErrors( int max ) {
    this.maxErrors = max;
  }

  /**
   * Writes the output to the writer instead of the log.
   * @param writer the writer, null for the log
   */
  public void setLogWriter( PrintWriter writer ) {
    this.logWriter = writer;
  }

  /**
   * Flushes after every line, so no message stays buffered in the writer.
   */
  private void info( String msg ) {
    if( logWriter != null ) {
      logWriter.println( msg );
      logWriter.flush();
    } else {
      LOG.info( msg );
    }
  }

  private void error( Object msg ) {
    if( logWriter != null ) {
      logWriter.println( msg );
      logWriter.flush();
    } else {
      LOG.error( msg );
    }
  }

  @Override
  public void onComparisonDone() throws Exception {
    ResultModel model = getModel();
    if( model.getComparisonParameters().getFirstFile() == null ) {
      // the comparison stopped before it started, e.g. at the licence check
      return;
    }
    String fileName = model.getComparisonParameters().getFirstFile().getName();

    if( model.getDifferencesCount( false ) > 0 ) {
      // The budget drops once per modification, not per group. With a limit of 3 and 5
      // modifications, 3 lines are printed and the budget ends at -2, so a line reports 2 more
      // differences. With a limit of 0, none are listed and all of them are reported as more.
      int budget = maxErrors;

      for( DiffGroup group : model.getDifferences( false ) ) {
        if( group.getType() == DiffGroup.GroupType.Sync || group.getModifications().size() == 0 ) {
          continue;
        }

        for( Modification diff : group.getModifications() ) {
          if( budget > 0 ) {
            // Gives -1 when the modification has no affected elements on either side.
            int pageNr = getPageNumber( diff );
            String msg = Messages.getMsg( "Status.DifferencesFound", fileName, pageNr, diff.getMessage() );
            info( msg );
          }

          budget--;
        }
      }

      if( budget < 0 ) {
        String msg = Messages.getMsg( "Status.MoreDifferences", Math.abs( budget ) );
        info( msg );
      }

    } else {
      info( Messages.getMsg( "Status.NoDifferencesFound", fileName ) );
    }

    resultCounts.put( fileName , model.getDifferencesCount( false ) );
  }

  @Override
  public void onFinish() {
    String header1 = Messages.getMsg( "Status.ResultSummaryH1" );
    String header2 = Messages.getMsg( "Status.ResultSummaryH2" );

    // The name column is as wide as the longest file name, but never narrower than the first
    // header plus one. Example: with an 8-character header and names of 5 and 20 characters, it is
    // 20 wide. The rule line adds 2 for the "| " separator plus the width of the second header.
    int filenameLength = header1.length() + 1;
    for( String fileName : resultCounts.keySet() ) {
      filenameLength = Math.max( filenameLength, fileName.length() );
    }

    int lineLength = filenameLength + 2 + header2.length();
    info( repeat( '-', lineLength ) );
    info( Messages.getMsg( "Status.ResultSummary" ) );
    info( repeat( '-', lineLength ) );
    info( header1 + repeat( ' ', (filenameLength - header1.length()) ) + "| " + header2 );
    info( repeat( '-', lineLength ) );

    for( Map.Entry<String, Integer> entry : resultCounts.entrySet() ) {
      String key = entry.getKey();
      int spaces = filenameLength - key.length();
      if( spaces < 0 ) {
        key = key.substring( 0, filenameLength - 3 ) + "...";
        spaces = 0;
      }

      char[] padding = new char[spaces];
      Arrays.fill( padding, ' ' );
      String value = entry.getValue().toString();
      if( entry.getValue() == REMOVED_MARKER ) {
        value = Messages.getMsg( "Status.ResultSummaryRemoved" );
      } else if( entry.getValue() == ADDED_MARKER ) {
        value = Messages.getMsg( "Status.ResultSummaryAdded" );
      }

      info( key + repeat( ' ', spaces ) + "| " + value );
    }

    // Emptying the record makes the next run's summary start fresh.
    resultCounts.clear();
  }

  private String repeat( char c, int cnt ) {
    char[] chars = new char[cnt];
    Arrays.fill( chars, c );
    return new String( chars );
  }

  @Override
  public void onError( ExceptionData t, boolean isFatal, ERROR_SOURCE source ) {
    // A licence failure prints nothing here, and onComparisonDone also returns early when no first
    // file is set.
    if( InvalidLicenseException.class.getName().equals( t.getErrorClass() ) ) {
      return;
    }

    final InfoData data = getModel().getComparisonParameters();
    final String f1 = data.getFirstFile() != null ? data.getFirstFile().getName() : null;
    final String f2 = data.getSecondFile() != null ? data.getSecondFile().getName() : null;

    switch( source ) {
      case FIRST_PDF:
        error( Messages.getMsg( "Error.ReadingFile", f1 ) + "\n" + t );
        break;
      case SECOND_PDF:
        error( Messages.getMsg( "Error.ReadingFile", f2 ) + "\n" + t );
        break;
      case COMPARE:
        error( Messages.getMsg( "Error.ComparingFiles", f1, f2 ) + "\n" + t );
      default:
        // When both names are known, only the error is printed. When exactly one is missing, the
        // known file is also recorded as added or removed for the summary. When both are missing,
        // nothing is recorded.
        if( (f1 != null) && (f2 != null) ) {
          error( t );
        } else {
          if( f1 == null && f2 != null ) {
            resultCounts.put( f2, ADDED_MARKER );
          }

          if( f1 != null && f2 == null ) {
            resultCounts.put( f1, REMOVED_MARKER );
          }

          error( t.getMessage() );
        }
        break;
    }
  }

}
