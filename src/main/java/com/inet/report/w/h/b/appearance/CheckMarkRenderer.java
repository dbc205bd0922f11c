/*
 * Paints a check box appearance: the field border from the adornment over the full bounds, a fixed
 * 320-unit box at the top left, and, once setState has set it checked, the character "4" in
 * ZapfDingbats drawn roughly centered in that box. A ReportException2 from drawing the text is
 * printed and swallowed, so the border and box are still painted.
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
import java.awt.font.FontRenderContext;

public class CheckMarkRenderer implements FieldAppearance {
    private boolean checked;

    private static final int BOX_SIZE = 320;  //16 pt 

    private static final String FONT_NAME = "ZapfDingbats";

    @Override
    public void paint(RenderCanvas renderCanvas, Rectangle bounds, Adornment adornment, FormField formField,
                      FontKey fontKey) {
        //draw border
        renderCanvas.getPainter().drawBorder(0, 0, bounds.width, bounds.height, adornment, null,
            null, false);

        // The box uses its own fixed adornment, independent of the field's adornment.
        Adornment boxAdornment = new Adornment(1, 1, 1, 1,
            20, 0, 0xbfbfbf, false, 0, 0, 0);
        //draw box 
        renderCanvas.getPainter().drawBorder(0, 0, BOX_SIZE, BOX_SIZE, boxAdornment, null,
            null, false);

        if (checked) { //draw checkMark

            // checkMark font size
            int checkFontSize = 12;
            Font checkFont = new Font(FONT_NAME, Font.PLAIN, checkFontSize);
            // The holder gets 12 * 20 = 240 as size, the same factor that makes BOX_SIZE 320 equal
            // its 16 pt note; ty then centers the ascent in the box and lifts it by 20, for
            // example ascent 200 gives 200 + 60 - 20 = 240.
            BaseFont2 fontHolder = new FontHolder2(checkFont, FONT_NAME, checkFontSize * 20);

            //vertical position of the check mark, centered in the box
            int ty = fontHolder.getAscent() + ((BOX_SIZE - fontHolder.getAscent()) / 2) - 20;
            //horizontal position of the check mark, centered in the box
            double width = checkFont.getStringBounds("4", new FontRenderContext(null, true, true)).getWidth();
            // The cast applies before the multiplication, so the width is cut to whole points
            // first: 7.5 gives 140, and (320 - 140 - 80) / 2 = 50.
            int tx = (BOX_SIZE - (int) width * 20 - 80) / 2;

            FontKey fontKey2 = new FontKey(fontHolder, 0, Font.PLAIN);
            TextChunk text = new TextChunk("4", fontKey2);

            try {
                renderCanvas.drawText(text, tx, ty, 0);
            } catch (ReportException2 e) {
                ReportHelper.printStackTrace(e);
            }
        }
    }

    @Override
    public void setState(boolean state) {
        checked = state;
    }
}
