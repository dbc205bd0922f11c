/*
 * Recognizes small XML files in a drive as comparison profiles and exposes each profile's name and
 * description for search and metadata. acceptFileTyp admits .xml entries under 16 KiB, and the
 * feature-specific variant limits the handler to the file type and metadata features.
 * ProfileEntryHandler parses the content on first use and caches the result. After a successful
 * parse its metadata sets file type "xmlprofile", the value getFileTypeName checks on the entry
 * before returning a localized name.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.PreviewGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for profile XML files
 */
public class ProfileFileTypeHandler implements DriveFileTypeHandler
{

  /**
   * The maximum size of a profile file
   */
  private static long MAX_PROFILE_SIZE = 16 * 1024L;

  /**
   * The meta key for the description of a profile
   */
  public static final MetaKey<String> PROFILE_DESCRIPTION = new MetaKey<String>( "profile.description", false, true )
  {
    // Label shown for the description key, taken from the server message bundle.
    @Nonnull
    @Override
    public String getLabel()
    {
      return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "pdfc.drive.profile.description" );
    }

    // Passes the description through unchanged; formatValue casts its argument, so stored values
    // must be Strings or null.
    public @Nonnull String formatDescription( @Nullable String data )
    {
      return data;
    }

    @Override
    public @Nonnull String formatValue( @Nullable Object value )
    {
      return formatDescription( (String)value );
    }
  };

  @Override
  public @Nonnull String getExtensionName()
  {
    return "pdfc.drive.profilehandler";
  }

  @Override
  public boolean acceptFileTyp( @Nonnull DriveEntry driveEntry )
  {
    // Entries whose suffix is not exactly "xml" are rejected before the content is examined.
    if( !DriveFileTypeHandler.getSuffix( driveEntry ).equals( "xml" ) )
    {
      // not even a xml file
      return false;
    }

    // An entry without a Content feature has no size to check. The size test below is strict, so a
    // file of exactly 16384 bytes is rejected.
    Content content = driveEntry.getFeature( Content.class );
    if( content == null )
    {
      // no content feature
      return false;
    }

    // file size is limited to 16kb
    return content.getSize() < MAX_PROFILE_SIZE;
  }

  @Override
  public boolean acceptFileTyp( @Nonnull DriveEntry driveEntry, FEATURE feature )
  {
    // Of the requested features, only filetype and metaData are accepted; every other feature gets
    // false.
    switch( feature )
    {
      case filetype:
      case metaData:
        return true;
      default:
        return false;
    }
  }

  @Override
  public @Nullable String getFileTypeName( DriveEntry driveEntry )
  {
    // Recognition relies on the file type that ProfileEntryHandler.getMetaData stores after a
    // successful parse; an entry that failed to parse gets no type name.
    if( "xmlprofile".equals( driveEntry.getMetaData( MetaData.FILETYPE ) ) )
    {
      return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "filetype.profile" );
    }
    else
    {
      return null;
    }
  }

  @Override
  public @Nonnull FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry contentEntry,
                                                                @Nonnull DriveEntry driveEntry )
  {
    // Each call creates a new handler, so the parse cache belongs to that handler alone.
    return new ProfileEntryHandler( contentEntry );
  }

  @Override
  public PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry driveEntry, Thumbnail.Size size, boolean requireExactSize )
    throws IOException
  {
    // no thumbnail for profile files
    return null;
  }

  @Override
  public @Nullable Object getFileSpecificDiff( @Nonnull DriveEntry older, @Nonnull DriveEntry newer )
  {
    // no diff for profile files
    return null;
  }

  /**
   * Reads the name and description of a profile for search and meta data
   */
  private static class ProfileEntryHandler implements FileTypeDriveEntryHandler
  {
    @Nonnull
    private PersistenceEntry contentEntry;

    /**
     * Lazy loading of the profile
     */
    private DefaultProfile profile;

    /**
     * Becomes true only after SourceProfile has parsed the content without an exception.
     */
    private boolean profileLoaded = false;

    public ProfileEntryHandler( @Nonnull PersistenceEntry contentEntry )
    {
      this.contentEntry = contentEntry;
    }

    /**
     * A non-null profile marks that a parse was already attempted. On failure a DefaultProfile
     * placeholder is stored, so later calls return false without reading the content again.
     */
    private boolean loadProfile()
    {
      if( profile != null )
      {
        return profileLoaded;
      }

      try( InputStream input = contentEntry.getInputStream() )
      {
        profile = new SourceProfile( input, "xmlprofile" );
        profileLoaded = true;
      }
      catch( Exception e )
      {
        profile = new DefaultProfile();
      }

      return profileLoaded;
    }

    @Override
    public @Nullable String getTextForSearch()
    {
      if( loadProfile() )
      {
        // the search should contain the name and the description
        return profile.getString( "PROFIL_NAME" ) + " " + profile.getString( "PROFIL_DESCRIPTION" );
      }
      else
      {
        return null;
      }
    }

    @Override
    public @Nullable Map<MetaKey<?>, Object> getMetaData()
    {
      // Invalid content gives a null map, so no file type is set and the entry is not named as a
      // profile.
      if( loadProfile() )
      {
        // add the title and the description of the profile
        Map<MetaKey<?>, Object> result = new HashMap<>();
        result.put( MetaData.FILETYPE, "xmlprofile" );
        // A missing or blank name or description is left out, so the map may hold only the file
        // type.
        String name = profile.getString( "PROFIL_NAME" );
        if( name != null && !name.isBlank() )
        {
          result.put( MetaData.TITLE, name );
        }
        String description = profile.getString( "PROFIL_DESCRIPTION" );
        if( description != null && !description.isBlank() )
        {
          result.put( PROFILE_DESCRIPTION, description );
        }
        return result;
      }
      else
      {
        // the content is no valid profile
        return null;
      }
    }
  }
}
