/*
 * Supplies font settings to FontUtils from two configuration preferences: isSystemFontsEnabled
 * returns the useNativeFonts value and getFontFilePath returns the fontPath value, each fetched
 * through ConfigValue.get() on every call.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * ReportEnvironment.registerConfigListener creates the only instance shown and installs it with
 * FontUtils.setSettings.
 */
final class ReportConfigProvider extends FontUtils.FontSettings {

    @SuppressWarnings("deprecation")
    private ConfigValue<Boolean> featureEnabledSetting = new BooleanPreference( this, ConfigProperty.useNativeFonts );

    @SuppressWarnings("deprecation")
    ConfigValue<String> defaultFolderSetting = new StringPreference(this, ConfigProperty.fontPath);

    @Override
    public boolean isSystemFontsEnabled()
    {
        return featureEnabledSetting.get();
    }

    @Override
    public String getFontFilePath()
    {
        return defaultFolderSetting.get();
    }

}
