// Stand-in for the platform's class com.inet.file.JavaScriptModule (the maker's platform is not served by any registry).
package com.inet.file;

import com.inet.plugin.ServerPluginManager;

/**
 * A script of a plugin that the web interface ("remotegui") loads as a module.
 */
public class JavaScriptModule {

    /**
     * Registers a script as a combined file of the web interface under its file name.
     *
     * @param manager the plugin manager
     * @param owner the class beside which the script is
     * @param resource the path of the script relative to the class
     */
    public static void registerJavaScriptModule( ServerPluginManager manager, Class<?> owner, String resource ) {
        FileCombiner.CombinedFile script = new FileCombiner.CombinedFile( "application/javascript; charset=utf-8" );
        script.add( owner, resource );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", resource.substring( resource.lastIndexOf( '/' ) + 1 ), script ) );
    }
}
