/*
 * Builds the paging section of the profile editor for the header/footer filter, then checks and
 * stores what the user submits. fillProfileUI reads the profile to show a mode select (off,
 * automatic, manual) and two pixel sliders that are visible only in manual mode. validateProfileUI
 * checks the submitted values and applyProfileUI writes them back. All three work on shared
 * profile state: whether HEADERFOOTER is in the FILTERS list, and the two fixed sizes, where a
 * negative size marks automatic mode but still carries the last manual size. applyProfileUI clamps
 * only negative sizes, so the 0 to 200 limit depends on validation running first.
 */
package com.inet.pdfc.filter.headerfooter.profile;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Profile UI extension for the header/footer filter.
 */
public class HeaderFooterProfileExtension implements ProfileUIBuilderExtension {

  /**
   * Holds the labels, tooltips, help texts and the error text used when validation fails.
   */
  private static final I18nMessages messages = new I18nMessages(
          "com.inet.pdfc.filter.headerfooter.structure.i18n.ConfigStructure", HeaderFooterProfileExtension.class);

  /**
   * The same keys name the UI fields and the entries of the submitted profileUIData map.
   */
  private static final String KEY_PAGING = "pdfc.group.paging";
  private static final String KEY_HEADER_FOOTER = "pdfc.group.paging.headerFooter";
  private static final String KEY_HEADER_FOOTER_MANUAL = "pdfc.group.paging.headerFooterManual";
  private static final String KEY_HEADER_SIZE = "pdfc.group.paging.headerSize";
  private static final String KEY_FOOTER_SIZE = "pdfc.group.paging.footerSize";

  @Override
  public void fillProfileUI(@Nonnull UIBuilder uiBuilder, @Nonnull IProfile profile) throws ClientMessageException {
    UIGroup paging = uiBuilder.group(KEY_PAGING, null);
    PdfcSelectBuilder.create(paging, KEY_HEADER_FOOTER, getMessage("pdfc.filter.header_footer_filter"),
            getMessage("pdfc.filter.header_footer_filter.tooltip"),
            List.of(new SelectOption("off", getMessage("pdfc.filter.header_footer_filter.off")),
                    new SelectOption("automatic", getMessage("pdfc.filter.header_footer_filter.automatic")),
                    new SelectOption("manual", getMessage("pdfc.filter.header_footer_filter.manual"))),
            getHelpContent("pdfc.filter.header_footer_filter"),
            getMessage("pdfc.filter.header_footer_filter.recommendation"));

    // Shown only while the select holds "manual". Each slider also gets the mode key and value so
    // its preview knows when manual sizes apply.
    UISectionProperty manualSection = paging.indentSection(KEY_HEADER_FOOTER_MANUAL, null);
    manualSection.visibleWhen(KEY_HEADER_FOOTER, UIConditionOperator.EQ, "manual");
    // The 0 to 200 range with step 1 matches the bounds that validateSize enforces.
    manualSection.custom(new UIPdfcHeaderFooterSliderProperty(KEY_HEADER_SIZE, getMessage("pdfc.filter.header_footer_filter.fixed_header_size"),
            getMessage("pdfc.filter.header_footer_filter.fixed_header_size.tooltip"), 0, 200, 1, "px",
            UIPdfcHeaderFooterSliderProperty.PREVIEW_EDGE_HEADER, KEY_HEADER_FOOTER, "manual",
            getMessage("pdfc.filter.header_footer_filter.size_handle.tooltip")));
    manualSection.custom(new UIPdfcHeaderFooterSliderProperty(KEY_FOOTER_SIZE, getMessage("pdfc.filter.header_footer_filter.fixed_footer_size"),
            getMessage("pdfc.filter.header_footer_filter.fixed_footer_size.tooltip"), 0, 200, 1, "px",
            UIPdfcHeaderFooterSliderProperty.PREVIEW_EDGE_FOOTER, KEY_HEADER_FOOTER, "manual",
            getMessage("pdfc.filter.header_footer_filter.size_handle.tooltip")));

    // Sizes are decoded here, so a profile in automatic mode still shows its last manual size.
    uiBuilder.defaultValue(KEY_HEADER_FOOTER, getHeaderFooterMode(profile));
    uiBuilder.defaultValue(KEY_HEADER_SIZE, getFixedSize(profile, PDFCProperty.FIXED_HEADER_SIZE));
    uiBuilder.defaultValue(KEY_FOOTER_SIZE, getFixedSize(profile, PDFCProperty.FIXED_FOOTER_SIZE));
  }

  @Override
  public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> profileUIData) throws ClientMessageException {
    // Absent keys are skipped, so a partial submission is checked only for the fields it carries.
    if (profileUIData.containsKey(KEY_HEADER_FOOTER)) {
      String mode = asString(profileUIData.get(KEY_HEADER_FOOTER));
      // A null mode becomes "" through asString and is rejected like any unknown value.
      if (!"off".equals(mode) && !"automatic".equals(mode) && !"manual".equals(mode)) {
        throw new ClientMessageException(getMessage("pdfc.filter.header_footer_filter"));
      }
    }
    validateSize(profileUIData, KEY_HEADER_SIZE);
    validateSize(profileUIData, KEY_FOOTER_SIZE);
  }

  @Override
  public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> profileUIData) throws ClientMessageException {
    // The mode must be stored before the sizes, because the size encoding depends on the mode the
    // profile reports afterwards.
    if (profileUIData.containsKey(KEY_HEADER_FOOTER)) {
      setHeaderFooterMode(profile, asString(profileUIData.get(KEY_HEADER_FOOTER)));
    }
    if (profileUIData.containsKey(KEY_HEADER_SIZE)) {
      // For example, in automatic mode a header size of 40 is stored as -41. In manual mode it is
      // stored as 40.
      setFixedSize(profile, PDFCProperty.FIXED_HEADER_SIZE, toInt(profileUIData.get(KEY_HEADER_SIZE)),
              "automatic".equals(getHeaderFooterMode(profile)));
    }
    if (profileUIData.containsKey(KEY_FOOTER_SIZE)) {
      setFixedSize(profile, PDFCProperty.FIXED_FOOTER_SIZE, toInt(profileUIData.get(KEY_FOOTER_SIZE)),
              "automatic".equals(getHeaderFooterMode(profile)));
    }
  }

  private static @Nonnull String getHeaderFooterMode(@Nonnull IProfile profile) {
    if (!hasFilter(profile, PDFCProperty.FILTERS, "HEADERFOOTER")) {
      return "off";
    }
    // Both sizes must be negative to count as automatic. If only one is negative, the mode reads
    // as manual.
    if (profile.getInt(PDFCProperty.FIXED_HEADER_SIZE) < 0 && profile.getInt(PDFCProperty.FIXED_FOOTER_SIZE) < 0) {
      return "automatic";
    }
    return "manual";
  }

  private static int getFixedSize(@Nonnull IProfile profile, @Nonnull PDFCProperty<Integer> property) {
    int value = profile.getInt(property);
    // Reverses the automatic encoding: -31 gives 30 and -1 gives 0. Values of 0 or more come back
    // unchanged.
    return value < 0 ? Math.max(0, (value + 1) * -1) : value;
  }

  private static void setHeaderFooterMode(@Nonnull IProfile profile, @Nonnull String mode) {
    // Turning the mode off resets both sizes to -1. These decode to 0 and read as automatic if the
    // filter is enabled again.
    setFilter(profile, PDFCProperty.FILTERS, "HEADERFOOTER", !"off".equals(mode));
    if ("off".equals(mode)) {
      profile.putValue(PDFCProperty.FIXED_HEADER_SIZE, "-1");
      profile.putValue(PDFCProperty.FIXED_FOOTER_SIZE, "-1");
      return;
    }

    boolean automatic = "automatic".equals(mode);
    // Re-encodes the existing sizes for the new mode. For example, manual 25 becomes -26 in
    // automatic mode, and switching back restores 25.
    setFixedSize(profile, PDFCProperty.FIXED_HEADER_SIZE, getFixedSize(profile, PDFCProperty.FIXED_HEADER_SIZE), automatic);
    setFixedSize(profile, PDFCProperty.FIXED_FOOTER_SIZE, getFixedSize(profile, PDFCProperty.FIXED_FOOTER_SIZE), automatic);
  }

  private static void setFixedSize(@Nonnull IProfile profile, @Nonnull PDFCProperty<Integer> property, int size, boolean automatic) {
    // Encodes size n as -n-1, so even a size of 0 becomes negative (-1) and stays distinct from a
    // manual 0.
    int value = Math.max(0, size);
    if (automatic) {
      // automatic mode keeps the manual size encoded as a negative value
      value = (value * -1) - 1;
    }
    profile.putValue(property, String.valueOf(value));
  }

  private static void validateSize(@Nonnull Map<String, Object> profileUIData, @Nonnull String key) {
    if (profileUIData.containsKey(key)) {
      int value = toInt(profileUIData.get(key));
      // These bounds match the slider range set up in fillProfileUI.
      if (value < 0 || value > 200) {
        throw new ClientMessageException(getMessage("pdfc.filter.header_footer_filter"));
      }
    }
  }

  private static boolean hasFilter(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String filterName) {
    return profile.containsListValue(property, filterName);
  }

  private static void setFilter(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String filterName, boolean enabled) {
    if (enabled) {
      profile.addListValue(property, filterName);
    } else {
      profile.removeListValue(property, filterName);
    }
  }

  private static int toInt(Object value) {
    if (value instanceof Number) {
      // Fractional numbers are rounded, so 12.5 becomes 13. The long from Math.round is then
      // narrowed to int.
      return (int) Math.round(((Number) value).doubleValue());
    }
    String stringValue = asString(value);
    // Null or blank input gives 0. Any other text goes through Double.parseDouble, which throws
    // NumberFormatException for non-numeric text.
    return stringValue.isBlank() ? 0 : (int) Math.round(Double.parseDouble(stringValue));
  }

  private static @Nonnull String asString(Object value) {
    return value == null ? "" : String.valueOf(value);
  }

  private static @Nonnull String getMessage(@Nonnull String key) {
    return messages.getMsg(key);
  }

  private static @Nullable PdfcHelpContent getHelpContent(@Nonnull String key) {
    // Looks up the help text under the key with ".help" appended. The result may be null.
    return PdfcHelpContent.fromMessages(messages, key + ".help");
  }
}
