package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.output.DocumentOutput;
import com.inet.report.signing.KeyStoreSigner;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Writes a document page by page with one of the exporters of the engine. The calls come in the
 * order setOutput, setPageLayout, setUserProperties, setMetaData, startDocument, then startPage and
 * endPage for each page, and endDocument.
 */
public abstract class DocumentWriter {

    private final com.inet.report.graphics.DocumentWriter exporter;

    private DocumentOutput output;

    private int pageWidth, pageHeight, marginLeft, marginTop, marginRight, marginBottom;

    private boolean landscape;

    /**
     * Creates a writer on an exporter.
     * @param exporter the exporter that makes the format
     */
    protected DocumentWriter( com.inet.report.graphics.DocumentWriter exporter ) {
        this.exporter = exporter;
    }

    /**
     * Sets where the document goes.
     * @param output the output
     * @throws ReportException if the exporter refuses it
     */
    public void setOutput( DocumentOutput output ) throws ReportException {
        this.output = output;
        exporter.begin( output );
    }

    /**
     * Sets the size of the following pages.
     * @param pageWidth the page width in twips
     * @param pageHeight the page height in twips
     * @param landscape whether the page is landscape
     * @param marginLeft the left margin in twips
     * @param marginTop the top margin in twips
     * @param marginRight the right margin in twips
     * @param marginBottom the bottom margin in twips
     */
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int marginLeft, int marginTop, int marginRight, int marginBottom ) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.landscape = landscape;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
    }

    /**
     * Sets the user properties, for example the password "upass".
     * @param properties the properties
     */
    public void setUserProperties( Properties properties ) {
        exporter.setProperties( properties );
    }

    /**
     * Sets the meta data of the document.
     * @param metaData the meta data
     */
    public void setMetaData( final DocumentMetaData metaData ) {
        exporter.setDocumentInfo( new DocumentInfo() {
            @Override
            public byte[] getThumbnail() {
                return metaData.getThumbnailData();
            }

            @Override
            public String getTitle() {
                return metaData.getTitle();
            }

            @Override
            public Locale getLocale() {
                return metaData.getResourceLocale();
            }

            @Override
            public Locale getDefaultLocale() {
                return metaData.getResourceLocale();
            }

            @Override
            public int[] getPageNumbers() {
                return null;
            }

            @Override
            public String getAuthor() {
                return metaData.getAuthor();
            }

            @Override
            public String getKeywords() {
                return metaData.getKeyWords();
            }

            @Override
            public String getSubject() {
                return metaData.getSubject();
            }

            @Override
            public String getTemplate() {
                return metaData.getTemplate();
            }

            @Override
            public String getCompany() {
                return metaData.getComments();
            }

            @Override
            public Date getCreated2() {
                return metaData.getPrintTime();
            }

            @Override
            public Date getModified() {
                return metaData.getPrintTime();
            }

            @Override
            public int getRevision() {
                return metaData.getGroupLevelsCount();
            }

            @Override
            public KeyStoreSigner getEncryption() {
                return metaData.getCertificateInfo() == null ? null : metaData.getCertificateInfo().getSigner();
            }

            @Override
            public boolean isPrintable() {
                return metaData.isClipboardEnabled();
            }

            @Override
            public boolean isReadOnly() {
                return metaData.isGroupTreeVisible();
            }

            @Override
            public boolean isEncrypted() {
                return metaData.isPrintingEnabled();
            }

            @Override
            public Date getPrinted() {
                return metaData.getPrintTime();
            }

            @Override
            public String getApplication() {
                return metaData.getCreator();
            }

            @Override
            public String[] getCategories() {
                return metaData.getEnabledFormats();
            }
        } );
    }

    /**
     * @return the drawing surface of the current page
     */
    public Layout getLayout() {
        return new Layout( exporter.getRenderer() );
    }

    /**
     * Starts the document.
     * @throws ReportException if writing fails
     */
    public void startDocument() throws ReportException {
        exporter.startDocument();
    }

    /**
     * Starts a page with the size last set.
     * @throws ReportException if writing fails
     */
    public void startPage() throws ReportException {
        exporter.startPage( pageWidth, pageHeight, landscape, marginLeft, marginTop, marginRight, marginBottom );
        exporter.prepareOutput();
    }

    /**
     * Ends the current page.
     * @throws ReportException if writing fails
     */
    public void endPage() throws ReportException {
        exporter.endPage();
    }

    /**
     * Ends the document and hands it to the output.
     * @throws ReportException if writing fails
     */
    public void endDocument() throws ReportException {
        exporter.endDocument();
        output.finishPages();
        exporter.clean();
    }
}
