package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.model.DeleteProfileRequest;
import com.inet.pdfc.webgui.server.model.DeleteProfileResponse;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * delete profile and return the remaining list
 */
public class DeleteProfileMethod extends ServiceMethod<DeleteProfileRequest,DeleteProfileResponse> {

    @Override
    public String getMethodName() {
        return "deleteprofile";
    }


    @Override
    public short getMethodType() {
        return 1;
    }


    /**
     * Delete profile from the backend
     * @param httpRequest the request
     * @param httpResponse the response
     * @param request  profile id
     * @return the list of remaining profiles
     * @throws IOException in case of an communication problem
     */
    public DeleteProfileResponse deleteProfile( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            DeleteProfileRequest request ) throws IOException {
        GUID guid = request.getGuid();
        ProfilePersistenceManager profilePersistenceManager = PluginManager
                .getSingleInstance( ProfilePersistenceManager.class );
        UserManager userManager = UserManager.getInstance();
        GUID currentUserAccountID = userManager.getCurrentUserAccountID();
        if( guid != null )
        {
            List<ProfilePersistence> allProfiles = profilePersistenceManager
                    .getAllProfiles( currentUserAccountID );
            // toDelete stays null when the GUID is not among the user's profiles. The checks below
            // then rely on the list alone, and remove decides the outcome.
            ProfilePersistence toDelete = null;
            for (ProfilePersistence profilePersistence : allProfiles) {
                if( profilePersistence.getGUID().equals( guid ) )
                {
                    toDelete = profilePersistence;
                    break;
                }
            }
            // After this filter the list holds only default profiles and profiles published to all
            // users; user profiles are always dropped. toDelete was picked before filtering, so it
            // can still be a user profile.
            allProfiles.removeIf( profile -> !isDeletable( profile ) );
            // Example: one default profile is left and the request names it. The list size is 1
            // with a matching GUID, so deletion is refused.
            boolean lastProfile = allProfiles.size() == 1 && allProfiles.get( 0 ).getGUID().equals( guid );
            boolean copiedUserProfile = allProfiles.isEmpty() && toDelete != null
                    && toDelete.getScope() == ProfilePersistence.SCOPE.USER
                    && toDelete.getMetaValue( "sourceDefaultProfileId" ) != null;
            // Do not allow removing the profile if it is:
            // * the last remaining profile of the filtered list
            // * a user profile copied from a default profile while the filtered list is empty
            if( lastProfile || copiedUserProfile )
            {
                throw new ComparisonException( ComparisonError.noDefaultProfile);
            }
            if( !profilePersistenceManager.remove( guid, currentUserAccountID ) )
            {
                throw new ComparisonException( ComparisonError.cannotRemoveProfile);
            }
        }
        // The profile list is rebuilt and returned even when no GUID was sent, so a null GUID only
        // refreshes the list.
        ArrayList compareProfiles = InitialDataSender
                .buildCompareProfiles( profilePersistenceManager, currentUserAccountID,
                        SystemPermissionChecker.isAdministrator(), httpRequest.getLocale() );
        return new DeleteProfileResponse( compareProfiles );
    }

    /**
     * Checks whether the profile is a default profile or published to all users.
     *
     * @param profilePersistence profile persistence
     * @return {@code true} for default profiles and profiles published to all users, {@code false} otherwise
     */
    private boolean isDeletable( ProfilePersistence profilePersistence )
    {
        switch(profilePersistence.getScope()){
            case USER:
                return false;
            case DEFAULT:
                return true;
            // Any other scope counts only when its publishing list contains the all-users group.
            default:
                return profilePersistence.getPublishing().contains(
                        new ComparePersistence.UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
        }
    }


    @Override
    public Object invoke( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Object request )
            throws IOException {
        return deleteProfile( httpRequest, httpResponse, (DeleteProfileRequest)request );
    }

}
