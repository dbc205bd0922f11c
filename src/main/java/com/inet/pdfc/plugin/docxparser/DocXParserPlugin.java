/*
 * Registers the Office Open XML parser with the comparison server. The plugin annotation declares
 * its id, its dependency on the pdfc plugin and the bundled libraries. registerExtension publishes
 * a DocxDocumentFactory under the DocumentFactory extension point, and init relaxes POI's zip
 * inflation check for the whole JVM. The logger and message bundle are static fields that other
 * parser classes import.
 */
package com.inet.pdfc.plugin.docxparser;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * The Plugin main entry.
 */
@PluginInfo(id = "parser.docx", //
        dependencies = "pdfc", //
        internal = "EmfParser.jar;xmlbeans.jar;poi-ooxml-schemas.jar;poi-ooxml.jar;poi-scratchpad.jar;poi.jar;commons-codec.jar;commons-collections4.jar;curvesapi.jar;commons-compress.jar;ooxml-schemas.jar;commons-math3.jar", //
        description = "Adds support to compare Office Open XML files.", //
        description_de = "F\u00fcgt die Unterst\u00fctzung zum Vergleich von Office Open XML Dokumenten hinzu.", //
        group = "pdfc.supported.documents", //
        packages = {
                "com.inet.pdfc.plugin.docxparser" //
        }, //
        version = "20.10", //
        icon = "com/inet/pdfc/plugin/docxparser/structure/parser_docx_48.png")
public class DocXParserPlugin implements ServerPlugin
{
    /**
     * The Parser Logger
     */
    public static final Logger LOGGER = LogManager.getLogger("DocXParser");

    /**
     * The Internationalization Container
     */
    public static final I18nMessages MSG_INTERNAL = new I18nMessages( "com.inet.pdfc.plugin.docxparser.structure.i18n.Language", DocXParserPlugin.class);

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Adds one help provider under the key parser; the anonymous subclass adds no behaviour,
        // and the empty array passes no further entries.
        container.add( new HelpProviderImpl( "parser", 2254, null ) {}, new String[]{} );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
       spm.register( DocumentFactory.class, new DocxDocumentFactory() );

    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // POI rejects zip entries whose compressed-to-uncompressed ratio falls below this minimum;
        // 0.0005 lets an entry expand up to 2000 times, looser than POI's default of 0.01.
        ZipSecureFile.setMinInflateRatio( 0.0005 ); // min ratio for inflating
    }

    // Nothing to reset, since the plugin keeps only its two static final fields.
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {

    }
}
