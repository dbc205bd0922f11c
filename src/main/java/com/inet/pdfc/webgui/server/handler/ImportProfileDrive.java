package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.id.GUID;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.model.ImportProfileDriveRequest;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Imports a profile from the drive.
 */
public class ImportProfileDrive extends ServiceMethod<ImportProfileDriveRequest, ImportProfileDrive.Response>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "import.profile.drive";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Imports a profile from the drive.
   *
   * @param request
   *          current http request.
   * @param importProfile
   *          object that hold information about import on DriveApi.
   * @param response
   *          current http response
   * @return profile data.
   * @throws IOException
   *           if import fails.
   */
  public Response importProfile( @Nullable HttpServletRequest request,
                                 @Nullable HttpServletResponse response,
                                 ImportProfileDriveRequest importProfile ) throws IOException
  {
    String driveKey = importProfile.getDrivePath();
    // importProfile itself must not be null, since getDrivePath is called on it unchecked.
    if( driveKey == null )
    {
      throw new ComparisonException( ComparisonError.importProfileError );
    }
    // The prefix handling is the same as in ExportBase: "drive:" ignoring case, then URL-decoded
    // as UTF-8.
    if( driveKey.toLowerCase().startsWith( "drive:" ) )
    {
      driveKey = URLDecoder.decode( driveKey.substring( 6 ), StandardCharsets.UTF_8 );
    }
    DriveEntry driveEntry = Drive.getInstance().resolve( driveKey );
    if( driveEntry == null || !driveEntry.exists() )
    {
      // The error names the decoded key, not the value that was sent.
      throw new ComparisonException( ComparisonError.importProfileErrorNotFound, driveKey );
    }
    @Nullable
    GUID ownerID = UserManager.getInstance().getCurrentUserAccountID();
    @Nullable
    Content content = driveEntry.getFeature( Content.class );
    // A missing current user and a non-file entry both fail with the same import error.
    if( content == null || ownerID == null )
    {
      throw new ComparisonException( ComparisonError.importProfileError, driveKey );
    }
    @Nonnull
    ProfilePersistenceManager persistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    try( InputStream inputStream = content.getInputStream() )
    {
      // The entry name serves both as the source name and as the requested profile name. The
      // helper returns the name actually used.
      ProfileImportHelper.ImportResult result = ProfileImportHelper.createImportedProfile( persistenceManager, ownerID, new SourceProfile( inputStream, driveEntry.getName() ),
                                                                       driveEntry.getName(),
                                                                       request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault() );
      return new Response( result.getGuid().toString(), result.getProfileName(), result.getCompareProfiles() );
    }
    catch( Exception e )
    {
      PDFCWebGuiServerPlugin.LOGGER.error( e );
      throw new ComparisonException( ComparisonError.importProfileErrorWithCause, e.getLocalizedMessage() );
    }
  }

  @Override
  public Object invoke( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response, Object data ) throws IOException
  {
    return importProfile( request, response, (ImportProfileDriveRequest)data );
  }

  /**
   * Response data for an imported profile.
   */
  @JsonData
  public static class Response
  {

    /**
     * Carries the imported profile identifier.
     */
    private String guid;

    /**
     * Carries the unique profile display name.
     */
    private String profileName;

    /**
     * Carries the refreshed list of accessible comparison profiles.
     */
    private ArrayList<CompareProfile> compareProfiles;

    /**
     * Creates the response payload for an imported profile.
     *
     * @param guid
     *          profile identifier
     * @param profileName
     *          unique display name
     * @param compareProfiles
     *          refreshed accessible profiles
     */
    public Response( String guid, String profileName, ArrayList<CompareProfile> compareProfiles )
    {
      this.guid = guid;
      this.profileName = profileName;
      this.compareProfiles = compareProfiles;
    }

    /**
     * Creates a simple name-only response.
     *
     * @param profileName
     *          unique display name
     */
    public Response( String profileName )
    {
      // Leaves guid and compareProfiles null.
      this( null, profileName, null );
    }

    /**
     * @return the guid
     */
    public String getGuid()
    {
      return this.guid;
    }

    /**
     * @return the profileName
     */
    public String getProfileName()
    {
      return this.profileName;
    }

  }
}
