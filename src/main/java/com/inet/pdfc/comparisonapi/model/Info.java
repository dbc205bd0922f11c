/*
 * Output element summarising the current user: used comparisons and storage from the quota, the
 * profile count, which visibility settings are on or off, and the colors set. Setting names are
 * lower-cased enum names, and the colors sit in a TreeMap, so they come out sorted by name.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.UserContingent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The used quota and the settings of the current user
 */
@JsonData
public class Info extends DefaultOutputElement
{
    private int comparisons;

    private long storage;

    private int profiles;

    private List<String> visible = new ArrayList<>();

    private List<String> invisible = new ArrayList<>();

    private Map<String, String> colors = new TreeMap<>();

    /**
     * @param contingent the used quota of the user or null
     * @param profiles the number of profiles of the user
     * @param settings the settings of the user
     */
    public Info( UserContingent contingent, int profiles, UserSettingsImpl settings )
    {
        // Without a quota, comparisons and storage stay 0.
        if( contingent != null )
        {
            comparisons = contingent.getUsedComparison();
            storage = contingent.getUsedHardDiskSpace();
        }
        this.profiles = profiles;
        // Each available visibility setting lands in exactly one of the two lists.
        for( VisibilitySetting setting : SettingUtil.getAvailableVisibilitySetting() )
        {
            (settings.isEnabled( setting ) ? visible : invisible).add( setting.name().toLowerCase() );
        }
        for( ColorSetting setting : SettingUtil.getAvailableColorSetting() )
        {
            Color color = settings.getColor( setting );
            if( color != null )
            {
                // Written as #RRGGBBAA in hex with alpha last, so opaque red gives #FF0000FF;
                // settings without a color are left out.
                colors.put( setting.name().toLowerCase(), String.format( "#%02X%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() ) );
            }
        }
    }
}
