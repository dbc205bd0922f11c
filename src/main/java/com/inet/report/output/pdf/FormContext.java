/*
 * Gives form field appearances the painting code of RenderCanvas by passing the document, the
 * resource page, the content stream and the field height on unchanged. Owner declares no methods
 * and only marks what an appearance belongs to.
 */
package com.inet.report.output.pdf;

import com.inet.report.pdf.objects.ContentStream;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.renderer.pdf.RenderCanvas;

/**
 * The canvas in which the appearances of a form field are painted.
 */
public class FormContext extends RenderCanvas {

    /**
     * The owner of an appearance, for example the field widget.
     */
    public interface Owner {
    }

    /**
     * Creates a canvas.
     *
     * @param context the document
     * @param page the object whose resources hold the fonts
     * @param content the content stream to paint into
     * @param height the height of the field in twips
     */
    public FormContext( PdfDocumentContext context, PdfPage page, ContentStream content, int height ) {
        super( context, page, content, height );
    }
}
