/*
 * Keeps two sets of getter names side by side. The overridden getters of PdfOptions call the
 * getters of this class, which by default return what PdfOptions itself returns, so a subclass
 * overriding either name changes what the exporter reads.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.font3.PdfOptions;

/**
 * The settings of a {@link PDFDocumentWriter}; a caller overrides the getters it wants to change.
 */
public class PDFConfig extends PdfOptions {

    /**
     * @return whether the streams are compressed
     */
    public boolean isCompression() {
        return super.isCompressed();
    }

    /**
     * @return whether fonts are mapped to the standard fonts of PDF instead of being embedded
     */
    public boolean isMapAdobeFonts() {
        return super.isStandardFontsOnly();
    }

    /**
     * @return whether fonts that are not embedded are replaced by the standard fonts of PDF
     */
    public boolean isReplaceNotEmbeddedFonts() {
        return super.isStandardFontsOnly();
    }

    @Override
    public boolean isCompressed() {
        return isCompression();
    }

    @Override
    public boolean isStandardFontsOnly() {
        // Standard fonts only is on if either of the two settings is on; by default both give the
        // same PdfOptions value.
        return isMapAdobeFonts() || isReplaceNotEmbeddedFonts();
    }
}
