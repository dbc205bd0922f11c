/*
 * Registers the rotated-text filter as a sort filter factory and, only when the comparison web GUI
 * plugin is loaded, a profile UI extension for it. The init, reset and restart hooks are empty, so
 * registerHelp and registerExtension do all the work.
 */
package com.inet.pdfc.filter.hiderotation;

import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.hiderotation.profile.HideRotationProfileExtension;
import com.inet.pdfc.generator.filter.IFilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.Arrays;

@PluginInfo( id = "filter.hiderotation", dependencies = "pdfc", optionalDependencies = "pdfcserver;help", // //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             group = "pdfc.filter;comparisons", version = "26.10.216", // //$NON-NLS-1$ //$NON-NLS-2$
             icon = "com/inet/pdfc/filter/hiderotation/structure/hiderotation_48.png" )
public class HideRotationPlugin implements ServerPlugin {

    @Override
    public void init( ServerPluginManager serverpluginmanager ) {
        // not used
    }

    @Override
    public void reset() {
        // not used
    }

    @Override
    public void restart() {
        // not used
    }

    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // Registers help under the key "property" with no permission; the anonymous subclass body
        // is empty and the extra string array is empty.
        container.add( new HelpProviderImpl( "property", 2511, (Permission)null ) //$NON-NLS-1$
        {
        }, new String[0] );
    }


    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // The factory is keyed by the filter's configuration key, flagged internal, and given an
        // empty property array.
        SortFilterFactoryBase factory = new SortFilterFactoryBase( RotatedTextFilter.FILTERS_CONFIGURATION_KEY,
                                                                   RotatedTextFilter.class,
                                                                   Arrays.asList( IFilterFactory.FLAG.internal ),
                                                                   new PDFCProperty[0] );
        // The factory is configured with analyze priority 3250 and the result of that call is what
        // gets registered.
        serverPluginManager.register( ISortFilterFactory.class, factory.setFilterAnalyzePriority( 3250 ) );

        // comparison.webgui is not among the declared dependencies, so this check guards the UI
        // extension, while the filter factory above is registered either way.
        if( serverPluginManager.isPluginLoaded( "comparison.webgui" ) ) {
            serverPluginManager.register( ProfileUIBuilderExtension.class, new HideRotationProfileExtension() );
        }
    }

}
