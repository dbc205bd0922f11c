package com.inet.pdfc.server.theme;

import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * Class to register the themes
 * 
 */
public class ThemeRegistrar
{

    /**
     * Register the theme
     * 
     * @param pluginManager to register the themes
     */
    public static void registerThemes( ServerPluginManager pluginManager )
    {
        // The stylesheet is loaded from the classpath and registered under the theme key
        // "remotegui".
        URL url = ThemeRegistrar.class.getResource( "/com/inet/pdfc/server/theme/pdfcremote.less" );
        pluginManager.register( ThemeResource.class, new ThemeResource( "remotegui", url ) );
    }

}
