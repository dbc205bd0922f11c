package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Persists selected or auto-created runtime profiles for one comparison state.
 */
public class SaveProfileSidebarSelection
        extends ServiceMethod<SaveProfileSidebarSelection.ProfileSidebarSelectionRequest, SaveProfileSidebarSelection.ProfileSidebarSelectionResponse>
{

    /**
     * Selection request.
     */
    @JsonData
    public static class ProfileSidebarSelectionRequest
    {

        private String comparisonId;

        private String profileId;

    }

    /**
     * Selection response.
     */
    @JsonData
    public static class ProfileSidebarSelectionResponse
    {

        private String comparisonId;

        private String profileId;

        /**
         * Reflects whether the comparison holds a profile after this request, as read from
         * persistence.
         */
        private boolean configurationDefined;

        /**
         * @param comparisonId active comparison ID
         * @param profileId selected profile ID or {@code null}
         * @param configurationDefined whether the comparison now stores a configuration
         */
        public ProfileSidebarSelectionResponse( String comparisonId, String profileId, boolean configurationDefined )
        {
            this.comparisonId = comparisonId;
            this.profileId = profileId;
            this.configurationDefined = configurationDefined;
        }

    }


    /**
     * Persist the selected runtime profile context.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return context update result
     * @throws IOException if persistence fails
     */
    public ProfileSidebarSelectionResponse handleRequest( @Nonnull HttpServletRequest request,
                                                          @Nonnull HttpServletResponse response,
                                                          ProfileSidebarSelectionRequest requestBody )
            throws IOException
    {
        // The comparison ID is mandatory and the profile ID optional. A missing body is reported
        // as an unknown comparison.
        if( requestBody == null || requestBody.comparisonId == null || requestBody.comparisonId.isBlank() )
        {
            throw new ComparisonException( ComparisonError.comparisonIDnotFound );
        }
        // A blank profile ID counts as absent, so an empty string takes the default-profile path
        // and the response reports null.
        String profileId = blankToNull( requestBody.profileId );
        ComparePersistence persistence = PluginManager.getSingleInstance( PersistenceFactory.class ).getPersistence( GUID.valueOf( requestBody.comparisonId ) );
        // Unlike the missing-ID case above, this error includes the requested comparison ID.
        if( persistence == null )
        {
            throw new ComparisonException( ComparisonError.comparisonIDnotFound, requestBody.comparisonId );
        }
        // A given ID binds the stored profile; otherwise the comparison gets its own copy of its current or a new default profile.
        if( profileId != null )
        {
            persistence.setProfile( GUID.valueOf( profileId ) );
        }
        else
        {
            // Reads the comparison's current profile so its settings carry over. Without one, a
            // fresh DefaultProfile is used.
            DefaultProfile existingProfile = persistence.getProfile();
            persistence.setProfile( existingProfile == null ? new DefaultProfile()
                                                            : new DefaultProfile( existingProfile ) );
        }
        // The configuration flag is read back from persistence after setting, rather than assumed
        // from which branch ran.
        return new ProfileSidebarSelectionResponse( requestBody.comparisonId, profileId, persistence.getProfile() != null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "profile.sidebar.selection";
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
     * Convert blank web IDs to {@code null}.
     *
     * @param value raw web ID
     * @return the value or {@code null}
     */
    private static String blankToNull( String value )
    {
        // Null and whitespace-only strings both map to null, so callers test only for null.
        return value == null || value.isBlank() ? null : value;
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
        return handleRequest( request, response, (ProfileSidebarSelectionRequest)param );
    }

}
