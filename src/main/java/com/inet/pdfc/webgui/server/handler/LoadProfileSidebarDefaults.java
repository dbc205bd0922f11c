package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.model.DuplicateProfileResponse;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Load the unchanged defaults for the given sidebar profile and return the refreshed profile picker model.
 */
public class LoadProfileSidebarDefaults
    extends ServiceMethod<LoadProfileSidebarDefaults.LoadProfileSidebarDefaultsRequest, DuplicateProfileResponse>
{
  /**
   * Resets a stored profile in place to its default profile template.
   *
   * @param request http request
   * @param response http response
   * @param data request payload containing the selected profile id
   * @return the rebuilt sidebar model
   * @throws IOException if the profile cannot be accessed or reset fails
   */
  public DuplicateProfileResponse loadSidebarDefaults( @Nonnull HttpServletRequest request,
                                                       @Nonnull HttpServletResponse response,
                                                       LoadProfileSidebarDefaultsRequest data ) throws IOException
  {
    // A missing or blank id fails with the same access error as an unknown or non-resettable
    // profile.
    if( data == null || data.profileId == null || data.profileId.isBlank() )
    {
      throw new ComparisonException( ComparisonError.profileAccess );
    }

    ProfilePersistenceManager pm = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
    ProfilePersistence profile = pm.getProfile( currentUser, GUID.valueOf( data.profileId ) );
    String defaultId = profile == null ? null : profile.getMetaValue( "sourceDefaultProfileId" );
    // Only USER-scope profiles that carry a "sourceDefaultProfileId" meta value can be reset.
    // Every other case, including an unknown id, gives profileAccess.
    if( profile == null || profile.getScope() != ProfilePersistence.SCOPE.USER || defaultId == null )
    {
      throw new ComparisonException( ComparisonError.profileAccess );
    }

    // The reset targets the default profile named in the meta value, not the requested id. A false
    // result counts as failure.
    if( !pm.resetDefaultProfile( GUID.valueOf( defaultId ), currentUser ) )
    {
      throw new ComparisonException( ComparisonError.profileAccess );
    }

    ArrayList<CompareProfile> profileList = InitialDataSender.buildCompareProfiles( pm,
                                                                                    currentUser,
                                                                                    SystemPermissionChecker.isAdministrator(),
                                                                                    request.getLocale() );
    // The response carries the default profile id, not the id from the request.
    return new DuplicateProfileResponse( defaultId, profileList );
  }

  /**
   * Loads a profile template from defaults or a stored profile id.
   *
   * @param profileId stored profile id or null for defaults
   * @return the loaded profile template
   * @throws IOException if the template cannot be resolved
   */
  @Nonnull
  static DefaultProfile loadProfile( String profileId ) throws IOException
  {
    // A null or blank id yields a fresh DefaultProfile. Any other id must resolve, for the current
    // user, to a DEFAULT-scope profile. USER-scope profiles are rejected as not found, so callers
    // like CreateProfile can only copy defaults.
    if( profileId == null || profileId.isBlank() )
    {
      return new DefaultProfile();
    }

    ProfilePersistenceManager pm = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    ProfilePersistence profile = pm.getProfile( UserManager.getInstance().getCurrentUserAccountID(), GUID.valueOf( profileId ) );

    if( profile == null || profile.getScope() != ProfilePersistence.SCOPE.DEFAULT )
    {
      throw new ComparisonException( ComparisonError.importProfileErrorNotFound, profileId );
    }

    return profile.getProfile();
  }

  @Override
  public String getMethodName()
  {
    return "profile.sidebar.defaults";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data ) throws IOException
  {
    return loadSidebarDefaults( request, response, (LoadProfileSidebarDefaultsRequest)data );
  }

  /**
   * Request payload to reload the defaults for one stored profile.
   */
  @JsonData
  public static class LoadProfileSidebarDefaultsRequest
  {
    private String profileId;

    /**
     * Not read by this handler.
     */
    private String comparisonId;
  }

}
