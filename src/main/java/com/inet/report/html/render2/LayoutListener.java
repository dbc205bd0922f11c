package com.inet.report.html.render2;

import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * The layout listener interface which connects the render writer with the layout manager.
 */
public interface LayoutListener {

    /**
     * Render a single element.
     *
     * @param reportElement the element to render.
     * @param relX the x-coordinate
     * @param relY the y-coordinate
     * @param width the width
     * @param height the height
     * @param adornment the background
     * @param insets the padding
     * @throws ReportException2 if rendering fails
     */
    void writeElement(@Nonnull ReportElement reportElement, int relX, int relY, int width, int height, Adornment2 adornment, @Nonnull Insets insets)
        throws ReportException2;

    /**
     * Render a crosstab element if not within a section.
     *
     * @param crosstabElement the crosstab element
     * @param relX the x-coordinate
     * @param relY the y-coordinate
     * @param width the width
     * @param height the height
     * @param pageHeight the size of the destination area on the logical page
     * @param adornment the background
     * @throws ReportException2 if rendering fails
     */
    void writeCrosstab(@Nonnull CrosstabSection crosstabElement, int relX, int relY, int width, int height, int pageHeight, @Nonnull Adornment2 adornment)
        throws ReportException2;

    /**
     * Starts a table.
     *
     * @param x the x-offset
     * @param y the y-offset
     * @param columns the widths of the columns
     * @param height the heights of the rows
     * @param style the style
     * @param url the URL
     * @param toolTip the tool-tip
     */
    void startTable(int x, int y, int[] columns, int[] height, Adornment style, String url, String toolTip);

    /**
     * Invoked, if a page is rendered.
     */
    void endPage();

    /**
     * Invoked at the end of a table.
     */
    void endTable();

    /**
     * Invoked at the end of a row.
     */
    void endRow();

    /**
     * Measure a crosstab element if not within a section.
     *
     * @param crosstabElement the crosstab element
     * @return the height of the element
     */
    int measure(CrossTab crosstabElement);

}
