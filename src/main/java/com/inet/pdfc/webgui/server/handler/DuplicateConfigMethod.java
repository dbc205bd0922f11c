/*
 * Handles the "duplicateconfig" service call, which either renames a profile in place or
 * duplicates it for the current user, and may also set a description. Both branches work through
 * the plugin's ProfilePersistenceManager under the current account ID and turn each refused or
 * failed step into a ComparisonException. Once any change is done, the profile list is rebuilt the
 * same way for every outcome and returned together with the id of the renamed or new profile.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.model.DuplicateProfileRequest;
import com.inet.pdfc.webgui.server.model.DuplicateProfileResponse;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * duplicate a profile for the current user
 */
public class DuplicateConfigMethod extends ServiceMethod<DuplicateProfileRequest,DuplicateProfileResponse> {

    @Override
    public String getMethodName() {
        return "duplicateconfig";
    }


    @Override
    public short getMethodType() {
        return 1;
    }


    /**
     * duplicate a profile and return a list of profiles
     *
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request the request data
     * @return the id of the duplicated or renamed profile and the list of profiles
     * @throws IOException in case of an communication problem
     */
    public DuplicateProfileResponse duplicateProfile( HttpServletRequest httpRequest,
                                                      HttpServletResponse httpResponse,
                                                      DuplicateProfileRequest request ) throws IOException {
        ProfilePersistenceManager profilePersistenceManager = PluginManager
                .getSingleInstance( ProfilePersistenceManager.class );
        UserManager userManager = UserManager.getInstance();
        GUID currentUserAccountID = userManager.getCurrentUserAccountID();
        String guid = request.getGuid();
        // The id stays null when the request has no GUID, so the response then holds a null id but
        // still a full, current profile list.
        String id = null;
        if( guid != null )
        {
            if(request.isRename())
            {
                ProfilePersistence userProfile = profilePersistenceManager.getUserProfile( currentUserAccountID, guid );
                // A rename is refused when the profile is not found, has DEFAULT scope, was copied
                // from a default profile (it has "sourceDefaultProfileId" metadata), or belongs to
                // someone else and the caller is not an administrator.
                if( userProfile == null || 
                    ( userProfile.getScope() == ProfilePersistence.SCOPE.DEFAULT || userProfile.getMetaValue( "sourceDefaultProfileId" ) != null ) || 
                    ( !currentUserAccountID.equals( userProfile.getOwnerID() ) && !SystemPermissionChecker.isAdministrator() ))
                {
                    throw new ComparisonException( ComparisonError.cannotRenameProfile );
                }
                // The new name and the optional description are set on the loaded profile object
                // first and only stored by the save call below.
                userProfile.getProfile().putValue( "PROFIL_NAME", request.getConfigname() );
                if(request.getDescription() != null)
                {
                    userProfile.getProfile().putValue( "PROFIL_DESCRIPTION", request.getDescription() );
                }
                // A failed save is reported as a rename error.
                if( !profilePersistenceManager.save( userProfile, currentUserAccountID ))
                {
                    throw new ComparisonException( ComparisonError.cannotRenameProfile );
                }
                // Renaming keeps the profile's identity, so the returned id is the requested GUID.
                id = guid;
            }
            else
            {
                // The duplicate call creates the copy with the requested name and returns its new
                // id, or null when it could not create one.
                id = profilePersistenceManager.duplicate( guid, currentUserAccountID, request.getConfigname() );
                if( id == null )
                {
                    throw new ComparisonException( ComparisonError.cannotDuplicateProfile );
                }
                // A description is applied in a second step: the new copy is reloaded by its id,
                // changed and saved again. If this step fails, the copy already exists with its
                // new name but without the description.
                if(request.getDescription() != null)
                {
                    ProfilePersistence userProfile = profilePersistenceManager.getUserProfile( currentUserAccountID, id );
                    if(userProfile == null)
                    {
                        throw new ComparisonException( ComparisonError.cannotDuplicateProfile );
                    }
                    userProfile.getProfile().putValue( "PROFIL_DESCRIPTION", request.getDescription() );
                    if( !profilePersistenceManager.save( userProfile, currentUserAccountID ))
                    {
                        throw new ComparisonException( ComparisonError.cannotDuplicateProfile );
                    }
                }
            }
        }
        // The list is rebuilt after the change, so it already contains the renamed or duplicated
        // profile. It uses the caller's administrator flag and the request locale.
        ArrayList profiles = InitialDataSender
                .buildCompareProfiles( profilePersistenceManager, currentUserAccountID,
                        SystemPermissionChecker.isAdministrator(), httpRequest.getLocale() );
        return new DuplicateProfileResponse( id, profiles );
    }


    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        // The untyped entry point casts the payload to DuplicateProfileRequest and delegates to
        // duplicateProfile.
        return duplicateProfile( httpRequest, httpResponse, (DuplicateProfileRequest)request );
    }

}
