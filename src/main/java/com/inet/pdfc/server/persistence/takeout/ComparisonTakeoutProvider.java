package com.inet.pdfc.server.persistence.takeout;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.statistics.StatisticsPlugin;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TakeoutDataProvider} that supplies the data for the take-out feature regarding the on-demand comparisons of
 * a user.
 *
 */
public class ComparisonTakeoutProvider implements TakeoutDataProvider
{

  /**
   * Cache of the date formats per locale.
   */
  private HashMap<Locale, DateFormat> dateFormats = new HashMap<>();

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public List<TakeoutData> getTakeoutData( @Nonnull UserAccount user )
  {
    // One TakeoutData is always returned, even for a user without comparisons; it then holds an
    // empty entry list.
    List<TakeoutData> data = new ArrayList<>();

    List<TakeoutDataEntry> dataEntries = new ArrayList<>();
    //collect only the data for the on demand comparison of the user
    ServerPluginManager instance = ServerPluginManager.getInstance();
    UserPersistenceManager userPersistence = instance.getSingleInstance( UserPersistenceManager.class );
    PersistenceFactory persistenceFactory = instance.getSingleInstance( PersistenceFactory.class );
    GUID userID = user.getID();
    // Each ID yields at most one entry. IDs without persistence, or whose data cannot be read, are
    // logged and left out, so there can be fewer entries than IDs.
    List<GUID> comparisonIDsForUser = userPersistence.getComparisonIDsForUser( userID, null );
    for( GUID comparisonGUID : comparisonIDsForUser )
    {
      try
      {
        ComparePersistence persistence = persistenceFactory.getPersistence( comparisonGUID );
        if( persistence == null )
        {
          //somehow no file exists anymore, or an invalid id for some reason
          PDFCCore.LOGGER_CORE.warn( PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(),
                                                                  "pdfc.takeout.error.notfound", userID,
                                                                  comparisonGUID ) );
          continue;
        }
        // A missing title, like a missing document below, falls back to the localized unnamed
        // text, so every entry has a title and two file names.
        String title = persistence.getMetaProperty( "title" );
        if( title == null )
          title = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.unnamed" );
        // true selects the first document and false the second, matching the "doc1 vs doc2" order
        // of the entry value.
        PdfSource doc1 = persistence.getDocument( true );
        String doc1Filename = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.unnamed" );
        if( doc1 != null )
          doc1Filename = doc1.getName();
        PdfSource doc2 = persistence.getDocument( false );
        String doc2Filename = PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.unnamed" );
        if( doc2 != null )
          doc2Filename = doc2.getName();
        // The "created" meta property is parsed as decimal milliseconds since the epoch.
        String timestamp = formatTimestamp( Long.parseLong( persistence.getMetaProperty( "created" ) ) );
        //final string should accumulate to an appropriate name + creation date + filenames
        String value = timestamp + "  |  " + doc1Filename + " vs " + doc2Filename;
        // The value reads like "<date time>  |  a.pdf vs b.pdf", with two spaces on each side of
        // the bar.
        dataEntries.add( new TextTakeoutDataEntry( title, value ) );
      }
      catch( AccessDeniedException | IOException | NumberFormatException e )
      {
        //Failed to read the file, e.g. due to an I/O Error or it's just not accessible
        PDFCCore.LOGGER_CORE.warn( PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(),
                                                                "pdfc.takeout.error.denied", userID, comparisonGUID ) );
      }
    }
    data.add( new TakeoutData( PDFCServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "pdfc.takeout.title.comparison" ), null,
                               dataEntries ) );
    return data;
  }

  /**
   * Format the millisecond value into a date string using the {@link DateFormat#MEDIUM} date and {@link DateFormat#SHORT}
   * time format provided by {@link DateFormat} and the threads locale.
   *
   * @param milliSeconds the time stamp to format
   * @return the formatted time stamp, or the localized online text if milliSeconds == {@link Long#MAX_VALUE}.
   */
  private String formatTimestamp( long milliSeconds )
  {
    // Long.MAX_VALUE is a marker, not a time. It yields the statistics "online" text instead of a
    // far-future date.
    if( milliSeconds == Long.MAX_VALUE )
    {
      return StatisticsPlugin.MSG.getMsg( "statistics.entry.users.table.online" );
    }
    else
    {
      // Formats are keyed by the thread locale, so each locale builds its DateFormat once and
      // reuses it for later calls.
      DateFormat dateFormat = dateFormats.get( ClientLocale.getThreadLocale() );
      if( dateFormat == null )
      {
        dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, ClientLocale.getThreadLocale() );
        dateFormats.put( ClientLocale.getThreadLocale(), dateFormat );
      }
      return dateFormat.format( milliSeconds );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPriority()
  {
    return 1000;
  }
}
