/*
 * Serves the "profile.defaults.restore" call for one built-in profile. It checks that the request
 * carries a profile ID, asks the profile persistence manager to restore that profile for the
 * current user, and on success rebuilds the client's profile list from the user ID, the
 * administrator flag and the request locale. A missing ID and a refused restore raise the same
 * profileAccess error, so the client cannot tell them apart. The reply reuses the response type of
 * profile deletion to carry the refreshed list.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.model.DeleteProfileResponse;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Restore one built-in profile back to its default values.
 */
public class RestoreDefaultProfile
        extends ServiceMethod<RestoreDefaultProfile.RestoreDefaultProfileRequest, DeleteProfileResponse>
{

    /**
     * Restore request.
     */
    @JsonData
    public static class RestoreDefaultProfileRequest
    {

        /**
         * ID text as sent by the client; it is parsed with GUID.valueOf only after the blank check
         * below.
         */
        private String profileId;

    }


    /**
     * Restore the selected built-in profile.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return refreshed profile list
     * @throws IOException if access handling fails
     */
    public DeleteProfileResponse handleRequest( @Nonnull HttpServletRequest request,
                                                @Nonnull HttpServletResponse response,
                                                RestoreDefaultProfileRequest requestBody )
            throws IOException
    {
        // A null body, a null ID and a blank ID are all rejected here, before any lookup, so
        // GUID.valueOf never receives empty text.
        if( requestBody == null || requestBody.profileId == null || requestBody.profileId.isBlank() )
        {
            throw new ComparisonException( ComparisonError.profileAccess );
        }

        ProfilePersistenceManager profilePersistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
        // A false return from restoreDefaultProfile is turned into the same profileAccess error as
        // a missing ID, and no list is built.
        if( !profilePersistenceManager.restoreDefaultProfile( GUID.valueOf( requestBody.profileId ), currentUserID ) )
        {
            throw new ComparisonException( ComparisonError.profileAccess );
        }

        // The list is built only after a successful restore, so the returned profiles include its
        // outcome.
        ArrayList compareProfiles = InitialDataSender.buildCompareProfiles( profilePersistenceManager,
                                                                            currentUserID, SystemPermissionChecker.isAdministrator(),
                                                                            request.getLocale() );
        return new DeleteProfileResponse( compareProfiles );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        // Name under which the client calls this method.
        return "profile.defaults.restore";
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
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest request,
                          @Nonnull HttpServletResponse response,
                          Object param )
            throws IOException
    {
        return handleRequest( request, response, (RestoreDefaultProfileRequest)param );
    }

}
