package com.inet.report.pdf.objects;

/**
 * A resource dictionary for PDF data.
 */
public class PdfResources extends PdfDictionary {

    public PdfResources(PdfDocumentContext resourcePool) {
        super(resourcePool, WriteMode.DIRECT);
    }

    /**
     * Name of state with a certain opacity.
     *
     * @param alpha
     *            the opacity, from 0 to 255
     * @return the unique name the opacity level was stored as
     */
    public String getAlphaStateName(int alpha) {
        // Transparency is refused in PDF/A mode.
        if (getDocument().getSettings().isPdfA()) {
            throw new IllegalStateException("Transparency is not allowed in PDFA mode");
        }
        // The name is derived from the alpha, so equal alphas share one state. For example, 128
        // gives "a128" with opacity 128/255, about 0.502.
        String name = "a" + alpha; 
        if( getEntry( name ) == null ) {
            putEntry( name, new PdfAlphaState( getDocument(), alpha / 255.0f ) );
        }
        return name;
    }
    
}
