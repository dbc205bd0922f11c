/*
 * Exports the painter's pages as a PDF: export builds a PDFDocumentWriter and a PdfMetaData and
 * hands both to the inherited printImpl, which lays out, draws and writes every page. The writer's
 * PDFConfig always turns on compression. Its two font options, Adobe font mapping and replacing
 * fonts that are not embedded, both follow the replaceSystemFonts field. The config reads that
 * field through the enclosing instance each time it is asked, so setReplaceSystemFonts should be
 * called before export. The thread-local export flag marks the thread as an export thread for the
 * whole call.
 */
package com.inet.pdfc.print.impl;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PDFDocumentWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Pdf generation.
 *
 */
@InternalApi
public class PrintToPdf extends PrintToBase implements ExportFilePresenter.HasPrintRange {

    /**
     * The password becomes the "upass" user property in printImpl only when it is non-null and
     * non-empty; null or empty gives a PDF without that property.
     */
    public PrintToPdf(PrintPainter painter, String password) {
        super(painter, password);
    }

    /**
     * The finally block always resets the export flag. A ReportException is logged and swallowed.
     * IOException and unchecked exceptions, such as the IllegalStateException from the page-range
     * check, propagate to the caller.
     */
    @Override
    public void export() throws IOException {
        try {
        	export.set(true);
			// The anonymous PDFConfig overrides only compression and the two font options; every
			// other setting keeps the PDFConfig default.
			printImpl(new PDFDocumentWriter(new PDFConfig() {

				@Override
				public boolean isCompression() {
					return true;
				}

				@Override
				public boolean isMapAdobeFonts() {
					// Mapping Adobe fonts and replacing fonts that are not embedded are switched
					// together, so neither can be enabled without the other.
					return replaceSystemFonts;
				}

				@Override
				public boolean isReplaceNotEmbeddedFonts() {
					return replaceSystemFonts;
				}
			}),new PdfMetaData());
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
    private class PdfMetaData implements DocumentMetaData {

        /**
         * Built from PDFC.getVersion(true, false), so the text follows the running build.
         */
        @Override
        public String getCreator() {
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
            // Author is the creator string, so both properties always match.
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
            // A fixed keyword list, the same for every exported PDF whatever its content.
            return "Adobe PDF, PDFC, comparsison, result";
        }

        /**
         * @see com.inet.report.renderer.doc.DocumentMetaData#getSubject()
         */
        @Override
        public String getSubject() {
            // Subject and title both come from the enclosing exporter's getResultDocumentName.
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
            // Returns a new Date on each call, so the time is taken when the writer reads it.
            return new Date();
        }

    }

    /**
     * Defaults to false, so font mapping and replacement stay off unless
     * setReplaceSystemFonts(true) is called.
     */
    private boolean replaceSystemFonts = false;

    /**
     * @param replace whether Adobe fonts are mapped and fonts that are not embedded are replaced
     */
    public void setReplaceSystemFonts(boolean replace) {
        replaceSystemFonts=replace;
    }
}
