/*
 * Builds a PDF printer for one page layout. It sets the report engine's creator string, then
 * creates a PrintToPdf that writes to the provider's export stream, and applies the page size and
 * imageable bounds. Unlike the DOCX factory, it passes embedSystemfonts on to the printer.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.print.impl.PrintToPdf;
import com.inet.report.Engine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Default implementation for the {@link PrintToPDFFactory} interface
 */
public class PrintToPDFFactoryImpl implements PrintToPDFFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    public PrintToX createPrinter( final int pageWidth, final int pageHeight, final int imageableLeft, final int imageableTop, final int imageableRight,
                                   final int imageableBottom, final PrintPainter printPainter, final OutputStreamProvider provider, final String pass,
                                   boolean embedSystemfonts )
    {
        Engine.setCreator( "i-net PDFC " + PDFC.getVersion( true, false ) );

        PrintToPdf printtoPdf = new PrintToPdf( printPainter, pass )
        {
            @Override
            protected OutputStream getOutputStream() throws IOException
            {
                // The stream is fetched from the provider each time the printer asks for it, not
                // when the printer is built.
                return provider.getExportStream();
            }
        };
        printtoPdf.setPagelayout( pageWidth, pageHeight, imageableLeft, imageableTop, imageableRight, imageableBottom );
        // The embed flag is stored as the printer's replace-system-fonts setting.
        printtoPdf.setReplaceSystemFonts( embedSystemfonts );

        return printtoPdf;
    }
}
