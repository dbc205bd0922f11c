/*
 * Applies the visibility and color choices of a comparison view to two settings sets: a copy of
 * the comparison owner's user settings and the settings stored with the comparison's result. The
 * comparison is looked up by the request GUID. Each filter and difference entry then writes a
 * visible.<type>.<id> flag into both raw property views, and removes, replaces or specially
 * handles the matching color.<type>.<id> entry. Only after the loop are the result settings put
 * back on the result and the owner's settings written as JSON into the owner's user data, so one
 * save includes every entry.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.webgui.server.model.SaveVisibilitySettingsRequestData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Service to save the visibility settings
 */
public class SaveVisibilitySettingsService extends ServiceMethod<SaveVisibilitySettingsRequestData, Void> {
    @Override
    public String getMethodName() {
        return "savevisibilitysettings";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * This method gets all set visibility options and saves them in the corresponding settings
     *
     * @param request
     *            the http request
     * @param response
     *            the http response
     * @param requestData
     *            SaveVisibilitySettingsRequestData contains the visibility settings
     *
     * @return null as a response
     */
    public Void saveVisibilitySettings( HttpServletRequest request, HttpServletResponse response,
                                        SaveVisibilitySettingsRequestData requestData ) throws IOException {
        // get the comparison to save the settings
        GUID ownerId = null;
        // All of these stay null when the GUID is missing or no comparison is found. Every write
        // below is guarded, so such a request changes and saves nothing.
        DefaultSetting settings = null;
        Properties rawUserSettings = null;
        ResultModel result = null;
        DefaultSetting resultSettings = null;
        Properties rawResultSettings = null;
        GUID guid = requestData.getGuid();
        if( guid != null ) {
            ComparePersistence compare =
                    PluginManager.getSingleInstance( PersistenceFactory.class ).getPersistence( guid );
            if( compare != null ) {
                ownerId = compare.getOwnerID();
                // The owner's stored settings are copied, not edited in place. The changes reach
                // the user only through the JSON save at the end of the method.
                settings = (DefaultSetting)new UserSettingsImpl( ownerId ).copy();
                // get the settings as raw settings to set the settings value in the settings
                rawUserSettings = SettingsControl.getRawSettings( settings );
                result = compare.getResult();
                if( result != null ) {
                    // A comparison without a result leaves resultSettings and rawResultSettings
                    // null, so only the owner's settings are updated.
                    resultSettings = (DefaultSetting)result.getSettings();
                    rawResultSettings = SettingsControl.getRawSettings( resultSettings );
                }
            }
        }

        // get all visibility settings from the request and append the diff visibility settings of the request data
        ArrayList<VisibilitySetting> filterArray = requestData.getFilterVisibilities();
        // Difference entries are appended to the filter list so that one loop handles both kinds
        // with the same key scheme.
        filterArray.addAll( requestData.getDifferenceVisibilities() );
        for( VisibilitySetting visibility : filterArray ) {
            String visibleKey = "visible." + visibility.getType() + "." + visibility.getId();
            if( rawUserSettings != null ) {
                rawUserSettings.setProperty( visibleKey, String.valueOf( visibility.isActive() ) );
            }
            if( rawResultSettings != null ) {
                rawResultSettings.setProperty( visibleKey, String.valueOf( visibility.isActive() ) );
            }
            String colorKey = "color." + visibility.getType() + "." + visibility.getId();
            String color = visibility.getColor();
            // A null color deletes any stored color entry under this key in both sets, instead of
            // writing a value.
            if( color == null ) {
                if( rawUserSettings != null ) {
                    rawUserSettings.remove( colorKey );
                }
                if( rawResultSettings != null ) {
                    rawResultSettings.remove( colorKey );
                }
            } else {
                // This is a fixed alpha for the stored color; the request's color text is read
                // only for its RGB digits.
                int alpha = 45;
                if( visibility.getId().equals( "ALLOUTLINEMARKER" ) ) {
                    alpha = 13;
                }
                // The first character, such as '#', is dropped and the rest is read as hex, so
                // #FF0000 gives 0xFF0000. Text that is not valid hex throws NumberFormatException
                // out of the method. Color(int) ignores the top byte, so c is opaque.
                int rgb = Integer.parseInt( color.substring( 1 ), 16 );
                Color c = new Color( rgb );
                // The outline marker color is not stored under colorKey. It is handed to
                // SettingUtil instead, once for each settings object that exists.
                if( visibility.getId().equals( "ALLOUTLINEMARKER" ) ) {
                    if( settings != null ) {
                        SettingUtil.setAllOutlineMarkerSetting( c, settings );
                    }
                    if( resultSettings != null ) {
                        SettingUtil.setAllOutlineMarkerSetting( c, resultSettings );
                    }
                } else {
                    // The color is rebuilt with the fixed alpha and the packed ARGB int is stored
                    // as decimal text: #FF0000 with alpha 45 becomes 0x2DFF0000, stored as
                    // 771686400.
                    rgb = new Color( c.getRed(), c.getGreen(), c.getBlue(), alpha ).getRGB();
                    if( rawUserSettings != null ) {
                        rawUserSettings.setProperty( colorKey, String.valueOf( rgb ) );
                    }
                    if( rawResultSettings != null ) {
                        rawResultSettings.setProperty( colorKey, String.valueOf( rgb ) );
                    }
                }
            }
        }
        // The settings are set back only after the loop, so the result takes all changed entries
        // at once.
        if( result != null && resultSettings != null ) {
            result.setSetting( resultSettings );
        }
        if( settings != null && ownerId != null ) {
            MutableUserData userData = new MutableUserData();
            // The whole settings copy, not just the changed keys, is serialized into the owner's
            // user data field.
            userData.put( UserSettingsImpl.SETTINGS, new Json().toJson( settings ) );
            UserManager.getInstance().updateUserData( ownerId, userData );
        }
        return null;
    }

    @Override
    public Object invoke(HttpServletRequest request, HttpServletResponse response, Object input) throws IOException {
        // This casts the generic input to the request type; any other object fails with a
        // ClassCastException.
        return saveVisibilitySettings(request, response, (SaveVisibilitySettingsRequestData) input);
    }
}
