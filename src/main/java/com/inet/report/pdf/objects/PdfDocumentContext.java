/*
 * Shared per-document state handed to every PDF object. It creates and owns the object factory and
 * the font handler, each built with this context. It also keeps the optional encryptor, the output
 * settings, a map of images by name and the structure-tree builder for the current page. Writers
 * check getContentSource for null to decide whether to encrypt.
 */
package com.inet.report.pdf.objects;

import com.inet.report.font3.FontHandler;
import com.inet.report.font3.PdfOptions;
import com.inet.report.pdf.encrypt.PdfEncryptor;
import com.inet.report.tagging.tree.StructTreeBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A PDF document context, a bundle of information used by PDF object.
 */
public class PdfDocumentContext {

    private PdfObjectFactory resourcePool = new PdfObjectFactory( this );
    private final FontHandler objectFactory;
    /**
     * Null means the output is not encrypted; PdfStreamObject and PdfCatalog branch on this.
     */
    private PdfEncryptor contentSource;
    private Map<String, PdfImage> namedObjects = new HashMap<String, PdfImage>();
    private PdfOptions settings;

    private StructTreeBuilder currentPage;

    public PdfDocumentContext(PdfOptions settings) {
        objectFactory = new FontHandler( this );
        this.settings = settings;
    }

    public PdfObjectFactory getResourcePool() {
        return resourcePool;
    }

    public FontHandler getObjectFactory() {
        return objectFactory;
    }

    public void setContentSource( PdfEncryptor encryptor ) {
        contentSource = encryptor;
    }

    public PdfEncryptor getContentSource() {
        return contentSource;
    }

    public Map<String, PdfImage> getNamedObjects() {
        return namedObjects;
    }

    public PdfOptions getSettings() {
        return settings;
    }

    @Nullable
    public StructTreeBuilder getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage( StructTreeBuilder currentPage ) {
        this.currentPage = currentPage;
    }
}
