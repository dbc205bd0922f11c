package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export the current comparison, either to the server or to drive.
 *
 * @param <T> type of the request data
 */
public abstract class ExportBase<T extends ExportBase.ExportBaseData> extends ServiceMethod<T, ExportBase.ResponseData>
{

  /**
   * Writes data in a drive file.
   *
   * @param driveUrl
   *          url of the drive file to export
   * @param overwrite
   *          overwrite the file, if it already exist
   * @param exportCallback
   *          callback to create the export content
   * @return <code>false</code>, if the file could exported; <code>true</code>, if it already exists and was not overwritten.
   * @throws IOException
   */
  protected boolean exportToDrive( @Nonnull String driveUrl, boolean overwrite, @Nonnull Consumer<OutputStream> exportCallback )
      throws IOException
  {
    // The "drive:" prefix is matched ignoring case. Its six characters are cut off and the rest is
    // URL-decoded as UTF-8, so "drive:/a%20b.pdf" becomes "/a b.pdf". A '+' also turns into a
    // space.
    if( driveUrl.toLowerCase().startsWith( "drive:" ) )
    {
      driveUrl = URLDecoder.decode( driveUrl.substring( 6 ), StandardCharsets.UTF_8 );
    }
    DriveEntry entry = Drive.getInstance().resolve( driveUrl );
    // For a missing file, the path is split at the last '/' into parent and name, and an empty
    // entry is created there. "/reports/x.pdf" gives parent "/reports" and name "x.pdf". A path
    // without '/' goes to "/".
    if( entry == null || !entry.exists() )
    {
      int index = driveUrl.lastIndexOf( '/' );
      String name;
      if( index < 0 )
      {
        name = driveUrl;
        driveUrl = "/";
      }
      else
      {
        name = driveUrl.substring( index + 1 );
        driveUrl = driveUrl.substring( 0, index );
      }
      entry = DriveUtils.getOrCreateChild( Drive.getInstance(), driveUrl, new DataEntry( name, new byte[0] ) );
    }
    else if( !overwrite )
    {
      // An existing file with overwrite off is reported as existing before any permission check or
      // write.
      return true;
    }
    // This check also covers an entry that was just created above.
    if( !Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
    {
      throw new ComparisonException( ComparisonError.driveWriteProtected, driveUrl );
    }
    Content content = entry.getFeature( Content.class );
    // An entry without Content cannot take data; this is reported as an attempt to overwrite a
    // folder.
    if( content == null )
    {
      throw new ComparisonException( ComparisonError.driveFolderOverwrite, driveUrl );
    }
    // The stream is closed even if the callback throws.
    try( OutputStream outputStream = content.getOutputStream() )
    {
      exportCallback.accept( outputStream );
    }
    return false;
  }

  /**
   * Get the persistence from a comparison id
   *
   * @param comparisonId
   *          the id of the comparison
   * @return the persistence
   * @throws IOException
   */
  @Nonnull
  protected ComparePersistence getComparePersistence( @Nonnull String comparisonId ) throws IOException
  {
    GUID id;
    try
    {
      // Text that is not a GUID gets its own message, separate from a missing comparison.
      id = GUID.valueOf( comparisonId );
    }
    catch( IllegalArgumentException ex )
    {
      throw new ComparisonException( ComparisonError.comparisonIDinvalid );
    }
    if( id == null )
    {
      throw new ComparisonException( ComparisonError.comparisonIDnotFound, "<none>" );
    }
    PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    ComparePersistence persistence = factory.getPersistence( id );
    if( persistence == null )
    {
      throw new ComparisonException( ComparisonError.comparisonIDnotFound, id );
    }
    // A comparison that exists but has no result is rejected here, so callers may rely on
    // getResult being non-null.
    if( persistence.getResult() == null )
    {
      throw new ComparisonException( ComparisonError.comparisonHasNoResult, id );
    }
    return persistence;
  }

  /**
   * Export the result of a comparison
   *
   * @param data
   *          export configuration
   * @param persistence
   *          to save
   * @param settings
   *          general settings
   * @param exportSetting
   *          export configuration
   * @return {@link ResponseData} if the file already exists and was not overwritten, else <code>null</code>.
   * @throws IOException
   *           on io failure
   */
  @Nullable
  protected ResponseData exportComparison( @Nonnull ExportBaseData data,
                                           @Nonnull ComparePersistence persistence,
                                           @Nonnull Settings settings,
                                           @Nonnull ExportSetting exportSetting ) throws IOException
  {
    // A Consumer cannot throw checked exceptions, so the IOException is passed to
    // ErrorCode.throwAny instead of being declared.
    boolean exists = exportToDrive( data.getDrivePath(), data.isOverwrite(), out -> {
      try
      {
        ServerUtil.exportComparePersistence( persistence, out, exportSetting, settings );
      }
      catch( IOException e )
      {
        ErrorCode.throwAny( e );
      }
    } );

    // null means the file was written. A ResponseData means an existing file was kept, and its
    // alreadyExists is always true.
    return exists ? new ResponseData() : null;
  }

  @JsonData
  public static class ExportBaseData
  {
    private String drivePath;

    private String guid;

    /**
     * When the request leaves this out, an existing file is not replaced.
     */
    private boolean overwrite = false;

    /**
     * @return the file id of the current comparison
     */
    String getGuid()
    {
      return guid;
    }

    /**
     * @return the path where to store the file in the drive.
     */
    String getDrivePath()
    {
      return drivePath;
    }

    /**
     * @return whether an existing file should be overwritten
     */
    boolean isOverwrite()
    {
      return overwrite;
    }
  }

  /**
   * Base export response object
   */
  @JsonData
  public static class ResponseData
  {

    /**
     * Nothing resets this, so every instance reports true.
     */
    private boolean alreadyExists = true;
  }
}
