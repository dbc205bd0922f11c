/*
 * Builds the configuration structure for the plain-text parser and saves its edits. The framework
 * asks in nesting order: one category is hung under the existing "group.parser", that category is
 * split into page, margin and font property groups, and each group key is then filled with its
 * properties. Page and margin sizes are unit properties that can be shown in pixels, inches,
 * millimetres or centimetres. The font name is a select list built from the installed fonts.
 * Numeric settings are range-checked in validate, and save maps each property key to its
 * TextParserPlugin key, passing null instead of an empty string.
 */
package com.inet.pdfc.plugin.textparser.structure;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.font.AllFontsFontProvider;
import com.inet.font.FontFamily;
import com.inet.pdfc.plugin.textparser.TextParserPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides configuration structure for TextParser plugin.
 */
public class TextParserStructureProvider extends AbstractStructureProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean showOnlyModifiedOrAdvanced,
                          @Nonnull ConfigStructureSettings settings) {
    // no own groups; the category is added to the existing parser group
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String group,
                              boolean showOnlyModifiedOrAdvanced, @Nonnull ConfigStructureSettings settings) {
    // Only the parser group gets this category; for any other group the set is left untouched.
    if ("group.parser".equals(group)) {
      categories.add(new ConfigCategory(401, "categorie.txt",
                                        translate(settings, "categorie.txt"), "parser.text"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable URL getCategoryIcon(@Nonnull String category) {
    if ("categorie.txt".equals(category)) {
      // The icon is looked up next to this class in its package; if that resource is not found,
      // getResource itself yields null.
      return getClass().getResource("parser_txt_48.png");
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String category,
                                  boolean showOnlyModifiedOrAdvanced, @Nonnull ConfigStructureSettings settings) {
    // Other providers' categories are ignored, so these property groups appear only under
    // "categorie.txt".
    if (!"categorie.txt".equals(category)) {
      return;
    }
    // These three group keys must match the case labels in addPropertiesTo exactly, or the group
    // would be shown with no properties.
    configPropertyGroups.add(new ConfigPropertyGroup(101, "group.page", translate(settings, "group.page")));
    configPropertyGroups.add(new ConfigPropertyGroup(102, "group.margin", translate(settings, "group.margin")));
    configPropertyGroups.add(new ConfigPropertyGroup(103, "group.font", translate(settings, "group.font")));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroup,
                              boolean showOnlyModifiedOrAdvanced, @Nonnull ConfigStructureSettings settings) {
    // The last argument of each create call is the position; the values 10 to 90 rise through
    // page, margin and font settings. An unknown group key hits default and adds nothing.
    switch (propertyGroup) {
      case "group.page":
        // Page and margin defaults are passed as literal pixel strings here, unlike the font
        // group, which takes them from each key's getDefault.
        configProperties
                .add(createUnitProperty(TextParserPlugin.PAGE_SIZE_WIDTH, TextParserPlugin.PAGE_SIZE_WIDTH.getConfigValue(),
                                        settings, "600", 10));
        configProperties
                .add(createUnitProperty(TextParserPlugin.PAGE_SIZE_HEIGHT, TextParserPlugin.PAGE_SIZE_HEIGHT.getConfigValue(),
                                        settings, "800", 20));
        break;
      case "group.margin":
        configProperties
                .add(createUnitProperty(TextParserPlugin.MARGIN_NORTH, TextParserPlugin.MARGIN_NORTH.getConfigValue(),
                                        settings, "10", 30));
        configProperties
                .add(createUnitProperty(TextParserPlugin.MARGIN_EAST, TextParserPlugin.MARGIN_EAST.getConfigValue(),
                                        settings, "10", 40));
        configProperties
                .add(createUnitProperty(TextParserPlugin.MARGIN_SOUTH, TextParserPlugin.MARGIN_SOUTH.getConfigValue(),
                                        settings, "10", 50));
        configProperties
                .add(createUnitProperty(TextParserPlugin.MARGIN_WEST, TextParserPlugin.MARGIN_WEST.getConfigValue(),
                                        settings, "10", 60));
        break;
      case "group.font":
        configProperties.add(createValueProperty(TextParserPlugin.FONT_SIZE,
                                                 TextParserPlugin.FONT_SIZE.getConfigValue(), settings,
                                                 TextParserPlugin.FONT_SIZE.getDefault(), 70));

        // Position 75 places the font select between font size (70) and tab size (80).
        configProperties.add(createFontNameProperty(settings, 75));

        configProperties.add(createValueProperty(TextParserPlugin.TAB_SIZE,
                                                 TextParserPlugin.TAB_SIZE.getConfigValue(), settings,
                                                 TextParserPlugin.TAB_SIZE.getDefault(), 80));
        configProperties.add(createValueProperty(TextParserPlugin.LINE_DISTANCE,
                                                 TextParserPlugin.LINE_DISTANCE.getConfigValue(), settings,
                                                 TextParserPlugin.LINE_DISTANCE.getDefault(), 90));
        break;
      default:
        break;
    }
  }

  private UnitConfigProperty createUnitProperty(ConfigKey configKey, ConfigValue<?> configValue,
                                                @Nonnull ConfigStructureSettings settings, String defaultValue, int position) {
    // A new unit list is built for every property. Each factor is the size of one pixel in that
    // unit at 96 pixels per inch: 1/96 inch, 25.4/96 mm and 2.54/96 cm. For example, 600 px equals
    // 6.25 inch, about 158.75 mm or 15.875 cm.
    List<UnitConfigProperty.Unit> units = new ArrayList<>();
    units.add(new UnitConfigProperty.Unit(1d, "px"));
    units.add(new UnitConfigProperty.Unit(1d / 96, "inch"));
    units.add(new UnitConfigProperty.Unit(0.264583333, "mm"));
    units.add(new UnitConfigProperty.Unit(0.026458333, "cm"));

    // The label and tooltip come from translating the key and the key plus ".tooltip". The current
    // value is read live from configValue, while defaultValue is the string supplied by the
    // caller.
    return new UnitConfigProperty(position, configKey.getKey(), getDefaultType(configKey),
                                  translate(settings, configKey.getKey()),
                                  configValue.get(), translate(settings, configKey.getKey() + ".tooltip"),
                                  units, defaultValue);
  }

  /**
   * This works like createUnitProperty but without a unit list, for plain numeric fields.
   */
  private ConfigProperty createValueProperty(ConfigKey configKey, ConfigValue<?> configValue,
                                             @Nonnull ConfigStructureSettings settings, String defaultValue, int position) {
    return new ConfigProperty(position, configKey.getKey(), getDefaultType(configKey),
                              translate(settings, configKey.getKey()), configValue.get(),
                              translate(settings, configKey.getKey() + ".tooltip"),
                              defaultValue);
  }

  private ConfigProperty createFontNameProperty(@Nonnull ConfigStructureSettings settings, int position) {
    List<LocalizedKey> fontChoices = getFontChoices();
    // If the stored value is null, String.valueOf gives the text "null", which is then matched
    // like any other name.
    String currentFontName = String.valueOf(TextParserPlugin.FONT_NAME.getConfigValue().get());
    // A stored font that is not among the installed choices (the match is case-sensitive) is
    // replaced by pickDefaultFontName, so an uninstalled font is not offered as the selection. If
    // no fonts are installed, the fallback is the plugin default, which is then not in the list.
    String selectedValue = fontChoices.stream()
                                      .anyMatch(choice -> choice.getKey().equals(currentFontName)) ? currentFontName
                                                                                                   : pickDefaultFontName(fontChoices);

    return new SelectConfigProperty(position, TextParserPlugin.FONT_NAME.getKey(),
                                    getDefaultType(TextParserPlugin.FONT_NAME),
                                    translate(settings, TextParserPlugin.FONT_NAME.getKey()),
                                    selectedValue,
                                    translate(settings, TextParserPlugin.FONT_NAME.getKey() + ".tooltip"),
                                    fontChoices);
  }

  private List<LocalizedKey> getFontChoices() {
    // Fonts are sorted case-insensitively by the name the user sees (the localized name when there
    // is one), but each choice's key is the plain family name, and that key is what gets saved.
    // The localized text is null when there is none. toList returns an unmodifiable list.
    return AllFontsFontProvider.getInstance().getAvailableFonts()
                               .stream()
                               .sorted(Comparator.comparing(this::getFontDisplayName, String.CASE_INSENSITIVE_ORDER))
                               .map(font -> new LocalizedKey(font.getName(),
                                                             font.hasLocalizedName() ? font.getLocalizedName() : null))
                               .toList();
  }

  /**
   * This is the sort key for getFontChoices: the localized name if the family has one, otherwise
   * its plain name.
   */
  private String getFontDisplayName(@Nonnull FontFamily fontFamily) {
    return fontFamily.hasLocalizedName() ? fontFamily.getLocalizedName() : fontFamily.getName();
  }

  private String pickDefaultFontName(@Nonnull List<LocalizedKey> fontChoices) {
    // The first key in display order that equals the plugin default or "Monospaced", ignoring
    // case, wins. Neither name takes priority, so whichever sorts first is chosen. If neither is
    // present, the smallest key in case-sensitive natural order is used; for example, "Arial"
    // comes before "arial". An empty list falls back to the plugin default.
    return fontChoices.stream()
                      .map(LocalizedKey::getKey)
                      .filter(fontName -> TextParserPlugin.FONT_NAME.getDefault().equalsIgnoreCase(fontName)
                              || "Monospaced".equalsIgnoreCase(fontName))
                      .findFirst()
                      .orElseGet(() -> fontChoices.stream()
                                                  .map(LocalizedKey::getKey)
                                                  .min(Comparator.naturalOrder())
                                                  .orElse(TextParserPlugin.FONT_NAME.getDefault()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(@Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                       @Nonnull ArrayList<ConfigConditionAction> validationActions,
                       @Nonnull ConfigStructureSettings settings) {
    // The validator appends its messages straight into the caller's validationMessages list.
    ConfigValidator validator = new ConfigValidator(validationMessages, settings);

    // A null category means the whole configuration is being validated, so these checks run then
    // as well as for this category.
    if (category == null || "categorie.txt".equals(category)) {
      // Page width and height must lie between 200 and 10000, margins between 0 and 50, font size
      // between 8 and 100, tab size between 1 and 10, and line distance between 0 and 100.
      validator.validateNumberRange(TextParserPlugin.PAGE_SIZE_WIDTH, 200L, 10000L);
      validator.validateNumberRange(TextParserPlugin.PAGE_SIZE_HEIGHT, 200L, 10000L);

      validator.validateNumberRange(TextParserPlugin.MARGIN_NORTH, 0L, 50L);
      validator.validateNumberRange(TextParserPlugin.MARGIN_EAST, 0L, 50L);
      validator.validateNumberRange(TextParserPlugin.MARGIN_SOUTH, 0L, 50L);
      validator.validateNumberRange(TextParserPlugin.MARGIN_WEST, 0L, 50L);

      validator.validateNumberRange(TextParserPlugin.FONT_SIZE, 8L, 100L);
      validator.validateNumberRange(TextParserPlugin.TAB_SIZE, 1L, 10L);
      validator.validateNumberRange(TextParserPlugin.LINE_DISTANCE, 0L, 100L);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfigStructure.SaveState save(String property, String value, @Nonnull ConfigStructureSettings settings) {
    // value must not be null, because isEmpty is called on it in every listed case. An empty
    // string is saved as null, and any other property key is handed to the superclass.
    switch (property) {
      case "page.size.width":
        settings.save(TextParserPlugin.PAGE_SIZE_WIDTH, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "page.size.height":
        settings.save(TextParserPlugin.PAGE_SIZE_HEIGHT, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "margin.north":
        settings.save(TextParserPlugin.MARGIN_NORTH, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "margin.east":
        settings.save(TextParserPlugin.MARGIN_EAST, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "margin.south":
        settings.save(TextParserPlugin.MARGIN_SOUTH, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "margin.west":
        settings.save(TextParserPlugin.MARGIN_WEST, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "font.size":
        settings.save(TextParserPlugin.FONT_SIZE, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      // The font name is stored as given without checking it against the installed fonts. A
      // missing font is only replaced in the select list that createFontNameProperty builds.
      case "font.name":
        settings.save(TextParserPlugin.FONT_NAME, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "tab.size":
        settings.save(TextParserPlugin.TAB_SIZE, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      case "line.distance":
        settings.save(TextParserPlugin.LINE_DISTANCE, value.isEmpty() ? null : value);
        return ConfigStructure.SaveState.SAVE;
      default:
        return super.save(property, value, settings);
    }
  }

}
