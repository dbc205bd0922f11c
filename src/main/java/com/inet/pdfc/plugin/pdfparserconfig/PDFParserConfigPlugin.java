/*
 * Registers the plugin's two sort filters, its profile UI extension and, when the server plugin is
 * present, its configuration structure provider with the plugin manager, and adds two help
 * providers. The config keys and the property declared here are shared with the profile extension
 * and the structure provider. Those classes add the ORIGINALORDER and NOCMAP extension names to
 * the profile's FILTERS list or remove them, and they read and write the USE_PDF_STRUCTURE
 * property for the structure option. init, reset and restart do nothing.
 */
package com.inet.pdfc.plugin.pdfparserconfig;

import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.pdfparserconfig.profile.PDFParserConfigProfileExtension;
import com.inet.pdfc.plugin.pdfparserconfig.structure.PDFParserConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Server plugin
 */
@PluginInfo( id = "parser.pdf.config", dependencies = "pdfc;parser.pdf", optionalDependencies = "pdfcserver", group="pdfc.supported.documents;comparisons", packages = "com.inet.pdfc.plugin.pdfparserconfig",
        version = "26.10.216", icon = "com/inet/pdfc/plugin/pdfparserconfig/structure/parser_pdf_config_48.png" )
public class PDFParserConfigPlugin implements ServerPlugin
{
    /**
     * Config key for filter <em>ORIGINALORDER</em>.
     */
    public static final ConfigKey FILTER_KEY = new ConfigKey("pdfc.filter.ORIGINALORDER", Boolean.FALSE.toString(), Boolean.class);

    /**
     * Config key for filter <em>noCMAP</em>.
     */
    public static final ConfigKey FILTER_KEY_CMAP = new ConfigKey("pdfc.filter.noCMAP", Boolean.FALSE.toString(), Boolean.class);


    /**
     * Config key for the option to use the PDF structure.
     */
    public static final ConfigKey KEY_USE_PDF_STRUCTURE = new ConfigKey("pdfc.filter.ORIGINALORDER.USE_PDF_STRUCTURE", Boolean.FALSE.toString(), Boolean.class );

    /**
     * Profile property whether the PDF structure is used for the order.
     */
    public static final PDFCProperty<Boolean> PROP_USE_PDF_STRUCTURE = new PDFCProperty<>( "USE_PDF_STRUCTURE", false );


    /**
     * Key of the PDFCProperty Filter.
     */
    public static final String EXTENSION_NAME = "ORIGINALORDER";

    /**
     * Key of the PDFCProperty filter
     */
    public static final String EXTENSION_NAME_CMAP = "NOCMAP";



    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The trailing braces create an anonymous subclass of HelpProviderImpl, and the cast
        // passes null as the permission array instead of letting varargs build an empty one.
        HelpProviderImpl helpProvider = new HelpProviderImpl( "comparison", 2541, (Permission[])null ) {};
        helpProviderContainer.add( helpProvider );

        helpProvider = new HelpProviderImpl( "parser", 2249, (Permission[])null ) {};
        helpProviderContainer.add( helpProvider );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // The factory binds the name ORIGINALORDER to OriginalOrderFilter and passes
        // PROP_USE_PDF_STRUCTURE along, while NOCMAP on the next line is registered with its
        // filter class only.
        manager.register(ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME, OriginalOrderFilter.class, PROP_USE_PDF_STRUCTURE ) );
        manager.register(ISortFilterFactory.class, new SortFilterFactoryBase( EXTENSION_NAME_CMAP, NoCMapFilter.class ) );
        manager.register(ProfileUIBuilderExtension.class, new PDFParserConfigProfileExtension() );

        // The structure provider builds on classes from com.inet.pdfc.server.structure, and
        // pdfcserver is only an optional dependency of this plugin, so the provider is registered
        // only when that plugin is loaded.
        if (manager.isPluginLoaded("pdfcserver" ))    //register server part only if server is loaded
        {
            manager.register(ConfigStructureProvider.class, new PDFParserConfigStructureProvider() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // interface of ServerPlugin
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // interface of ServerPlugin
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // interface of ServerPlugin
    }

}
