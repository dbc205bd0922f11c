package com.inet.pdfc.webgui.server.profile;

import static com.inet.pdfc.config.PDFCProperty.*;

import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;

import java.math.BigDecimal;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Maps compare profile properties to and from the profile settings UI.
 */
public final class ProfileSettingsMapper {

    /**
     * Each defaultValue call is independent, so the order only groups the keys by UI section.
     * Every value is derived from the current profile contents, so it must run after the profile
     * is loaded.
     */
    static void populateUiDefaults(@Nonnull UIBuilder uiBuilder, @Nonnull DefaultProfile profile) {
        uiBuilder.defaultValue("pdfc.group.description.description", profile.getString("PROFIL_DESCRIPTION"));

        String compareMode = profile.getString(CONTINUOUS_COMPARE);
        // Only the exact string STRICT selects strict mode; any other stored value, including
        // null, is shown as continuous.
        uiBuilder.defaultValue("pdfc.group.paging.mode", "STRICT".equals(compareMode) ? "strict" : "continuous");
        // Any nonzero merge factor shows as checked. Saving writes back 10 or 0, so a stored
        // factor of 5 becomes 10 once this key is applied.
        uiBuilder.defaultValue("pdfc.group.paging.mergeDiffs", profile.getInt(DIFF_MERGE_FACTOR) != 0);

        uiBuilder.defaultValue("pdfc.group.text.enabled", hasListValue(profile, COMPARE_TYPES, CompareType.TEXT.name()));
        uiBuilder.defaultValue("pdfc.group.text.tolerance", toPercentDecimal(profile, TEXT_ALIGN_RATIO));
        // A negative location tolerance means the location check is off. For a stored -1 the UI
        // gets locationEnabled false and location 0.0, because Math.max clamps the shown value.
        double textLocationTolerance = profile.getDouble(TOLERANCE_TEXT_LOCATION);
        uiBuilder.defaultValue("pdfc.group.text.locationEnabled", textLocationTolerance >= 0);
        uiBuilder.defaultValue("pdfc.group.text.location", Math.max(0, textLocationTolerance));
        uiBuilder.defaultValue("pdfc.group.text.language", profile.getString(DOCUMENT_LANGUAGE));
        uiBuilder.defaultValue("pdfc.group.text.caseSensitive", profile.getBool(COMPARE_TEXT_CASE_SENSITIVE));
        uiBuilder.defaultValue("pdfc.group.text.fontSize", hasListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.SIZE.name()));
        uiBuilder.defaultValue("pdfc.group.text.color", hasListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.COLOR.name()));
        uiBuilder.defaultValue("pdfc.group.text.fontFamily", hasListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.FONT.name()));
        uiBuilder.defaultValue("pdfc.group.text.style", hasListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.STYLES.name()));
        uiBuilder.defaultValue("pdfc.group.text.spacingMode", getSpacingMode(profile));

        uiBuilder.defaultValue("pdfc.group.line.enabled", hasListValue(profile, COMPARE_TYPES, CompareType.LINE.name()));
        uiBuilder.defaultValue("pdfc.group.line.position", profile.getDouble(TOLERANCE_LINE_POSITION));
        uiBuilder.defaultValue("pdfc.group.line.size", profile.getDouble(TOLERANCE_LINE_SIZE));
        uiBuilder.defaultValue("pdfc.group.line.thickness", profile.getDouble(TOLERANCE_LINE_THICKNESS));

        uiBuilder.defaultValue("pdfc.group.image.enabled", hasListValue(profile, COMPARE_TYPES, CompareType.IMAGE.name()));
        uiBuilder.defaultValue("pdfc.group.image.position", profile.getDouble(TOLERANCE_IMAGE_DISTANCE));
        uiBuilder.defaultValue("pdfc.group.image.color", toPercentDecimal(profile, TOLERANCE_IMAGE_PIXEL_VALUE));
        uiBuilder.defaultValue("pdfc.group.image.size", toPercentDecimal(profile, TOLERANCE_IMAGE_SIZE));
        uiBuilder.defaultValue("pdfc.group.image.meta", profile.getBool(IMAGE_META_COMPARISON));
        uiBuilder.defaultValue("pdfc.group.image.detailed", profile.getBool(IMAGE_CHANGE_AREA));

        uiBuilder.defaultValue("pdfc.group.annotation.enabled", hasListValue(profile, COMPARE_TYPES, CompareType.ANNOTATION.name()));
        uiBuilder.defaultValue("pdfc.group.annotation.detailed", profile.getBool(COMPARE_ANNOTATIONS_DETAILED));
        uiBuilder.defaultValue("pdfc.group.annotation.tags", profile.getBool(COMPARE_TAGS));
    }

    // converts a stored ratio (e.g. 0.05) into a percent value (5) for the UI
    private static @Nonnull BigDecimal toPercentDecimal(@Nonnull DefaultProfile profile, @Nonnull PDFCProperty<Double> property) {
        // The stored text is parsed as a BigDecimal rather than read as a double, so the decimal
        // digits are kept exactly; 0.05 becomes 5 after moving the point two places and stripping
        // zeros. Text that is not a number makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(profile.getString(property)).movePointRight(2).stripTrailingZeros();
    }

    /**
     * Returns true when the key is one of the recognized UI keys and its value was written into
     * the profile, and false for any other key, leaving the profile untouched. Numbers and
     * booleans are stored as their String.valueOf text.
     */
    public static boolean applyUiValue(@Nonnull DefaultProfile profile, @Nonnull String key, @CheckForNull Object value) {
        switch (key) {
            case "pdfc.group.description.description":
                profile.putValue("PROFIL_DESCRIPTION", toText(value));
                return true;
            case "pdfc.group.paging.mode":
                // Any value other than the exact string strict, including null or a Boolean,
                // stores CONTINUOUS.
                profile.putValue(CONTINUOUS_COMPARE, "strict".equals(value) ? "STRICT" : "CONTINUOUS");
                return true;
            case "pdfc.group.paging.mergeDiffs":
                // The boolean collapses to a fixed merge factor of 10 or to 0, the inverse of the
                // nonzero test in populateUiDefaults.
                profile.putValue(DIFF_MERGE_FACTOR, toBoolean(value) ? "10" : "0");
                return true;
            case "pdfc.group.text.enabled":
                setListValue(profile, COMPARE_TYPES, CompareType.TEXT.name(), toBoolean(value));
                return true;
            case "pdfc.group.text.tolerance":
                // This reverses toPercentDecimal: a UI value of 5 is multiplied by 0.01 and stored
                // as about 0.05, subject to double rounding in the product.
                profile.putValue(TEXT_ALIGN_RATIO, String.valueOf(toDouble(value) * 0.01));
                return true;
            case "pdfc.group.text.locationEnabled":
                // Enabling keeps an existing non-negative tolerance and only replaces a negative
                // one with 0. Disabling writes the -1 marker that populateUiDefaults tests with >=
                // 0. If location and locationEnabled are both applied, the later call wins.
                // Applying location 3 and then locationEnabled false leaves -1.
                if (toBoolean(value)) {
                    if (profile.getDouble(TOLERANCE_TEXT_LOCATION) < 0) {
                        profile.putValue(TOLERANCE_TEXT_LOCATION, "0");
                    }
                } else {
                    profile.putValue(TOLERANCE_TEXT_LOCATION, "-1");
                }
                return true;
            case "pdfc.group.text.location":
                // The sign is not checked, so a negative value here also switches the location
                // check off.
                profile.putValue(TOLERANCE_TEXT_LOCATION, String.valueOf(toDouble(value)));
                return true;
            case "pdfc.group.text.language":
                profile.putValue(DOCUMENT_LANGUAGE, toText(value));
                return true;
            case "pdfc.group.text.caseSensitive":
                profile.putValue(COMPARE_TEXT_CASE_SENSITIVE, String.valueOf(toBoolean(value)));
                return true;
            case "pdfc.group.text.fontSize":
                setListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.SIZE.name(), toBoolean(value));
                return true;
            case "pdfc.group.text.color":
                setListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.COLOR.name(), toBoolean(value));
                return true;
            case "pdfc.group.text.fontFamily":
                setListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.FONT.name(), toBoolean(value));
                return true;
            case "pdfc.group.text.style":
                setListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.STYLES.name(), toBoolean(value));
                return true;
            case "pdfc.group.text.spacingMode":
                // A null value reaches applySpacingMode as an empty string, which clears both
                // spacing flags.
                applySpacingMode(profile, toText(value));
                return true;
            case "pdfc.group.line.enabled":
                setListValue(profile, COMPARE_TYPES, CompareType.LINE.name(), toBoolean(value));
                return true;
            case "pdfc.group.line.position":
                profile.putValue(TOLERANCE_LINE_POSITION, String.valueOf(toDouble(value)));
                return true;
            case "pdfc.group.line.size":
                profile.putValue(TOLERANCE_LINE_SIZE, String.valueOf(toDouble(value)));
                return true;
            case "pdfc.group.line.thickness":
                profile.putValue(TOLERANCE_LINE_THICKNESS, String.valueOf(toDouble(value)));
                return true;
            case "pdfc.group.image.enabled":
                setListValue(profile, COMPARE_TYPES, CompareType.IMAGE.name(), toBoolean(value));
                return true;
            case "pdfc.group.image.position":
                profile.putValue(TOLERANCE_IMAGE_DISTANCE, String.valueOf(toDouble(value)));
                return true;
            case "pdfc.group.image.color":
                profile.putValue(TOLERANCE_IMAGE_PIXEL_VALUE, String.valueOf(toDouble(value) * 0.01));
                return true;
            case "pdfc.group.image.size":
                profile.putValue(TOLERANCE_IMAGE_SIZE, String.valueOf(toDouble(value) * 0.01));
                return true;
            case "pdfc.group.image.meta":
                profile.putValue(IMAGE_META_COMPARISON, String.valueOf(toBoolean(value)));
                return true;
            case "pdfc.group.image.detailed":
                profile.putValue(IMAGE_CHANGE_AREA, String.valueOf(toBoolean(value)));
                return true;
            case "pdfc.group.annotation.enabled":
                setListValue(profile, COMPARE_TYPES, CompareType.ANNOTATION.name(), toBoolean(value));
                return true;
            case "pdfc.group.annotation.detailed":
                profile.putValue(COMPARE_ANNOTATIONS_DETAILED, String.valueOf(toBoolean(value)));
                return true;
            case "pdfc.group.annotation.tags":
                profile.putValue(COMPARE_TAGS, String.valueOf(toBoolean(value)));
                return true;
            case "pdfc.group.ocr.mode":
                // Unrecognized text, including the empty string produced from null, makes
                // applyOcrMode throw IllegalArgumentException instead of returning false.
                applyOcrMode(profile, toText(value));
                return true;
            default:
                return false;
        }
    }

    /**
     * Each of the four modes sets both the OCR and CMAPPATCH filter entries, so switching modes
     * never leaves the previous mode's filter behind; off clears both and both sets both.
     */
    private static void applyOcrMode(@Nonnull DefaultProfile profile, @Nonnull String value) {
        switch (value) {
            case "off":
                setListValue(profile, FILTERS, "OCR", false);
                setListValue(profile, FILTERS, "CMAPPATCH", false);
                break;
            case "text":
                setListValue(profile, FILTERS, "OCR", true);
                setListValue(profile, FILTERS, "CMAPPATCH", false);
                break;
            case "font":
                setListValue(profile, FILTERS, "OCR", false);
                setListValue(profile, FILTERS, "CMAPPATCH", true);
                break;
            case "both":
                setListValue(profile, FILTERS, "OCR", true);
                setListValue(profile, FILTERS, "CMAPPATCH", true);
                break;
            default:
                throw new IllegalArgumentException("Unsupported OCR mode: " + value);
        }
    }

    public static boolean hasListValue(@Nonnull DefaultProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String value) {
        return profile.containsListValue(property, value);
    }

    /**
     * Null becomes an empty string rather than "null", and any other object uses its
     * String.valueOf form, so Integer 3 becomes "3".
     */
    public static @Nonnull String toText(@CheckForNull Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The mode all enables both flags and layout enables SPACING alone. Any other text, including
     * null or an empty string, removes both, which getSpacingMode then reports as none.
     */
    private static void applySpacingMode(@Nonnull DefaultProfile profile, @CheckForNull String mode) {
        boolean spacing = "layout".equals(mode) || "all".equals(mode);
        boolean spacingCount = "all".equals(mode);
        setListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.SPACING.name(), spacing);
        setListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.SPACE_COUNT.name(), spacingCount);
    }

    /**
     * The profile's list is changed in place, adding the entry when enabled is true and removing
     * it otherwise.
     */
    private static void setListValue(@Nonnull DefaultProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String value,
            boolean enabled) {
        if (enabled) {
            profile.addListValue(property, value);
        } else {
            profile.removeListValue(property, value);
        }
    }

    /**
     * Booleans are used as given and numbers are true when nonzero, so 0 and 0.0 are false. Other
     * values go through Boolean.parseBoolean, which accepts only "true" in any letter case, so
     * null, "yes" and "1" all give false.
     */
    private static boolean toBoolean(@CheckForNull Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return Boolean.parseBoolean(toText(value));
    }

    /**
     * Numbers convert directly. Null or blank text gives 0, and other text that is not a valid
     * double makes Double.parseDouble throw NumberFormatException.
     */
    private static double toDouble(@CheckForNull Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = toText(value);
        return text.isBlank() ? 0 : Double.parseDouble(text);
    }

    /**
     * SPACE_COUNT is checked first, so a profile with SPACE_COUNT present reports all even when
     * SPACING is missing. Applying all back through applySpacingMode then adds SPACING as well.
     * SPACING alone gives layout, and neither gives none.
     */
    private static @Nonnull String getSpacingMode(@Nonnull DefaultProfile profile) {
        if (hasListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.SPACE_COUNT.name())) {
            return "all";
        }
        if (hasListValue(profile, COMPARE_TEXT_STYLES, TextStyleType.SPACING.name())) {
            return "layout";
        }
        return "none";
    }
}
