/*
 * Plugs DOCX parsing into the server's plugin framework. The manager calls registerExtension to
 * register a DocxDocumentFactory as a DocumentFactory, and registerHelp to add a help entry. init
 * changes Apache POI's global zip-inflation ratio on the common ForkJoinPool, not on the caller's
 * thread. reset and restart do nothing.
 */
package com.inet.pdfc.plugin.docxparser;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.concurrent.ForkJoinPool;

import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * The plugin depends on the plugin with id pdfc; internal lists the bundled jars, separated by
 * semicolons, and group assigns it to two groups.
 */
@PluginInfo( id = "parser.docx", packages = "com.inet.pdfc.plugin.docxparser", icon = "com/inet/pdfc/plugin/docxparser/structure/parser_docx_48.png", dependencies = "pdfc", //
             internal = "EmfParser.jar;DocxParser.jar;poi.jar;poi-ooxml.jar;poi-ooxml-full.jar;poi-scratchpad.jar;xmlbeans.jar;commons-codec.jar;commons-collections4.jar;curvesapi.jar;commons-compress.jar;"
                          + "commons-math3.jar;log4j-api.jar;commons-io.jar;SparseBitSet.jar;",
             group = "comparisons;pdfc.supported.documents", version = "24.4.213")
@SuppressWarnings("rawtypes")
public class DocXParserPlugin implements ServerPlugin
{
    /**
     * The translations for the plugin
     */
    public static final I18nMessages MSG_INTERNAL = new I18nMessages("com.inet.pdfc.plugin.docxparser.structure.i18n.ConfigStructure", DocXParserPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer hpc )
    {
        // The permission array holds one null element rather than being empty; the anonymous
        // subclass overrides nothing.
        hpc.add( new HelpProviderImpl( "parser", 2254, new Permission[]{ null } )
        {
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Each call registers a new factory instance under the DocumentFactory interface type.
        serverPluginManager.register( DocumentFactory.class, new DocxDocumentFactory() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // lower the zip bomb detection threshold for highly compressed documents
        ForkJoinPool.commonPool().execute( () -> ZipSecureFile.setMinInflateRatio( 0.0005 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }
}
