/*
 * Adds a "hide rotated text" checkbox to the profile editor and keeps it in step with the
 * "HIDEROTATEDTEXT" entry in the profile's FILTERS list. fillProfileUI finds the advanced section
 * inside the text group and adds the checkbox there, enabled only while "pdfc.group.text.enabled"
 * equals true. It then sets the checkbox default from whether the list already holds the entry.
 * applyProfileUI writes the submitted value back by adding or removing that entry, and validation
 * accepts every input.
 */
package com.inet.pdfc.filter.hiderotation.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers translated "Hide rotated text" checkbox inside text category Advanced options.
 */
public class HideRotationProfileExtension implements ProfileUIBuilderExtension {

    /**
     * One message bundle serves the label, the tooltip and the help lookups below.
     */
    private static final I18nMessages messages =
            new I18nMessages("com.inet.pdfc.filter.hiderotation.structure.i18n.ConfigStructure", HideRotationProfileExtension.class);

    @Override
    public void fillProfileUI(@Nonnull UIBuilder ui, @Nonnull IProfile profile) throws ClientMessageException {
        final UIGroup textGroup = ui.group("pdfc.group.text", null);
        // If the section is missing this throws IllegalStateException, so the UI build fails
        // instead of placing the checkbox somewhere else.
        final UISectionProperty advancedTextSection = getAdvancedTextSection(textGroup);
        PdfcCheckboxBuilder.create(advancedTextSection,
                                   "pdfc.filter.hide_rotation",
                                   localize("pdfc.filter.hide_rotation"),
                                   localize("pdfc.filter.hide_rotation.tooltip"),
                                   getHelpContent("pdfc.filter.hide_rotation"))
                .enabledWhen("pdfc.group.text.enabled", UIConditionOperator.EQ, Boolean.TRUE);

        // The default is true only when FILTERS already contains the entry, so the checkbox shows
        // the profile's current state.
        ui.defaultValue("pdfc.filter.hide_rotation",
                        profile.containsListValue(PDFCProperty.FILTERS, "HIDEROTATEDTEXT"));
    }

    @Nonnull
    private static UISectionProperty getAdvancedTextSection(@Nonnull UIGroup textGroup) {
        // The first property matching both the key and the section type wins; a property with the
        // right key but another type is skipped.
        for (UIProperty property : textGroup.getProperties()) {
            if ("pdfc.group.text.advanced".equals(property.getKey()) && property instanceof UISectionProperty) {
                return (UISectionProperty)property;
            }
        }
        throw new IllegalStateException("The PDFC profile sidebar does not contain the additional text options section.");
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> uiValues) throws ClientMessageException {
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> uiValues) throws ClientMessageException {
        // When the key is absent the filter list stays untouched; a present false value removes
        // the entry.
        if (uiValues.containsKey("pdfc.filter.hide_rotation")) {
            updateListValue(profile, PDFCProperty.FILTERS, "HIDEROTATEDTEXT", toBoolean(uiValues.get("pdfc.filter.hide_rotation")));
        }
    }

    private static void updateListValue(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String value, boolean add) {
        if (add) {
            profile.addListValue(property, value);
        } else {
            profile.removeListValue(property, value);
        }
    }

    private static boolean toBoolean(Object value) {
        // Non-Boolean values are parsed from their text, so "TRUE" gives true, while "yes" or null
        // give false.
        return value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean(toStringOrEmpty(value));
    }

    @Nonnull
    private static String toStringOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Nonnull
    private static String localize(@Nonnull String key) {
        return messages.getMsg(key);
    }

    @SuppressWarnings("SameParameterValue")
    @Nullable
    private static PdfcHelpContent getHelpContent(@Nonnull String key) {
        // The help key adds ".help" to the base key, for example "pdfc.filter.hide_rotation.help".
        return PdfcHelpContent.fromMessages(messages, key + ".help");
    }
}
