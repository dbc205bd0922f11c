/*
 * Reads the image resolution setting once, at construction, from the current user's settings or
 * from the default settings. The value is kept in a final field, so an existing instance does not
 * see later changes of the setting.
 */
package com.inet.pdfc.plugin.imageparser;

import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Image settings of the current user, or the default settings if there is no current user.
 */
public class ImageDefaults {

    private final int defaultDpi;

    /**
     * Reads the settings of the current user, or the default settings if there is no current user.
     */
    public ImageDefaults() {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user account there are no user settings to read.
        Settings settings = user == null ? new DefaultSetting() : new UserSettingsImpl( user.getID() );
        defaultDpi = ImageParserPlugin.DPI.getValue( settings );
    }

    /**
     * @return the resolution in DPI for images that do not name their own (parser.image.dpi)
     */
    public int getDefaultDpi() {
        return defaultDpi;
    }
}
