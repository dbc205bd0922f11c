package com.inet.pdfc.filter.texttransform.structure;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.texttransform.TextTransformFilter;
import com.inet.pdfc.filter.texttransform.TextTransformPlugin;
import com.inet.pdfc.filter.texttransform.TransformOperation;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Contributes the "text transformation" controls to the comparison profile UI (for example to replace confusable characters before the
 * comparison).
 */
public class TextTransformProfileUI implements ProfileUIBuilderExtension {

    /** Internal key of the mode selector. */
    private static final String KEY_MODE = "pdfc.filter.texttransform";

    /** Name of the "off" option. */
    private static final String OPTION_OFF = "off";

    private static final I18nMessages MESSAGES = new I18nMessages("com.inet.pdfc.filter.texttransform.structure.i18n.ConfigStructure", TextTransformProfileUI.class);

    /** Internal name of the "normalize" transformation operation. */
    private static final String NORMALIZE_VALUE = TransformOperation.REPLACE_IDENTICAL.name();

    /** Internal name of the "confusables" transformation operation. */
    private static final String CONFUSABLES_VALUE = TransformOperation.REPLACE_CONFUSABLES.name();

    @Override
    public void fillProfileUI(@Nonnull UIBuilder builder, @Nonnull IProfile profile) throws ClientMessageException {
        // The option values are "off" and the enum names, the same strings that validateProfileUI
        // accepts and currentMode returns.
        PdfcSelectBuilder.create(builder.group("pdfc.group.enhancement", null), KEY_MODE, message(KEY_MODE), message(KEY_MODE + ".tooltip"), List.of( //
                new SelectOption(OPTION_OFF, message(KEY_MODE + ".off")), //
                new SelectOption(NORMALIZE_VALUE, message(KEY_MODE + ".normalize")), //
                new SelectOption(CONFUSABLES_VALUE, message(KEY_MODE + ".confusables")) //
        ));
        // The preselected option comes from the stored profile.
        builder.defaultValue(KEY_MODE, currentMode(profile));
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> inputs) throws ClientMessageException {
        // A missing key is accepted; applyProfileUI then leaves the profile untouched.
        if (inputs.containsKey(KEY_MODE)) {
            String mode = toText(inputs.get(KEY_MODE));
            if (!OPTION_OFF.equals(mode) && !NORMALIZE_VALUE.equals(mode) && !CONFUSABLES_VALUE.equals(mode)) {
                // Any other value is rejected, including the empty string that toText returns for
                // null.
                throw new ClientMessageException(message(KEY_MODE));
            }
        }
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> inputs) throws ClientMessageException {
        if (!inputs.containsKey(KEY_MODE)) {
            return;
        }
        String mode = toText(inputs.get(KEY_MODE));
        if (OPTION_OFF.equals(mode)) {
            // Turning the mode off removes only the filter entry. TRANSFORM_OPERATIONS keeps its
            // stored value.
            setFilterListed(profile, PDFCProperty.FILTERS, TextTransformFilter.FILTER_NAME, false);
            return;
        }
        setFilterListed(profile, PDFCProperty.FILTERS, TextTransformFilter.FILTER_NAME, true);
        // normalization and the confusables step can be combined ("confusables" always includes "normalize")
        String operations = NORMALIZE_VALUE + (CONFUSABLES_VALUE.equals(mode) ? "," + CONFUSABLES_VALUE : "");
        profile.putValue(TextTransformPlugin.TRANSFORM_OPERATIONS, operations);
    }

    /**
     * Returns the current text transformation mode ("off" if the filter is inactive).
     *
     * @param profile profile to inspect
     * @return the current mode
     */
    private static @Nonnull String currentMode(@Nonnull IProfile profile) {
        Set<String> filters = readList(profile, PDFCProperty.FILTERS);
        if (!filters.contains(TextTransformFilter.FILTER_NAME)) {
            return OPTION_OFF;
        }
        Set<String> operations = readList(profile, TextTransformPlugin.TRANSFORM_OPERATIONS);
        // Any other set of operations, including an empty one, is shown as normalize.
        return operations.contains(CONFUSABLES_VALUE) ? CONFUSABLES_VALUE : NORMALIZE_VALUE;
    }

    /**
     * Adds or removes a value in a comma separated property list.
     *
     * @param profile profile to modify
     * @param property list property to modify
     * @param value value to add or remove
     * @param enabled true to ensure the value is present, false to remove it
     */
    private static void setFilterListed(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String value, boolean enabled) {
        // A HashSet drops duplicates and does not keep the original entry order.
        Set<String> values = readList(profile, property);
        if (enabled) {
            values.add(value);
        } else {
            values.remove(value);
        }
        // The list is always written back comma-separated, even if it was read with semicolons.
        profile.putValue(property, String.join(",", values));
    }

    /**
     * Reads a comma/semicolon separated profile property as a set.
     *
     * @param profile profile to read
     * @param property list property to read
     * @return the list entries (never {@code null})
     */
    private static @Nonnull Set<String> readList(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property) {
        Set<String> result = new HashSet<>();
        String raw = profile.getString(property);
        // Splits on ',' or ';' with any surrounding whitespace. For example "A ; B,,C" gives {A,
        // B, C}.
        for (String token : raw.split("\\s*[,;]\\s*")) {
            if (!token.isBlank()) {
                result.add(token);
            }
        }
        return result;
    }

    private static @Nonnull String toText(Object value) {
        // A null input becomes "", which matches none of the option values.
        return value == null ? "" : String.valueOf(value);
    }

    private static @Nonnull String message(@Nonnull String key) {
        return MESSAGES.getMsg(key);
    }
}
