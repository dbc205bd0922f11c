package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.ProfileValidator;
import com.inet.pdfc.generator.analysis.ProfileRecommendationMerger;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.profile.ProfileSidebarUi;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Builds the generic sidebar DTO for one profile.
 */
public class LoadProfileSidebarUi
        extends ServiceMethod<LoadProfileSidebarUi.LoadProfileSidebarUiRequest, LoadProfileSidebarUi.LoadProfileSidebarUiResponse>
{

    /**
     * Load request.
     */
    @JsonData
    public static class LoadProfileSidebarUiRequest
    {

        private String profileId;

        private String comparisonId;

    }

    /**
     * Load response.
     */
    @JsonData
    public static class LoadProfileSidebarUiResponse
    {

        private List<UIGroup> uiGroups;

        private Map<String, String> groupTooltips;

        /**
         * Holds the model after conversion to UI form, keyed by control key, not the raw server
         * values.
         */
        private Map<String, Object> values;

        /**
         * Whether this exact profile can be persisted, not whether the user may edit in general.
         */
        private boolean editable;

        private Map<String, String> recommendedValues;

        private Map<String, ProfileSidebarUi.ProfileSidebarRecommendation> recommendedUiValues;

        private List<String> validationProblems;

        private List<RestorableDefaultProfile> restorableDefaultProfiles;

        /**
         * @param uiGroups grouped UI definitions
         * @param groupTooltips tooltips by group key
         * @param values current values keyed by control key
         * @param editable whether this profile itself can be persisted
         * @param recommendedValues original recommended profile values keyed by property name
         * @param recommendedUiValues UI-level recommendations keyed by control key
         * @param validationProblems active profile validation problems
         * @param restorableDefaultProfiles restorable built-in defaults
         */
        public LoadProfileSidebarUiResponse( List<UIGroup> uiGroups,
                                             Map<String, String> groupTooltips,
                                             Map<String, Object> values,
                                             boolean editable,
                                             Map<String, String> recommendedValues,
                                             Map<String, ProfileSidebarUi.ProfileSidebarRecommendation> recommendedUiValues,
                                             List<String> validationProblems,
                                             List<RestorableDefaultProfile> restorableDefaultProfiles )
        {
            this.uiGroups = uiGroups;
            this.groupTooltips = groupTooltips;
            this.values = values;
            this.editable = editable;
            this.recommendedValues = recommendedValues;
            this.recommendedUiValues = recommendedUiValues;
            this.validationProblems = validationProblems;
            this.restorableDefaultProfiles = restorableDefaultProfiles;
        }

    }

    /**
     * Client-facing metadata for one restorable built-in default.
     */
    @JsonData
    public static class RestorableDefaultProfile
    {
        private String id;

        private String name;

        private String description;

        /**
         * Create without any data value.
         */
        private RestorableDefaultProfile()
        {
        }

        /**
         * @param profile default profile persistence
         * @param locale preferred locale
         */
        RestorableDefaultProfile( @Nonnull ProfilePersistence profile, @Nonnull Locale locale )
        {
            // Name and description are resolved once, in the locale of the request.
            id = profile.getGUID().toString();
            name = profile.getName( locale );
            description = profile.getDescription( locale, true );
        }
    }

    /**
     * Grouped recommendation update.
     */
    @JsonData
    public static class ProfileSidebarRecommendationsResponse
    {

        /**
         * Echoes the requested IDs, which are null when the sidebar was loaded without a request
         * body.
         */
        private String profileId;

        private String comparisonId;

        private Map<String, String> recommendedValues;

        private Map<String, ProfileSidebarUi.ProfileSidebarRecommendation> recommendedUiValues;

        /**
         * @param profileId loaded profile ID
         * @param comparisonId active comparison ID
         * @param recommendedValues recommendation values keyed by property name
         * @param recommendedUiValues UI-level recommendations keyed by control key
         */
        public ProfileSidebarRecommendationsResponse( String profileId,
                                                      String comparisonId,
                                                      Map<String, String> recommendedValues,
                                                      Map<String, ProfileSidebarUi.ProfileSidebarRecommendation> recommendedUiValues )
        {
            this.profileId = profileId;
            this.comparisonId = comparisonId;
            this.recommendedValues = recommendedValues;
            this.recommendedUiValues = recommendedUiValues;
        }

    }


    /**
     * Build one screen section model.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return generic screen model
     * @throws IOException if profile handling fails
     */
    public LoadProfileSidebarUiResponse handleRequest( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            LoadProfileSidebarUiRequest requestBody )
            throws IOException
    {
        // Without a request body, the profile is still loaded with both IDs null instead of
        // failing, so the sidebar can render.
        IProfile profile = requestBody == null ? ProfileSidebarUi.loadProfile( null, null ) : ProfileSidebarUi.loadProfile( requestBody.profileId, requestBody.comparisonId );
        // Editable is false whenever the body is missing, even though a profile was loaded above.
        // Otherwise it is whatever hasProfile reports for the given IDs.
        boolean editable = requestBody != null && ProfileSidebarUi.hasProfile( requestBody.profileId, requestBody.comparisonId );
        UIBuilder uiBuilder = ProfileSidebarUi.buildProfileUi( profile );
        // The model starts from the builder's default values and is then converted in place to UI
        // form. The converted map is the one returned, so putAll must run before the conversion.
        Map<String, Object> serverModel = new HashMap<>();
        serverModel.putAll( uiBuilder.getDefaultValues() );
        uiBuilder.convertServerModelToUiModel( serverModel );
        // Reuses the profile loaded above instead of loading it a second time, which the public
        // buildRecommendations does.
        ProfileSidebarRecommendationsResponse recommendations = buildRecommendationsResponse( requestBody == null ? null : requestBody.profileId,
                                                                                              requestBody == null ? null : requestBody.comparisonId, profile );
        ProfilePersistenceManager profilePersistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        boolean restorable = false;
        // Restorable stays false unless a non-blank profile ID was sent. Comparison-only requests
        // therefore never validate as a restorable default.
        if( requestBody != null && requestBody.profileId != null && !requestBody.profileId.isBlank() )
        {
            ProfilePersistence persistedProfile =
                profilePersistenceManager.getProfile( UserManager.getInstance().getCurrentUserAccountID(), GUID.valueOf( requestBody.profileId ) );
            // True only when the current user's persisted profile exists and has DEFAULT scope.
            // The flag is passed to verifyConfig below.
            restorable = persistedProfile != null && persistedProfile.getScope() == ProfilePersistence.SCOPE.DEFAULT;
        }
        // Only DefaultProfile instances are validated. Any other IProfile yields an empty problem
        // list, and only the messages of the verifyConfig map are sent.
        List<String> validationProblems = profile instanceof DefaultProfile defaultProfile
            ? new ProfileValidator().verifyConfig( defaultProfile, restorable ).values().stream().toList()
            : List.of();
        // Lists every restorable default for the current user, independent of the requested
        // profile. Names and descriptions use the request locale.
        List<RestorableDefaultProfile> restorableDefaultProfiles =
            profilePersistenceManager.getRestorableDefaultProfiles( UserManager.getInstance().getCurrentUserAccountID() )
                .stream()
                .map( persistence -> new RestorableDefaultProfile( persistence, request.getLocale() ) )
                .toList();
        // Tooltips are derived from the same group list that is sent, so every tooltip key matches
        // a group key.
        LoadProfileSidebarUiResponse result = new LoadProfileSidebarUiResponse( uiBuilder.getGroups(), buildGroupTooltips( uiBuilder.getGroups() ), serverModel, editable,
                                                                                recommendations.recommendedValues, recommendations.recommendedUiValues,
                                                                                validationProblems, restorableDefaultProfiles );
        return result;
    }

    /**
     * Resolve group tooltips from message keys.
     *
     * @param uiGroups grouped UI definitions
     * @return tooltips keyed by group key
     */
    private static @Nonnull Map<String, String> buildGroupTooltips( @Nonnull List<UIGroup> uiGroups )
    {
        // Groups that have a header property get no tooltip. A group keyed "x" looks up the
        // message "x.tooltip", and a missing message leaves no entry.
        Map<String, String> tooltips = new HashMap<>();
        for( UIGroup group : uiGroups )
        {
            if( group.getHeaderProperty() != null )
            {
                continue;
            }
            String tooltip = PDFCWebGuiServerPlugin.MSG_SERVER.getMsgAllowMissing( group.getKey() + ".tooltip" );
            if( tooltip != null )
            {
                tooltips.put( group.getKey(), tooltip );
            }
        }
        return tooltips;
    }

    /**
     * Build/refresh recommendations for the requested UI context.
     *
     * @param profileId selected profile ID
     * @param comparisonId selected comparison ID
     * @return grouped recommendations
     * @throws IOException if profile handling fails
     */
    public static @Nonnull ProfileSidebarRecommendationsResponse buildRecommendations( String profileId, String comparisonId )
            throws IOException
    {
        // Loads the profile itself, for callers that only need refreshed recommendations without
        // the full sidebar model.
        return buildRecommendationsResponse( profileId, comparisonId, ProfileSidebarUi.loadProfile( profileId, comparisonId ) );
    }

    /**
     * Build recommendations for a loaded profile instance.
     *
     * @param profileId selected profile ID
     * @param comparisonId selected comparison ID
     * @param profile loaded profile
     * @return grouped recommendations
     * @throws IOException if profile handling fails
     */
    private static @Nonnull ProfileSidebarRecommendationsResponse buildRecommendationsResponse( String profileId, String comparisonId, @Nonnull IProfile profile )
            throws IOException
    {
        // One property-keyed map feeds both the name-keyed payload and the UI-level
        // recommendations, so the two always agree.
        Map<PDFCProperty<?>, String> recommendedProfileValues = collectRecommendedValues( comparisonId, profile );
        return new ProfileSidebarRecommendationsResponse( profileId, comparisonId, toNameKeyedMap( recommendedProfileValues ),
                                                          ProfileSidebarUi.computeRecommendations( profile, recommendedProfileValues ) );
    }

    /**
     * Collect recommendations for the requested profile and optional comparison context.
     *
     * @param comparisonId selected comparison ID
     * @param loadedProfile loaded profile
     * @return recommendation values
     * @throws IOException if recommendation computation fails
     */
    private static @Nonnull Map<PDFCProperty<?>, String> collectRecommendedValues( String comparisonId, @Nonnull IProfile loadedProfile )
            throws IOException
    {
        // Never null: the map is empty when no comparison ID is given or no comparison is found
        // for it.
        Map<PDFCProperty<?>, String> result = new HashMap<>();
        if( comparisonId == null || comparisonId.isBlank() )
        {
            return result;
        }
        ComparePersistence persistence = PluginManager.getSingleInstance( PersistenceFactory.class ).getPersistence( GUID.valueOf( comparisonId ) );
        if( persistence == null )
        {
            return result;
        }
        // Comparison recommendations are merged against the loaded profile, and entries with a
        // null property or null value are dropped.
        Map<PDFCProperty<?>, String> comparisonRecommendations = ProfileRecommendationMerger.mergeWithProfile( loadedProfile, persistence.getRecommendedProfileValues() );
        comparisonRecommendations.forEach( ( property, value ) -> {
            if( property != null && value != null )
            {
                result.put( property, value );
            }
        } );
        return result;
    }

    /**
     * Convert property-keyed recommendations to a stable property-name payload.
     *
     * @param recommendedProfileValues property-keyed recommendations
     * @return recommendations keyed by property name
     */
    private static @Nonnull Map<String, String> toNameKeyedMap( @Nonnull Map<PDFCProperty<?>, String> recommendedProfileValues )
    {
        // Keys become property.name(). If two properties shared a name, the later entry would
        // overwrite the earlier one.
        Map<String, String> result = new HashMap<>();
        recommendedProfileValues.forEach( ( property, value ) -> result.put( property.name(), value ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "profile.sidebar.ui";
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
        // A null param reaches handleRequest as a missing body. A param of another type fails the
        // cast.
        return handleRequest( request, response, (LoadProfileSidebarUiRequest)param );
    }

}
