/*
 * Paints a text field appearance: optional background and border from the adornment, then an empty
 * text object inside a saved graphics state inside marked content. setState has no effect.
 */
package com.inet.report.w.h.b.appearance;

import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.renderer.pdf.RenderCanvas;
import com.inet.report.pdf.form.FormField;
import com.inet.report.pdf.objects.ContentStream;

import java.awt.Rectangle;

public class TextRenderer implements FieldAppearance {

    @Override
    public void paint(RenderCanvas renderCanvas, Rectangle bounds, Adornment adornment, FormField formField, FontKey fontKey) {
        boolean move = false;
        //draw background color
        if (adornment.getBackground() != -1) {
            renderCanvas.getPainter().fillBackground(0, 0, bounds.width, bounds.height, adornment.getBackground());
        }

        //draw border
        if (adornment.getResolvedBorderColor() != -1) {
            renderCanvas.getPainter().drawBorder(0, 0, bounds.width, bounds.height, adornment, null,
                null, move);
        }

        ContentStream contentStream = renderCanvas.getPainter().getContentStream();
        // The blocks are closed in reverse order of opening, marked content outermost, so every
        // save and begin has its matching end in the content stream.
        contentStream.beginMarkedContent();
        //draw content
        contentStream.saveState();
        contentStream.beginText();

        contentStream.endText();
        contentStream.restoreState();
        contentStream.endMarkedContent();
    }

    @Override
    public void setState(boolean state) {
        //nothing to do
    }
}
