/*
 * Builds the server-side model behind the PDF Compare settings sidebar and writes sidebar edits
 * back into profiles. A profile is found by a stored profile ID first, then through the profile
 * kept with a comparison, and openProfileEditor pairs it with the save action that fits where it
 * came from. buildProfileUi lays out the built-in groups, lets every ProfileUIBuilderExtension add
 * its controls, then rebuilds the OCR group from what the extensions added and drops empty groups.
 * updateProfileValue and computeRecommendations rebuild the same controls to translate between
 * sidebar keys and PDFCProperty values.
 */
package com.inet.pdfc.webgui.server.profile;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.ui.UISectionProperty;
import com.inet.lib.ui.UISliderProperty;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSelectBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcSliderBuilder;
import com.inet.pdfc.plugin.interfaces.ui.UIPdfcSelectProperty;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonError;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared server-side model and policy logic for the PDF Compare settings sidebar.
 */
public final class ProfileSidebarUi {

  /**
   * Resolves the profile to show, so the result is never null. A stored profile for a non-blank
   * profile ID wins, then the profile saved with the comparison, and otherwise a fresh
   * DefaultProfile. A profile ID that finds nothing falls through to the comparison lookup rather
   * than failing. No access check is made on this path.
   */
  @Nonnull
  public static IProfile loadProfile(String profileID, String comparisonID) throws IOException {
    // loadPersistence returns null for a null or blank ID, which is what lets the comparison
    // branch run.
    ProfilePersistence profilePersistence = loadPersistence(profileID);
    if (profilePersistence != null) {
      return profilePersistence.getProfile();
    }
    if (comparisonID != null && !comparisonID.isBlank()) {
      PersistenceFactory persistenceFactory = PluginManager.getSingleInstance(PersistenceFactory.class);
      ComparePersistence comparisonPersistence = persistenceFactory.getPersistence(GUID.valueOf(comparisonID));
      if (comparisonPersistence != null) {
        // A comparison without its own profile also ends in the default profile below.
        DefaultProfile profile = comparisonPersistence.getProfile();
        if (profile != null) {
          return profile;
        }
      }
    }
    return new DefaultProfile();
  }

  /**
   * Tells whether the current user has a profile to see for these IDs. A stored profile decides
   * through canView. Without one, the mere existence of the comparison counts, even if it holds no
   * profile, since loadProfile then falls back to a default. With neither ID usable the answer is
   * false.
   */
  public static boolean hasProfile(String profileID, String comparisonID) throws IOException {
    ProfilePersistence profilePersistence = loadPersistence(profileID);
    if (profilePersistence != null) {
      return canView(profilePersistence);
    }
    if (comparisonID != null && !comparisonID.isBlank()) {
      PersistenceFactory persistenceFactory = PluginManager.getSingleInstance(PersistenceFactory.class);
      return persistenceFactory.getPersistence(GUID.valueOf(comparisonID)) != null;
    }
    return false;
  }

  /**
   * Opens a profile for editing and returns it with the save action matching its source. The
   * caller changes the object from getProfile() and then calls save(); nothing is persisted before
   * that. An inaccessible profile ID, an unknown comparison, or two blank IDs all end in a
   * ComparisonException.
   */
  @Nonnull
  public static ProfileEditor openProfileEditor(String profileID, String comparisonID) throws IOException {
    // Resolved once, so the access check and the later save use the same account.
    GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
    if (profileID != null && !profileID.isBlank()) {
      ProfilePersistenceManager profileManager = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
      ProfilePersistence persistence = profileManager.getProfile(currentUser, GUID.valueOf(profileID));
      // canAccess is also false for a missing profile, so an unknown profile ID is reported as an
      // access error, not as not found.
      if (!canAccess(persistence, currentUser)) {
        throw new ComparisonException(ComparisonError.profileAccess);
      }
      // DEFAULT-scope profiles are edited through a copy. The stored profile stays unchanged until
      // save passes the copy to update, which may refuse it for this user.
      if (persistence.getScope() == ProfilePersistence.SCOPE.DEFAULT) {
        DefaultProfile profile = new DefaultProfile(persistence.getProfile());
        return new ProfileEditor(profile, () -> {
          if (!profileManager.update(persistence.getGUID(), profile, currentUser)) {
            throw new ComparisonException(ComparisonError.profileAccess);
          }
        });
      }
      // For other scopes the persisted profile object itself is edited and the whole persistence
      // is saved. A false result from save becomes an access error.
      return new ProfileEditor(persistence.getProfile(), () -> {
        if (!profileManager.save(persistence, currentUser)) {
          throw new ComparisonException(ComparisonError.profileAccess);
        }
      });
    }
    if (comparisonID != null && !comparisonID.isBlank()) {
      PersistenceFactory persistenceFactory = PluginManager.getSingleInstance(PersistenceFactory.class);
      ComparePersistence comparison = persistenceFactory.getPersistence(GUID.valueOf(comparisonID));
      if (comparison == null) {
        throw new ComparisonException(ComparisonError.comparisonIDnotFound);
      }
      // A comparison without a profile gets a new DefaultProfile, which becomes its profile only
      // when save runs.
      DefaultProfile profile = comparison.getProfile();
      if (profile == null) {
        profile = new DefaultProfile();
      }
      // The lambda needs an effectively final variable, and profile may have been reassigned
      // above.
      DefaultProfile finalProfile = profile;
      return new ProfileEditor(profile, () -> comparison.setProfile(finalProfile));
    }
    // Reached only when both IDs are null or blank.
    throw new ComparisonException(ComparisonError.profileAccess);
  }

  /**
   * Builds the complete sidebar UI for a profile, and the order matters. Extensions must have
   * filled the groups before addOcrModeControls can look in the OCR group for the properties they
   * added. Empty groups can only be judged after both have run.
   */
  @Nonnull
  public static UIBuilder buildProfileUi(@Nonnull IProfile profile) {
    UIBuilder uiBuilder = new UIBuilder();
    // The OCR group is returned so that the OCR controls can be added to it after the extensions
    // ran.
    UIGroup ocrGroup = addComparisonGroups(uiBuilder, profile);
    fillExtensionUi(uiBuilder, profile);
    addOcrModeControls(uiBuilder, ocrGroup, profile);
    // The enhancement group gets nothing from the built-in code, and the OCR group may end up
    // empty. Both survive only if extensions or OCR controls gave them content.
    removeEmptyGroups(uiBuilder);
    return uiBuilder;
  }

  /**
   * Writes one sidebar value into the profile. The UI is rebuilt without the OCR mode controls,
   * only to learn whether key belongs to it; an unknown key is stored directly as text under that
   * key. A known key goes through the UI's conversion to the server model and validation. Then
   * every extension validates and afterwards applies the values, and all validation calls happen
   * before any apply call.
   */
  public static void updateProfileValue(@Nonnull DefaultProfile profile, @Nonnull String key, Object value) {
    UIBuilder uiBuilder = new UIBuilder();
    addComparisonGroups(uiBuilder, profile);
    fillExtensionUi(uiBuilder, profile);
    if (!hasPropertyKey(uiBuilder, key)) {
      // ProfileSettingsMapper.toText turns the raw value into the profile's string form.
      profile.putValue(key, ProfileSettingsMapper.toText(value));
      return;
    }

    // A one-entry map, e.g. {"pdfc.group.line.size" -> 5}. The same map passes through conversion
    // and validation and is then handed to the extensions, so they see the converted value.
    Map<String, Object> values = new HashMap<>();
    values.put(key, value);
    uiBuilder.convertUiModelToServerModel(values, uiBuilder.getDefaultValues());
    uiBuilder.validate(values);
    for (ProfileUIBuilderExtension handler : PluginManager.get(ProfileUIBuilderExtension.class)) {
      handler.validateProfileUI(profile, values);
    }
    for (ProfileUIBuilderExtension handler : PluginManager.get(ProfileUIBuilderExtension.class)) {
      handler.applyProfileUI(profile, values);
    }
  }

  /**
   * Works out which sidebar controls would change if the given property values were applied to
   * baseProfile, keyed by sidebar key. An unchanged copy and a changed copy are both rendered to
   * UI models and compared key by key. Example: {TOLERANCE_LINE_SIZE -> "5"} marks only
   * "pdfc.group.line.size". If its UI value differs between the two models, the result holds that
   * key with the new value and source "TOLERANCE_LINE_SIZE". Null properties or values are
   * skipped.
   */
  @Nonnull
  public static Map<String, ProfileSidebarRecommendation> computeRecommendations(
      @Nonnull IProfile baseProfile,
      @Nonnull Map<PDFCProperty<?>, String> changedProperties) {
    Map<String, ProfileSidebarRecommendation> recommendations = new HashMap<>();
    if (changedProperties.isEmpty()) {
      return recommendations;
    }

    // Two copies, so baseProfile is never modified and both models start from equal profiles.
    DefaultProfile previousProfile = new DefaultProfile(baseProfile);
    DefaultProfile changedProfile = new DefaultProfile(baseProfile);
    Set<String> changedKeys = new HashSet<>();
    Map<String, String> changedProperty = new HashMap<>();
    // A one-element array, because the lambda below cannot assign a local variable. It holds the
    // name of the first property that maps to no sidebar key.
    String[] legacyProperty = new String[1];
    changedProperties.forEach((property, value) -> {
      if (property == null || value == null) {
        return;
      }
      changedProfile.putValue(property, value);
      // The size check detects whether collectDependentKeys added any new key for this property.
      int sizeBefore = changedKeys.size();
      collectDependentKeys(property, changedKeys, changedProperty);
      // Only the first such property is remembered, in the iteration order of changedProperties.
      // It becomes the source of every key that no mapped property claimed.
      if (sizeBefore == changedKeys.size() && legacyProperty[0] == null) {
        // Property without a known sidebar key; all keys of the UI model are compared then.
        legacyProperty[0] = property.name();
      }
    });

    // toUiModel builds the whole sidebar for each copy. This costly step is never reached when
    // changedProperties is empty.
    Map<String, Object> previousModel = toUiModel(previousProfile);
    Map<String, Object> changedModel = toUiModel(changedProfile);
    if (legacyProperty[0] != null) {
      // An unmapped property may affect any control, so every key of the changed model is checked.
      changedKeys.addAll(changedModel.keySet());
    }

    if (changedKeys.isEmpty()) {
      return recommendations;
    }

    for (String key : changedKeys) {
      // Mapped keys whose control is absent are ignored, e.g. the language select when only one
      // language exists.
      if (!changedModel.containsKey(key)) {
        continue;
      }
      Object before = previousModel.get(key);
      Object after = changedModel.get(key);
      if (!Objects.equals(before, after)) {
        // Every key came either from the mapping or from the all-keys case, so the fallback source
        // is used only after an unmapped property was seen.
        recommendations.put(key,
                            new ProfileSidebarRecommendation(key, after, changedProperty.getOrDefault(key, legacyProperty[0])));
      }
    }
    return recommendations;
  }

  /**
   * Adds the built-in paging, text, line, image and annotation groups with their controls and
   * seeds their values from the profile. It then adds the enhancement and OCR groups for
   * extensions to fill and returns the OCR group. Each group's enablement follows its header
   * checkbox, and the position controls also depend on strict paging mode.
   */
  @Nonnull
  private static UIGroup addComparisonGroups(@Nonnull UIBuilder uiBuilder, @Nonnull IProfile profile) {
    UIGroup pagingGroup = addGroup(uiBuilder, "paging");
    addSelect(pagingGroup, "pdfc.group.paging.mode", List.of(
        new SelectOption("continuous", getMessage("pdfc.group.paging.mode.continuous")),
        new SelectOption("strict", getMessage("pdfc.group.paging.mode.strict"))));
    addCheckbox(pagingGroup, "pdfc.group.paging.mergeDiffs");

    UIGroup textGroup = addGroup(uiBuilder, "text");
    textGroup.header(PdfcCheckboxBuilder.create(textGroup, "pdfc.group.text.enabled",
                                                getMessage("pdfc.group.text.enabled"),
                                                getMessage("pdfc.group.text.enabled.tooltip"),
                                                getHelpContent("pdfc.group.text.enabled")));
    // The whole group is disabled while its header checkbox is false; the child controls repeat
    // the same condition.
    textGroup.enabledWhen("pdfc.group.text.enabled", UIConditionOperator.EQ, Boolean.TRUE);
    // Slider from 0 to 30 in steps of 0.5, shown as a percentage.
    UIProperty textTolerance = addSlider(textGroup, "pdfc.group.text.tolerance", 0, 30, 0.5,
                                         UISliderProperty.Format.PERCENT, null);
    enableWhenTrue(textTolerance, "pdfc.group.text.enabled");
    UIProperty locationEnabled = addCheckbox(textGroup, "pdfc.group.text.locationEnabled");
    enableWhenTrue(locationEnabled, "pdfc.group.text.enabled");
    // The location checkbox is shown only when "pdfc.group.paging.mode" is "strict".
    locationEnabled.setVisibleWhen(new UICondition(UIConditionOperator.EQ, "pdfc.group.paging.mode", "strict"));
    UISectionProperty textLocationIndent = textGroup.indentSection("pdfc.group.text.location.indent", null);
    // The indented location slider shows only when paging is strict and the location checkbox is
    // on.
    textLocationIndent.visibleWhen("pdfc.group.paging.mode", UIConditionOperator.EQ, "strict")
        .and("pdfc.group.text.locationEnabled", UIConditionOperator.EQ, Boolean.TRUE);
    // The upper bound comes from the property's limits, while the lower bound is fixed at 0.
    UIProperty textLocation = addSlider(textLocationIndent, "pdfc.group.text.location", 0,
                                        PDFCProperty.TOLERANCE_TEXT_LOCATION.getLimits().get(false).doubleValue(),
                                        0.01, UISliderProperty.Format.DECIMAL, "px");
    enableWhenTrue(textLocation, "pdfc.group.text.enabled");
    // Not collapsible, so the advanced text options always stay open.
    UISectionProperty textAdvanced = textGroup.advancedSection("pdfc.group.text.advanced",
                                                               getMessage("pdfc.group.text.advanced"))
        .collapsible(false);
    enableWhenTrue(textAdvanced, "pdfc.group.text.enabled");
    enableWhenTrue(addCheckbox(textAdvanced, "pdfc.group.text.caseSensitive"), "pdfc.group.text.enabled");
    enableWhenTrue(addCheckbox(textAdvanced, "pdfc.group.text.fontSize"), "pdfc.group.text.enabled");
    enableWhenTrue(addCheckbox(textAdvanced, "pdfc.group.text.color"), "pdfc.group.text.enabled");
    enableWhenTrue(addCheckbox(textAdvanced, "pdfc.group.text.fontFamily"), "pdfc.group.text.enabled");
    enableWhenTrue(addCheckbox(textAdvanced, "pdfc.group.text.style"), "pdfc.group.text.enabled");
    enableWhenTrue(addSelect(textAdvanced, "pdfc.group.text.spacingMode", List.of(
        new SelectOption("none", getMessage("pdfc.group.text.spacingMode.none")),
        new SelectOption("layout", getMessage("pdfc.group.text.spacingMode.layout")),
        new SelectOption("all", getMessage("pdfc.group.text.spacingMode.all")))), "pdfc.group.text.enabled");

    UIGroup lineGroup = addGroup(uiBuilder, "line");
    lineGroup.header(PdfcCheckboxBuilder.create(lineGroup, "pdfc.group.line.enabled",
                                                getMessage("pdfc.group.line.enabled"),
                                                getMessage("pdfc.group.line.enabled.tooltip"),
                                                getHelpContent("pdfc.group.line.enabled")));
    lineGroup.enabledWhen("pdfc.group.line.enabled", UIConditionOperator.EQ, Boolean.TRUE);
    // Line and image positions use enableWhenTrueAndStrict: they are visible only in strict
    // paging, and enabled only when the group's checkbox is on as well.
    enableWhenTrueAndStrict(addSliderWithLimits(lineGroup, "pdfc.group.line.position", PDFCProperty.TOLERANCE_LINE_POSITION,
                                                0.5, UISliderProperty.Format.DECIMAL, "px"),
                            "pdfc.group.line.enabled");
    enableWhenTrue(addSliderWithLimits(lineGroup, "pdfc.group.line.size", PDFCProperty.TOLERANCE_LINE_SIZE,
                                       0.5, UISliderProperty.Format.DECIMAL, "px"),
                   "pdfc.group.line.enabled");
    enableWhenTrue(addSliderWithLimits(lineGroup, "pdfc.group.line.thickness", PDFCProperty.TOLERANCE_LINE_THICKNESS,
                                       0.2, UISliderProperty.Format.DECIMAL, "px"),
                   "pdfc.group.line.enabled");

    UIGroup imageGroup = addGroup(uiBuilder, "image");
    imageGroup.header(PdfcCheckboxBuilder.create(imageGroup, "pdfc.group.image.enabled",
                                                 getMessage("pdfc.group.image.enabled"),
                                                 getMessage("pdfc.group.image.enabled.tooltip"),
                                                 getHelpContent("pdfc.group.image.enabled")));
    imageGroup.enabledWhen("pdfc.group.image.enabled", UIConditionOperator.EQ, Boolean.TRUE);
    enableWhenTrueAndStrict(addSliderWithLimits(imageGroup, "pdfc.group.image.position", PDFCProperty.TOLERANCE_IMAGE_DISTANCE,
                                                0.5, UISliderProperty.Format.DECIMAL, "px"),
                            "pdfc.group.image.enabled");
    // The size and color sliders run from 0 to 100 percent in steps of 1.
    enableWhenTrue(addSlider(imageGroup, "pdfc.group.image.size", 0, 100, 1,
                             UISliderProperty.Format.PERCENT, null),
                   "pdfc.group.image.enabled");
    enableWhenTrue(addSlider(imageGroup, "pdfc.group.image.color", 0, 100, 1,
                             UISliderProperty.Format.PERCENT, null),
                   "pdfc.group.image.enabled");
    enableWhenTrue(addCheckbox(imageGroup, "pdfc.group.image.meta"), "pdfc.group.image.enabled");
    enableWhenTrue(addCheckbox(imageGroup, "pdfc.group.image.detailed"), "pdfc.group.image.enabled");

    UIGroup annotationGroup = addGroup(uiBuilder, "annotation");
    annotationGroup.header(PdfcCheckboxBuilder.create(annotationGroup, "pdfc.group.annotation.enabled",
                                                      getMessage("pdfc.group.annotation.enabled"),
                                                      getMessage("pdfc.group.annotation.enabled.tooltip"),
                                                      getHelpContent("pdfc.group.annotation.enabled")));
    annotationGroup.enabledWhen("pdfc.group.annotation.enabled", UIConditionOperator.EQ, Boolean.TRUE);
    enableWhenTrue(addCheckbox(annotationGroup, "pdfc.group.annotation.detailed"), "pdfc.group.annotation.enabled");
    enableWhenTrue(addCheckbox(annotationGroup, "pdfc.group.annotation.tags"), "pdfc.group.annotation.enabled");
    // Populates the UI defaults from a DefaultProfile copy of the profile, so the given IProfile
    // is not touched. It runs after all built-in controls exist and before the enhancement and OCR
    // groups are created.
    ProfileSettingsMapper.populateUiDefaults(uiBuilder, new DefaultProfile(profile));

    // Left empty here; the group stays only if an extension adds to it.
    addGroup(uiBuilder, "enhancement");
    UIGroup ocrGroup = addGroup(uiBuilder, "ocr");
    List<SelectOption> languageOptions = getLanguageOptions();
    // A single language leaves nothing to choose, so the select is omitted.
    if (languageOptions.size() > 1) {
      addSelect(ocrGroup, "pdfc.group.text.language", languageOptions);
    }
    return ocrGroup;
  }

  /**
   * Lets every registered ProfileUIBuilderExtension add to the builder for this profile, in the
   * order PluginManager returns them.
   */
  private static void fillExtensionUi(@Nonnull UIBuilder uiBuilder, @Nonnull IProfile profile) {
    for (ProfileUIBuilderExtension handler : PluginManager.get(ProfileUIBuilderExtension.class)) {
      handler.fillProfileUI(uiBuilder, profile);
    }
  }

  /**
   * Replaces the extension-provided normalization and CMAPPATCH controls in the OCR group with one
   * mode select. With both present the options are off, text, font and both; with only one, off
   * plus that one. With neither, the group keeps at most the language select, and not even that
   * when it is alone. The mode default comes from ocrMode. The normalization select is re-added
   * without its "-1" option and is enabled only in text or both mode.
   */
  private static void addOcrModeControls(@Nonnull UIBuilder uiBuilder, @Nonnull UIGroup ocrGroup, @Nonnull IProfile profile) {
    // Both properties are taken out of the group. The normalization one is kept so it can be
    // rebuilt; the CMAPPATCH one only signals that font mode is available.
    UIProperty normalizationProperty = removeProperty(ocrGroup, "pdfc.filter.NORMALIZATION_LEVEL.WEBGUI");
    // instanceof is also false for null, so a missing property or one of another type rules out
    // text mode.
    boolean hasNormalization = normalizationProperty instanceof UIPdfcSelectProperty;
    boolean hasCmapPatch = removeProperty(ocrGroup, "pdfc.filter.CMAPPATCH") != null;
    if (!hasNormalization && !hasCmapPatch) {
      // With no OCR features the language select alone has nothing to act on, so it is removed
      // when it is the only property.
      removeLanguageIfOnly(ocrGroup);
      return;
    }

    List<SelectOption> modeOptions = new ArrayList<>();
    modeOptions.add(new SelectOption("off", getMessage("pdfc.group.ocr.mode.off")));
    if (hasNormalization) {
      modeOptions.add(new SelectOption("text", getMessage("pdfc.group.ocr.mode.text")));
    }
    if (hasCmapPatch) {
      modeOptions.add(new SelectOption("font", getMessage("pdfc.group.ocr.mode.font")));
    }
    if (hasNormalization && hasCmapPatch) {
      modeOptions.add(new SelectOption("both", getMessage("pdfc.group.ocr.mode.both")));
    }

    UIProperty modeProperty = addSelect(ocrGroup, "pdfc.group.ocr.mode", modeOptions);
    // The mode select becomes the group header, like the checkboxes of the other groups.
    ocrGroup.header(modeProperty);
    uiBuilder.defaultValue("pdfc.group.ocr.mode", ocrMode(profile, hasNormalization, hasCmapPatch));

    // hasOcr holds for every mode except "off".
    UICondition hasOcr = new UICondition(UIConditionOperator.NOT,
                                         new UICondition(UIConditionOperator.EQ, "pdfc.group.ocr.mode", "off"));
    ocrGroup.setEnabledWhen(hasOcr);
    // Language follows the OCR mode: it is hidden and disabled while the mode is off.
    UIProperty languageProperty = findProperty(ocrGroup, "pdfc.group.text.language");
    if (languageProperty != null) {
      languageProperty.setVisibleWhen(hasOcr);
      languageProperty.setEnabledWhen(hasOcr);
    }

    if (hasNormalization) {
      UIPdfcSelectProperty source = (UIPdfcSelectProperty) normalizationProperty;
      List<SelectOption> options = new ArrayList<>();
      for (SelectOption option : source.getOptions()) {
        // Every option except the one with value "-1" is kept, in its original order.
        if (!"-1".equals(option.getValue())) {
          options.add(option);
        }
      }
      // Rebuilt under the same key with the original display name, tooltip and help, so values
      // still map to the same setting.
      PdfcSelectBuilder.create(ocrGroup, "pdfc.filter.NORMALIZATION_LEVEL.WEBGUI",
                               source.getDisplayName(), source.getTooltip(), options, source.getHelp())
          .setEnabledWhen(new UICondition(UIConditionOperator.OR,
                                          new UICondition(UIConditionOperator.EQ, "pdfc.group.ocr.mode", "text"),
                                          new UICondition(UIConditionOperator.EQ, "pdfc.group.ocr.mode", "both")));

      // A blank stored level defaults to the first remaining option, and with no options the blank
      // value is kept. Example: options "1","2" and a stored "" give "1".
      String normalizationValue = profile.getString("NORMALIZATION_LEVEL");
      uiBuilder.defaultValue("pdfc.filter.NORMALIZATION_LEVEL.WEBGUI",
                             normalizationValue.isBlank() && !options.isEmpty() ? options.get(0).getValue()
                                                                                : normalizationValue);
    }
  }

  /**
   * Derives the initial mode from the FILTERS list, counting a filter only if its control exists.
   * Example: FILTERS holding OCR and CMAPPATCH, with only the normalization control present, gives
   * "text", not "both".
   */
  @Nonnull
  private static String ocrMode(@Nonnull IProfile profile, boolean hasNormalization, boolean hasCmapPatch) {
    boolean ocr = hasNormalization && profile.containsListValue(PDFCProperty.FILTERS, "OCR");
    boolean cmapPatch = hasCmapPatch && profile.containsListValue(PDFCProperty.FILTERS, "CMAPPATCH");
    if (ocr && cmapPatch) {
      return "both";
    }
    if (ocr) {
      return "text";
    }
    if (cmapPatch) {
      return "font";
    }
    return "off";
  }

  /**
   * Returns the first direct property of the group with this key, or null; properties inside
   * sections are not searched.
   */
  @Nullable
  private static UIProperty findProperty(@Nonnull UIGroup group, @Nonnull String key) {
    for (UIProperty property : group.getProperties()) {
      if (key.equals(property.getKey())) {
        return property;
      }
    }
    return null;
  }

  /**
   * Removes and returns the first direct property with this key, or null if there is none; nested
   * section properties are not searched.
   */
  @Nullable
  private static UIProperty removeProperty(@Nonnull UIGroup group, @Nonnull String key) {
    for (Iterator<UIProperty> iterator = group.getProperties().iterator(); iterator.hasNext(); ) {
      UIProperty property = iterator.next();
      if (key.equals(property.getKey())) {
        iterator.remove();
        return property;
      }
    }
    return null;
  }

  /**
   * Removes the language select only when it is the sole property. The loop looks at the first
   * element only, and the hasNext check makes sure no second one follows. An empty group is left
   * as it is.
   */
  private static void removeLanguageIfOnly(@Nonnull UIGroup ocrGroup) {
    for (Iterator<UIProperty> iterator = ocrGroup.getProperties().iterator(); iterator.hasNext(); ) {
      UIProperty property = iterator.next();
      if (!iterator.hasNext() && "pdfc.group.text.language".equals(property.getKey())) {
        iterator.remove();
      }
      return;
    }
  }

  /**
   * A group stays if it has a header or at least one property. This drops the enhancement group
   * when no extension filled it.
   */
  private static void removeEmptyGroups(@Nonnull UIBuilder uiBuilder) {
    for (Iterator<UIGroup> iterator = uiBuilder.getGroups().iterator(); iterator.hasNext(); ) {
      UIGroup group = iterator.next();
      if (group.getProperties().isEmpty() && group.getHeaderProperty() == null) {
        iterator.remove();
      }
    }
  }

  /**
   * Looks for key among group headers and, through hasPropertyKeyIn, among properties, including
   * those nested in sections.
   */
  private static boolean hasPropertyKey(@Nonnull UIBuilder uiBuilder, @Nonnull String key) {
    for (UIGroup group : uiBuilder.getGroups()) {
      UIProperty header = group.getHeaderProperty();
      if (header != null && key.equals(header.getKey())) {
        return true;
      }
      if (hasPropertyKeyIn(group.getProperties(), key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Section properties are only descended into; a section's own key never counts as a match.
   */
  private static boolean hasPropertyKeyIn(@Nonnull Iterable<UIProperty> properties, @Nonnull String key) {
    for (UIProperty property : properties) {
      if (property instanceof UISectionProperty) {
        if (hasPropertyKeyIn(((UISectionProperty) property).getProperties(), key)) {
          return true;
        }
      }
      else if (key.equals(property.getKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Renders the profile's settings as the sidebar sees them. The full UI is built and its default
   * values are copied and converted to the UI form, so two profiles can be compared per sidebar
   * key.
   */
  @Nonnull
  private static Map<String, Object> toUiModel(@Nonnull DefaultProfile profile) {
    UIBuilder uiBuilder = buildProfileUi(profile);
    Map<String, Object> values = new HashMap<>(uiBuilder.getDefaultValues());
    uiBuilder.convertServerModelToUiModel(values);
    return values;
  }

  /**
   * Maps a changed PDFCProperty to the sidebar keys whose values it drives and records the
   * property as the source of each key. COMPARE_TYPES and COMPARE_TEXT_STYLES each drive several
   * controls. A property not listed adds nothing, which computeRecommendations treats as possibly
   * affecting every key.
   */
  private static void collectDependentKeys(@Nonnull PDFCProperty<?> property,
                                           @Nonnull Set<String> keys,
                                           @Nonnull Map<String, String> sourceProperties) {
    if (property == PDFCProperty.CONTINUOUS_COMPARE) {
      addDependentKey("pdfc.group.paging.mode", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.DIFF_MERGE_FACTOR) {
      addDependentKey("pdfc.group.paging.mergeDiffs", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.COMPARE_TYPES) {
      addDependentKey("pdfc.group.text.enabled", property, keys, sourceProperties);
      addDependentKey("pdfc.group.line.enabled", property, keys, sourceProperties);
      addDependentKey("pdfc.group.image.enabled", property, keys, sourceProperties);
      addDependentKey("pdfc.group.annotation.enabled", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TEXT_ALIGN_RATIO) {
      addDependentKey("pdfc.group.text.tolerance", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_TEXT_LOCATION) {
      addDependentKey("pdfc.group.text.locationEnabled", property, keys, sourceProperties);
      addDependentKey("pdfc.group.text.location", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.DOCUMENT_LANGUAGE) {
      addDependentKey("pdfc.group.text.language", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.COMPARE_TEXT_CASE_SENSITIVE) {
      addDependentKey("pdfc.group.text.caseSensitive", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.COMPARE_TEXT_STYLES) {
      addDependentKey("pdfc.group.text.fontSize", property, keys, sourceProperties);
      addDependentKey("pdfc.group.text.color", property, keys, sourceProperties);
      addDependentKey("pdfc.group.text.fontFamily", property, keys, sourceProperties);
      addDependentKey("pdfc.group.text.style", property, keys, sourceProperties);
      addDependentKey("pdfc.group.text.spacingMode", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_LINE_POSITION) {
      addDependentKey("pdfc.group.line.position", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_LINE_SIZE) {
      addDependentKey("pdfc.group.line.size", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_LINE_THICKNESS) {
      addDependentKey("pdfc.group.line.thickness", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_IMAGE_DISTANCE) {
      addDependentKey("pdfc.group.image.position", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE) {
      addDependentKey("pdfc.group.image.color", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.TOLERANCE_IMAGE_SIZE) {
      addDependentKey("pdfc.group.image.size", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.IMAGE_META_COMPARISON) {
      addDependentKey("pdfc.group.image.meta", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.IMAGE_CHANGE_AREA) {
      addDependentKey("pdfc.group.image.detailed", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.COMPARE_ANNOTATIONS_DETAILED) {
      addDependentKey("pdfc.group.annotation.detailed", property, keys, sourceProperties);

    }
    else if (property == PDFCProperty.COMPARE_TAGS) {
      addDependentKey("pdfc.group.annotation.tags", property, keys, sourceProperties);
    }
  }

  /**
   * The key set ignores duplicates, and putIfAbsent keeps the first property that claimed a key as
   * its source.
   */
  private static void addDependentKey(@Nonnull String key,
                                      @Nonnull PDFCProperty<?> property,
                                      @Nonnull Set<String> keys,
                                      @Nonnull Map<String, String> sourceProperties) {
    keys.add(key);
    sourceProperties.putIfAbsent(key, property.name());
  }

  /**
   * Null for a null or blank ID. Otherwise the lookup runs for the current user, and its result
   * may also be null.
   */
  @Nullable
  private static ProfilePersistence loadPersistence(String profileID) throws IOException {
    if (profileID == null || profileID.isBlank()) {
      return null;
    }
    ProfilePersistenceManager profileManager = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
    return profileManager.getProfile(UserManager.getInstance().getCurrentUserAccountID(), GUID.valueOf(profileID));
  }

  /**
   * DEFAULT scope is open to every user with an account ID; other scopes need ownership or the
   * CONFIGURATION permission. Without a current user or a profile, access is refused.
   */
  private static boolean canAccess(@Nullable ProfilePersistence persistence, @Nullable GUID currentUser) {
    if (persistence == null || currentUser == null) {
      return false;
    }
    return persistence.getScope() == ProfilePersistence.SCOPE.DEFAULT
           || currentUser.equals(persistence.getOwnerID())
           || SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
  }

  /**
   * PUBLIC profiles are visible to their owner and to holders of the CONFIGURATION permission;
   * every other scope answers true.
   */
  private static boolean canView(@Nonnull ProfilePersistence persistence) {
    boolean owner = UserManager.getInstance().getCurrentUserAccountID().equals(persistence.getOwnerID());
    boolean allowShowToAll = SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    switch (persistence.getScope()) {
      case PUBLIC:
        return allowShowToAll || owner;
      case USER:
        return true;
      default:
        return true;
    }
  }

  private static void enableWhenTrue(@Nonnull UIProperty property, @Nonnull String key) {
    property.enabledWhen(key, UIConditionOperator.EQ, Boolean.TRUE);
  }

  /**
   * Enabled needs the group checkbox on and paging mode "strict". Visibility depends only on
   * strict mode, so in continuous mode the control is hidden rather than just disabled.
   */
  private static void enableWhenTrueAndStrict(@Nonnull UIProperty property, @Nonnull String key) {
    property.enabledWhen(key, UIConditionOperator.EQ, Boolean.TRUE)
        .and("pdfc.group.paging.mode", UIConditionOperator.EQ, "strict");
    property.visibleWhen("pdfc.group.paging.mode", UIConditionOperator.EQ, "strict");
  }

  /**
   * Label, tooltip and help are all looked up from the key: key, key + ".tooltip" and key +
   * ".help".
   */
  @Nonnull
  private static UIProperty addCheckbox(@Nonnull UIPropertyContainer group, @Nonnull String key) {
    return PdfcCheckboxBuilder.create(group, key, getMessage(key), getMessage(key + ".tooltip"), getHelpContent(key));
  }

  @Nonnull
  private static UIProperty addSelect(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                      @Nonnull List<SelectOption> options) {
    return PdfcSelectBuilder.create(group, key, getMessage(key), getMessage(key + ".tooltip"), options, getHelpContent(key));
  }

  @Nonnull
  private static UIProperty addSlider(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                      double min, double max, double step,
                                      @Nonnull UISliderProperty.Format format,
                                      @Nullable String suffix) {
    return PdfcSliderBuilder.create(group, key, getMessage(key), getMessage(key + ".tooltip"),
                                    min, max, step, format, suffix, getHelpContent(key));
  }

  /**
   * Takes the slider range from the property's limits, where get(true) gives the minimum and
   * get(false) the maximum.
   */
  @Nonnull
  private static UIProperty addSliderWithLimits(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                                @Nonnull PDFCProperty<?> property, double step,
                                                @Nonnull UISliderProperty.Format format,
                                                @Nullable String suffix) {
    return addSlider(group, key, property.getLimits().get(true).doubleValue(),
                     property.getLimits().get(false).doubleValue(), step, format, suffix);
  }

  /**
   * One option per available DOCUMENT_LANGUAGE value, using its profile value and display string.
   */
  @Nonnull
  private static List<SelectOption> getLanguageOptions() {
    List<SelectOption> options = new ArrayList<>();
    PDFCProperty.DOCUMENT_LANGUAGE.getAvailableValues()
        .forEach(entry -> options.add(new SelectOption(entry.getProfileValue(), entry.getDisplayString())));
    return options;
  }

  /**
   * Key and icon derive from the short name: "line" gives group "pdfc.group.line" with icon
   * "pdfc-profile-icon-line". Every group is collapsible.
   */
  @Nonnull
  private static UIGroup addGroup(@Nonnull UIBuilder uiBuilder, @Nonnull String key) {
    UIGroup group = uiBuilder.group("pdfc.group." + key,
                                    PDFCWebGuiServerPlugin.MSG_SERVER.getMsg("pdfc.group." + key))
        .icon("pdfc-profile-icon-" + key);
    group.collapsible(true);
    return group;
  }

  private static String getMessage(@Nonnull String key) {
    return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg(key);
  }

  @Nullable
  private static PdfcHelpContent getHelpContent(@Nonnull String key) {
    return PdfcHelpContent.fromMessages(PDFCWebGuiServerPlugin.MSG_SERVER, key + ".help");
  }

  /**
   * Deferred persistence action held by a ProfileEditor; it runs only when ProfileEditor.save is
   * called.
   */
  private interface SaveCallback {
    void save() throws IOException;
  }

  /**
   * Couples a profile with the action that persists it; instances come only from
   * openProfileEditor.
   */
  public static class ProfileEditor {

    /**
     * For DEFAULT-scope profiles this is a copy; otherwise it is the object held by the profile
     * persistence or the comparison.
     */
    private final DefaultProfile profile;

    private final SaveCallback saveCallback;

    private ProfileEditor(@Nonnull DefaultProfile profile, @Nonnull SaveCallback saveCallback) {
      this.profile = profile;
      this.saveCallback = saveCallback;
    }

    /**
     * Returns the live object whose state save() writes, so edits must be made on it and not on a
     * copy.
     */
    @Nonnull
    public DefaultProfile getProfile() {
      return profile;
    }

    /**
     * Each call runs the persistence action again, so saving twice writes twice.
     */
    public void save() throws IOException {
      saveCallback.save();
    }
  }

  /**
   * Serialized result of computeRecommendations: the sidebar key, its value in the changed UI
   * model, and the name of the PDFCProperty that caused the change.
   */
  @JsonData
  public static class ProfileSidebarRecommendation {

    private String key;

    private Object value;

    /**
     * Name of the mapped PDFCProperty, or of the first unmapped property when the key came from
     * the all-keys comparison.
     */
    private String sourceProperty;

    public ProfileSidebarRecommendation(@Nonnull String key, Object value, String sourceProperty) {
      this.key = key;
      this.value = value;
      this.sourceProperty = sourceProperty;
    }
  }
}
