/*
 * Builds file names from user input and from compared documents. getDefaultExportName strips a
 * lower-case .pdf ending from both file names and lets uniqueSuffix reduce the second name to the
 * part that sets it apart from the first. It formats the names through the presenter or the local
 * createExportFilename; if the result exceeds MAX_FILENAME_LENGTH, it trims the names and formats
 * again. getUserFile expands a leading tilde to the home directory.
 */
package com.inet.pdfc.util;

import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameUtil {

  public static final int MAX_FILENAME_LENGTH = 201;

  /**
   * Create the export file name from the names of the compared files, shortened to at most MAX_FILENAME_LENGTH characters.
   * 
   * @return The file name, or <code>null</code> if there are no comparison parameters
   */
  public static String getDefaultExportName( String filePrefix, ResultModel rModel, BasePresenter presenter ) {
    if( rModel == null || rModel.getComparisonParameters() == null ) {
      return null;
    }
    InfoData comparisonParameters = rModel.getComparisonParameters();

    String origName = comparisonParameters.getFirstFile().getName();
    String newName = comparisonParameters.getSecondFile().getName();

    // Only a lower-case ".pdf" ending is removed; ".PDF" stays part of the name.
    if( origName.endsWith( ".pdf" ) ) {
      origName = origName.substring( 0, origName.length() - 4 );
    }
    if( newName.endsWith( ".pdf" ) ) {
      newName = newName.substring( 0, newName.length() - 4 );
    }
    String nameDiff = uniqueSuffix( newName, origName );

    String result = presenter != null ? presenter.createExportFilename( filePrefix, origName, nameDiff ) : createExportFilename( filePrefix, origName, nameDiff );
    // empty is the length of everything in the result besides the two names, such as the prefix
    // and separators; it is treated as fixed while the names shrink, so resultLength equals the
    // full result length.
    int empty = result.length() - origName.length() - nameDiff.length();

    int resultLength = origName.length() + nameDiff.length() + empty;

    if( resultLength <= MAX_FILENAME_LENGTH ) {
      return presenter != null ? presenter.createExportFilename( filePrefix, origName, nameDiff ) : createExportFilename( filePrefix, origName, nameDiff );
    }

    int charsToRemove = resultLength - MAX_FILENAME_LENGTH;

    int lengthDiff = origName.length() - nameDiff.length();

    // First the longer name loses up to the difference between the two lengths, capped at the
    // excess. Example: names of 150 and 100 chars with empty 10 give 260, an excess of 59, so the
    // first name drops 50 chars to 100.
    if( lengthDiff > 0 ) {
      // the first name is larger
      lengthDiff = Math.min( lengthDiff, charsToRemove );
      origName = origName.substring( 0, origName.length() - lengthDiff );
    } else if( lengthDiff < 0 ) {
      // the second name is larger
      lengthDiff = Math.min( -lengthDiff, charsToRemove );
      nameDiff = nameDiff.substring( 0, nameDiff.length() - lengthDiff );
    }

    charsToRemove = origName.length() + nameDiff.length() + empty - MAX_FILENAME_LENGTH;

    // Any remaining excess is split, with the floor half taken from the first name and the rest
    // from the second. In the example 9 chars remain, so the names lose 4 and 5 and the total
    // becomes 201.
    if( charsToRemove > 0 ) {
      int differentNameLength1 = charsToRemove / 2;
      int differentNameLength2 = charsToRemove - differentNameLength1;
      origName = origName.substring( 0, origName.length() - differentNameLength1 );
      nameDiff = nameDiff.substring( 0, nameDiff.length() - differentNameLength2 );
    }
    return presenter != null ? presenter.createExportFilename( filePrefix, origName, nameDiff ) : createExportFilename( filePrefix, origName, nameDiff );
  }

  /**
   * Returns the file for a name that the user has given, e.g. on the command line. A leading "~" stands for the home
   * directory of the user; relative names are resolved against the working directory.
   *
   * @param name the name of the file
   * @return the absolute file
   */
  public static File getUserFile( String name ) {
    // Only a lone "~" or a "~" followed by a separator is expanded; for example, "~/docs" becomes
    // the home directory plus "/docs", while "~other" stays literal.
    if( name.equals( "~" ) || name.startsWith( "~/" ) || name.startsWith( "~" + File.separator ) ) {
      name = System.getProperty( "user.home" ) + name.substring( 1 );
    }
    return new File( name ).getAbsoluteFile();
  }

  public static String createExportFilename( String prefix, String oldName, String newName ) {
    // The second name and its underscore are left out when that name is empty; for example, prefix
    // "diff" with names "a" and "" gives "PDFC_diff_a".
    return "PDFC_" + prefix + "_" + oldName + (!newName.isEmpty() ? "_" + newName : newName);
  }

  private static String uniqueSuffix( String first, String second ) {
    int diffIndex = -1;
    // Finds diffIndex, the first index where the names differ, or the length of first when first
    // runs out without a difference.
    while( ++diffIndex > -2 && diffIndex < first.length() ) {
      char c = first.charAt( diffIndex );
      if( diffIndex < second.length() && c == second.charAt( diffIndex ) ) {
        continue;
      }
      break;
    }
    if( first.equals( second ) ) {
      return "";
    }
    // Each match is a separator followed by a run of non-separators; the loop keeps the start of
    // the last match at or before diffIndex. Example: "report_final_b" against "report_final_a"
    // differs at index 13 and has matches starting at 6 and 12, so the result is "b".
    Matcher m = Pattern.compile( "[-_ ][^-_ ]+" ).matcher( first );
    int lastBreak = -1;
    while( m.find() && m.start() <= diffIndex ) {
      lastBreak = m.start();
    }
    if( lastBreak != -1 && diffIndex > 5 ) {
      return "" + first.substring( lastBreak + 1, first.length() );
    }
    // Without a usable separator, names longer than 30 chars are cut at diffIndex; shorter names,
    // and names that differ within their first six chars, are returned whole.
    if( diffIndex < first.length() && first.length() > 30 && diffIndex > 5 ) {
      return first.substring( diffIndex, first.length() );
    }
    return first;
  }
}
