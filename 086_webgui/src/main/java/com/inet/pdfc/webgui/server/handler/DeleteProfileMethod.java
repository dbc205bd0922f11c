/*
 * Serves the deleteprofile service call: it removes the profile with the requested GUID for the
 * current user, then returns the profiles that remain. The last profile outside user scope cannot
 * be deleted, and a failed removal is reported as a PDFCClientException. After a successful
 * removal, or when no GUID is given, the returned list is rebuilt by
 * CompareEventSender.createCompareProfiles.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.events.CompareEventSender;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.model.DeleteProfileRequest;
import com.inet.pdfc.webgui.server.model.DeleteProfileResponse;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteProfileMethod extends ServiceMethod<DeleteProfileRequest, DeleteProfileResponse> {

  @Override
  public String getMethodName() {
    return "deleteprofile";
  }



  @Override
  public short getMethodType() {
    return 1;
  }


  /**
   * Deletes a profile.
   * @param request the {@link HttpServletRequest}
   * @param response the {@link HttpServletResponse}
   * @param configRequest the {@link DeleteProfileRequest}
   * @return the remaining profiles
   * @throws IOException exception
   */
  public DeleteProfileResponse deleteProfile( HttpServletRequest request, HttpServletResponse response,
                                              DeleteProfileRequest configRequest ) throws IOException {
    GUID guid = configRequest.getGuid();
    ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    // A null GUID deletes nothing and only returns the current list.
    if ( guid != null ) {
      List<ProfilePersistence> allConfiguration = manager.getAllProfiles( userAccount );
      // Drops user-scope profiles, so the check below counts only the others.
      allConfiguration.removeIf(profilePersistence -> profilePersistence.getScope() == ProfilePersistence.SCOPE.USER);
      // Example: profiles A and B are in user scope and C is global, so after the filter only C is
      // left. Deleting C throws deleteconfig.nodefault, while deleting A goes on to remove.
      if ( allConfiguration.size() == 1 &&  allConfiguration.get( 0 ).getGUID().equals( guid )) {
        throw new PDFCClientException("deleteconfig.nodefault");
      } else if ( !manager.remove( guid, userAccount ) ) {
        throw new PDFCClientException("deleteconfig.error");
      }
    }
    // Rebuilt after the removal. The flag is whether the current user holds the configuration
    // permission, and the request locale is passed along.
    ArrayList<CompareProfile> compareProfiles = CompareEventSender
            .createCompareProfiles( manager, userAccount, SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ), request.getLocale() );
    return new DeleteProfileResponse( compareProfiles );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object parameter )
          throws IOException
  {
    return deleteProfile( request, response, (DeleteProfileRequest)parameter );
  }
}
