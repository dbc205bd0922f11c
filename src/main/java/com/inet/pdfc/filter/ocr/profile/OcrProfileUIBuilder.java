/*
 * Adds a select for the OCR normalization level to the comparison profile form, checks the
 * submitted choice, and writes it back to the profile. The value "-1" stands for the filter being
 * inactive. On fill it is shown whenever "OCR" is missing from the profile's FILTERS list. On
 * apply it removes "OCR" from that list, while "0" to "3" add it and store the level. All three
 * methods use the key string of NORMALIZATION_LEVEL_KEY as the form field name, so they must stay
 * in step.
 */
package com.inet.pdfc.filter.ocr.profile;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.ocr.OCRFilter;
import com.inet.pdfc.filter.ocr.OCRPlugin;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add the OCR normalization level option to the PDF comparison profile UI.
 */
public class OcrProfileUIBuilder implements ProfileUIBuilderExtension
{

  private static final I18nMessages MESSAGES = new I18nMessages("com.inet.pdfc.filter.ocr.structure.i18n.ConfigStructure",
                                                                OcrProfileUIBuilder.class);

  @Override
  public void fillProfileUI( @Nonnull UIBuilder builder, @Nonnull IProfile profile ) throws ClientMessageException
  {
    // Looks up the factory that OCRPlugin registers under EXTENSION_NAME; without it the form gets
    // no OCR group at all.
    ISortFilterFactory factory = ServerPluginManager.getInstance()
                                                    .getSingleInstanceByName(ISortFilterFactory.class, OCRPlugin.EXTENSION_NAME, false);
    if (factory == null) {
      return;
    }

    String status = factory.getStatus();
    // A non-null status hides the option from non-administrators; administrators still see it,
    // followed by a warning carrying the status text.
    if (status != null && !SystemPermissionChecker.isAdministrator()) {
      return;
    }

    UIGroup group = builder.group("pdfc.group.ocr", null);
    // The offered values "-1" to "3" must match the set accepted in validateProfileUI.
    PdfcSelectBuilder.create(group,
                             OCRFilter.NORMALIZATION_LEVEL_KEY.getKey(),
                             msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey()),
                             msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey() + ".tooltip"),
                             List.of(new SelectOption("-1", msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey() + ".inactive")),
                                     new SelectOption("0", msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey() + ".0")),
                                     new SelectOption("1", msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey() + ".1")),
                                     new SelectOption("2", msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey() + ".2")),
                                     new SelectOption("3", msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey() + ".3"))),
                             helpContent(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey()));

    if (status != null) {
      group.label().warning("ocr.status", null, null, status);
    }

    // Example: FILTERS contains "OCR" and the stored level is "2", giving "2"; FILTERS lacks
    // "OCR", giving "-1" whatever level is stored; "OCR" present but the level null or blank falls
    // back to the property default.
    String value = profile.containsListValue(PDFCProperty.FILTERS, OCRPlugin.EXTENSION_NAME)
      ? profile.getString(OCRFilter.NORMALIZATION_LEVEL)
      : "-1";
    builder.defaultValue(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey(), value == null || value.isBlank() ? OCRFilter.NORMALIZATION_LEVEL.getDefaultValue() : value);
  }

  @Override
  public void validateProfileUI( @Nonnull IProfile typeSafeForm, @Nonnull Map<String, Object> group ) throws ClientMessageException
  {
    // A form without this field passes unchecked. Values are compared as strings, so an Integer 2
    // becomes "2" and passes, while null becomes "" and fails.
    if (group.containsKey(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey())) {
      String value = toStringValue(group.get(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey()));
      if (!"-1".equals(value)
        && !"0".equals(value)
        && !"1".equals(value)
        && !"2".equals(value)
        && !"3".equals(value)) {
        // The error message reuses the field's label text.
        throw new ClientMessageException(msg(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey()));
      }
    }
  }

  @Override
  public void applyProfileUI( @Nonnull IProfile typeSafeForm, @Nonnull Map<String, Object> group ) throws ClientMessageException
  {
    if (group.containsKey(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey())) {
      String value = toStringValue(group.get(OCRFilter.NORMALIZATION_LEVEL_KEY.getKey()));
      // Example: "2" adds "OCR" to FILTERS and stores "2"; "-1" removes "OCR" and leaves the
      // stored level unchanged.
      boolean enabled = !"-1".equals(value);
      updateListValue(typeSafeForm, PDFCProperty.FILTERS, OCRPlugin.EXTENSION_NAME, enabled);
      if (enabled) {
        typeSafeForm.putValue(OCRFilter.NORMALIZATION_LEVEL, value);
      }
    }
  }

  private static void updateListValue( @Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String value, boolean enabled )
  {
    if (enabled) {
      profile.addListValue(property, value);
    } else {
      profile.removeListValue(property, value);
    }
  }

  private static @Nonnull String toStringValue( Object value )
  {
    // Null maps to "" so the equality checks reject it instead of failing.
    return value == null ? "" : String.valueOf(value);
  }

  private static @Nonnull String msg( @Nonnull String key )
  {
    return MESSAGES.getMsg(key);
  }

  private static @Nullable PdfcHelpContent helpContent( @Nonnull String key )
  {
    // Help text is read from the field key plus ".help" and may be null.
    return PdfcHelpContent.fromMessages(MESSAGES, key + ".help");
  }
}
