/*
 * Builds, validates and stores the profile settings for the baseline table filter. fillProfileUI
 * adds a main checkbox, then an indented section holding a header checkbox and a table id column
 * select, both active only while the main checkbox is on. It adds a TATR checkbox only when the
 * "tatr" table builder allows it, and it fills default values from the profile. validateProfileUI
 * restricts the id column to three values. applyProfileUI writes back only the keys present in the
 * submitted map, and stores the filter switch as a token in the comma-separated FILTERS property.
 */
package com.inet.pdfc.filter.baselinetable.profile;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BaselineTableProfileUI implements ProfileUIBuilderExtension {

    /**
     * One message bundle supplies every label, tooltip, recommendation and help text built here.
     */
    private static final I18nMessages messages =
            new I18nMessages("com.inet.pdfc.filter.baselinetable.structure.i18n.ConfigStructure", BaselineTableProfileUI.class);

    @Override
    public void fillProfileUI(@Nonnull UIBuilder builder, @Nonnull IProfile profile) throws ClientMessageException {
        UIGroup enhancementGroup = builder.group("pdfc.group.enhancement", null);
        PdfcCheckboxBuilder.create(enhancementGroup,
                BaselineTablePlugin.FILTER_KEY.getKey(),
                getMessage(BaselineTablePlugin.FILTER_KEY.getKey()),
                getMessage(BaselineTablePlugin.FILTER_KEY.getKey() + ".tooltip"),
                getHelpContent(BaselineTablePlugin.FILTER_KEY.getKey()),
                getMessage(BaselineTablePlugin.FILTER_KEY.getKey() + ".recommendation"));

        UISectionProperty baselineGroup = enhancementGroup.indentSection("pdfc.filter.BASELINETABLE.options", null);
        // The section and each control inside it get the filter condition, so they are shown and
        // enabled only while the main checkbox is checked.
        applyFilterCondition(baselineGroup);
        applyFilterCondition(PdfcCheckboxBuilder.create(baselineGroup,
                BaselineTablePlugin.HEADER_KEY.getKey(),
                getMessage(BaselineTablePlugin.HEADER_KEY.getKey()),
                getMessage(BaselineTablePlugin.HEADER_KEY.getKey() + ".tooltip")));
        // These three option values are the only ones validateProfileUI accepts.
        applyFilterCondition(PdfcSelectBuilder.create(baselineGroup,
                BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey(),
                getMessage(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey()),
                getMessage(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey() + ".tooltip"),
                List.of(new SelectOption("false", getMessage("pdfc.filter.table_id_column.false")),
                        new SelectOption("true", getMessage("pdfc.filter.table_id_column.true")),
                        new SelectOption("auto", getMessage("pdfc.filter.table_id_column.auto"))),
                getHelpContent(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey())));

        TatrState tatrState = getTatrState();
        // The availability flag is set as a UI value so the TATR checkbox's enabled condition
        // below can test it together with the filter switch.
        builder.defaultValue("pdfc.filter.USE_TATR.available", tatrState.tatrAvailable);
        if (tatrState.showTatrOption) {
            PdfcCheckboxBuilder.create(baselineGroup,
                    BaselineTablePlugin.TATR_KEY.getKey(),
                    getMessage(BaselineTablePlugin.TATR_KEY.getKey()),
                    getMessage(BaselineTablePlugin.TATR_KEY.getKey() + ".tooltip"))
                    .enabledWhen(BaselineTablePlugin.FILTER_KEY.getKey(), UIConditionOperator.EQ, Boolean.TRUE)
                    .and("pdfc.filter.USE_TATR.available", UIConditionOperator.EQ, Boolean.TRUE);
            // A status text appears as a warning only when the option is shown, which for a
            // non-null status happens only for administrators.
            if (tatrState.statusMessage != null) {
                baselineGroup.label().warning("pdfc.filter.USE_TATR.status",
                        null,
                        null,
                        tatrState.statusMessage);
            }
        }

        // The filter checkbox is checked when the FILTERS property contains the exact token
        // BASELINETABLE.
        builder.defaultValue(BaselineTablePlugin.FILTER_KEY.getKey(), hasFlag(profile, PDFCProperty.FILTERS, "BASELINETABLE"));
        builder.defaultValue(BaselineTablePlugin.HEADER_KEY.getKey(), profile.getBool(BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER));
        builder.defaultValue(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey(), getTableIdColumn(profile));
        builder.defaultValue(BaselineTablePlugin.TATR_KEY.getKey(), profile.getBool(BaselineTablePlugin.TABLE_USE_TATR));
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values) throws ClientMessageException {
        // The value is checked only when the key was submitted; a null value becomes an empty
        // string and is rejected. The error text is the field's label.
        if (values.containsKey(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey())) {
            String value = toText(values.get(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey()));
            if (!("false".equals(value) || "true".equals(value) || "auto".equals(value))) {
                throw new ClientMessageException(getMessage(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey()));
            }
        }
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values) throws ClientMessageException {
        // Each key is applied only if it is present, so a partial map leaves the other settings
        // untouched; booleans are stored as the strings "true" or "false".
        if (values.containsKey(BaselineTablePlugin.FILTER_KEY.getKey())) {
            setFlag(profile, PDFCProperty.FILTERS, "BASELINETABLE", toBoolean(values.get(BaselineTablePlugin.FILTER_KEY.getKey())));
        }
        if (values.containsKey(BaselineTablePlugin.HEADER_KEY.getKey())) {
            profile.putValue(BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER, String.valueOf(toBoolean(values.get(BaselineTablePlugin.HEADER_KEY.getKey()))));
        }
        if (values.containsKey(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey())) {
            profile.putValue(BaselineTablePlugin.TABLE_ID_COLUMN, toText(values.get(BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getKey())));
        }
        if (values.containsKey(BaselineTablePlugin.TATR_KEY.getKey())) {
            profile.putValue(BaselineTablePlugin.TABLE_USE_TATR, String.valueOf(toBoolean(values.get(BaselineTablePlugin.TATR_KEY.getKey()))));
        }
    }

    /**
     * Applies both the enabled and the visible condition and returns the same property, so calls
     * can wrap a builder result inline.
     */
    private static @Nonnull UIProperty applyFilterCondition(@Nonnull UIProperty property) {
        property.enabledWhen(BaselineTablePlugin.FILTER_KEY.getKey(), UIConditionOperator.EQ, Boolean.TRUE);
        property.visibleWhen(BaselineTablePlugin.FILTER_KEY.getKey(), UIConditionOperator.EQ, Boolean.TRUE);
        return property;
    }

    private static @Nonnull String getTableIdColumn(@Nonnull IProfile profile) {
        String value = profile.getString(BaselineTablePlugin.TABLE_ID_COLUMN);
        // An unset or empty profile value falls back to the key's default.
        return value != null && !value.isEmpty() ? value : BaselineTablePlugin.TABLE_ID_COLUMN_KEY.getDefault();
    }

    /**
     * Matching is exact and case-sensitive on whole tokens.
     */
    private static boolean hasFlag(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String flag) {
        return getFlags(profile, property).contains(flag);
    }

    /**
     * The property is rewritten from a HashSet, so duplicates collapse, ";" separators become ","
     * and token order is not kept. For example, "A; BASELINETABLE,B" with enabled false becomes
     * "A,B" or "B,A".
     */
    private static void setFlag(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String flag, boolean enabled) {
        Set<String> flags = getFlags(profile, property);
        if (enabled) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
        profile.putValue(property, String.join(",", flags));
    }

    /**
     * Splits on commas or semicolons with any surrounding whitespace and drops blank tokens; the
     * returned set is new and mutable, which setFlag relies on.
     */
    private static @Nonnull Set<String> getFlags(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property) {
        Set<String> flags = new HashSet<>();
        for (String flag : profile.getString(property).split("\\s*[,;]\\s*")) {
            if (!flag.isBlank()) {
                flags.add(flag);
            }
        }
        return flags;
    }

    /**
     * There are four outcomes. If the lookup or the builder calls throw IllegalArgumentException,
     * the option is hidden. If the builder is not active in the configuration, it is also hidden.
     * A null status shows it as available. Any other status shows it only to administrators, marks
     * it unavailable and carries the status text.
     */
    private static @Nonnull TatrState getTatrState() {
        try {
            TableModelBuilder tatrBuilder = ServerPluginManager.getInstance().getSingleInstanceByName(TableModelBuilder.class, "tatr", false);
            if (!tatrBuilder.isActiveInConfig()) {
                return new TatrState(false, false, null);
            }
            String status = tatrBuilder.getStatus();
            return status == null ? new TatrState(true, true, null) : new TatrState(SystemPermissionChecker.isAdministrator(), false, status);
        } catch (IllegalArgumentException e) {
            return new TatrState(false, false, null);
        }
    }

    private static boolean toBoolean(Object value) {
        // A Boolean passes through; anything else is parsed from its text, so "TRUE" gives true
        // while null and "yes" give false.
        return value instanceof Boolean bool ? bool : Boolean.parseBoolean(toText(value));
    }

    private static @Nonnull String toText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static @Nonnull String getMessage(@Nonnull String key) {
        return messages.getMsg(key);
    }

    private static @Nullable PdfcHelpContent getHelpContent(@Nonnull String key) {
        // The help text is looked up under the key plus ".help", and the result may be null.
        return PdfcHelpContent.fromMessages(messages, key + ".help");
    }

    /**
     * Holds whether the TATR checkbox is shown, whether it can be enabled, and an optional warning
     * text.
     */
    private record TatrState(boolean showTatrOption, boolean tatrAvailable, String statusMessage) {
    }
}
