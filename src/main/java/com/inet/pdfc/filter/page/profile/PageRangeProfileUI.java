/*
 * Adds a page-range section to the profile editor's paging group and moves values between that
 * form and the profile. fillProfileUI builds an on/off checkbox and a fixed list of two rows, one
 * per document, each with a "pages" text field and a "lastPages" number field, all prefilled from
 * the profile. validateProfileUI checks submitted values without changing anything. applyProfileUI
 * adds or removes the extension in the FILTERS list and writes row 0 to the first document's
 * properties and row 1 to the second's. Every malformed submission ends in the same
 * ClientMessageException.
 */
package com.inet.pdfc.filter.page.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.page.FilterPageRangePlugin;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcListBuilder;
import com.inet.pdfc.plugin.interfaces.ui.UIPdfcListProperty;
import com.inet.pdfc.util.FilterUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PageRangeProfileUI implements ProfileUIBuilderExtension {

    private static final I18nMessages MESSAGES =
            new I18nMessages("com.inet.pdfc.filter.page.structure.i18n.ConfigStructure", PageRangeProfileUI.class);

    /**
     * One submitted row held as two strings. parseDocuments turns a null value into an empty
     * string, so both fields are never null.
     */
    private static class DocumentRange {

        private final @Nonnull String pages;

        private final @Nonnull String lastPages;

        private DocumentRange(@Nonnull String pages, @Nonnull String lastPages) {
            this.pages = pages;
            this.lastPages = lastPages;
        }
    }

    @Override
    public void fillProfileUI(@Nonnull UIBuilder uiBuilder, @Nonnull IProfile iProfile) throws ClientMessageException {
        UIGroup pagingGroup = uiBuilder.group("pdfc.group.paging", null);
        UISectionProperty pageRangeSection = pagingGroup.section("pdfc.group.paging.pageRange", null);
        UIProperty<Boolean> pageRangeProperty =
                PdfcCheckboxBuilder.create(pageRangeSection, FilterPageRangePlugin.FILTER_KEY.getKey(),
                        getMessage("pdfc.filter.PAGERANGE"), getMessage("pdfc.filter.PAGERANGE.tooltip"),
                        createHelpContent("pdfc.filter.PAGERANGE.sidebar.help"));
        UIPdfcListProperty<Map<String, Object>> documentProperty =
                PdfcListBuilder.create(pageRangeSection.indentSection("pdfc.group.paging.pageRangeDocuments.indent", null),
                        "pdfc.group.paging.pageRangeDocuments", null, null,
                        getMessage("pdfc.filter.PAGERANGE.sidebar.document"),
                        container -> {
                            container.input().text("pages", getMessage("pdfc.filter.PAGERANGE.sidebar.pages"),
                                    getMessage("pdfc.filter.PAGERANGE.sidebar.pages.tooltip"),
                                    getMessage("pdfc.filter.PAGERANGE.sidebar.pages.placeholder"));
                            container.input().fixedNumber("lastPages", getMessage("pdfc.filter.PAGERANGE.sidebar.lastPages"),
                                    getMessage("pdfc.filter.PAGERANGE.sidebar.lastPages.tooltip"),
                                    getMessage("pdfc.filter.PAGERANGE.sidebar.lastPages.placeholder"));
                        },
                        List.of()).fixedRows().inlineProperties();
        // The document rows are editable and shown only while the checkbox value is true.
        documentProperty.enabledWhen(pageRangeProperty, UIConditionOperator.EQ, Boolean.TRUE);
        documentProperty.setVisibleWhen(new UICondition(UIConditionOperator.EQ, pageRangeProperty.getKey(), Boolean.TRUE));

        // The checkbox starts from whether FILTERS already lists the extension, not from the
        // "true" default of FILTER_KEY.
        uiBuilder.defaultValue(pageRangeProperty, iProfile.containsListValue(PDFCProperty.FILTERS,
                                                                             FilterPageRangePlugin.EXTENSION_NAME));
        uiBuilder.defaultValue(documentProperty, buildDocuments(iProfile));
        // If the area filter entry exists, the section is moved to the index that entry had before
        // the removal. For example, [A, areaFilter, B, pageRange] gives index 1, and the result is
        // [A, pageRange, areaFilter, B].
        List<UIProperty> pagingProperties = pagingGroup.getProperties();
        int areaFilterIndex = indexOfProperty(pagingProperties, "pdfc.group.paging.areaFilter");
        if (areaFilterIndex >= 0) {
            pagingProperties.remove(pageRangeSection);
            pagingProperties.add(areaFilterIndex, pageRangeSection);
        }
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile iProfile, @Nonnull Map<String, Object> propertySet)
            throws ClientMessageException {
        // A missing checkbox key passes, but a present one must hold a Boolean.
        if (propertySet.containsKey(FilterPageRangePlugin.FILTER_KEY.getKey())
                && !(propertySet.get(FilterPageRangePlugin.FILTER_KEY.getKey()) instanceof Boolean)) {
            throw createInvalidProfileException();
        }
        // Page ranges are checked under the extension name and last-pages values under
        // "PAGERANGE_END"; any non-null error message counts as invalid. The
        // IllegalArgumentException thrown in the loop falls into the same catch as parse errors,
        // so every failure yields one message.
        if (propertySet.containsKey("pdfc.group.paging.pageRangeDocuments")) {
            try {
                List<DocumentRange> documents = parseDocuments(propertySet.get("pdfc.group.paging.pageRangeDocuments"));
                for (DocumentRange document : documents) {
                    if (FilterUtils.getErrorMessage(FilterPageRangePlugin.EXTENSION_NAME, document.pages) != null
                            || FilterUtils.getErrorMessage("PAGERANGE_END", document.lastPages) != null) {
                        throw new IllegalArgumentException("Invalid page-range value");
                    }
                }
            } catch (IllegalArgumentException e) {
                throw createInvalidProfileException();
            }
        }
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile iProfile, @Nonnull Map<String, Object> propertySet) throws ClientMessageException {
        // When the key is absent, FILTERS is left alone. Any value other than Boolean.TRUE,
        // including null, removes the extension.
        if (propertySet.containsKey(FilterPageRangePlugin.FILTER_KEY.getKey())) {
            if (Boolean.TRUE.equals(propertySet.get(FilterPageRangePlugin.FILTER_KEY.getKey()))) {
                iProfile.addListValue(PDFCProperty.FILTERS, FilterPageRangePlugin.EXTENSION_NAME);
            } else {
                iProfile.removeListValue(PDFCProperty.FILTERS, FilterPageRangePlugin.EXTENSION_NAME);
            }
        }
        if (propertySet.containsKey("pdfc.group.paging.pageRangeDocuments")) {
            try {
                // parseDocuments rejects anything but exactly two rows, so get(0) and get(1)
                // always exist here.
                List<DocumentRange> documents = parseDocuments(propertySet.get("pdfc.group.paging.pageRangeDocuments"));
                applyDocument(iProfile, documents.get(0), FilterPageRangePlugin.PAGERANGE1, FilterPageRangePlugin.PAGERANGEEND1);
                applyDocument(iProfile, documents.get(1), FilterPageRangePlugin.PAGERANGE2, FilterPageRangePlugin.PAGERANGEEND2);
            } catch (IllegalArgumentException e) {
                throw createInvalidProfileException();
            }
        }
    }

    /**
     * Row order is fixed: index 0 is document 1 and index 1 is document 2, matching the order
     * applyProfileUI reads them back.
     */
    private static @Nonnull List<Map<String, Object>> buildDocuments(@Nonnull IProfile profile) {
        List<Map<String, Object>> documents = new ArrayList<>(2);
        documents.add(buildDocument(profile.getString(FilterPageRangePlugin.PAGERANGE1),
                profile.getString(FilterPageRangePlugin.PAGERANGEEND1)));
        documents.add(buildDocument(profile.getString(FilterPageRangePlugin.PAGERANGE2),
                profile.getString(FilterPageRangePlugin.PAGERANGEEND2)));
        return documents;
    }

    private static @Nonnull Map<String, Object> buildDocument(@Nonnull String pages, @Nonnull String lastPages) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("pages", pages);
        // lastPages is turned into an Integer for the number field, while pages stays a string.
        document.put("lastPages", parseLastPages(lastPages));
        return document;
    }

    /**
     * Blank or non-numeric text gives null instead of an exception. For example, "3" gives 3,
     * while "" and "x" give null.
     */
    private static @Nullable Integer parseLastPages(@Nonnull String value) {
        if (value.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void applyDocument(@Nonnull IProfile profile, @Nonnull DocumentRange document,
                                      @Nonnull PDFCProperty<?> pagesProperty, @Nonnull PDFCProperty<?> lastPagesProperty) {
        profile.putValue(pagesProperty, document.pages);
        // The value is stored as text: a submitted 3 arrives as "3" through String.valueOf, and a
        // null arrives as "".
        profile.putValue(lastPagesProperty, document.lastPages);
    }

    /**
     * A null value fails the instanceof check and is rejected like any other non-list.
     */
    private static @Nonnull List<DocumentRange> parseDocuments(@Nullable Object value) {
        if (!(value instanceof List<?> documents)) {
            throw new IllegalArgumentException("Invalid documents");
        }
        if (documents.size() != 2) {
            throw new IllegalArgumentException("Exactly two documents are required");
        }
        List<DocumentRange> result = new ArrayList<>(2);
        for (Object entry : documents) {
            if (!(entry instanceof Map<?, ?> document)) {
                throw new IllegalArgumentException("Invalid document");
            }
            // Both keys must be present, but their values may be null.
            if (!document.containsKey("pages") || !document.containsKey("lastPages")) {
                throw new IllegalArgumentException("Incomplete document");
            }
            // For example, {"pages": "1-5", "lastPages": 2} becomes pages "1-5" and lastPages "2",
            // while a null pages value becomes "".
            String pages = document.get("pages") == null ? "" : String.valueOf(document.get("pages"));
            String lastPages = document.get("lastPages") == null ? "" : String.valueOf(document.get("lastPages"));
            result.add(new DocumentRange(pages, lastPages));
        }
        return result;
    }

    private static @Nonnull String getMessage(@Nonnull String key) {
        return MESSAGES.getMsg(key);
    }

    /**
     * The result may be null, as the annotation allows.
     */
    private static @Nullable PdfcHelpContent createHelpContent(@Nonnull String key) {
        return PdfcHelpContent.fromMessages(MESSAGES, key);
    }

    private static @Nonnull ClientMessageException createInvalidProfileException() {
        return new ClientMessageException(getMessage("pdfc.filter.PAGERANGE.sidebar.invalid"));
    }

    /**
     * Linear scan comparing keys. Returns the first match, or -1 when no property has the key.
     */
    private static int indexOfProperty(@Nonnull List<UIProperty> properties, @Nonnull String key) {
        for (int i = 0; i < properties.size(); i++) {
            if (key.equals(properties.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }
}
