package com.inet.pdfc;

import com.sun.pdfview.PDFFile;

import java.io.File;
import java.io.IOException;

/**
 * Opens PDF files as PDFFile.
 */
public interface PdfFileOpener {

    /**
     * Opens the PDF-File.
     *
     * @param file The PDF-File to open.
     * @return PDFFile
     * @throws IOException if the file cannot be opened
     */
    PDFFile openPdf( File file ) throws IOException;
}
