/*
 * Declares the PDF parser plugin. When extensions are registered, it installs the PDF document
 * factory, paint converter and comparator factories and a font factory. The init, reset and
 * restart hooks do nothing.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.cache.font.SerializableGeneralFont;
import com.inet.logging.Logger;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.font.FontFactory;

/**
 * The plugin depends on "pdfc" and names the parser and jbig2 jars as its internal libraries.
 */
@PluginInfo( id = "parser.pdf", //
             description = "Adds support to compare PDF files.", //
             description_de = "F\u00fcgt die Unterst\u00fctzung zum Vergleich von PDF-Dateien hinzu.", //
             group = "pdfc.supported.documents", //
             dependencies = "pdfc", //
             internal = "PDFParser.jar;jbig2.jar", //
             packages = "com.inet.pdfc.plugin.pdfparser", //
             version = "20.10", //
             icon = "com/inet/pdfc/plugin/pdfparser/structure/parser_pdf_48.png" )
public class PDFParserPlugin implements ServerPlugin
{

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        //do nothing
    }

    /** {@inheritDoc} */
    @Override
    public void registerHelp( HelpProviderContainer help )
    {
        // Registers an empty anonymous help provider for the "parser" topic with the number 2250
        // and no further data.
        help.add( new HelpProviderImpl( "parser", 2250, null )
        {
        } );
    }

    /** {@inheritDoc} */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // created only for the side effects of its constructor
        new FontPathSettings();
        Logger LOGGER = PDFParser.LOGGER;

        //Basic parser
        serverPluginManager.register( DocumentFactory.class, new PDFDocumentFactory() );

        // PDF paint converter
        serverPluginManager.register( PaintConverterFactory.class, new PaintConverterFactoryImpl() );

        // PDF Paint comparater
        serverPluginManager.register( PaintComparatorFactory.class, new PaintComparatorFactoryImpl() );

        // Each font created through this factory wraps the font data b in a
        // SerializableGeneralFont and takes the next font key from the store map of the current
        // PdfcSession, so a session must be available on the calling thread.
        serverPluginManager.register( FontFactory.class, b ->
        {
            return new SerializableGeneralFont( b, PdfcSession.getSession().getStoreMap().nextKey( PdfcRenderCache.CONTENT_TYPE.font ) );
        } );
    }

    /** {@inheritDoc} */
    @Override
    public void reset()
    {
        //do nothing

    }

    /** {@inheritDoc} */
    @Override
    public void restart()
    {
    }

}
