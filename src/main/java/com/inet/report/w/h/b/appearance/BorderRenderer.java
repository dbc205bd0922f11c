/*
 * Paints a plain bordered field appearance: fills the background when the adornment has one, then
 * draws a one-pixel-sided border over the full bounds in the resolved border color. setState has
 * no effect.
 */
package com.inet.report.w.h.b.appearance;

import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.renderer.pdf.RenderCanvas;
import com.inet.report.pdf.form.FormField;

import java.awt.Rectangle;

public class BorderRenderer implements FieldAppearance {

    @Override
    public void paint(RenderCanvas renderCanvas, Rectangle bounds, Adornment adornment, FormField formField,
                      FontKey fontKey) {
        if (adornment.getBackground() != -1) {
            renderCanvas.getPainter().fillBackground(0, 0, bounds.width, bounds.height, adornment.getBackground());
        }
        boolean move = false;
        int borderColor = adornment.getResolvedBorderColor() != -1 ? adornment.getResolvedBorderColor() : 0x000000;

        //draw border
        if (adornment.getResolvedBorderColor() != -1) {
            // The replacement adornment takes only the line width and the border color from the
            // field's adornment; the other values are fixed constants.
            Adornment transparentAdornment = new Adornment(1, 1, 1, 1, adornment.getLineWidth(), borderColor, -1, 0,
                0, 0, 0);
            renderCanvas.getPainter().drawBorder(0, 0, bounds.width, bounds.height,
                transparentAdornment, null, null, move);
        }
    }

    @Override
    public void setState(boolean state) {
        //nothing to do 
    }

}
