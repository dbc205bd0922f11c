package com.inet.report.html.render2;

import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.GridLineFormat;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment2;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

/**
 * The layout visitor interface which connects the output writer with the layout manager.
 */
public interface LayoutVisitor {

    /**
     * Start a new section.
     */
    void beginSection();

    /**
     * Invoked if a section is rendered.
     */
    void endSection();

    /**
     * Invoked, if a page is started.
     */
    void beginPage();

    /**
     * Invoked, if a page is rendered.
     */
    void endPage();

    /**
     * Render an element.
     *
     * @param reportElement the element to render.
     * @throws ReportException2 if rendering fails
     */
    void visitElement(@Nonnull ReportElement reportElement) throws ReportException2;

    /**
     * Generates a line command.
     *
     * @param line the lines coordinates
     * @param lineFormat the format
     */
    void writeLine(Line2D line, GridLineFormat lineFormat);

    /**
     * Render a crosstab element if not within a section.
     *
     * @param crosstabElement the crosstab element
     * @param pageHeight the size of the destination area on the logical page
     * @param adornment the background
     * @param pageX the page x-coordinate in pixel
     * @param pageY the current page y-coordinate in pixel
     * @throws ReportException2 if rendering fails
     */
    void writeCrosstab(CrosstabSection crosstabElement, int pageHeight, Adornment2 adornment, int pageX, int pageY)
            throws ReportException2;

    /**
     * If a graph is within a crosstab the gradient coordinates must be taken from the Crosstab that
     * is a different logical size.
     *
     * @param paintSpace the size of the paint space in the crosstab
     * @param crosstabWidth the width of the crosstab
     */
    void setPaintSpace(Shape paintSpace, int crosstabWidth);

    /**
     * Paint a crosstab if it is split within a section.
     *
     * @param pageWidth the full page width
     * @param pageHeight the full page height
     * @param pageX the current x-coordinate in device resolution (pixel)
     * @param pageY the current y-coordinate in device resolution (pixel)
     * @param crosstab the crosstab
     * @return the result of the rendering
     * @throws ReportException2 if rendering fails
     */
    int writeCrossTabPart(int pageWidth, int pageHeight, int pageX, int pageY, @Nonnull CrossTab crosstab) throws ReportException2;

}
