/*
 * Passes a PdfExporter built from the settings to DocumentWriter, which does the writing; the
 * exporter reads the settings through the configuration's getters.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.font3.PdfExporter;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * Writes a PDF document; the graphics of its layout are {@link GraphicsPDF}.
 */
public class PDFDocumentWriter extends DocumentWriter {

    /**
     * Creates a PDF writer.
     * @param config the settings
     */
    public PDFDocumentWriter( PDFConfig config ) {
        super( new PdfExporter( config ) );
    }
}
