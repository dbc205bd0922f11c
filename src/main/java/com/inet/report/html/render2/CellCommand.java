package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.graphics.TableBuilder;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * A write command for a region
 */
public class CellCommand extends TableElement {

    private  final int width;

    private final int height;

    /**
     * The style to layout the element content, or <code>null</code> to use the local cell style.
     */
    private final Adornment2 layoutStyle;

    /**
     * This is the only mutable field. apply uses whatever style is set at that time.
     */
    private  Adornment style;

    private final int rotation;

    private final int glyphOrientation;

    private final String url;

    private final String toolTip;

    private final int row;

    private final int col;

    private final Insets insets;

    /**
     * A write command for a cell.
     *
     * @param col the column index
     * @param row the row index
     * @param width the cell span in columns
     * @param height the cell span in rows
     * @param layoutStyle style for the layout of the containing element, can be null to use
     *            the local style.
     * @param style the style
     * @param insets the padding for the cell
     * @param rotation the cell rotation
     * @param glyphOrientation the glyph orientation
     * @param url the URL
     * @param toolTip the tool-tip
     */
    public CellCommand(int col, int row, int width, int height, Adornment2 layoutStyle,
            Adornment style, Insets insets, int rotation, int glyphOrientation, String url, String toolTip) {
        this.col = col;
        this.row = row;
        this.width = width;
        this.height = height;
        this.layoutStyle = layoutStyle;
        this.style = style;
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        this.insets = insets;
        this.url = url;
        this.toolTip = toolTip;
    }

    /**
     * Sets the cell style, e.g. for intermediate optimization.
     *
     * @param style the style to set
     */
    void setStyle(Adornment style) {
        this.style = style;
    }

    /**
     * @return the style
     */
    Adornment getStyle() {
        return style;
    }

    /** {@inheritDoc} */
    @Override
    void apply(@Nonnull TableBuilder builder) throws ReportException2 {
        // The crosstab background is built with null style, insets, url and tool-tip, so those
        // nulls reach the builder here.
        builder.writeTableCell(col, row, width, height, layoutStyle, style, insets, rotation, glyphOrientation, url, toolTip);
    }
}
