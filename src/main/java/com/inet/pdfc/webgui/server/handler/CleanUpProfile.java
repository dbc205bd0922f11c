package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.ProfileValidator;
import com.inet.pdfc.webgui.server.model.CleanUpProfileRequest;
import com.inet.pdfc.webgui.server.profile.ProfileSidebarUi;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Removes unneeded content from a profile and saves it.
 */
public class CleanUpProfile extends ServiceMethod<CleanUpProfileRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cleanupprofile";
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
     * Clean up the profile of the given profile or comparison.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return always {@code null}
     * @throws IOException if persistence fails
     */
    public Void handleRequest( HttpServletRequest request, HttpServletResponse response, CleanUpProfileRequest requestBody )
            throws IOException
    {
        // A missing body, or no profile ID together with a blank comparison ID, makes this a no-op
        // rather than an error.
        if( requestBody == null )
        {
            return null;
        }
        GUID profileID = requestBody.getProfileID();
        String comparisonID = requestBody.getComparisonID();
        if( profileID == null && ( comparisonID == null || comparisonID.isBlank() ) )
        {
            return null;
        }

        // The profile ID is a GUID here and is converted to its string form for the editor. The
        // comparison ID is passed as given.
        ProfileSidebarUi.ProfileEditor editor = ProfileSidebarUi.openProfileEditor( profileID == null ? null : profileID.toString(), comparisonID );
        // The cleanup changes the editor's profile in place, so save must follow for it to take
        // effect.
        new ProfileValidator().cleanUp( editor.getProfile() );
        editor.save();
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object param )
            throws IOException
    {
        return handleRequest( request, response, (CleanUpProfileRequest)param );
    }

}
