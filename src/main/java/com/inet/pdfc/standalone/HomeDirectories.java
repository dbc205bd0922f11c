/*
 * Detects, on Linux and macOS only, whether the process runs with user id 0 and which user home
 * directories exist on the machine. isRunningAsRoot asks the external id command for the numeric
 * user id. getHomeDirectories picks a per-OS strategy: on Linux it parses the sixth field of each
 * /etc/passwd entry, and on macOS it lists the subfolders of /Users. Every failure is logged and
 * turned into false or an empty list, so callers never receive an exception, and no state is kept
 * between calls.
 */
package com.inet.pdfc.standalone;

import com.inet.lib.core.OS;
import com.inet.logging.LogManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Tools to detect the home directories on the different os
 */
public final class HomeDirectories
{

  /**
   * check the privileges. Only interested in root right
   * 
   * @return is root
   */
  public static boolean isRunningAsRoot()
  {
    // Other systems, Windows included, are reported as not root without starting any process.
    if( !OS.isLinux() && !OS.isMac() )
    {
      return false;
    }
    try
    {
      // Because stderr is merged into stdout, an error text from id would be read as the first
      // line; it then fails the "0" comparison or the exit-code check, so the result is false.
      Process process = new ProcessBuilder( "id", "-u" ).redirectErrorStream( true ).start();
      try( BufferedReader r = new BufferedReader( new InputStreamReader( process.getInputStream(), StandardCharsets.UTF_8 ) ) )
      {
        // Only the first line is read: output "0" trimmed gives true, while "501" or no output at
        // all gives false.
        String uid = r.readLine();
        // The wait must come before exitValue, which throws while the process is still running.
        process.waitFor();
        return process.exitValue() == 0 && uid != null && "0".equals( uid.trim() );
      }
    }
    catch( Exception ex )
    {
      LogManager.getConfigLogger().error( "Error by check the permissions. " + ex, ex );
      // Any failure, such as a missing id binary or an interrupted wait, counts as not root.
      return false;
    }
  }

  /**
   * Get the user home directories depend on the operation system.
   * 
   * @return the home directory list, empty on other systems
   */
  public static @Nonnull List<Path> getHomeDirectories()
  {
    if( OS.isLinux() )
    {
      return getLinuxHomeDirectories();
    }
    if( OS.isMac() )
    {
      return getMacHomeDirectories();
    }
    // An empty list rather than null keeps the Nonnull contract for unsupported systems.
    return Collections.emptyList();
  }

  /**
   * Reading the home directory of Unix users from /etc/passwd.
   * 
   * @return home directories
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input; used only for deletion" )
  private static List<Path> getLinuxHomeDirectories()
  {
    final Path passwd = Paths.get( "/etc/passwd" );
    if( !Files.isReadable( passwd ) )
    {
      LogManager.getConfigLogger().status( "Passwd not readable!" );
      return Collections.emptyList();
    }
    List<Path> userHome = new ArrayList<>();

    try
    {
      for( String ul : Files.readAllLines( passwd, StandardCharsets.UTF_8 ) )
      {
        ul = Objects.requireNonNullElse( ul, "" ).trim();
        // Blank lines and lines starting with # are skipped before splitting.
        if( ul.isEmpty() || ul.startsWith( "#" ) )
        {
          continue;
        }

        // The -1 limit keeps trailing empty fields, so a line whose last field is empty still
        // splits into seven parts; index 5 is the home directory, "/root" in the example.
        final String[] v = ul.split( ":", -1 ); // spec example:
                                                // root:x:0:0:root:/root:/bin/bash
        if( v.length < 6 )
        {
          continue; // not a proper passwd line
        }
        final String home = v[5].trim();
        // An empty home field and the two placeholder homes given to system accounts are dropped.
        if( home.isEmpty() || "/nonexistent".equals( home ) || "/var/empty".equals( home ) )
        {
          continue;
        }
        Path p = Paths.get( home );
        // Only existing directories count, and a path already collected is skipped because several
        // accounts may share one home; contains scans the list linearly.
        if( Files.isDirectory( p ) && !userHome.contains( p ) )
        {
          LogManager.getConfigLogger().status( "Home found "  + p );
          userHome.add( p );
        }
      }
      // Entries keep the order in which they appear in /etc/passwd.
      return userHome;
    }
    catch( Exception ex )
    {
      LogManager.getConfigLogger().error( "Error to collect home dirs " + ex, ex );
      return Collections.emptyList();
    }
  }

  /**
   * Lists the directories in /Users, except the "Shared" folder.
   * 
   * @return the list of possible location
   */
  private static List<Path> getMacHomeDirectories()
  {
    final Path userHomes = Paths.get( "/Users" );
    if( !Files.isDirectory( userHomes ) )
    {
      LogManager.getConfigLogger().status( "Users not readable!" );
      return Collections.emptyList();
    }
    ArrayList<Path> homes = new ArrayList<>();

    try
    {
      // Only subdirectories are kept, and the Shared folder is excluded by an exact,
      // case-sensitive name match; the order follows the directory listing.
      Files.list( userHomes )
          .filter( p -> Files.isDirectory( p ) )
          .filter( p -> !"Shared".equals( p.getFileName().toString() ) )
          .forEach( homes::add );
      return homes;
    }
    catch( Exception ex )
    {
      LogManager.getConfigLogger().error( "Error to collect home dirs " + ex, ex );
      return Collections.emptyList();
    }
  }
}
