package com.inet.report.w.h.b.appearance;

import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.renderer.pdf.RenderCanvas;
import com.inet.report.pdf.form.FormField;

import java.awt.Rectangle;

/**
 * Interface for field appearances
 */
public interface FieldAppearance {

    /**
     * Paints the appearance of the form field into the given canvas.
     */
    void paint(RenderCanvas renderCanvas, Rectangle bounds, Adornment adornment, FormField formField,
               FontKey fontKey);

    /**
     * Sets the state of the field appearance
     * 
     * @param state the new state
     */
    void setState(boolean state);
}
