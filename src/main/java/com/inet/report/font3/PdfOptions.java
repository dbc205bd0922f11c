/*
 * Most getters return constants, so a different value needs a subclass that overrides them. Only
 * unicodeText and pdfA are kept in fields that callers can change through setters.
 */
package com.inet.report.font3;

/**
 * The settings of a PDF export. The getters give the defaults; a subclass may take them from
 * elsewhere.
 */
public class PdfOptions {

    private boolean unicodeText;

    private boolean pdfA;

    /**
     * @return whether streams are deflated
     */
    public boolean isCompressed() {
        // Like the other constant getters, this can change only by overriding it in a subclass.
        return true;
    }

    /**
     * @param unicodeText whether text is written for the fast web view
     */
    public void setUnicodeText( boolean unicodeText ) {
        this.unicodeText = unicodeText;
    }

    /**
     * @return whether only the standard fonts of PDF are used, none embedded
     */
    public boolean isStandardFontsOnly() {
        return false;
    }

    /**
     * @return whether the document is written as PDF/A
     */
    public boolean isPdfA() {
        // False until setPdfA(true) is called.
        return pdfA;
    }

    /**
     * @param pdfA whether the document is written as PDF/A
     */
    public void setPdfA( boolean pdfA ) {
        this.pdfA = pdfA;
    }

    /**
     * @return whether every page writes its own media box
     */
    public boolean isMediaBoxPerPage() {
        return false;
    }

    /**
     * @return whether symbol fonts are embedded
     */
    public boolean isEmbedSymbolFonts() {
        return true;
    }

    /**
     * @return whether the document is tagged by default
     */
    public boolean isOutlineFonts() {
        return false;
    }

    /**
     * @return whether transparency groups are left out
     */
    public boolean isTransparencyDisabled() {
        return false;
    }

    /**
     * @return whether images with alpha are blended with the background
     */
    public boolean isFlattenTransparency() {
        return false;
    }

    /**
     * @return whether characters a font lacks are taken from another font
     */
    public boolean isCharacterSubstitution() {
        return true;
    }

    /**
     * @return the kind of CID font for East Asian text
     */
    public int getCidFontType() {
        return 0;
    }
}
