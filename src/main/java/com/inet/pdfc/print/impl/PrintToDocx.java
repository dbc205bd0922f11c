/*
 * Exports the painter's pages as a DOCX document: export hands a DocxDocumentWriter and a
 * DocxMetaData to the inherited printImpl, which sizes the pages, draws each one and writes the
 * file. While that runs, the shared thread-local export flag is true, so isExportThread() reports
 * the painting thread as an export thread. DocxMetaData is the document properties object. Creator
 * and author carry a version string from PDFC.getVersion, title and subject carry the result
 * document name, and most other properties return null, false or 0.
 */
package com.inet.pdfc.print.impl;

import com.inet.annotations.InternalApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.docx.DocxDocumentWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Docx generation.
 *
 */
@InternalApi
public class PrintToDocx extends PrintToBase implements ExportFilePresenter.HasPrintRange {
    /**
     * Hides the inherited LOGGER, but it points to the same PDFCCore.LOGGER_PRESENTER logger.
     */
    private final static Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

    /**
     * The base class keeps the password; printImpl passes it to the writer as the "upass" user
     * property only when it is non-null and non-empty.
     */
    public PrintToDocx(PrintPainter painter, String password) {
        super(painter, password);
    }

    /**
     * The flag is set inside the try so that the finally block clears it even when printImpl
     * throws. A ReportException is only logged, so the caller gets a normal return. IOException
     * and unchecked exceptions, such as the page-range IllegalStateException, reach the caller.
     */
    @Override
    public void export() throws IOException {
        try {
        	export.set(true);
            // A new writer and metadata object are created for each export call.
            printImpl(new DocxDocumentWriter(), new DocxMetaData());
        } catch (ReportException e) {
            LOGGER.error("Export failed");
            LOGGER.error(e);
        } finally {
            export.set(false);
        }
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(new File("."));
    }

    /** *********************************************************************************************************
     * Meta data that is written into the exported document.
     */
    private class DocxMetaData implements DocumentMetaData {

        @Override
        public String getCreator() {
            // The version text comes from PDFC.getVersion(true, false), so the creator changes
            // with the running build.
            return "i-net PDFC " + PDFC.getVersion(true, false);
        }

        @Override
        public String[] getEnabledFormats() {
            return null;
        }

        @Override
        public URL getReportURL() {
            return null;
        }

        @Override
        public boolean isClipboardEnabled() {
            return true;
        }

        @Override
        public boolean isFormPrint() {
            return false;
        }

        @Override
        public boolean isGroupTreeVisible() {
            return false;
        }

        @Override
        public boolean isPrintingEnabled() {
            return true;
        }

        @Override
        public Currency getCurrency() {
            return null;
        }

        @Override
        public Locale getResourceLocale() {
            return null;
        }

        @Override
        public byte[] getThumbnailData() {
            return null;
        }

        @Override
        public CertificateInfo getCertificateInfo() {
            return null;
        }

        @Override
        public int getGroupLevelsCount() {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getProperty(String pKey) {
            return null;
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getAuthor()
         */
        @Override
        public String getAuthor() {
            // Reuses the creator string, so author and creator always hold the same value.
            return getCreator();
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getComments()
         */
        @Override
        public String getComments() {
            return null;
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getKeyWords()
         */
        @Override
        public String getKeyWords() {
            return "Docx, comparsison, result";
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getSubject()
         */
        @Override
        public String getSubject() {
            // Calls the enclosing exporter's getResultDocumentName, so subject and title hold the
            // same name.
            return getResultDocumentName();
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getTemplate()
         */
        @Override
        public String getTemplate() {
            return null;
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getTitle()
         */
        @Override
        public String getTitle() {
            return getResultDocumentName();
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getPrintTime()
         */
        @Override
        public Date getPrintTime() {
            // A new Date is made on each call, so the stamp is the moment the writer asks for it,
            // not the moment the export started.
            return new Date();
        }

    }

}
