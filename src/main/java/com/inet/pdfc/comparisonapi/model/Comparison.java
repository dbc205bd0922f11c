/*
 * Builds a flat, JSON-serializable summary of one stored comparison and renders it as an HTML
 * table row or as a debug string. The persistence constructor reads the publication mode, GUID,
 * metadata properties, state and the two source document names. It also resolves a profile display
 * name through the profile persistence manager for the given user. htmlHead and toHTML must stay
 * in step: both emit ten cells in the same order, so a column added to one needs the matching cell
 * in the other.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * data reperesentation for a comparison of two pdf files
 */
@JsonData
public class Comparison extends DefaultOutputElement
{

  /**
   * String form of the comparison GUID; it stays null only for instances created by the JSON
   * constructor before deserialization fills them.
   */
  private String guid = null;

  private String name = null;

  private String file1name = null;

  private String file2name = null;

  private String status = null;

  private String profilename = null;

  private String profileid = null;

  private String profilefilename = null;

  /**
   * Parsed from the "differences.count" metadata property; it stays 0 when the property is missing
   * or is not an integer.
   */
  private int differences = 0;

  /**
   * True for every publication mode except none.
   */
  private boolean ispublic = false;

  /**
   * Timestamp parsed from the "created" metadata property; a missing property gives 0.
   */
  private long created = 0;

  private long modified = 0;

  /**
   * JSON constructor
   **/
  public Comparison()
  {
    // Leaves every field at its default so that JSON deserialization can fill them.
    super();
  }

  /**
   * Create a new Comparison data representation
   * 
   * @param comparePersistence the persistence data
   * @param user will be used to look up the profile for the current user if it exists
   * @throws IOException if reading the persistence data fails
   */
  public Comparison( @Nonnull final ComparePersistence comparePersistence, @Nonnull final UserAccount user ) throws IOException
  {
    super();

    this.ispublic = comparePersistence.getPublicationMode() != ComparePersistence.PUBLICATION_MODE.none;
    this.guid = comparePersistence.getGUID().toString();
    this.name = comparePersistence.getMetaData().getProperty( "title", "" );
    // Long.parseLong throws an unchecked NumberFormatException out of the constructor if the
    // property holds a non-number; only a missing key falls back to the default "0".
    this.created = Long.parseLong( comparePersistence.getMetaData().getProperty( "created", "0" ) );
    this.modified = Long.parseLong( comparePersistence.getMetaData().getProperty( "created", "0" ) );
    this.status = comparePersistence.getCompareState().getState().name();

    PdfSource file1 = comparePersistence.getDocument( true );
    // A missing document gives an empty name rather than null, so the HTML and JSON always carry a
    // string here.
    this.file1name = file1 == null ? "" : file1.getName();

    PdfSource file2 = comparePersistence.getDocument( false );
    this.file2name = file2 == null ? "" : file2.getName();

    Properties properties = comparePersistence.getMetaData();
    String profileNameTmp = null;
    String profileID = null;
    String profileGuid = properties.getProperty( "configuration.guid" );
    // The profile lookup runs only when the metadata names a configuration GUID; otherwise
    // profilename stays null.
    if( profileGuid != null && !profileGuid.isEmpty() )
    {
      try
      {
        // Looks up the profile as seen by this user. An IllegalArgumentException from the manager
        // counts as "not found" and leaves the name null, and a null result does the same.
        ProfilePersistence userProfile = ComparisonAPIHelper.getProfilePersistenceManager().getUserProfile( user.getID(), profileGuid );
        if( userProfile != null )
        {
          profileNameTmp = userProfile.getName();
        }
      }
      catch( IllegalArgumentException e )
      {
        // Profile not found
      }
    }

    profileid = profileID;
    // Copied as stored, and null when the property is absent.
    profilefilename = properties.getProperty( "configuration.filename" );
    profilename = profileNameTmp;

    int diffs = 0;
    String differencesStr = properties.getProperty( "differences.count" );
    // For example, "12" gives 12, while "abc" or a missing property leaves 0 because the
    // NumberFormatException is swallowed.
    if( differencesStr != null )
    {
      try
      {
        diffs = Integer.parseInt( differencesStr );
      }
      catch( NumberFormatException e )
      {
        // invalid value
      }
    }
    differences = diffs;
  }

  /**
   * Header cells are localized through the plugin message bundle, and their order must match the
   * data cells that toHTML produces.
   */
  @Override
  public String htmlHead()
  {
    // 10 Columns
    return "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.id" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.name" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.file1" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.file2" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configname" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configid" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configfilename" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.state" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.difference" ) + "</th>" +
        "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.publish" ) + "</th>";

  }

  @Override
  public String toHTML()
  {
    // Each text value is HTML-encoded and a null is shown as an empty cell; guid, differences and
    // ispublic are inserted as they are, the last two as a number and as true or false.
    return "<td>" + guid + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( name == null ? "" : name, false ) + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( file1name == null ? "" : file1name, false ) + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( file2name == null ? "" : file2name, false ) + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( profilename == null ? "" : profilename, false ) + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( profileid == null ? "" : profileid, false ) + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( profilefilename == null ? "" : profilefilename, false ) + "</td>" + //
        "<td>" + StringFunctions.encodeHTML( status == null ? "" : status, false ) + "</td>" + //
        "<td>" + differences + "</td>" + //
        "<td>" + ispublic + "</td>"; //
  }

  @Override
  public String toString()
  {
    // Debug representation that also includes the created and modified timestamps, which the HTML
    // row does not show.
    return "Comparison{" +
        "guid='" + guid + '\'' + // $NON-NLS-1$
        ", file1Name='" + name + '\'' + // $NON-NLS-1$
        ", file1Name='" + file1name + '\'' + // $NON-NLS-1$
        ", file2Name='" + file2name + '\'' + // $NON-NLS-1$
        ", profileID='" + profileid + '\'' + // $NON-NLS-1$
        ", profileName='" + profilename + '\'' + // $NON-NLS-1$
        ", profileFilename='" + profilefilename + '\'' + // $NON-NLS-1$
        ", status='" + status + '\'' + // $NON-NLS-1$
        ", differences=" + differences + // $NON-NLS-1$
        ", publish=" + ispublic + // $NON-NLS-1$
        ", created=" + created + // $NON-NLS-1$
        ", modified=" + modified + // $NON-NLS-1$
        '}';
  }
}
