package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.IProfile;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Extension that adds the settings of a plug-in to the user interface of a profile, and writes the values that the
 * user changed back into the profile.
 */
@InternalApi
public interface ProfileUIBuilderExtension {

    /**
     * Adds the fields of the plug-in and their default values (the current values of the profile).
     *
     * @param ui the user interface to fill
     * @param profile the profile to show
     * @throws ClientMessageException if the fields can not be created
     */
    public void fillProfileUI( @Nonnull UIBuilder ui, @Nonnull IProfile profile ) throws ClientMessageException;

    /**
     * Checks the changed values before any of them is applied.
     *
     * @param profile the profile to change
     * @param values the changed values by field key
     * @throws ClientMessageException if a value is not valid
     */
    public void validateProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values ) throws ClientMessageException;

    /**
     * Writes the changed values of the plug-in's fields into the profile. Keys of other fields are ignored.
     *
     * @param profile the profile to change
     * @param values the changed values by field key
     * @throws ClientMessageException if a value is not valid
     */
    public void applyProfileUI( @Nonnull IProfile profile, @Nonnull Map<String, Object> values ) throws ClientMessageException;
}
