/*
 * Builds the display toggles the WebGUI offers for a comparison and profile. Current values come
 * from the comparison's settings: the result's settings if present, otherwise a copy of the
 * owner's user settings, otherwise fresh defaults. Each toggle pairs these values with those of an
 * untouched DefaultSetting. A fixed list holds one entry per visible diff group type, then the
 * outline marker and the only-pages-with-diffs option. A filter list, sorted by display name,
 * merges two sources deduplicated by extension name. One source is filter factories named in the
 * profile's FILTERS property; the other is visualizations visible for the profile.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.webgui.server.model.LoadVisibilitySettingsRequest;
import com.inet.pdfc.webgui.server.model.LoadVisibilitySettingsResponse;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handler for loadvisibilitysettings. Gives all settings that should be visible in the WebGUI
 * corresponding to the profile with key profileId.
 *
 */
public class VisibilitySettingsMethod extends ServiceMethod<LoadVisibilitySettingsRequest, LoadVisibilitySettingsResponse> {

  @Override
  public String getMethodName() {
    return "loadvisibilitysettings";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public LoadVisibilitySettingsResponse invoke(HttpServletRequest req, HttpServletResponse resp, Object input)
          throws IOException {
    LoadVisibilitySettingsRequest data = (LoadVisibilitySettingsRequest) input;
    ArrayList<VisibilitySetting> list = new ArrayList<>();
    ArrayList<VisibilitySetting> filterList = new ArrayList<>();
    {
      DefaultSetting setting = new DefaultSetting();
      // defaultSetting is never changed, so it serves as the reference for every "default" color
      // and visibility field.
      DefaultSetting defaultSetting = new DefaultSetting();
      GUID guid = data.getGuid();
      // Without a comparison GUID, or when no persistence is found, fresh defaults are used as the
      // current values.
      if (guid != null) {
        PersistenceFactory persistenceFactory = PluginManager.getSingleInstance(PersistenceFactory.class);
        ComparePersistence persistence = persistenceFactory.getPersistence(guid);
        if (persistence != null) {
          UserSettingsImpl userSetting = new UserSettingsImpl(persistence.getOwnerID());
          // The owner's user settings are copied; the cast requires copy() to return a
          // DefaultSetting.
          setting = (DefaultSetting)userSetting.copy();
          final ResultModel result = persistence.getResult();
          if (result != null) {
            // A comparison that already has a result uses the settings stored with that result
            // instead of the owner's current ones.
            setting = (DefaultSetting)result.getSettings();
          }
        }
      }
      GUID profileId = data.getProfileId();
      // Without a profile id, both lists are empty and only the annotation highlight flag is
      // reported.
      if (profileId == null) {
        boolean annotationColor = setting.isEnabled(new Painter.HighlightColorSetting("ANNOTATION"));
        return new LoadVisibilitySettingsResponse(list, filterList, annotationColor);
      }
      ProfilePersistenceManager profilePersistenceManager = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
      var accountId = UserManager.getInstance().getCurrentUserAccountID();
      // Looked up for the current account; a null result means no filter factory qualifies below,
      // and the second filter source is skipped.
      ProfilePersistence profilePersistence = profilePersistenceManager.getUserProfile(accountId, profileId.toString());

      for (DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible()) {
        String toolTip = Msg.getMsg("Settings." + type.getTranslationKey() + ".tooltip");
        Color color = setting.getColor(type);
        Color defaultColor = defaultSetting.getColor(type);
        // Each channel becomes two lowercase hex digits, e.g. Color(255, 128, 0) gives "#ff8000".
        // A null color stays null.
        String colorStr = color == null ? null : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        String defaultColorStr = defaultColor == null
                                                       ? null
                                                       : String.format("#%02x%02x%02x", defaultColor.getRed(), defaultColor.getGreen(),
                                                                       defaultColor.getBlue());
        boolean isVisible = setting.isEnabled(type);
        boolean isDefaultVisible = defaultSetting.isEnabled(type);
        VisibilitySetting visibilitySetting =
                                            new VisibilitySetting(type.name(), type.getTyp(), type.getLocalizedName(), toolTip, colorStr,
                                                                  defaultColorStr, isVisible, isDefaultVisible);
        list.add(visibilitySetting);
      }

      // The outline marker entry takes its colors from the AddedOrRemoved group's marker color.
      // These colors are formatted without a null check, so both settings must return a color.
      Color lineColor = setting.getMarkerColor(DiffGroup.GroupType.AddedOrRemoved);
      Color defaultLineColor = defaultSetting.getMarkerColor(DiffGroup.GroupType.AddedOrRemoved);

      String lineColorStr = String.format("#%02x%02x%02x", lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue());
      String defaultLineColorStr = String.format("#%02x%02x%02x", defaultLineColor.getRed(), defaultLineColor.getGreen(),
                                                 defaultLineColor.getBlue());

      VisibilitySetting markerSetting =
                                      new VisibilitySetting(Settings.METAOPTION.ALLOUTLINEMARKER.name(),
                                                            Settings.METAOPTION.ALLOUTLINEMARKER.getTyp(),
                                                            Msg.getMsg("Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey()),
                                                            Msg.getMsg("Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey()
                                                                       + ".tooltip"),
                                                            lineColorStr, defaultLineColorStr,
                                                            setting.isEnabled(Settings.METAOPTION.ALLOUTLINEMARKER),
                                                            defaultSetting.isEnabled(Settings.METAOPTION.ALLOUTLINEMARKER));
      list.add(markerSetting);
      // This option has no color, so both color fields are null.
      VisibilitySetting onlyDiffsSetting =
                                         new VisibilitySetting(Settings.OPTION.ONLYPAGESWITHDIFFS.name(),
                                                               Settings.OPTION.ONLYPAGESWITHDIFFS.getTyp(),
                                                               Msg.getMsg("Settings." + Settings.OPTION.ONLYPAGESWITHDIFFS.getTranslationKey()),
                                                               Msg.getMsg("Settings." + Settings.OPTION.ONLYPAGESWITHDIFFS.getTranslationKey()
                                                                          + ".tooltip"),
                                                               null, null, setting.isEnabled(Settings.OPTION.ONLYPAGESWITHDIFFS),
                                                               defaultSetting.isEnabled(Settings.OPTION.ONLYPAGESWITHDIFFS));
      list.add(onlyDiffsSetting);

      // It stays null when there is no profile, which makes the factory loop below skip every
      // factory.
      Set<String> highlightActiveFilterKeys = null;
      if (profilePersistence != null) {
        String filterKeys = profilePersistence.getProfile().getString(PDFCProperty.FILTERS);
        highlightActiveFilterKeys = new HashSet<>();
        // Splits on commas or semicolons with surrounding whitespace, e.g. "A, B;;C" gives "A",
        // "B", "" and "C"; the empty key is dropped below.
        String[] keys = filterKeys.split("\\s*[,;]\\s*");
        for (String key : keys) {
          if (key.length() != 0) {
            highlightActiveFilterKeys.add(key);
          }
        }
      }

      Set<String> filters = new HashSet<>();
      List<ISortFilterFactory> filterFactories = ServerPluginManager.getInstance().get(ISortFilterFactory.class);
      for (ISortFilterFactory filterFactory : filterFactories) {
        final String extensionName = filterFactory.getExtensionName();
        if (highlightActiveFilterKeys == null || !highlightActiveFilterKeys.contains(extensionName)) {
          continue;
        }
        try {
          // The probe instance uses a fresh DefaultProfile. A factory whose instance has no
          // highlight provider is skipped, but a factory that fails to create an instance is still
          // considered.
          ISortFilter instance = filterFactory.createInstance(new DefaultProfile());
          if (instance.getHighlightProvider() == null) {
            continue;
          }
        } catch (Throwable t) {
          // ignore and add it
        }
        // These three extensions get no entry from this loop, though the visualization loop below
        // may still add them.
        switch (extensionName) {
          case "BIDI":
          case "HIDEROTATEDTEXT":
          case "TEXTTRANSFORM":
            break;
          default:
            // The factory needs a filter color setting of the same name with type "OPTION";
            // otherwise it gets no entry.
            final ColorSetting configSetting =
                                             SettingUtil.getFilterSettings().stream().filter(setting2 -> setting2.name().equals(extensionName))
                                                        .findFirst().orElse(null);
            if (configSetting == null || !"OPTION".equals(configSetting.getTyp())) {
              break;
            }
            String fname = filterFactory.getFilterName();
            String ftooltip = filterFactory.getFilterTooltip();
            String fcolor = null;
            String fdefaultColorStr = null;
            try {
              SortFilterVisualization sfv =
                                          ServerPluginManager.getInstance()
                                                             .getSingleInstanceByName(SortFilterVisualization.class, extensionName, false);
              // A visualization registered under the extension name supplies the name, tooltip and
              // colors.
              VisibilitySetting filterSetting = createVisibilitySetting(sfv, setting, defaultSetting);
              filterList.add(filterSetting);
              // Recorded so the visualization loop below does not add a second entry for this
              // extension.
              filters.add(extensionName);
            } catch (IllegalStateException e) {
              // When the visualization lookup throws IllegalStateException, the entry falls back
              // to the factory's name and tooltip, has no colors, and takes its visibility from
              // the config setting.
              boolean visible = setting.isEnabled(configSetting);
              boolean isDefaultVisible = defaultSetting.isEnabled(configSetting);
              filterList.add(new VisibilitySetting(extensionName, configSetting.getTyp(), fname, ftooltip, fcolor, fdefaultColorStr, visible,
                                                   isDefaultVisible));
              filters.add(extensionName);
            }
        }
      }

      if (profilePersistence != null) {
        DefaultProfile profile = profilePersistence.getProfile();
        ServerPluginManager instance = ServerPluginManager.getInstance();
        List<SortFilterVisualization> visualizations = instance.get(SortFilterVisualization.class);
        // The second source adds every visualization that reports itself visible for the profile
        // and was not already added by the factory loop.
        for (SortFilterVisualization sfv : visualizations) {
          final String extensionName = sfv.getExtensionName();
          if (filters.contains(extensionName)) {
            continue;
          }
          if (!sfv.isVisible(profile)) {
            continue;
          }

          VisibilitySetting filterSetting = createVisibilitySetting(sfv, setting, defaultSetting);
          filterList.add(filterSetting);
          filters.add(extensionName);
        }
      }
      Comparator<VisibilitySetting> comparator2 = (s1, s2) -> {
        return String.CASE_INSENSITIVE_ORDER.compare(s1.getDisplayName(), s2.getDisplayName());
      };
      // Case-insensitive by display name, e.g. "alpha" sorts before "Beta".
      filterList.sort(comparator2);
      // Read from the current settings, so it reflects the comparison's or owner's settings, not
      // the defaults.
      boolean annotationColor = setting.isEnabled(new Painter.HighlightColorSetting("ANNOTATION"));
      return new LoadVisibilitySettingsResponse(list, filterList, annotationColor);
    }
  }

  /**
   * The current color is read from the settings under the visualization's key and falls back to
   * the visualization's default highlight color. The default color always comes from the
   * visualization, not from defaultSetting. Both colors are formatted directly, so
   * getDefaultHighlightColor must not return null when the settings hold no color.
   */
  private static VisibilitySetting createVisibilitySetting(SortFilterVisualization sfv, final DefaultSetting setting, DefaultSetting defaultSetting) {
    final ColorSetting settingsKey = sfv.getSettingsKey();
    String fcolor = null;
    String fname = sfv.getVisualizationName();
    String ftooltip = sfv.getVisualizationDescription();
    Color colorSfv = setting.getColor(settingsKey);
    Color defaultColorSfv = sfv.getDefaultHighlightColor();
    if (colorSfv == null) {
      colorSfv = defaultColorSfv;
    }
    fcolor = String.format("#%02x%02x%02x", colorSfv.getRed(), colorSfv.getGreen(), colorSfv.getBlue());
    String fdefaultColorStr = String.format("#%02x%02x%02x", defaultColorSfv.getRed(), defaultColorSfv.getGreen(), defaultColorSfv.getBlue());
    // Visibility, unlike the default color, is compared against defaultSetting under the same key.
    boolean isVisibleSfv = setting.isEnabled(settingsKey);
    boolean isDefaultVisibleSfv = defaultSetting.isEnabled(settingsKey);
    VisibilitySetting filterSetting =
                                    new VisibilitySetting(sfv.getExtensionName(), settingsKey.getTyp(), fname, ftooltip, fcolor, fdefaultColorStr,
                                                          isVisibleSfv, isDefaultVisibleSfv);
    return filterSetting;
  }

}
