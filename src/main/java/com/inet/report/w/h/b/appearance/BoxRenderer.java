/*
 * Paints a fixed 240 by 240 box with a gray fill and an outline, ignoring the bounds and adornment
 * passed in, and adds a filled inner square when setState has marked it checked.
 */
package com.inet.report.w.h.b.appearance;

import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.renderer.pdf.RenderCanvas;
import com.inet.report.pdf.form.FormField;

import java.awt.Rectangle;

public class BoxRenderer implements FieldAppearance {
    static final int SIZE = 240;
    static final int INNER_SIZE = 100;
    static final int FILL_COLOR = 0xbfbfbf;

    static final int X_OFFSET = 0;
    static final int Y_OFFSET = 0;

    static final int LINE_WIDTH = 1;

    private static final int UNUSED_FLAG = 0;

    private boolean checked; //flag if it is checked or not

    @Override
    public void setState(boolean state) {
        this.checked = state;
    }

    @Override
    public void paint(RenderCanvas renderCanvas, Rectangle bounds, Adornment adornment, FormField formField,
                      FontKey fontKey) {
        //background
        renderCanvas.getPainter().fillRect(X_OFFSET, Y_OFFSET, SIZE, SIZE, FILL_COLOR);
        //border
        renderCanvas.getPainter().drawRect(X_OFFSET, Y_OFFSET, SIZE, SIZE, UNUSED_FLAG, LINE_WIDTH);
        // Inner square offset is (240 - 100) / 2 = 70, so it covers 70 to 170 on both axes,
        // centered in the box.
        if (checked) {
            //square
            renderCanvas.getPainter().fillRect(X_OFFSET + ((SIZE - INNER_SIZE) / 2), Y_OFFSET + ((SIZE - INNER_SIZE) / 2),
                INNER_SIZE, INNER_SIZE, UNUSED_FLAG);
        }
    }
}
