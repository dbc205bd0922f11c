/*
 * Adds a URL lookup checkbox to profile editing and writes the user's choice back into the
 * profile. fillProfileUI places one checkbox in the enhancement group, keyed by the plugin's
 * filter key, with label, tooltip and help taken from this class's message bundle under that key.
 * The checkbox starts checked when the profile's FILTERS list contains "URLLOOKUP". applyProfileUI
 * reads the submitted value under the same key and adds or removes that list entry, so both
 * methods must keep using the same field name and list value.
 */
package com.inet.pdfc.filter.urllookup.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.urllookup.UrlLookupPlugin;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the URL lookup enhancement checkbox to the profile configuration and
 * applies the selected value to the profile properties.
 */
public class UrlLookupProfileExtension implements ProfileUIBuilderExtension {

    /** Localized messages for the URL lookup profile UI. */
    private static final I18nMessages messages =
            new I18nMessages("com.inet.pdfc.filter.urllookup.structure.i18n.ConfigStructure", UrlLookupProfileExtension.class);

    @Override
    public void fillProfileUI(@Nonnull UIBuilder ui, @Nonnull IProfile profile) throws ClientMessageException {
        UIGroup group = ui.group("pdfc.group.enhancement", null);
        String fieldName = UrlLookupPlugin.FILTER_KEY.getKey();

        PdfcCheckboxBuilder.create(group, fieldName, getMessage(fieldName), getMessage(fieldName + ".tooltip"),
                getHelpContent(fieldName));
        // The initial state mirrors the profile, so opening and saving without changes keeps the
        // filter as it was.
        ui.defaultValue(fieldName, profile.containsListValue(PDFCProperty.FILTERS, "URLLOOKUP"));
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values)
            throws ClientMessageException {
        // The URL lookup checkbox has no additional validation requirements.
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values)
            throws ClientMessageException {
        String fieldName = UrlLookupPlugin.FILTER_KEY.getKey();

        // An absent key leaves the profile untouched instead of being read as unchecked; only a
        // submitted value switches the filter.
        if (values.containsKey(fieldName)) {
            setListValueEnabled(profile, PDFCProperty.FILTERS, "URLLOOKUP", toBoolean(values.get(fieldName)));
        }
    }

    private static void setListValueEnabled(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> fieldDef,
                                            @Nonnull String value, boolean state) {
        if (state) {
            profile.addListValue(fieldDef, value);
        } else {
            profile.removeListValue(fieldDef, value);
        }
    }

    /**
     * A Boolean passes through unchanged; anything else is parsed from its string, so "TRUE" gives
     * true while null (read as ""), "yes" or 1 give false.
     */
    private static boolean toBoolean(Object object) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        return Boolean.parseBoolean(toStringOrEmpty(object));
    }

    private static @Nonnull String toStringOrEmpty(Object object) {
        return object == null ? "" : String.valueOf(object);
    }

    private static @Nonnull String getMessage(@Nonnull String key) {
        return messages.getMsg(key);
    }

    private static @Nullable PdfcHelpContent getHelpContent(@Nonnull String fieldName) {
        return PdfcHelpContent.fromMessages(messages, fieldName + ".help");
    }
}
