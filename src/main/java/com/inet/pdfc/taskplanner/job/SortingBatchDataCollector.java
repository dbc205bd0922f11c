package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A suitable DataCollector for comparisons where two batches of files exist which should be pairwise compared same-index-element-to-element.
 * The pairing of PDFs for this comparison is based on the order of the element in both batches that can be obtained
 * by sorting the files in a specific order (chronologically, alphabetically, alphanumerically).
 * If one of the batches to be compared has more elements, then the missing element of the batch that is too short is denoted by a null element in the pair.
 */
public class SortingBatchDataCollector extends FileMatcher
{
  private MatchType sortOrder;

  public SortingBatchDataCollector( MatchType sortOrder, boolean useCachedSelection )
  {
    // The collector accepts only sort orders the comparator can handle. Any other order fails
    // here, at construction, instead of during sorting.
    super( useCachedSelection );

    this.sortOrder = sortOrder;

    // this collector can only process specific sorting orders
    switch (sortOrder)
    {
      case alphanumeric: // continue
      case alphabetical: // continue
      case chronological:
        break;
      default:
        throw new IllegalArgumentException( "The SortingBatchDataCollector cannot process a sorting of type " + sortOrder );
    }
  }

  /**
   * Takes two lists of files in an arbitrary order.
   * Each list is sorted and paired element wise based on the order.
   * The sorting criterion is the one given to the constructor.
   * A null element in the resulting pairs indicates that one list has no more elements to pair.
   */
  @Override
  public List<Pair<File>> matchGroup( List<File> left, List<File> right )
  {
    // Both lists are sorted in place, so the caller's lists change order.
    Collections.sort( left, new FileSortComparator( sortOrder ) );
    Collections.sort( right, new FileSortComparator( sortOrder ) );

    List<Pair<File>> results = new ArrayList<>();
    // The longer list sets the pair count. For example, 3 left and 1 right files give 3 pairs, and
    // the last two have a null right element.
    for( int i = 0; i < Math.max( left.size(), right.size() ); i++ )
    {
      File elem1 = i < left.size() ? left.get( i ) : null;
      File elem2 = i < right.size() ? right.get( i ) : null;
      results.add( new Pair<>( elem1, elem2 ) );
    }

    return results;
  }

  /**
   * This comparator supports several options for sorting the files.
   * It can handle null as first or second parameter; nulls are sorted behind all files.
   * In case of two non-null files, the order is distinguished based on the sorting options.
   * If there are equal attributes of the files, then this is considered as 0 (equal).
   */
  private static class FileSortComparator implements Comparator
  {
    private MatchType sortOrder;

    public FileSortComparator( MatchType sortOrder )
    {
      this.sortOrder = sortOrder;
    }

    public int compareFiles( File elem1, File elem2 )
    {
      // Nulls sort last: a non-null file before null gives -1, null before a non-null file gives
      // 1, and two nulls give 0.
      if( elem1 == null || elem2 == null )
        return elem1 == null ? elem2 == null ? 0 : 1 : -1;

      switch( sortOrder )
      {
        // The later modification time is subtracted first, so the newest file sorts first.
        case chronological:
          // need to calculate signum, otherwise the long difference may not fit into an integer
          return (int)Math.signum( elem2.lastModified() - elem1.lastModified() );

        case alphabetical:
          // Case-sensitive comparison by name only. The directory is ignored.
          return elem1.getName().compareTo( elem2.getName() );

        case alphanumeric:
          return compareFileAlphanumerically( elem1, elem2 );

        default:
          throw new IllegalArgumentException( "The SortingBatchDataCollector cannot process a sorting of type " + sortOrder );
      }
    }

    /**
     * Splits wherever a digit meets a non-digit, without removing characters.
     */
    private static final Pattern DIGIT_BOUNDARY_PATTERN = Pattern.compile( "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)" );

    /**
     * Compare two file names alphanumerically
     *
     * @param elem1 first file
     * @param elem2 second file
     * @return 0 if equal, a negative value if file1 should be before file2 or a positive value if it should be after
     */
    private int compareFileAlphanumerically( File elem1, File elem2 )
    {
      // first step: split into digit blocks and string blocks
      // e.g. "f12hello45world" -> ["f", "12", "hello", "45", "world"]
      String filename1[] = DIGIT_BOUNDARY_PATTERN.split( elem1.getName() );
      String filename2[] = DIGIT_BOUNDARY_PATTERN.split( elem2.getName() );

      // second step: compare file names block wise
      for( int i = 0, n = Math.min( filename1.length, filename2.length ); i < n; i++ )
      {
        // Digit blocks compare by numeric value, so "file2" sorts before "file10". BigInteger
        // allows digit runs of any length. Equal values such as "007" and "7" fall back to the
        // string comparison.
        char c1 = filename1[i].charAt( 0 );
        char c2 = filename2[i].charAt( 0 );
        int result = 0;

        // first case: compare digit blocks in order of their value
        if( c1 >= '0' && c1 <= '9' && c2 >= '0' && c2 <= '9' )
          result = new BigInteger( filename1[i] ).compareTo( new BigInteger( filename2[i] ) );

        // second case: compare string blocks alphabetically
        if( result == 0 )
          result = filename1[i].compareTo( filename2[i] );

        if( result != 0 )
          return result;
      }

      // When all shared blocks are equal, the name with fewer blocks comes first. For example,
      // "a1" sorts before "a1b".
      return filename1.length - filename2.length;
    }

    @Override
    public int compare( Object o1, Object o2 )
    {
      return compareFiles( (File)o1, (File)o2 );
    }

  }
}
