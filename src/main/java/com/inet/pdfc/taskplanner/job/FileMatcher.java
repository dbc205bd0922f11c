package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This will collect all files of both folders, group them by their sub folder and let the subclass
 * match the files of each group. Any file from both folders which can not be matched will be
 * returned as files only in one of the folders.
 */
public abstract class FileMatcher
{
  /**
   * The names must match the files.match property values, which are read with valueOf.
   */
  public enum MatchType
  {
    alphabetical, alphanumeric, chronological, pattern, crossCompare
  }

  private File folder1;

  private File folder2;

  private boolean flat;

  /**
   * Create an instance to match and save the settings. A flat function to match only the files of
   * the folder or none flatt to match all sub folders. If the structures are not the same, files
   * will not be compared but marked as added or removed.
   * 
   * @param flat true if the files are only to be matched only by there name, false if the folder
   *          structure has to be matched.
   */
  public FileMatcher( boolean flat )
  {
    this.flat = flat;
  }

  /**
   * Set folder1
   * 
   * @param folder1 base folder
   * @return this
   */
  public FileMatcher setFolder1( File folder1 )
  {
    this.folder1 = folder1;
    return this;
  }

  /**
   * Set folder2
   * 
   * @param folder2 folder to comapre with
   * @return this
   */
  public FileMatcher setFolder2( File folder2 )
  {
    this.folder2 = folder2;
    return this;
  }

  /**
   * Match all files of the set folders and return a pair of files that are most likely to be
   * identical. If a file has no match in the other folder the {@link Pair#get(boolean)} of the non
   * existing file will return null.
   * 
   * @return a List of Pairs
   * @throws IOException if there is an error reading a file
   */
  public List<Pair<File>> matchFiles() throws IOException
  {
    // Groups are keyed by subfolder path relative to each base folder. A file in a/x.pdf of
    // folder1 and in b/x.pdf of folder2 lands in different groups, so it is reported once as
    // removed and once as added.
    Map<String, List<File>> folder1Files = collectFiles( folder1, flat );
    Map<String, List<File>> folder2Files = collectFiles( folder2, flat );

    // The keys are copied because groups are removed from the maps inside the loop. Iterating the
    // key set directly would throw a ConcurrentModificationException.
    List<String> folders = new ArrayList<>( folder1Files.keySet() );
    List<Pair<File>> pairs = new ArrayList<>();
    for( String folderPath : folders )
    {
      List<File> folder1 = folder1Files.get( folderPath );
      List<File> folder2 = folder2Files.get( folderPath );
      if( folder1 != null && folder2 != null )
      {
        // Files inside a common group appear in the result only if matchGroup returns them,
        // including any it cannot pair.
        pairs.addAll( matchGroup( folder1, folder2 ) );
        folder1Files.remove( folderPath );
        folder2Files.remove( folderPath );
      }
    }
    // Add all files left in either folders as files which need to be tested manually
    for( List<File> files : folder1Files.values() )
    {
      files.forEach( file -> pairs.add( new Pair<>( file, null ) ) );
    }
    for( List<File> files : folder2Files.values() )
    {
      files.forEach( file -> pairs.add( new Pair<>( null, file ) ) );
    }

    return pairs;
  }

  /**
   * Will try to match the files of the first list with the files of the second list.
   * 
   * @param files1 a list of files in folder1
   * @param files2 a list of files in folder2
   * @return a List of Pairs containing both versions of the files
   */
  protected abstract @Nonnull List<Pair<File>> matchGroup( @Nonnull List<File> files1, @Nonnull List<File> files2 );

  /**
   * Search this folder for files and return all files found.
   * 
   * @param folder the base folder
   * @param flat true if only one folder should be searched, false to include all subfolders
   * @return a map of all files and folder found. Key is the local path relative to the given
   *         folder;
   * @throws IOException if there is an issue accessing the folder
   */
  private @Nonnull Map<String, List<File>> collectFiles( @Nullable File folder, boolean flat ) throws IOException
  {
    // A missing folder or a plain file yields an empty map, so every file of the other folder
    // becomes one-sided.
    Map<String, List<File>> files = new HashMap<>();
    if( folder == null || !folder.isDirectory() )
    {
      return files;
    }
    Path sourceFolder = folder.toPath();
    Files.walk( sourceFolder ).forEach( path -> {
      if( Files.isDirectory( path ) )
      {
        return;
      }
      try
      {
        // Hidden files, dot files and files whose hidden state cannot be read are skipped.
        if( Files.isHidden( path ) || path.getFileName().toString().startsWith( "." ) )
        {
          return;
        }
      }
      catch( IOException e )
      {
        return;
      }

      String local;
      if( flat )
      {
        local = "";
      }
      else
      {
        // Files directly in the base folder get the empty key, the same key used for every file in
        // flat mode.
        local = sourceFolder.relativize( path.getParent() ).toString();
      }
      List<File> folderFiles = files.get( local );
      if( folderFiles == null )
      {
        folderFiles = new ArrayList<>();
        files.put( local, folderFiles );
      }
      folderFiles.add( path.toFile() );
    } );
    return files;
  }
}
