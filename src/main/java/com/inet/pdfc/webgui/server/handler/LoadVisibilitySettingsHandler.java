/*
 * Builds the visibility options the client shows for a comparison, each pairing a current value
 * with the built-in default. Current values come from the settings stored with the comparison
 * named by the request GUID, or from a fresh DefaultSetting when there is none, and defaults
 * always come from a second fresh DefaultSetting. The result holds two lists. One is fixed: every
 * visible difference group, the outline marker option and the only-pages-with-differences option.
 * The other lists filters named in the user's profile that pass several checks and is sorted by
 * display name. invoke casts the payload and delegates to loadVisibilitySettings.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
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
import com.inet.pdfc.webgui.server.model.LoadVisibilitySettingsRequest;
import com.inet.pdfc.webgui.server.model.LoadVisibilitySettingsResponse;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the setting for an profile.
 *
 */
public class LoadVisibilitySettingsHandler extends ServiceMethod<LoadVisibilitySettingsRequest, LoadVisibilitySettingsResponse> {

    /**
     * Entries built here use the "old" slot for the current value and the "new" slot for the
     * default value, both as colors and as enabled flags.
     */
    public LoadVisibilitySettingsResponse loadVisibilitySettings(HttpServletRequest request, HttpServletResponse response, LoadVisibilitySettingsRequest data) throws IOException {
        ArrayList<VisibilitySetting> settings = new ArrayList<>();
        ArrayList<VisibilitySetting> settingsFilters = new ArrayList<>();
        // Holds the current values; it stays a plain DefaultSetting when no GUID is given or no
        // comparison is found for it.
        DefaultSetting defaultSetting = new DefaultSetting();
        // Never reassigned, so every "new" value below is the built-in default.
        DefaultSetting fallbackSetting = new DefaultSetting();
        final UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();

        GUID guid = data.getGuid();

        if (guid != null) {
            PersistenceFactory persistenceFactory = PluginManager.getSingleInstance(PersistenceFactory.class);
            ComparePersistence persistence = persistenceFactory.getPersistence(guid);
            if (persistence != null) {
                // Starts from a copy of the comparison owner's user settings, so a stored
                // comparison without a result still shows that owner's choices.
                defaultSetting = (DefaultSetting)new UserSettingsImpl(persistence.getOwnerID()).copy();
                ResultModel resultModel = persistence.getResult();
                if(resultModel != null) {
                    // When the comparison has a result, the settings it was produced with replace
                    // the owner's settings.
                    defaultSetting = (DefaultSetting)resultModel.getSettings();
                }


            }
        }

        ProfilePersistenceManager pMgr = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
        // A null profile leaves filterNames null further down, which drops every filter entry.
        ProfilePersistence p = pMgr.getUserProfile(userAccount, data.getProfileId().toString());

        for (DiffGroup.GroupType groupType : DiffGroup.GroupType.valuesVisible()) {
            String key = "Settings." + groupType.getTranslationKey() + ".tooltip";
            String tooltip = Msg.getMsg(key);
            Color oldColor = defaultSetting.getColor(groupType);
            Color newColor = fallbackSetting.getColor(groupType);
            // Drops alpha and writes lowercase hex, e.g. Color(255, 0, 128) becomes "#ff0080"; a
            // missing color stays null.
            String oldColor3 = oldColor == null ? null : String.format("#%02x%02x%02x", oldColor.getRed(), oldColor.getGreen(), oldColor.getBlue());
            String newColor3 = newColor == null ? null : String.format("#%02x%02x%02x", newColor.getRed(), newColor.getGreen(), newColor.getBlue());

            boolean oldEnabled = defaultSetting.isEnabled(groupType);
            boolean newEnabled = fallbackSetting.isEnabled(groupType);

            settings.add(new VisibilitySetting(groupType.name(), groupType.getTyp(), groupType.getLocalizedName(), tooltip, oldColor3, newColor3, oldEnabled, newEnabled));
        }

        // The all-outline-marker option has no group of its own, so it shows the marker color of
        // the AddedOrRemoved group.
        Color oldMarkerColor = defaultSetting.getMarkerColor(DiffGroup.GroupType.AddedOrRemoved);
        Color newMarkerColor = fallbackSetting.getMarkerColor(DiffGroup.GroupType.AddedOrRemoved);

        String oldMarkerColor3 = oldMarkerColor == null ? null : String.format("#%02x%02x%02x", oldMarkerColor.getRed(), oldMarkerColor.getGreen(), oldMarkerColor.getBlue());
        String newMarkerColor3 = newMarkerColor == null ? null : String.format("#%02x%02x%02x", newMarkerColor.getRed(), newMarkerColor.getGreen(), newMarkerColor.getBlue());
        settings.add(new VisibilitySetting(Settings.METAOPTION.ALLOUTLINEMARKER.name(), // key
                Settings.METAOPTION.ALLOUTLINEMARKER.getTyp(), // typ
                Msg.getMsg("Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey()), // displayName
                Msg.getMsg("Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() + ".tooltip"), // tooltip
                oldMarkerColor3, newMarkerColor3,
                defaultSetting.isEnabled(Settings.METAOPTION.ALLOUTLINEMARKER),
                fallbackSetting.isEnabled(Settings.METAOPTION.ALLOUTLINEMARKER)));

        // This option has no color, so both color slots are null and only the enabled flags are
        // sent.
        settings.add(new VisibilitySetting(Settings.OPTION.ONLYPAGESWITHDIFFS.name(), // key
                Settings.OPTION.ONLYPAGESWITHDIFFS.getTyp(), // typ
                Msg.getMsg("Settings." + Settings.OPTION.ONLYPAGESWITHDIFFS.getTranslationKey()), // displayName
                Msg.getMsg("Settings." + Settings.OPTION.ONLYPAGESWITHDIFFS.getTranslationKey() + ".tooltip"), // tooltip
                null, null,
                defaultSetting.isEnabled(Settings.OPTION.ONLYPAGESWITHDIFFS),
                fallbackSetting.isEnabled(Settings.OPTION.ONLYPAGESWITHDIFFS)));

        // Filters
        HashSet<String> filterNames = null;

        if (p != null) {
            // The profile keeps its filter list as one delimited string.
            String filterSettings = p.getProfile().getString(PDFCProperty.FILTERS);
            filterNames = new HashSet<>();
            // Splits on a comma or semicolon with any whitespace around it, e.g. "A , B;;C" yields
            // "A", "B", "" and "C"; the empty piece is skipped.
            for (String filter : filterSettings.split("\\s*[,;]\\s*")) {
                if (filter.length() != 0) {
                    filterNames.add(filter);
                }
            }

        }

        List<ISortFilterFactory> listOfFactories = ServerPluginManager.getInstance().get(ISortFilterFactory.class);

        for (ISortFilterFactory factory : listOfFactories) {
            String name = factory.getExtensionName();

            // Only filters the profile names are listed, and a filter name unknown to every
            // factory is silently ignored.
            if (filterNames == null || !filterNames.contains(name)) {
                continue;
            }

            try {
                // Builds a throwaway instance from a fresh DefaultProfile; without a highlight
                // provider the filter has nothing to color and is left out.
                if (factory.createInstance(new DefaultProfile()).getHighlightProvider() == null) {
                    continue;
                }
            } catch (Throwable e) {
                // a filter that fails to create is still listed
            }

            //Show only filters which may be shown by settings
            switch (name) {
                // These filter names are never listed, even when the profile enables them.
                case "BIDI":
                case "HIDEROTATEDTEXT":
                case "TEXTTRANSFORM":
                    continue;
                default:
            }

            // Finds the filter's color setting by matching its enum name to the factory's
            // extension name; filters without one, or whose type is not OPTION, are skipped.
            ColorSetting colorSetting = SettingUtil.getFilterSettings().stream().filter((s) -> s.name().equals(name)).findFirst().orElse(null);
            if (colorSetting == null || !"OPTION".equals(colorSetting.getTyp())) {
                continue;
            }

            String displayName = factory.getFilterName();
            String tooltip = factory.getFilterTooltip();
            String oldColor3 = null;
            String newColor3 = null;
            try {
                // A visualization registered under the same name replaces the factory's name and
                // tooltip and supplies the default highlight color.
                SortFilterVisualization visu = ServerPluginManager.getInstance().getSingleInstanceByName(SortFilterVisualization.class, name, false);
                if (visu != null) {
                    //Use custom visualization if defined
                    Color oldColor = defaultSetting.getColor(colorSetting);
                    Color newColor = visu.getDefaultHighlightColor();
                    if (oldColor == null) {
                        // With no stored color, the current color falls back to the visualization
                        // default, so both slots hold the same hex value.
                        oldColor = newColor;
                    }
                    oldColor3 = String.format("#%02x%02x%02x", oldColor.getRed(), oldColor.getGreen(), oldColor.getBlue());
                    newColor3 = String.format("#%02x%02x%02x", newColor.getRed(), newColor.getGreen(), newColor.getBlue());
                    displayName = visu.getVisualizationName();
                    tooltip = visu.getVisualizationDescription();
                }
            } catch (IllegalStateException e) {
                // keep the factory's name and tooltip without colors
            }

            settingsFilters.add(new VisibilitySetting(name, // key
                    colorSetting.getTyp(), // typ
                    displayName, // displayName
                    tooltip, // tooltip
                    oldColor3, newColor3,
                    defaultSetting.isEnabled(colorSetting),
                    fallbackSetting.isEnabled(colorSetting)));
        }

        // Ignores case, so "alpha" sorts before "Beta"; the fixed list keeps its insertion order.
        Collections.sort(settingsFilters, (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getDisplayName(), o2.getDisplayName()));

        return new LoadVisibilitySettingsResponse(settings, settingsFilters);
    }

    @Override
    public String getMethodName() {
        return "loadvisibilitysettings";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        return loadVisibilitySettings(request, response, (LoadVisibilitySettingsRequest) data);
    }
}
