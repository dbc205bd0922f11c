/*
 * Serves the duplicateconfig service call: it copies the profile whose GUID the request names,
 * under the requested name, for the current user. It then returns the new profile's GUID together
 * with the refreshed profile list. The list comes from CompareEventSender.createCompareProfiles,
 * the same builder the delete handler uses.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.pdfc.webgui.server.events.CompareEventSender;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.model.DuplicateProfileRequest;
import com.inet.pdfc.webgui.server.model.DuplicateProfileResponse;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DuplicateProfileMethod extends ServiceMethod<DuplicateProfileRequest, DuplicateProfileResponse> {

  @Override
  public String getMethodName() {
    // The call name is duplicateconfig, not duplicateprofile, and requests are matched against
    // this string.
    return "duplicateconfig";
  }



  @Override
  public short getMethodType() {
    return 1;
  }


  /**
   * Duplicates a profile.
   * @param request the {@link HttpServletRequest}
   * @param response the {@link HttpServletResponse}
   * @param configRequest the {@link DuplicateProfileRequest}
   * @return the id of the new profile and the list of profiles
   * @throws IOException exception
   */
  public DuplicateProfileResponse duplicateProfile( HttpServletRequest request, HttpServletResponse response,
                                                   DuplicateProfileRequest configRequest ) throws IOException {
    ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    String configToDuplicate = configRequest.getGuid();

    // Stays null when the request names no profile; the response then carries a null id together
    // with the unchanged list.
    String newGUID = null;
    if ( configToDuplicate != null ) {
      // A null result from duplicate means no copy was made, and it is reported as
      // duplicateconfig.error.
      newGUID = manager.duplicate( configToDuplicate, userAccount, configRequest.getConfigname() );

      if ( newGUID == null ) {
        throw new PDFCClientException("duplicateconfig.error");
      }
    }
    // Built after the copy, so it reflects the profiles as they stand now. The flag is the current
    // user's configuration permission.
    ArrayList<CompareProfile> compareProfiles = CompareEventSender
            .createCompareProfiles( manager, userAccount, SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ), request.getLocale() );
    return new DuplicateProfileResponse( newGUID, compareProfiles );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object parameter )
          throws IOException
  {
    return duplicateProfile( request, response, (DuplicateProfileRequest)parameter );
  }
}
