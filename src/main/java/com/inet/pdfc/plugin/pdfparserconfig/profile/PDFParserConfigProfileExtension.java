/*
 * Maps two profile settings onto form controls in the profile UI and back: a drop-down that
 * chooses one of three text orders and a checkbox for the NOCMAP filter. fillProfileUI builds the
 * controls and sets their defaults from the profile, validateProfileUI rejects an order value
 * outside the three options, and applyProfileUI writes the submitted values into the profile. The
 * order choice is stored as two settings, the ORIGINALORDER entry in the FILTERS list and the
 * USE_PDF_STRUCTURE flag. currentStructureKey and applyStructureKey translate between those two
 * settings and the single drop-down key.
 */
package com.inet.pdfc.plugin.pdfparserconfig.profile;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;
import com.inet.pdfc.plugin.pdfparserconfig.PDFParserConfigPlugin;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the comparison filter selection to the PDFC profile UI.
 */
public class PDFParserConfigProfileExtension implements ProfileUIBuilderExtension {

    /**
     * Labels, tooltips and help texts all come from the ConfigStructure bundle in the structure
     * package.
     */
    private static final I18nMessages MESSAGES =
            new I18nMessages("com.inet.pdfc.plugin.pdfparserconfig.structure.i18n.ConfigStructure",
                    PDFParserConfigProfileExtension.class);

    /**
     * Form field name of the order drop-down; its option values are config key strings rather than
     * the profile's own setting names.
     */
    private static final String SELECTION_ORDER_KEY = "PDF_STRUCTURE_KEY";
    private static final String ORIGINAL_ORDER_KEY = PDFParserConfigPlugin.FILTER_KEY.getKey();
    private static final String USE_STRUCTURE_KEY = PDFParserConfigPlugin.KEY_USE_PDF_STRUCTURE.getKey();

    @Override
    public void fillProfileUI(@Nonnull UIBuilder ui, @Nonnull IProfile profile) throws ClientMessageException {
        // Fill the drop-down with the same order as the config structure (see PDFParserConfigStructureProvider).
        PdfcSelectBuilder.create(ui.group("pdfc.group.enhancement", null),
                        SELECTION_ORDER_KEY,
                        message(SELECTION_ORDER_KEY),
                        message(SELECTION_ORDER_KEY + ".tooltip"),
                        List.of(
                                new SelectOption("pdfc.filter.DEFAULT_PDFC_ORDER_KEY", message("pdfc.filter.DEFAULT_PDFC_ORDER_KEY")),
                                new SelectOption(ORIGINAL_ORDER_KEY, message(ORIGINAL_ORDER_KEY)),
                                new SelectOption(USE_STRUCTURE_KEY, message(USE_STRUCTURE_KEY))
                        ),
                        helpContent(SELECTION_ORDER_KEY));
        // The CMap checkbox goes into an indented subsection of the OCR group, and that
        // subsection's visibility and enabled state follow the conditions below.
        UISectionProperty ocrGroup = ui.group("pdfc.group.ocr", null)
                .indentSection("pdfc.group.ocr.sharedCmap", null);
        // Shown when CMAPPATCH is true or NORMALIZATION_LEVEL.WEBGUI is any of "0" to "3"; the
        // enabledWhen chain below repeats the same five conditions.
        ocrGroup.visibleWhen("pdfc.filter.CMAPPATCH", UIConditionOperator.EQ, true)
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "0")
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "1")
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "2")
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "3");
        ocrGroup.enabledWhen("pdfc.filter.CMAPPATCH", UIConditionOperator.EQ, true)
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "0")
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "1")
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "2")
                .or("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI", UIConditionOperator.EQ, "3");
        PdfcCheckboxBuilder.create(ocrGroup,
                PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey(),
                message(PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey()),
                message(PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey() + ".tooltip"),
                helpContent(PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey()));
        // The defaults reflect the profile: the order key comes from currentStructureKey, and the
        // checkbox is checked exactly when NOCMAP is in the FILTERS list.
        ui.defaultValue(SELECTION_ORDER_KEY, currentStructureKey(profile));
        ui.defaultValue(PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey(),
                profile.containsListValue(PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME_CMAP));
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values) throws ClientMessageException {
        // Only a submitted order value is checked, so a missing key passes; a null value becomes
        // the empty string and fails the check.
        if (values.containsKey(SELECTION_ORDER_KEY)) {
            String value = asString(values.get(SELECTION_ORDER_KEY));
            if (!"pdfc.filter.DEFAULT_PDFC_ORDER_KEY".equals(value)
                    && !ORIGINAL_ORDER_KEY.equals(value)
                    && !USE_STRUCTURE_KEY.equals(value)) {
                throw new ClientMessageException(message(SELECTION_ORDER_KEY));
            }
        }
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values) throws ClientMessageException {
        // Each setting is written only when its key was submitted, so a partial value map leaves
        // the other setting untouched.
        if (values.containsKey(SELECTION_ORDER_KEY)) {
            applyStructureKey(profile, asString(values.get(SELECTION_ORDER_KEY)));
        }
        if (values.containsKey(PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey())) {
            setListFlag(profile, PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME_CMAP,
                    toBoolean(values.get(PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey())));
        }
    }

    /**
     * The structure flag is checked first, so a profile that has both the flag set and
     * ORIGINALORDER in FILTERS shows the structure option; with neither, the default key is
     * returned.
     */
    private static @Nonnull String currentStructureKey(@Nonnull IProfile profile) {
        if (profile.getBool(PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE)) {
            return USE_STRUCTURE_KEY;
        }
        if (profile.containsListValue(PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME)) {
            return ORIGINAL_ORDER_KEY;
        }
        return "pdfc.filter.DEFAULT_PDFC_ORDER_KEY";
    }

    /**
     * Every choice writes both settings so they can't disagree. Original order adds ORIGINALORDER
     * and stores "false". The structure key removes ORIGINALORDER and stores "true". The default
     * key, or any other string, removes the entry and stores "false".
     */
    private static void applyStructureKey(@Nonnull IProfile profile, @Nonnull String key) {
        boolean originalOrder = ORIGINAL_ORDER_KEY.equals(key);
        boolean usePdfStructure = USE_STRUCTURE_KEY.equals(key);
        setListFlag(profile, PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME, originalOrder);
        profile.putValue(PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE, Boolean.toString(usePdfStructure));
    }

    private static void setListFlag(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property,
                                    @Nonnull String value, boolean enabled) {
        if (enabled) {
            profile.addListValue(property, value);
        } else {
            profile.removeListValue(property, value);
        }
    }

    /**
     * Booleans pass through and anything else is parsed from its text, so "TRUE" gives true while
     * null, "yes" or "1" give false.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        return Boolean.parseBoolean(asString(value));
    }

    /**
     * Maps null to the empty string so that comparisons and parsing never see null.
     */
    private static @Nonnull String asString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static @Nonnull String message(@Nonnull String key) {
        return MESSAGES.getMsg(key);
    }

    /**
     * Help text is looked up under the key with ".help" appended, e.g. "PDF_STRUCTURE_KEY.help".
     */
    private static @Nullable PdfcHelpContent helpContent(@Nonnull String key) {
        return PdfcHelpContent.fromMessages(MESSAGES, key + ".help");
    }
}
