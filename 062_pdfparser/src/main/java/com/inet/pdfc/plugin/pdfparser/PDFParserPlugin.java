/*
 * Plugin entry point that registers the PDF implementations of the document, paint converter,
 * paint comparator and font factory extension points with the server plugin manager, and adds a
 * help provider. init, reset and restart have empty bodies, so all setup happens in
 * registerExtension.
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
 * Provide service that allow compare of PDF documents.
 */
@PluginInfo(id = "parser.pdf", dependencies = "pdfc", description = "Adds support to compare PDF files.", //
        description_de = "Fügt die Unterstützung zum Vergleich von PDF-Dateien hinzu.", group = "pdfc.supported.documents", //
        internal = "PDFParser.jar;jbig2.jar", packages = "com.inet.pdfc.plugin.pdfparser", version = "6.2", //
        icon = "com/inet/pdfc/plugin/pdfparser/structure/parser_pdf_48.png")
public class PDFParserPlugin implements ServerPlugin
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        container.add(new HelpProviderImpl("parser", 2250, null){}); //$NON-NLS-1$
    }

    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        new PluginPreloader();
        Logger LOGGER = PDFParser.LOGGER;
        spm.register(DocumentFactory.class, new PDFDocumentFactory());
        spm.register(PaintConverterFactory.class, new PDFPaintConverterFactory());
        spm.register(PaintComparatorFactory.class, new PDFPaintComparatorFactory());
        // Each font file handed to this factory becomes a SerializableGeneralFont keyed by the
        // next font key from the store map of the session returned by PdfcSession.getSession()
        // when the font is created, not when the plugin registers.
        spm.register(FontFactory.class, (fontFileData) -> new SerializableGeneralFont(fontFileData,
                PdfcSession.getSession().getStoreMap().nextKey(PdfcRenderCache.CONTENT_TYPE.font)));
    }

    @Override
    public void init(ServerPluginManager serverPluginManager)
    {

    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }
}
