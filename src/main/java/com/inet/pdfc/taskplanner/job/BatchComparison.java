package com.inet.pdfc.taskplanner.job;

import com.inet.logging.LogManager;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.StorageEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a super class for all classes which have to handle batch comparisons. In general that tools gets started with
 * two {@link StorageEntry} instances. After that {@link #matchEntries(List, List)} is called for every common sub folder
 * to calculate the partial {@link Pair} instances.
 * 
 */
public abstract class BatchComparison
{

  /**
   * Definitions of the different matching methods.
   * 
   *
   */
  public enum MatchType
  {
    /**
     * Compare with sorted files
     */
    alphabetical,

    /**
     * Compare with sorted files
     */
    alphanumeric,

    /**
     * Compare with sorted files
     */
    chronological,

    /**
     * This matches the files by their names
     */
    pattern,

    /**
     * This takes every file in the first folder and compares it against every file in the second folder.
     */
    crossCompare
  };

  /**
   * Either may be null; collectFiles then adds no entries for that side.
   */
  private StorageEntry first, second;

  private boolean flatten;

  /**
   * @param flatten true if the folder structure should be flattened
   */
  public BatchComparison( boolean flatten )
  {
    this.flatten = flatten;
  }

  /**
   * @param first the first to set
   * @return this
   */
  public BatchComparison setFirst( StorageEntry first )
  {
    this.first = first;
    return this;
  }

  /**
   * @param second the second to set
   * @return this
   */
  public BatchComparison setSecond( StorageEntry second )
  {
    this.second = second;
    return this;
  }

  /**
   * Match the two folders by checking the possible pairs.
   * 
   * @return a List of Pair objects
   * @throws IOException if something failed on reading the {@link StorageEntry} instances
   */
  public List<Pair<StorageEntry>> computePairs() throws IOException
  {
    // Keys are relative folder paths: "" for the top level, "/a/b" for files in folder b below a;
    // with flatten every file goes under "".
    Map<String, List<StorageEntry>> firstEntries = new HashMap<>();
    Map<String, List<StorageEntry>> secondEntries = new HashMap<>();
    firstEntries = collectFiles( first, flatten, "", firstEntries );
    secondEntries = collectFiles( second, flatten, "", secondEntries );
    // A copy of the keys, because matched keys are removed from both maps inside the loop.
    List<String> commonFolders = new ArrayList<>( firstEntries.keySet() );
    List<Pair<StorageEntry>> result = new ArrayList<>();
    for( String commonKey : commonFolders )
    {
      List<StorageEntry> firstList = firstEntries.get( commonKey );
      List<StorageEntry> secondList = secondEntries.get( commonKey );
      // Only folders present on both sides go through matchEntries, and each list holds at least
      // one file.
      if( firstList != null && secondList != null )
      {
        List<Pair<StorageEntry>> commonSubFolderPairs = matchEntries( firstList, secondList );
        result.addAll( commonSubFolderPairs );
        firstEntries.remove( commonKey );
        secondEntries.remove( commonKey );
      }
    }
    // What is left lies in a folder only one side has, e.g. all files under "/old" in the first
    // folder become (entry, null) pairs.
    for( List<StorageEntry> missFirst : firstEntries.values() )
    {
      missFirst.forEach( p -> result.add( new Pair<StorageEntry>( p, null ) ) );
    }
    for( List<StorageEntry> missFirst : secondEntries.values() )
    {
      missFirst.forEach( p -> result.add( new Pair<StorageEntry>( null, p ) ) );
    }
    return result;
  }

  /**
   * Calculates a list of {@link Pair} which was calculated out of the given list with {@link StorageEntry}
   * instances.
   * 
   * @param entries1 the entries for the first storage
   * @param entries2 the entries for the second storage
   * @return a {@link Pair} instance
   */
  @Nonnull
  protected abstract List<Pair<StorageEntry>> matchEntries( @Nonnull List<? extends StorageEntry> entries1, @Nonnull List<? extends StorageEntry> entries2 );

  /**
   * Collects all file {@link StorageEntry} instances recursively.
   * 
   * @param entry to use as start point of the collecting
   * @param flat if true, then the result is a List with all {@link StorageEntry} within the given folder entry
   * @param prefix is an internal given String value
   * @param map the map to which the found entries are added
   * @return a Map with key as the sub folder and the value as a List of {@link StorageEntry}
   * @throws IOException if there occurs any problem on reading the folder structure
   */
  @Nonnull
  private Map<String, List<StorageEntry>> collectFiles( @Nullable StorageEntry entry, boolean flat, String prefix, Map<String, List<StorageEntry>> map )
      throws IOException
  {
    // A null entry leaves the map unchanged.
    if( entry == null )
    {
      return map;
    }
    List<? extends StorageEntry> children = entry.getChildren();
    for( StorageEntry child : children )
    {
      try
      {
        String childName = child.getName();
        // ignore hidden files
        if( childName.startsWith( "." ) )
        {
          continue;
        }
        String prefixKey = flat ? "" : prefix;
        boolean isFile = false;
        // The stream is only a probe and is closed at once: an existing entry with a stream is a
        // file, anything else is descended into as a folder.
        try( InputStream in = child.getInputStream() )
        {
          if( child.exists() && in != null )
          {
            isFile = true;
          }
        }
        if( isFile )
        {
          List<StorageEntry> list = map.get( prefixKey );
          if( list == null )
          {
            list = new ArrayList<>();
            map.put( prefixKey, list );
          }
          list.add( child );
        }
        else
        {
          // recursive call only if there is a directory to get
          collectFiles( child, flat, prefix + "/" + childName, map );
        }
      }
      catch( Exception e )
      {
        // one entry has a failure, but all others should be handled
        LogManager.getLogger( "Task Planner" ).warn( "Error while collecting files for batch comparison. Path: " + entry.getPath() + " Error: ",
                                                     e );
      }
    }
    return map;
  }
}
