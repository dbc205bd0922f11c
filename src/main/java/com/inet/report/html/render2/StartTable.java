package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableBuilder;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A command which starts a table.
 */
public class StartTable extends TableElement {

	private final int x;
    /**
     * Only y can change, through setY, so a row can be moved after creation. apply uses the
     * current value.
     */
    private int y;
    /**
     * Both arrays may be null. They are stored and returned without a copy, so changes made by the
     * caller show up in the command.
     */
    private final int[] colWidths;
    private final int[] rowHeights;
    private final Adornment style;
    private final String url;
    private final String toolTip;

    /**
     * Creates a new instance.
     *
     * @param x the x-offset
     * @param y the y-offset
     * @param colWidths
     *            the width of the columns or <code>null</code>
     * @param rowHeights
     *            the heights of the rows or <code>null</code>
     * @param style the cell style
     * @param url the url of the row
     * @param toolTip the tool-tip of the row
     */
    public StartTable(int x, int y, int[] colWidths, int[] rowHeights, Adornment style, String url, String toolTip) {
    	this.x = x;
        this.y = y;
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.style = style;
        this.url = url;
        this.toolTip = toolTip;
    }

    /** {@inheritDoc} */
    @Override
    void apply(@Nonnull TableBuilder builder) throws ReportException2 {
        builder.writeTableRow(x, y, colWidths, rowHeights, style, url, toolTip);
    }

    /**
     * @return the x
     */
    public int getX() {
        return x;
    }
    
    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    /**
     * @return the colWidths
     */
    public int[] getColumnWidths() {
        return colWidths;
    }

    /**
     * @return the rowHeights
     */
    public int[] getRowHeights() {
        return rowHeights;
    }

    /**
     * @return the style
     */
    public Adornment getStyle() {
        return style;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array, so toString also works without widths or
        // heights.
        return "StartTable[x:" + x + "|y:" + y + "|colWidths:" + Arrays.toString(colWidths) + "|rowHeights:" + Arrays.toString(rowHeights) +"]";
    }

    /**
     * @param y the y-coordinate to set
     */
    void setY(int y) {
        this.y = y;
    }

    /**
     * @return the url
     */
    String getUrl() {
        return url;
    }

    /**
     * @return the toolTip
     */
    String getToolTip() {
        return toolTip;
    }
}
