package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.results.painter.Painter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities to handle setting
 */
@InternalApi
public class SettingUtil
{

    /**
     * Get a set of all available {@link ColorSetting}
     *
     * @return the set
     */
    public static Set<ColorSetting> getAvailableColorSetting()
    {
        // Only visible group types are offered, together with every meta option.
        HashSet<ColorSetting> set = new HashSet<>();
        for( DiffGroup.GroupType item : DiffGroup.GroupType.valuesVisible() )
        {
            set.add( item );
        }
        for( Settings.METAOPTION metaoption : Settings.METAOPTION.values() )
        {
            set.add( metaoption );
        }
        return set;
    }

    /**
     * Get a set of all available {@link VisibilitySetting}
     *
     * @return the set
     */
    public static Set<VisibilitySetting> getAvailableVisibilitySetting()
    {
        HashSet<VisibilitySetting> set = new HashSet<>();
        for( DiffGroup.GroupType item : DiffGroup.GroupType.valuesVisible() )
        {
            set.add( item );
        }
        for( Settings.OPTION option : Settings.OPTION.values() )
        {
            set.add( option );
        }
        for( Settings.EXPORT export : Settings.EXPORT.values() )
        {
            set.add( export );
        }
        return set;
    }

    /**
     * Get the color settings of the highlights of the registered filters, named by the filters' extension names.
     *
     * @return the list
     */
    public static List<ColorSetting> getFilterSettings()
    {
        List<ColorSetting> list = new ArrayList<>();
        for( ISortFilterFactory factory : PluginManager.get( ISortFilterFactory.class ) )
        {
            list.add( new Painter.HighlightColorSetting( factory.getExtensionName() ) );
        }
        return list;
    }

    /**
     *
     * Sets the marker color of every visible group type to the given color, keeping the alpha of the default marker color.
     *
     * @param colorName the color
     * @param settings the setting list to set up all different marker to the color
     */
    public static void setAllOutlineMarkerSetting( Color colorName, Settings settings )
    {
        for( DiffGroup.GroupType item : DiffGroup.GroupType.valuesVisible() )
        {
            // Only the RGB comes from the given color; the alpha is kept per group, e.g. red
            // (255,0,0) with a default alpha of 128 becomes (255,0,0,128).
            settings.setMarkerColor( new Color( colorName.getRed(), colorName.getGreen(), colorName.getBlue(), DiffConstants.getMarkerColor( item ).getAlpha() ), item );
        }
    }

    /**
     * Convers a color hex string into the color object
     *
     * @param hex hex color
     * @return the color or {@code null} if the hex is malformed
     */
    public static Color hexToColor( String hex )
    {
        if( hex == null || hex.isEmpty() )
        {
            return null;
        }
        // Every '#' is removed, not only a leading one, and letter case is ignored.
        String checkHex = hex.replace( "#", "" ).toLowerCase();
        if( checkHex.matches( "[0-9a-f]+" ) )
        {
            // For example "ff8000" gives (255,128,0) with full opacity.
            if( checkHex.length() == 6 )// RGB
            {
                return new Color( Integer.valueOf( checkHex.substring( 0, 2 ), 16 ), Integer.valueOf( checkHex.substring( 2, 4 ), 16 ),
                        Integer.valueOf( checkHex.substring( 4, 6 ), 16 ) );
            }
            // The last pair is the alpha, e.g. "ff800080" gives alpha 128.
            if( checkHex.length() == 8 )// RGBA
            {
                return new Color( Integer.valueOf( checkHex.substring( 0, 2 ), 16 ), Integer.valueOf( checkHex.substring( 2, 4 ), 16 ),
                        Integer.valueOf( checkHex.substring( 4, 6 ), 16 ), Integer.valueOf( checkHex.substring( 6, 8 ), 16 ) );
            }
        }
        // Any other length, such as the 3-digit shorthand, or any non-hex character yields null.
        return null;
    }

}
