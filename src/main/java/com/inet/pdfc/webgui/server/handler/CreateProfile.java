package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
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
 * Create a copy of the source profile and save it under a given name.
 */
public class CreateProfile extends ServiceMethod<CreateProfile.CreateProfileRequest, DuplicateProfileResponse>
{
  /**
   * Duplicates a profile and returns the refreshed profile list.
   *
   * @param request  current http request
   * @param response current http response
   * @param data     duplication payload with optional source profile and target name
   * @return refreshed profile list
   * @throws IOException if persistence access fails
   */
  public DuplicateProfileResponse createProfile( @Nonnull HttpServletRequest request,
                                                 @Nonnull HttpServletResponse response,
                                                 CreateProfileRequest data ) throws IOException
  {
    // A missing or whitespace-only name fails with the same message as a name that is already
    // taken.
    if( data == null || data.name == null || data.name.trim().isEmpty() )
    {
      throw new ComparisonException( ComparisonError.cannotDuplicateProfile );
    }

    ProfilePersistenceManager pm = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();

    // The trimmed name is what gets checked and stored, e.g. "  Draft " becomes "Draft".
    String newProfileName = data.name.trim();
    boolean available = isProfileNameAvailable( pm, currentUser, newProfileName );

    if( !available )
    {
      throw new ComparisonException( ComparisonError.cannotDuplicateProfile );
    }

    // A blank sourceProfileId starts from fresh defaults. Any other id must resolve to a
    // DEFAULT-scope profile, or loadProfile throws. The template is wrapped in a new
    // DefaultProfile before any value is changed.
    DefaultProfile profile = new DefaultProfile( LoadProfileSidebarDefaults.loadProfile( data.sourceProfileId ) );
    profile.putValue( "PROFIL_NAME", newProfileName );
    // A missing description is stored as an empty string, never as null.
    profile.putValue( "PROFIL_DESCRIPTION", data.description == null ? "" : data.description );

    ProfilePersistence copy = pm.create( currentUser, profile );
    // A copy of a default profile names it, so that its defaults can be loaded again (LoadProfileSidebarDefaults).
    if( data.sourceProfileId != null && !data.sourceProfileId.isBlank() )
    {
      copy.setMetaProperty( "sourceDefaultProfileId", data.sourceProfileId );
      pm.save( copy, currentUser );
    }

    // The list is rebuilt after create so that it already contains the new profile.
    ArrayList<CompareProfile> profileList = InitialDataSender.buildCompareProfiles( pm,
                                                                                    currentUser,
                                                                                    SystemPermissionChecker.isAdministrator(),
                                                                                    request.getLocale() );
    return new DuplicateProfileResponse( copy.getGUID().toString(), profileList );
  }

  /**
   * Checks whether a profile name is not yet used for the current user.
   *
   * @param pm        profile persistence manager
   * @param ownerID   current user id
   * @param name      target name
   * @return true if the name is available
   * @throws IOException if persistence access fails
   */
  private static boolean isProfileNameAvailable( @Nonnull ProfilePersistenceManager pm,
                                                 @Nonnull GUID ownerID,
                                                 @Nonnull String name ) throws IOException
  {
    // A name must pass the manager's own check and must also differ, ignoring case, from every
    // profile the owner has. So "draft" is taken when "Draft" exists. Every profile is loaded for
    // this check, and an IOException from any of them aborts the creation.
    if( !pm.checkProfileName( ownerID, name ) )
    {
      return false;
    }

    for( ProfilePersistence profile : pm.getAllProfiles( ownerID ) )
    {
      IProfile config = profile.getProfile();
      if( name.equalsIgnoreCase( config.getString( "PROFIL_NAME" ) ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "profile.create";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data ) throws IOException
  {
    // Any other payload type fails here with a ClassCastException.
    return createProfile( request, response, (CreateProfileRequest)data );
  }

  /**
   * Create profile request data.
   */
  @JsonData
  public static class CreateProfileRequest
  {
    private String name;

    private String description;

    private String sourceProfileId;
  }

}
