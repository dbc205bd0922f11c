package com.inet.report.html.render2;

import com.inet.report.AbstractSection;
import com.inet.report.ChartGroup;
import com.inet.report.LineElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.layout.element.ElementState;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.graphics.Adornment;
import com.inet.report.html.render2.Painter;
import com.inet.report.font.Chunk2;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Drawing back end that receives the paint operations of a layout.
 */
abstract class PaintSink {

    /**
     * Applies the given stack of open operations.
     * @param formatter the stack of open operations
     */
    abstract void applyStyle(@Nonnull OperationStack formatter);

    /**
     * Starts a paint operation.
     */
    abstract void beginPaint();


    /**
     * Draw the given paint item.
     * @param item the item to draw
     */
    abstract void drawItem(RowState item);

    /**
     * Draw the border of the given paint item.
     * @param item the item to draw the border
     */
    abstract void drawItemBorder(RowState item);

    /**
     * Begin of a group.
     */
    abstract void beginGroup();

    /**
     * End of a group.
     */
    abstract void endGroup();

    /**
     * Draws a row of the given section layout with the given height.
     */
    abstract void drawRow(SectionLayout layout, int height);

    /**
     * Draws a cell of the given section layout at y with height h.
     */
    abstract void drawCell(SectionLayout layout, int y, int h);

    /**
     * Starts a drawing block at the given position; endBand closes it.
     */
    abstract void drawBand(int top, int left, int dy);

    /**
     * End of a drawing block.
     */
    abstract void endBand();

    /**
     * Draws the row border of the given section layout up to the given right position.
     */
    abstract void drawRowBorder(SectionLayout border, int right);

    /**
     * Draw the given box element.
     * @param left the left x-position
     * @param top  the top y-position
     * @param mx   the right x-position
     * @param my   the bottom y-position
     */
    abstract void drawBox(int left, int top, int mx, int my, AbstractSection section, boolean resetMargins);

    /**
     * Both frame and section must be non-null. The corners follow the same left/top/mx/my order as
     * drawBox.
     */
    abstract void drawFrame(@Nonnull ElementState frame, int left, int top, int mx, int my, @Nonnull AbstractSection section) throws ReportException2;

    /**
     * Draw the given line element.
     * @param left the left x-position
     * @param top  the top y-position
     * @param mx   the right x-position
     * @param my   the bottom y-position
     */
    abstract void drawShape(int left, int top, int mx, int my, @Nonnull LineElement shape, boolean resetMargins);

    /**
     * Draws the text of the given chart group.
     */
    abstract void drawText(ChartGroup group);

    /**
     * Sets the vertical offset for the following paint operations.
     */
    abstract void setOffset(int top);

    /**
     * Closes the current page.
     */
    abstract void endPage();

    /**
     * Lays out the section with the given sub offset and adornment command and returns an int
     * result; it may throw ReportException2.
     */
    abstract int drawSection(FormatCache command, int subOffset, CellCommand subAdornment) throws ReportException2;

    /**
     * Same contract as drawSection, but for a table cell at the given top.
     */
    abstract int drawTable(BaseCell<? extends ReportElement> command, int top, CellCommand subAdornment) throws ReportException2;

    /**
     * The block must be non-null.
     */
    abstract void drawImageBlock(@Nonnull Chunk2 block, int ofs, int top, int height);

    /**
     * Draw the given image.
     */
    abstract void drawImage(Image image, byte[] rawData, String url, HashMap<String, byte[]> imageCache, Rectangle pictureRect, Rectangle margins, Adornment adornment, String styleSheet, String styleClass);

    /**
     * Creates a new instance of the {@link GraphicsCommand} class.
     *
     * @param ofx        The x-coordinate of the location where the graphics should be drawn.
     * @param ofy        The y-coordinate of the location where the graphics should be drawn.
     * @param bufWidth   The width of the graphics.
     * @param bufHeight  The height of the graphics.
     * @param adornment  The adornment to apply to the graphics.
     * @param renderer   The painter with the drawn graphics.
     * @param styleSheet The name of the style sheet associated with the graphics.
     * @param styleClass The name of the style class associated with the graphics.
     *
     * @return A new instance of the {@link GraphicsCommand} class.
     */
    abstract GraphicsCommand createPainter(int ofx, int ofy, int bufWidth, int bufHeight, Adornment adornment, Painter renderer, String styleSheet, String styleClass);

    /**
     * Writes the given painted {@link GraphicsCommand} for the report element.
     *
     * @param graphics the {@link GraphicsCommand} with the painted commands.
     * @param element  the report element of the painted commands.
     * @param index    the index value for the element.
     */
    abstract void drawPainted(@Nonnull GraphicsCommand graphics, @Nonnull ReportElement element, int index);

    /**
     * Begin of a layer.
     */
    abstract void beginLayer();

    /**
     * End of a layer.
     */
    abstract void endLayer();

}
