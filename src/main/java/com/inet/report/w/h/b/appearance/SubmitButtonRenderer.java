/*
 * Paints a push button appearance: optional background and border from the adornment, then a
 * centered label taken from the form field. When the label plus 20 units of padding on each side
 * does not fit the bounds, the font is scaled down by the tighter of the width and height ratios
 * before the text position is computed. setState has no effect for this action button.
 */
package com.inet.report.w.h.b.appearance;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontHolder2;
import com.inet.report.font.FontKey;
import com.inet.report.font.TextChunk;
import com.inet.report.graphics.Adornment;
import com.inet.report.renderer.pdf.RenderCanvas;
import com.inet.report.pdf.form.FormField;

import java.awt.Font;
import java.awt.Rectangle;

public class SubmitButtonRenderer implements FieldAppearance {

    private static final String DEFAULT_LABEL = "SUBMIT";
    private static final int BUTTON_PADDING = 20;

    @Override
    public void paint(RenderCanvas renderCanvas, Rectangle bounds, Adornment adornment, FormField formField,
                      FontKey fontKey) {
        String[] vals = formField.getValues();
        // The label is the second value; with fewer than two values, or a blank one, SUBMIT is
        // used.
        String label = vals.length > 1 ? vals[1] : null;
        if (label == null || label.trim().length() == 0) {
            label = DEFAULT_LABEL;
        }
        int background = adornment.getBackground();
        if (background != -1) {
            renderCanvas.getPainter().fillBackground(0, 0, bounds.width, bounds.height, background);
        }
        if (adornment.getResolvedBorderColor() != -1) {
            renderCanvas.getPainter().drawBorder(0, 0, bounds.width, bounds.height, adornment, null,
                null, false);
        }
        BaseFont2 baseFont = fontKey.getFont();
        int labelWidth = baseFont.stringWidth(label) + 2 * BUTTON_PADDING;
        int labelHeight = baseFont.getAscent() + baseFont.getDescent() + 2 * BUTTON_PADDING;

        // font size adjustement
        if (labelWidth > bounds.width || labelHeight > bounds.height) {
            //  adjust label format
            float rat = Math.min((float) bounds.width / labelWidth, (float) bounds.height / labelHeight);
            float size = rat * baseFont.getPointSize();
            Font newFont = baseFont.toAwtFont().deriveFont(size);
            // Example: bounds 1000 by 400 and a label box 1250 by 320 give rat = min(0.8, 1.25) =
            // 0.8, so a 10 pt font becomes 8 pt and size 160; the cast truncates the size before
            // it is multiplied by 20.
            baseFont = new FontHolder2(newFont, baseFont.getName(), (int) size * 20);
            labelWidth = baseFont.stringWidth(label) + 2 * BUTTON_PADDING;
            labelHeight = baseFont.getAscent() + baseFont.getDescent() + 2 * BUTTON_PADDING;
            // The new key keeps the size of the original key but takes the style of the scaled
            // font.
            fontKey = new FontKey(baseFont, fontKey.getSize(), baseFont.getStyle());
        }
        // Centering uses the padded sizes; only left is clamped at 0, so a label wider than the
        // field starts at its left edge, while the baseline is not clamped.
        int left = (bounds.width - labelWidth) / 2;
        int textAscent = (bounds.height - labelHeight) / 2 + baseFont.getAscent();
        if (left < 0) {
            left = 0;
        }
        TextChunk text = new TextChunk(label, fontKey);
        try {

            renderCanvas.drawText(text, left, textAscent, 0);
        } catch (ReportException2 e) {
            ReportHelper.printStackTrace(e);
        }
    }

    @Override
    public void setState(boolean state) {
        //action button -> does nothing
    }

}
