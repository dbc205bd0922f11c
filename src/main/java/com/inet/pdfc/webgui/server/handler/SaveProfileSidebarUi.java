/*
 * Applies one sidebar control change to a profile chosen by profile ID or comparison ID, then
 * saves it. The handler opens an editor for that profile and first offers the key and value to
 * ProfileSettingsMapper. It falls back to ProfileSidebarUi.updateProfileValue only when the mapper
 * reports that it did not apply the key. A ProfileUIValidationException from either step becomes
 * an unsaved response that carries the property key, item index and message. The editor is saved
 * only when the value was applied without such an error.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.interfaces.ProfileUIValidationException;
import com.inet.pdfc.webgui.server.profile.ProfileSettingsMapper;
import com.inet.pdfc.webgui.server.profile.ProfileSidebarUi;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Apply one sidebar value change to a profile.
 */
public class SaveProfileSidebarUi
        extends ServiceMethod<SaveProfileSidebarUi.SaveProfileSidebarUiRequest, SaveProfileSidebarUi.SaveProfileSidebarUiResponse>
{

    /**
     * Save request.
     */
    @JsonData
    public static class SaveProfileSidebarUiRequest
    {

        /**
         * Profile to edit; passed unchanged to openProfileEditor together with the comparison ID.
         */
        private String profileId;

        private String comparisonId;

        /**
         * Control key of the changed value; a null or blank key rejects the whole request.
         */
        private String key;

        /**
         * Raw value as decoded from the request, untyped; the mapper or the generic update decides
         * how to read it.
         */
        private Object value;

    }

    /**
     * Save response.
     */
    @JsonData
    public static class SaveProfileSidebarUiResponse
    {
        /**
         * True only on the path where editor.save() ran.
         */
        private boolean saved;

        /**
         * Null both on success and on the blank-key rejection, so saved false with no validation
         * means the request was refused before any editor was opened.
         */
        @Nullable
        private ProfileSidebarValidationError validation;

        /**
         * Create a save response.
         *
         * @param saved {@code true} if the profile was saved
         * @param validation validation error or {@code null}
         */
        public SaveProfileSidebarUiResponse( boolean saved, @Nullable ProfileSidebarValidationError validation )
        {
            this.saved = saved;
            this.validation = validation;
        }

        public boolean isSaved()
        {
            return saved;
        }

        public @Nullable ProfileSidebarValidationError getValidation()
        {
            return validation;
        }

    }

    /**
     * Client-facing detail of a rejected value, copied from a ProfileUIValidationException: which
     * property failed, which item within it and the message to show.
     */
    @JsonData
    public static class ProfileSidebarValidationError
    {
        @Nonnull
        private String propertyKey;

        private int itemIndex;

        @Nonnull
        private String message;

        /**
         * Create a validation error.
         *
         * @param propertyKey affected property
         * @param itemIndex affected item index
         * @param message client-facing message
         */
        public ProfileSidebarValidationError( @Nonnull String propertyKey, int itemIndex, @Nonnull String message )
        {
            this.propertyKey = propertyKey;
            this.itemIndex = itemIndex;
            this.message = message;
        }

        public @Nonnull String getPropertyKey()
        {
            return propertyKey;
        }

        public int getItemIndex()
        {
            return itemIndex;
        }

        public @Nonnull String getMessage()
        {
            return message;
        }

    }


    /**
     * Apply one UI change and persist the profile.
     *
     * @param request current request
     * @param response current response
     * @param requestBody request payload
     * @return save response
     * @throws IOException if persistence fails
     */
    public SaveProfileSidebarUiResponse handleRequest( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            SaveProfileSidebarUiRequest requestBody )
            throws IOException
    {
        // Rejection happens before the editor is opened, so nothing is loaded or written.
        if( requestBody == null || requestBody.key == null || requestBody.key.isBlank() )
        {
            return new SaveProfileSidebarUiResponse( false, null );
        }
        
        ProfileSidebarUi.ProfileEditor editor = ProfileSidebarUi.openProfileEditor( requestBody.profileId, requestBody.comparisonId );
        try
        {
            // applyUiValue returns false when it does not apply the key; only then is the generic
            // update tried, so a key the mapper applies never reaches updateProfileValue.
            if( !ProfileSettingsMapper.applyUiValue( editor.getProfile(), requestBody.key, requestBody.value ) )
            {
                ProfileSidebarUi.updateProfileValue( editor.getProfile(), requestBody.key, requestBody.value );
            }
        }
        catch( ProfileUIValidationException e )
        {
            // Returning here skips editor.save(), so the rejected change is not persisted by this
            // call.
            return new SaveProfileSidebarUiResponse( false, new ProfileSidebarValidationError( e.getPropertyKey(), e.getItemIndex(), e.getMessage() ) );
        }

        // Reached only when applying the value threw no validation error.
        editor.save();
        return new SaveProfileSidebarUiResponse( true, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "profile.sidebar.save";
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
        return handleRequest( request, response, (SaveProfileSidebarUiRequest)param );
    }

}
