package com.inet.swing;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Central cache for icons, so that frequently used icons are loaded only once.
 */
public class IconCache
{

    /**
     * Fake image that represents an empty area.
     */
    public static final String ICON_EMPTY = null;

    /**
     * Info icon.
     */
    public static final String ICON_INFO = "info_14.png";

    /**
     * Error icon.
     */
    public static final String ICON_ERROR = "error_14.png";

    /**
     * Warning icon
     */
    public static final String ICON_WARNING = "warning_14.png";

    public static final String ICON_DEBUG = "debug_14.png";

    /**
     * Resource storage.
     */
    private static Map<String, ImageIcon> ICON_MAP = new HashMap<String, ImageIcon>();

    /**
     * Get the icon for the given name.
     * <p>
     * The icon is loaded from the resource folder <tt>/com/inet/swing/images/</tt>.
     *
     * @param key The key of the symbol.
     * @return An icon instance or <code>null</code> if the icon is unknown.
     */
    public static ImageIcon getIcon( final String key )
    {
        // Null or empty keys return null before any lookup, so ICON_EMPTY always yields no icon.
        if( key == null || key.length() == 0 )
        {
            return null;
        }
        ImageIcon result = (ImageIcon) ICON_MAP.get( key );
        if( result == null )
        {
            // load resource
            URL resource = IconCache.class.getResource( "/com/inet/swing/images/" + key );
            // check for unknown resources
            if( resource == null )
            {
                // Missing resources are not cached, so every later call with the same key searches
                // the resource folder again.
                return null;
            }
            result = new ImageIcon( resource );
            // Only found icons are stored, so later calls with the same key return this same
            // instance.
            ICON_MAP.put( key, result );
        }
        return result;
    }
}
