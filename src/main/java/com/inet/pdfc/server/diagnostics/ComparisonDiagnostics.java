/*
 * Lists the current user's stored comparisons as choices for a diagnostics dialog and writes the
 * chosen ones into a support ZIP. getConfigurationOptions builds the choices, newest first, each
 * carrying the comparison GUID as its value. generateSupportData takes those values back as a List
 * under the key "value". It first writes a text index into whatever ZIP entry is open, then gives
 * each comparison a folder holding metadata, a status summary, the profile XML, the result PDF and
 * both source PDFs. The index and the folder writer each walk the same IDs in the same order with
 * their own used-name set, so their folder names line up.
 */
package com.inet.pdfc.server.diagnostics;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.crypto.RandomAccessReadInputStream;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.diagnostics.shared.ConfigurableExtension;
import com.inet.shared.diagnostics.shared.ConfigurationOption;
import com.inet.shared.diagnostics.shared.ConfigurationType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Diagnostic extension that exports the selected PDF comparisons into the support ZIP.
 */
public class ComparisonDiagnostics implements ConfigurableExtension
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey()
  {
    return "pdfc-comparisons";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.diagnostics.comparisons.title" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.diagnostics.comparisons.description" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getDefaultSelected()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFilename()
  {
    return "comparisons/comparisons.txt";
  }

  @Override
  public @Nonnull ConfigurationType getConfigurationType()
  {
    // Several options can be picked; generateSupportData accepts the picked values only when they
    // arrive as a List.
    return ConfigurationType.MULTISELECT;
  }

  @Override
  public @Nonnull String getConfigurationLabel()
  {
    return PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.diagnostics.comparisons.label" );
  }

  @Override
  public @Nullable List<ConfigurationOption> getConfigurationOptions()
  {
    try
    {
      // Without a logged-in user there is nothing to offer, so the dialog gets an empty list
      // rather than an error.
      GUID userId = UserManager.getInstance().getCurrentUserAccountID();
      if( userId == null )
      {
        return new ArrayList<>();
      }

      UserPersistenceManager userPersistenceManager = getUserPersistenceManager();
      PersistenceFactory persistenceFactory = getPersistenceFactory();

      List<GUID> comparisonIds = userPersistenceManager.getComparisonIDsForUser( userId, null );
      List<ComparisonInfo> comparisonInfos = new ArrayList<>();

      for( GUID comparisonId : comparisonIds )
      {
        try
        {
          // A comparison that no longer resolves to a persistence is left out silently.
          ComparePersistence persistence = persistenceFactory.getPersistence( comparisonId );
          if( persistence == null )
          {
            continue;
          }

          String title = persistence.getMetaProperty( "title" );
          String modifiedStr = persistence.getMetaProperty( "modified" );
          String firstName = persistence.getMetaProperty( "first.name" );
          String secondName = persistence.getMetaProperty( "second.name" );

          // Stays 0 when the property is missing or not a number, since Long.parseLong(null) also
          // throws. A 0 sorts last and hides the date in the label.
          long modified = 0;
          try
          {
            modified = Long.parseLong( modifiedStr );
          }
          catch( Exception e )
          {
            // ignore
          }

          comparisonInfos.add( new ComparisonInfo( comparisonId, title, modified, firstName, secondName ) );
        }
        catch( IOException | AccessDeniedException e )
        {
          // A comparison that cannot be read or is not permitted is only logged at debug level, so
          // the rest of the list is still offered.
          PDFCCore.LOGGER_CORE.debug( "Could not load comparison " + comparisonId + " for diagnostics options", e );
        }
      }

      // Compares b to a to sort descending: modified 2000 comes before 1000, and entries with 0
      // end up at the bottom.
      comparisonInfos.sort( ( a, b ) -> Long.compare( b.modified, a.modified ) );

      String rootUrl = SessionStore.getRootURL();
      if( rootUrl == null )
      {
        // Relative fallback used when no root URL is known for the session, so the option links
        // still resolve against the current page.
        rootUrl = "../";
      }

      List<ConfigurationOption> options = new ArrayList<>();
      // Uses the default time zone. It is created per call and used only inside this method.
      SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
      String untitledLabel = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.diagnostics.comparisons.untitled" );

      for( ComparisonInfo info : comparisonInfos )
      {
        // An empty or null title gets the localized untitled label. Title "Contract" with names
        // "a.pdf" and null yields "Contract (a.pdf vs. ?) - <date>"; with both names null the
        // parenthesis is dropped.
        String label = info.title != null && !info.title.isEmpty() ? info.title : untitledLabel;
        // Keeps labels short: a 40-character name becomes its first 27 characters plus "...", 30
        // in total.
        String firstShort = truncate( info.firstName, 30 );
        String secondShort = truncate( info.secondName, 30 );
        if( firstShort != null || secondShort != null )
        {
          label += " (" + ( firstShort != null ? firstShort : "?" ) + " vs. " + ( secondShort != null ? secondShort : "?" ) + ")";
        }
        if( info.modified > 0 )
        {
          label += " - " + sdf.format( new Date( info.modified ) );
        }

        // The option value is the GUID string that generateSupportData later parses back with
        // GUID.valueOf; the URL points at the comparison's page.
        String url = rootUrl + "comparison/" + info.comparisonId.toString();
        options.add( ConfigurationOption.ofWithUrl( info.comparisonId.toString(), label, url ) );
      }

      return options;
    }
    catch( Exception e )
    {
      // Any other failure, such as a service lookup, is logged and yields an empty list, so the
      // dialog can still be shown.
      PDFCCore.LOGGER_CORE.error( "Error generating comparison options for diagnostics", e );
      return new ArrayList<>();
    }
  }

  /**
   * Returns the user persistence manager.
   *
   * @return the user persistence manager
   */
  protected @Nonnull UserPersistenceManager getUserPersistenceManager()
  {
    // Protected, so a subclass can supply a different instance; getPersistenceFactory below works
    // the same way.
    return ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
  }


  /**
   * Returns the persistence factory.
   *
   * @return the persistence factory
   */
  protected @Nonnull PersistenceFactory getPersistenceFactory()
  {
    return ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
  }


  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public void generateSupportData( @Nonnull ZipOutputStream stream, @Nullable Map<String, Object> parameters ) throws IOException
  {
    // With nothing selected no entry is written at all, not even the index.
    if( parameters == null || !parameters.containsKey( "value" ) )
    {
      return;
    }
    Object val = parameters.get( "value" );
    List<Object> selectedComparisonIds = null;
    // Any value that is not a List is ignored. The raw cast lets elements be of any type; each one
    // is turned into a string with String.valueOf below.
    if( val instanceof List )
    {
      selectedComparisonIds = (List)val;
    }
    if( selectedComparisonIds == null || selectedComparisonIds.isEmpty() )
    {
      return;
    }

    // The index goes first and is written into the entry already open on the stream, before any
    // per-comparison entries are started.
    writeIndex( stream, selectedComparisonIds );

    PersistenceFactory persistenceFactory = getPersistenceFactory();
    // A fresh set, filled in the same order as the one in writeIndex, so a repeated title gets the
    // same suffixed folder in both places.
    Set<String> usedFolders = new HashSet<>();

    for( Object idObj : selectedComparisonIds )
    {
      String idStr = String.valueOf( idObj );
      GUID comparisonId;
      try
      {
        // An unparsable ID is logged and skipped. No error file is written because there is no
        // GUID to name it after.
        comparisonId = GUID.valueOf( idStr );
      }
      catch( Exception e )
      {
        PDFCCore.LOGGER_CORE.warn( "Invalid comparison ID: " + idStr, e );
        continue;
      }

      try
      {
        ComparePersistence persistence = persistenceFactory.getPersistence( comparisonId );
        if( persistence == null )
        {
          // A missing comparison is only logged; it gets neither a folder nor an error file.
          PDFCCore.LOGGER_CORE.warn( "Comparison not found: " + comparisonId );
          continue;
        }

        String comparisonFolder = "comparisons/" + folderName( persistence.getMetaProperty( "title" ), comparisonId, usedFolders ) + "/";
        // writeMetadata and writeComparisonInfo throw IOException, which skips the rest of this
        // comparison and leads to the error file. writeProfile, writeResult and writeDocument
        // catch their own failures, so there only that one file is lost.
        writeMetadata( stream, comparisonFolder, persistence );

        writeComparisonInfo( stream, comparisonFolder, persistence );

        writeProfile( stream, comparisonFolder, persistence );

        writeResult( stream, comparisonFolder, persistence );

        // First document, then second, each prefixed accordingly so equal file names do not
        // collide.
        writeDocument( stream, comparisonFolder, persistence, true );
        writeDocument( stream, comparisonFolder, persistence, false );

      }
      catch( AccessDeniedException | IOException e )
      {
        PDFCCore.LOGGER_CORE.error( "Error generating support data for comparison " + comparisonId, e );
        // The error file sits next to the comparison folders, not inside them.
        // ZipOutputStream.putNextEntry closes an entry left open by the failed step before
        // starting this one.
        writeError( stream, comparisonId, e );
      }
    }
  }

  /**
   * Writes the index file listing all comparisons in this archive.
   */
  private void writeIndex( @Nonnull ZipOutputStream stream, @Nonnull List<?> comparisonIds ) throws IOException
  {
    // The writer wraps the ZIP stream and is never closed, because closing it would close the
    // ZipOutputStream as well; flushing is enough.
    PrintWriter writer = new PrintWriter( new OutputStreamWriter( stream, StandardCharsets.UTF_8 ), true );

    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    writer.println( "PDF Comparisons - Diagnostic Data" );
    writer.println( "==================================" );
    writer.println();
    writer.println( "Generated: " + sdf.format( new Date() ) );
    writer.println( "Total comparisons included: " + comparisonIds.size() );
    writer.println();
    writer.println( "Contents of this archive:" );
    writer.println( "-------------------------" );
    writer.println();

    PersistenceFactory persistenceFactory = getPersistenceFactory();
    // Numbers only comparisons that load or fail with an error. For IDs [valid, "abc", valid] the
    // listing shows 1 and 2, because invalid or missing IDs consume no number.
    int index = 1;
    Set<String> usedFolders = new HashSet<>();
    for( Object idObj : comparisonIds )
    {
      String idStr = String.valueOf( idObj );
      GUID comparisonId;
      try
      {
        comparisonId = GUID.valueOf( idStr );
      }
      catch( Exception e )
      {
        // Skip invalid IDs (will be logged later in actual processing)
        continue;
      }

      try
      {
        ComparePersistence persistence = persistenceFactory.getPersistence( comparisonId );
        if( persistence == null )
        {
          continue;
        }

        String title = persistence.getMetaProperty( "title" );
        String modifiedStr = persistence.getMetaProperty( "modified" );
        String firstName = persistence.getMetaProperty( "first.name" );
        String secondName = persistence.getMetaProperty( "second.name" );

        // the folder name must match the one used when the comparison folder is written
        String folderName = folderName( title, comparisonId, usedFolders );

        // The fallback title is applied only after the folder name is derived, so an untitled
        // comparison still gets its ID as folder name, as in generateSupportData.
        if( title == null || title.isEmpty() )
        {
          title = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.unnamed" );
        }

        writer.println( index + ". " + title );
        writer.println( "   ID: " + comparisonId );
        // A missing or non-numeric modified value simply omits the line.
        if( modifiedStr != null )
        {
          try
          {
            long modified = Long.parseLong( modifiedStr );
            writer.println( "   Modified: " + sdf.format( new Date( modified ) ) );
          }
          catch( NumberFormatException e )
          {
            // ignore
          }
        }
        // One side may be missing: first "a.pdf" with no second name prints "Comparing: a.pdf vs
        // ".
        if( firstName != null || secondName != null )
        {
          writer.print( "   Comparing: " );
          if( firstName != null )
          {
            writer.print( firstName );
          }
          writer.print( " vs " );
          if( secondName != null )
          {
            writer.print( secondName );
          }
          writer.println();
        }

        writer.println( "   Folder: comparisons/" + folderName + "/" );
        writer.println();

        index++;
      }
      catch( AccessDeniedException | IOException e )
      {
        // A comparison that cannot be loaded still takes a number, so the list matches the
        // selection count minus invalid or missing IDs.
        writer.println( index + ". [ERROR] Could not load comparison " + comparisonId );
        writer.println( "   Error: " + e.getMessage() );
        writer.println();
        index++;
      }
    }

    writer.println();
    writer.println( "Each comparison folder contains:" );
    writer.println( "  - metadata.txt: Complete metadata for the comparison" );
    writer.println( "  - comparison_info.txt: Comparison state and summary" );
    writer.println( "  - comparison-profile.xml: The exported PDFC comparison profile used for the comparison" );
    writer.println( "  - comparison-result.pdf: The exported PDF comparison result" );
    writer.println( "  - first_<filename>.pdf: The first PDF document" );
    writer.println( "  - second_<filename>.pdf: The second PDF document" );
    // Pushes bytes still buffered in the encoder into the ZIP before the caller writes further
    // entries.
    writer.flush();
  }

  /**
   * Writes the metadata file for a comparison.
   */
  private void writeMetadata( @Nonnull ZipOutputStream stream, @Nonnull String folder, @Nonnull ComparePersistence persistence ) throws IOException
  {
    ZipEntry entry = new ZipEntry( folder + "metadata.txt" );
    // Entry times are set to the export time, not to the comparison's own timestamps.
    entry.setTime( System.currentTimeMillis() );
    stream.putNextEntry( entry );

    // Not closed, for the same reason as in writeIndex; the flush below must happen before
    // closeEntry, or the buffered text would land in the next entry.
    PrintWriter writer = new PrintWriter( new OutputStreamWriter( stream, StandardCharsets.UTF_8 ), true );
    writer.println( "PDF Comparison Metadata" );
    writer.println( "=======================" );
    writer.println();

    // writeField drops null or empty values, so properties a comparison lacks produce no line at
    // all.
    writeField( writer, "Comparison ID", persistence.getGUID().toString() );
    writeField( writer, "Title", persistence.getMetaProperty( "title" ) );
    // formatDate turns epoch milliseconds into local time; a non-numeric value is printed
    // unchanged.
    writeField( writer, "Created", formatDate( persistence.getMetaProperty( "created" ) ) );
    writeField( writer, "Modified", formatDate( persistence.getMetaProperty( "modified" ) ) );
    writeField( writer, "Owner ID", persistence.getMetaProperty( "owner.id" ) );
    writeField( writer, "Differences Count", persistence.getMetaProperty( "differences.count" ) );
    writeField( writer, "Publication Mode", String.valueOf( persistence.getPublicationMode() ) );
    writeField( writer, "Configuration GUID", persistence.getMetaProperty( "configuration.guid" ) );
    writeField( writer, "Configuration Filename", persistence.getMetaProperty( "configuration.filename" ) );
    writeField( writer, "Creator", persistence.getMetaProperty( "creator" ) );
    writeField( writer, "Share Mode", persistence.getMetaProperty( "share.mode" ) );

    writer.println();
    writer.println( "First Document:" );
    writer.println( "---------------" );
    writeField( writer, "Name", persistence.getMetaProperty( "first.name" ) );
    writeField( writer, "Size", persistence.getMetaProperty( "first.size" ) );
    writeField( writer, "Modified", formatDate( persistence.getMetaProperty( "first.lastmodified" ) ) );
    writeField( writer, "URL", persistence.getMetaProperty( "first.url" ) );
    writeField( writer, "Password Required", persistence.getMetaProperty( "first.passwordrequired" ) );

    writer.println();
    writer.println( "Second Document:" );
    writer.println( "----------------" );
    writeField( writer, "Name", persistence.getMetaProperty( "second.name" ) );
    writeField( writer, "Size", persistence.getMetaProperty( "second.size" ) );
    writeField( writer, "Modified", formatDate( persistence.getMetaProperty( "second.lastmodified" ) ) );
    writeField( writer, "URL", persistence.getMetaProperty( "second.url" ) );
    writeField( writer, "Password Required", persistence.getMetaProperty( "second.passwordrequired" ) );

    writer.flush();
    stream.closeEntry();
  }

  /**
   * Writes a PDF document from the comparison into the ZIP stream.
   *
   * @param stream the ZIP output stream
   * @param folder the folder path within the ZIP
   * @param persistence the comparison persistence
   * @param isFirst true for the first document, false for the second
   */
  private void writeDocument( @Nonnull ZipOutputStream stream, @Nonnull String folder, @Nonnull ComparePersistence persistence, boolean isFirst )
  {
    try
    {
      // A missing document produces no entry for that side.
      PdfSource document = persistence.getDocument( isFirst );
      if( document == null )
      {
        return;
      }

      String defaultName = isFirst ? "first_document.pdf" : "second_document.pdf";
      String docName = document.getName();
      String fileName;
      if( docName != null && !docName.isEmpty() )
      {
        // Unsafe characters are replaced and the name is cut to 100 characters before ".pdf" is
        // added. The check is case-insensitive, so "scan" becomes "scan.pdf" while "report.PDF" is
        // kept.
        String sanitized = sanitizeFileName( docName );
        if( !sanitized.toLowerCase().endsWith( ".pdf" ) )
        {
          sanitized = sanitized + ".pdf";
        }
        // The prefix keeps both sides apart: two documents named "a.pdf" become "first_a.pdf" and
        // "second_a.pdf".
        fileName = isFirst ? "first_" + sanitized : "second_" + sanitized;
      }
      else
      {
        fileName = defaultName;
      }

      ZipEntry entry = new ZipEntry( folder + fileName );
      entry.setTime( System.currentTimeMillis() );
      stream.putNextEntry( entry );

      RandomAccessRead content = document.getContent();
      // try-with-resources closes only the document input; the ZIP stream stays open for the next
      // entry.
      try( InputStream in = new RandomAccessReadInputStream( content ) )
      {
        // Copies in 8 KB chunks until read returns -1, so documents of any size are streamed
        // without being loaded whole.
        byte[] buffer = new byte[8192];
        int len;
        while( ( len = in.read( buffer ) ) != -1 )
        {
          stream.write( buffer, 0, len );
        }
      }
      stream.closeEntry();

      PDFCCore.LOGGER_CORE.debug( "Wrote PDF document: " + fileName );
    }
    catch( Exception e )
    {
      // Every failure is only logged, so a missing or unreadable document never aborts the other
      // files of the comparison.
      String docType = isFirst ? "first" : "second";
      PDFCCore.LOGGER_CORE.warn( "Could not write " + docType + " PDF document for comparison: " + e.getMessage(), e );
    }
  }


  /**
   * Writes comparison status information.
   */
  private void writeComparisonInfo( @Nonnull ZipOutputStream stream, @Nonnull String folder, @Nonnull ComparePersistence persistence ) throws IOException
  {
    ZipEntry entry = new ZipEntry( folder + "comparison_info.txt" );
    entry.setTime( System.currentTimeMillis() );
    stream.putNextEntry( entry );

    PrintWriter writer = new PrintWriter( new OutputStreamWriter( stream, StandardCharsets.UTF_8 ), true );
    writer.println( "PDF Comparison Information" );
    writer.println( "==========================" );
    writer.println();

    try
    {
      String firstName = persistence.getMetaProperty( "first.name" );
      String secondName = persistence.getMetaProperty( "second.name" );

      // Only null names get the localized unnamed label; an empty name is printed as is.
      if( firstName == null )
      {
        firstName = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.unnamed" );
      }
      if( secondName == null )
      {
        secondName = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.unnamed" );
      }

      writer.println( "Comparing: " + firstName + " vs " + secondName );
      writer.println();

      String state = String.valueOf( persistence.getCompareState().getState() );
      writer.println( "State: " + state );

      String differencesCountStr = persistence.getMetaProperty( "differences.count" );
      // The count is printed only when the property parses as a number.
      if( differencesCountStr != null )
      {
        try
        {
          long count = Long.parseLong( differencesCountStr );
          writer.println( "Differences found: " + count );
        }
        catch( NumberFormatException e )
        {
          // ignore
        }
      }

    }
    catch( Exception e )
    {
      // The failure text goes into the file itself, so the entry is still flushed and closed
      // below.
      writer.println( "Error retrieving comparison information: " + e.getMessage() );
    }

    writer.flush();
    stream.closeEntry();
  }

  /**
   * Exports the stored comparison profile as a PDFC profile XML file.
   *
   * @param stream the ZIP output stream
   * @param folder the folder path within the ZIP
   * @param persistence the comparison persistence
   */
  private void writeProfile( @Nonnull ZipOutputStream stream, @Nonnull String folder, @Nonnull ComparePersistence persistence )
  {
    // Tracks whether an entry was started, so the catch can close it and the ZIP stays usable for
    // the following entries.
    boolean entryOpen = false;
    try
    {
      DefaultProfile profile = persistence.getProfile();
      if( profile == null )
      {
        PDFCCore.LOGGER_CORE.warn( "No comparison profile available for diagnostics export: " + persistence.getGUID() );
        return;
      }

      ZipEntry entry = new ZipEntry( folder + "comparison-profile.xml" );
      entry.setTime( System.currentTimeMillis() );
      stream.putNextEntry( entry );
      entryOpen = true;
      // The profile's properties are copied and made string-only, which storeToXML requires.
      Properties p = filterProfileProperties(profile);

      // Properties.storeToXML leaves the stream open after writing, so closeEntry can follow.
      p.storeToXML( stream, "" );
      stream.closeEntry();
      entryOpen = false;
    }
    catch( Exception e )
    {
      PDFCCore.LOGGER_CORE.warn( "Could not export comparison profile for diagnostics: " + persistence.getGUID(), e );
      if( entryOpen )
      {
        try
        {
          stream.closeEntry();
        }
        catch( IOException e1 )
        {
          PDFCCore.LOGGER_CORE.debug( "Could not close failed comparison profile ZIP entry.", e1 );
        }
      }
    }
  }

  /**
   * Exports the rendered comparison result as a PDF into the ZIP stream.
   *
   * @param stream the ZIP output stream
   * @param folder the folder path within the ZIP
   * @param persistence the comparison persistence
   */
  private void writeResult( @Nonnull ZipOutputStream stream, @Nonnull String folder, @Nonnull ComparePersistence persistence )
  {
    boolean entryOpen = false;
    try
    {
      ResultModel result = persistence.getResult();
      if( result == null )
      {
        PDFCCore.LOGGER_CORE.warn( "No comparison result available for diagnostics export: " + persistence.getGUID() );
        return;
      }

      ZipEntry entry = new ZipEntry( folder + "comparison-result.pdf" );
      entry.setTime( System.currentTimeMillis() );
      stream.putNextEntry( entry );
      entryOpen = true;
      // Export code might close the stream it is given; the wrapper turns such a close into a
      // flush so the ZIP survives.
      exportResult( nonClosingStream( stream ), persistence, result );
      stream.closeEntry();
      entryOpen = false;
    }
    catch( Exception e )
    {
      PDFCCore.LOGGER_CORE.warn( "Could not export comparison result PDF for diagnostics: " + persistence.getGUID(), e );
      if( entryOpen )
      {
        try
        {
          stream.closeEntry();
        }
        catch( IOException e1 )
        {
          PDFCCore.LOGGER_CORE.debug( "Could not close failed comparison result ZIP entry.", e1 );
        }
      }
    }
  }

  /**
   * Writes an error file when a comparison could not be processed.
   */
  private void writeError( @Nonnull ZipOutputStream stream, @Nonnull GUID comparisonId, @Nonnull Exception error )
  {
    try
    {
      // Named by ID only, so the file exists even when the title or folder could not be
      // determined.
      ZipEntry entry = new ZipEntry( "comparisons/ERROR-" + comparisonId + ".txt" );
      entry.setTime( System.currentTimeMillis() );
      stream.putNextEntry( entry );

      PrintWriter writer = new PrintWriter( new OutputStreamWriter( stream, StandardCharsets.UTF_8 ), true );
      writer.println( "Error processing comparison: " + comparisonId );
      writer.println( "Error: " + error.getMessage() );
      writer.println();
      writer.println( "Stack trace:" );
      // The full stack trace is included so support can see where processing failed.
      error.printStackTrace( writer );
      writer.flush();

      stream.closeEntry();
    }
    catch( IOException e )
    {
      PDFCCore.LOGGER_CORE.error( "Error writing error file for comparison " + comparisonId, e );
    }
  }

  protected void exportResult( @Nonnull OutputStream out, @Nonnull ComparePersistence comparePersistence, @Nonnull ResultModel result )
      throws IOException
  {
    // Changes the result's own Settings object in place, enabling automatic page size and scaling
    // to page height for the export.
    Settings settings = result.getSettings();
    settings.setEnabled( true, new VisibilitySetting[] { Settings.EXPORT.AUTOPAGESSIZE, Settings.EXPORT.SCALETOPAGEHEIGHT } );

    ExportSetting exportSetting = new ExportSetting();
    exportSetting.setExportFormat( ExportSetting.ExportFormat.PDF );
    exportSetting.setPageFormat( ExportSetting.PageFormat.AUTO );
    // Exports as PDF with automatic page format and both documents' pages.
    exportSetting.setExportPage( ExportSetting.ExportPage.BOTH );

    // The stream is wrapped again so that closing it inside the export only flushes; wrapping an
    // already wrapped stream is harmless.
    ServerUtil.exportComparePersistence( comparePersistence, nonClosingStream( out ), exportSetting, settings );
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private @Nonnull Properties filterProfileProperties( @Nonnull DefaultProfile profile )
  {
    // New Properties object holding the same entries, so removals and replacements below leave the
    // profile untouched.
    Properties properties = profile.getProperties();
    Properties filteredProperties = new Properties();
    filteredProperties.putAll( properties );

    // storeToXML throws ClassCastException on non-string values, so each one is replaced by its
    // String.valueOf text: an Integer 5 becomes "5". Keys are not converted.
    for( Object key : properties.keySet() )
    {
      Object value = filteredProperties.get( key );
      if( !( value instanceof String ) )
      {
        filteredProperties.put( key, String.valueOf( value ) );
      }
    }

    // Deprecated settings are dropped by their name(), so the exported profile holds only current
    // properties.
    for( PDFCProperty property : (Collection<PDFCProperty>)(Collection)PDFCProperty.values() )
    {
      if( property.isDeprecated() )
      {
        filteredProperties.remove( property.name() );
      }
    }

    return filteredProperties;
  }

  private @Nonnull OutputStream nonClosingStream( @Nonnull OutputStream out )
  {
    // Writes pass straight through; close only flushes, leaving the wrapped stream open.
    return new FilterOutputStream( out )
    {
      @Override
      public void close() throws IOException
      {
        flush();
      }
    };
  }

  /**
   * Writes a field to the output if it has a value.
   */
  private void writeField( @Nonnull PrintWriter writer, @Nonnull String label, @Nullable String value )
  {
    // Null and empty values are both skipped, so no "Label: " line appears without a value.
    if( value != null && !value.isEmpty() )
    {
      writer.println( label + ": " + value );
    }
  }

  /**
   * Formats a timestamp string into a readable date.
   */
  private @Nullable String formatDate( @Nullable String timestamp )
  {
    if( timestamp == null )
    {
      return null;
    }
    try
    {
      // A value like "0" still formats as the epoch start; only non-numeric text is returned
      // unchanged.
      long time = Long.parseLong( timestamp );
      SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
      return sdf.format( new Date( time ) );
    }
    catch( NumberFormatException e )
    {
      return timestamp;
    }
  }

  /**
   * The folder of a comparison in the support data: its sanitized title, or its ID without a title.
   *
   * @param title the title, may be null
   * @param comparisonId the ID of the comparison
   * @param usedFolders the titled folder names used so far; the name is added
   * @return the folder name
   */
  private @Nonnull String folderName( String title, GUID comparisonId, Set<String> usedFolders )
  {
    if( title == null || title.isEmpty() )
    {
      // An untitled comparison uses its ID and is not added to the set, since IDs are unique
      // already.
      return comparisonId.toString();
    }
    // A title already used gets the ID appended.
    String folderName = sanitizeFileName( title );
    // Set.add returns false for a repeat: two titles "Report" give "Report" and then
    // "Report_<id>". "a/b" and "a:b" both sanitize to "a_b", so the second gets the suffix too.
    return usedFolders.add( folderName ) ? folderName : folderName + "_" + comparisonId;
  }

  /**
   * Sanitizes a filename by removing or replacing unsafe characters.
   */
  private @Nonnull String sanitizeFileName( @Nonnull String filename )
  {
    // Replace characters that are not safe for filenames
    String sanitized = filename.replaceAll( "[\\\\/:*?\"<>|]", "_" );
    // Limit length to avoid filesystem issues
    if( sanitized.length() > 100 )
    {
      // "a/b:c" becomes "a_b_c"; anything beyond 100 characters is cut off.
      sanitized = sanitized.substring( 0, 100 );
    }
    return sanitized;
  }

  private @Nullable String truncate( @Nullable String value, int maxLength )
  {
    if( value != null && value.length() > maxLength )
    {
      // maxLength must be at least 3. With 30, the result is 27 characters plus "...", exactly 30;
      // null and short values come back unchanged.
      return value.substring( 0, maxLength - 3 ) + "...";
    }
    return value;
  }

  /**
   * Holds essential comparison information for sorting.
   */
  private static class ComparisonInfo
  {
    /**
     * Captures the few properties needed to sort and label the options in getConfigurationOptions.
     */
    final GUID comparisonId;
    final String title;
    /**
     * Epoch milliseconds, or 0 when the property was missing or not a number.
     */
    final long modified;
    final String firstName;
    final String secondName;

    ComparisonInfo( @Nonnull GUID comparisonId, @Nullable String title, long modified, @Nullable String firstName, @Nullable String secondName )
    {
      this.comparisonId = comparisonId;
      this.title = title;
      this.modified = modified;
      this.firstName = firstName;
      this.secondName = secondName;
    }
  }
}
