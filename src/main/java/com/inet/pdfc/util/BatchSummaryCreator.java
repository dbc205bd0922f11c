package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.BasePresenter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple helper class to create an execution summary similar to the following:
 * 
 * <pre>
 * -----------------------------------------
 * Execution Summary              | Result
 * -----------------------------------------
 * Document1.pdf                  | 0
 * Document2.pdf                  | 10
 * Document3.pdf - Document4.pdf  | 20
 * Document5.pdf                  | added
 * </pre>
 */
@InternalApi
public class BatchSummaryCreator {

  /**
   * Insertion order is the print order. Storing a pair equal to an existing key replaces its
   * result but keeps its original position.
   */
  private Map<Pair<String>, Integer> results;

  private Logger logger;

  private int width;

  /**
   * The constructor.
   * 
   * @param width
   *          the width of the first column in the summary. If the longest name is shorter than this width, then it is used as width instead.
   */
  public BatchSummaryCreator( int width ) {
    results = new LinkedHashMap<>();
    logger = BasePresenter.LOGGER;
    this.width = width;
  }

  /**
   * Add a new result to this summary
   * 
   * @param nameFirst
   *          the first name. May be {@code null}. Then {@code nameSecond} will be printed with an "added" message.
   * @param nameSecond
   *          the second name. May be {@code null}. Then {@code nameFirst} will be printed with a "removed" message.
   * @param result
   *          the result value
   */
  public synchronized void storeResultForSummary( String nameFirst, String nameSecond, int result ) {
    // At least one name must be non-null, because printing reads the length of the other name.
    results.put( new Pair<String>( nameFirst, nameSecond ), result );
  }

  /**
   * Add a new name to the summary without a result. It should be used in in "removed" cases.
   * 
   * @param nameFirst
   *          the name
   */
  public synchronized void storeRemoved( @Nonnull String nameFirst ) {
    results.put( new Pair<String>( nameFirst, null ), 0 /* irrelevant */ );
  }

  /**
   * Add a new name to the summary without a result. It should be used in in "added" cases.
   * 
   * @param nameSecond
   *          the name
   */
  public synchronized void storeAdded( @Nonnull String nameSecond ) {
    results.put( new Pair<String>( null, nameSecond ), 0 /* irrelevant */ );
  }

  /**
   * Set a logger to use (default: BasePresenter.LOGGER)
   * 
   * @param logger
   *          the logger
   */
  public void setLogger( @Nonnull Logger logger ) {
    this.logger = logger;
  }

  /**
   * Set the maximum number of characters used for the file name column
   * 
   * @param width
   *          the maximum number of characters
   */
  public void setMaximumNameColumnWidth( int width ) {
    this.width = width;
  }

  /**
   * Print the result and clear.
   */
  public synchronized void printResultAndClear() {
    String col1 = Msg.getMsg( "Status.ResultSummaryH1" );
    String col2 = Msg.getMsg( "Status.ResultSummaryH2" );

    // calc max file name length
    int max_file_name_len = col1.length() + 1;
    // The first column is at least the header length plus one.
    for( Pair<String> p : results.keySet() ) {
      String n1 = p.get( true );
      String n2 = p.get( false );
      if( n1 == null ) {
        max_file_name_len = Math.max( max_file_name_len, n2.length() );
      } else if( n2 == null ) {
        max_file_name_len = Math.max( max_file_name_len, n1.length() );
      } else if( n1.equals( n2 ) ) {
        max_file_name_len = Math.max( max_file_name_len, n1.length() );
      } else {
        // Adds 3 for the " - " separator between differing names.
        max_file_name_len = Math.max( max_file_name_len, n1.length() + n2.length() + 3 );
      }
    }
    // Caps at width, then adds 1 for the space before "|". Example: width 40 and longest entry 25
    // gives 26.
    max_file_name_len = Math.min( width, max_file_name_len ) + 1;

    // print
    int line_len = max_file_name_len + 2 + col2.length();
    // The line length adds 2 for the "| " separator.
    logger.info( repeat( '-', line_len ) );
    logger.info( Msg.getMsg( "Status.ResultSummary" ) );
    logger.info( repeat( '-', line_len ) );
    logger.info( col1 + repeat( ' ', max_file_name_len - col1.length() ) + "| " + col2 );
    logger.info( repeat( '-', line_len ) );
    for( Map.Entry<Pair<String>, Integer> e : results.entrySet() ) {
      Pair<String> p = e.getKey();
      String result = e.getValue().toString();
      String line1;
      String line2;

      if( p.get( true ) == null ) {
        line1 = abbreviate( p.get( false ), width );
        line2 = Msg.getMsg( "Status.ResultSummaryAdded" );
      } else if( p.get( false ) == null ) {
        line1 = abbreviate( p.get( true ), width );
        line2 = Msg.getMsg( "Status.ResultSummaryRemoved" );
      } else {
        line2 = result;
        if( p.get( true ).equals( p.get( false ) ) ) {
          line1 = abbreviate( p.get( true ), width );
        } else {
          // Each side gets (width - 4) / 2 characters; width 40 gives 18 per name.
          int w2 = (width - 4) / 2;
          line1 = abbreviate( p.get( true ), w2 ) + " - " + abbreviate( p.get( false ), w2 );
        }
      }

      char[] fil = new char[max_file_name_len - line1.length()];
      Arrays.fill( fil, ' ' );
      logger.info( line1 + repeat( ' ', max_file_name_len - line1.length() ) + "| " + line2 );
    }

    // Clearing lets the same creator collect the next batch.
    results.clear();
  }

  /**
   * Abbreviates a String using " ... " in the center, while trying to ensure that the result string is at most width characters long too.
   * 
   * @param str
   *          the String
   * @param width
   *          the maximum length
   * @return the abbreviated String, or the input string if it does not need abbreviation
   */
  private String abbreviate( @Nullable String str, int width ) {
    // Example: 30 characters with no spaces and width 20 give numchars 8. The result is the first
    // 8 characters, " ... ", and the last 8, 21 characters in all.
    if( str != null && str.length() > width ) {
      // make sure to fills the result string to at most width, even if the largest possible content is smaller.
      int numchars = (width - 4) / 2; // number of characters to keep from the left end
      numchars += 0; // number of spare characters
      int max_end = Math.max( str.lastIndexOf( " ", numchars ), numchars ); // do not break in the middle of a word
      numchars -= 0; // number of spare characters
      int min_start = Math.max( str.indexOf( " ", Math.max( str.length() - numchars, max_end ) ) + 1, str.length() - numchars ); // do not break in
                                                                                                                                 // the middle of a word
      str = str.substring( 0, max_end ) + " ... " + str.substring( min_start );
    }
    return str;
  }

  /**
   * Utility: create a string containing the character ch repeated i times.
   * 
   * @param ch
   *          the character
   * @param i
   *          the number of repeats
   * @return a String that is the concatenation of the given input characters
   */
  @Nonnull
  private String repeat( char ch, int i ) {
    // i must not be negative, or array creation throws NegativeArraySizeException.
    char cs[] = new char[i];
    Arrays.fill( cs, ch );
    return new String( cs );
  }
}
