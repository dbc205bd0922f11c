package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

/**
 * A write command for a field with a list of values.
 *
 *
 */
public class FieldCommand2 extends ReportElement {

    private final int y;
    private final int height;
    private final int x;
    private final int width;
    private final int align;
    private final String[] fieldValues;
    private final Adornment style;
    private final FontKey font;
    /**
     * Only non-final field. Null is allowed and passed through to the writer.
     */
    private String fieldName;

    /**
     * Constructor
     *
     * @param x absolute x pos
     * @param y absolute y pos
     * @param width width
     * @param height height
     * @param style the style, maybe null
     * @param align the alignment
     * @param fieldValues values
     * @param font font style
     * @param fieldName the name of the field or null
     */
    public FieldCommand2(int x, int y, int width, int height, Adornment style, int align, String[] fieldValues, FontKey font, String fieldName) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.align = align;
        // The array is stored as passed. Changes the caller makes before write reach the output.
        this.fieldValues = fieldValues;
        this.font = font;
        this.fieldName = fieldName;
    }

    @Override
    void write(TableWriter target) throws ReportException2 {
        // All nine values are handed over unchanged and in the constructor's order.
        target.writeList(x, y, width, height, style, align, fieldValues, font, fieldName);
    }
}
