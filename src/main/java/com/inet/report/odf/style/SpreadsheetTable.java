package com.inet.report.odf.style;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.graphics.NumberStyle;
import com.inet.report.odf.util.OdfUnits;
import com.inet.report.image.PngConverter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A table of a spreadsheet document.
 */
class SpreadsheetTable extends StyledElement {
    private TableGrid grid; //Model of the table
    private String tableName; //The name of the table
    // This list is filled in when the table is finished
    private List<TableRowElement> rows = new ArrayList<>();
    /**
     * Added to the 1-based row number in drawing anchor names built in createDrawGroup; for
     * example, grid row 0 with rowOffset 10 becomes row "11".
     */
    private final int rowOffset; // Number of rows to skip
    /**
     * Numbers each draw group in creation order within this table; the first group gets 0.
     */
    private int drawingCounter;
    
    /**
     * Constructor 
     * @param writer used to write the values.
     * @param widths of the columns this table has
     * @param heights of the rows this table has
     * @param tableName name of the table
     * @param rowOffset number of rows to skip in this table
     */
    SpreadsheetTable(OdsArchive writer, int[] widths, int[] heights, String tableName, int rowOffset) {
        // The table itself has no style; it writes only its rows.
        super(writer, null);
        this.rowOffset = rowOffset;
        this.grid = new TableGrid(widths, heights);
        this.tableName = tableName;
    }

    /**
     * Creates a rectangle that is used with drawings.
     * 
     * @param column as the rectangle's x position
     * @param row as the rectangle's y position
     * @param width as the rectangle width
     * @param height as the rectangle height
     * 
     * @return the rectangle
     */
    Rectangle rectangleAt(int column, int row, int width, int height) {
        return grid.getRegion(column, row, width, height);
    }

    /**
     * Returns the position for a point at the column and row.
     * 
     * @param column the column in which the point is located.
     * @param row the row in which the point is located.
     * @return the coordinates in a Point object.
     */
    Point pointAt(int column, int row) {
        return grid.getCellPosition(column, row);
    }

    /**
     * Adds a new number cell to the grid.
     * 
     * @param value numerical Value
     * @param formula not yet used
     * @param numberStyle the number style
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    CurrencyValue addNumberCell(Number value, String formula, NumberStyle numberStyle, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        CurrencyValue cell = new CurrencyValue(writer, null, value, formula, numberStyle);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        // The value becomes the content of the merged range; its format and text style are read
        // again in finish() when the cell style is built, so they must be set before finish()
        // runs.
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a boolean value cell.
     * 
     * @param value Boolean Value
     * @param formula not yet used
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    BooleanValue addBooleanCell(Boolean value, String formula, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        BooleanValue cell = new BooleanValue(writer, null, value, formula);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a new numeric cell to the grid.
     * 
     * @param value numerical Value
     * @param formula not yet used
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    PercentageValue addNumberValueCell(Number value, String formula, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        PercentageValue cell = new PercentageValue(writer, null, value, formula);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a new numeric cell to the grid.
     * 
     * @param value numerical Value
     * @param formula not yet used
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    FloatValue addNumericCell(Number value, String formula, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        FloatValue cell = new FloatValue(writer, null, value, formula);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a new date cell to the grid.
     * 
     * @param value date Value
     * @param formula not yet used
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    DateValue addDateCell(Date value, String formula, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        DateValue cell = new DateValue(writer, null, value, formula);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a new time cell to the grid.
     * 
     * @param value time Value
     * @param formula not yet used
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    TimeValue addTimeCell(Time value, String formula, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        TimeValue cell = new TimeValue(writer, null, value, formula);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a new date-time cell to the grid.
     * 
     * @param value date Value
     * @param formula not yet used
     * @param format the number format
     * @param textStyle the text format
     * @param fromCol start column.
     * @param fromRow start row.
     * @param toCol end column.
     * @param toRow end row
     * @return Returns the reference of the new class.
     */
    DateTimeValue addDateTimeCell(Date value, String formula, DataStyle format, TextStyle textStyle, int fromCol, int fromRow, int toCol, int toRow) {
        OdsArchive writer = getWriter();
        DateTimeValue cell = new DateTimeValue(writer, null, value, formula);
        cell.setFormat(format);
        cell.setTextStyle(textStyle);
        grid.mergeCells(fromCol, fromRow, toCol, toRow, cell);
        return cell;
    }

    /**
     * Adds a link cell to the grid.
     * @param startColumn of the link
     * @param startRow of the row
     * @param endColumn of the link
     * @param endRow of the row
     * @param url of the link
     * @return returns the reference of the created link.
     */
    StringValue addLinkCell(int startColumn, int startRow, int endColumn, int endRow, String url) {
        OdsArchive writer = getWriter();
        StringValue link = new StringValue(writer, null);
        link.addSpan("", writer.cacheTextStyle( writer.textStyle() ));
        // A null or empty url leaves the link without a target, but the cell still gets the link
        // span.
        if (url != null && !url.isEmpty()) {
            link.setUrl(url);
        }
        grid.mergeCells(startColumn, startRow, endColumn, endRow, link);
        return link;
    }

    /**
     * Creates a Graphics2D object for use with drawings inside cells.
     * 
     * @param x the position on the x axis.
     * @param y the position on the y axis.
     * @param width the width of the new object.
     * @param height the height of the new object.
     * @param backgroundColor of the area drawn on.
     * @param border the border of the cell.
     * @param targetType the target of the object.
     * @return a Graphics2D object.
     */
    Graphics2D createGraphics(int x, int y, int width, int height, int backgroundColor, CellBorder border, String targetType) {
        // Shapes drawn through the returned Graphics2D land in the same group as the cell's border
        // and background.
        GroupShape group = drawCellBorders(x, y, width, height, backgroundColor, border, targetType);
        return new SpreadsheetGraphics(getWriter(), group);
    }

    /**
     * Adds an image with its border and background.
     * 
     * @param image The image.
     * @param pngBytes The image as encoded byte array (not used).
     * @param borderRect The rectangle of the border.
     * @param imageRect The rectangle of the image.
     * @param backgroundColor The back ground color.
     * @param border The border to draw.
     * @param targetType The type of target to group.
     * @throws ReportException2 on errors
     */
    void addImage(Image image, byte[] pngBytes, Rectangle2D borderRect, Rectangle2D imageRect, int backgroundColor, CellBorder border, String targetType) throws ReportException2 {
        // The casts to int drop any fractional part of the border rectangle.
        GroupShape group = drawCellBorders((int) borderRect.getX(), (int) borderRect.getY(), (int) borderRect.getWidth(), (int) borderRect.getHeight(),
                backgroundColor, border, targetType);
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("addImage borderRect[" + borderRect + "|imageRect[" + imageRect + "]");
        }
        // Without an image, the border and background group is still created.
        if (image != null) {
            // create the image on scaled position of group:
            float imgX = OdfUnits.divideByFifteen((int) (group.getColumn() + imageRect.getX()));
            float imgY = OdfUnits.divideByFifteen((int) (group.getRow() + imageRect.getY()));
            float width = OdfUnits.divideByFifteen((int) imageRect.getWidth());
            float height = OdfUnits.divideByFifteen((int) imageRect.getHeight());
            Rectangle2D.Float imageRectFloat = new Rectangle2D.Float(imgX, imgY, width, height);
            byte[] imageBytes = PngConverter.toPngBytes(image);
            OdsArchive writer = getWriter();
            GraphicStyle graphicStyle = writer.cacheGraphicStyle(writer.imageFillStyle());
            group.addChild(new ImageElement(writer, graphicStyle, null, imageBytes, imageRectFloat, null, targetType, 0));
        }
    }

    /**
     * Draws (part of) the border.
     * 
     * @param x the x position of the border
     * @param y the y position of the border
     * @param width the width of the border
     * @param height the height of the border
     * @param backgroundColor the background's color
     * @param border the border to be drawn
     * @param targetType the type of target.
     * @return The resulting group shape.
     */
    private GroupShape drawCellBorders(int x, int y, int width, int height, int backgroundColor, CellBorder border, String targetType) {
        int shadowOffset = 0;
        int leftOffset = 0;
        int topOffset = 0;
        int rightOffset = 0;
        int bottomOffset = 0;
        if (border != null) {
            // A shadow widens and heightens the group by 75 on top of the border offsets.
            shadowOffset = border.isShadow() ? 75 : 0;
            // A side with a positive size reserves 15 more than its size; for example, size 20
            // gives an offset of 35, and size 0 stays 0.
            final int offset = 15;
            CellBorder.BorderSide left = border.getLeft();
            CellBorder.BorderSide top = border.getTop();
            CellBorder.BorderSide right = border.getRight();
            CellBorder.BorderSide bottom = border.getBottom();
            leftOffset = left.getSize();
            if (leftOffset > 0) {
                leftOffset += offset;
            }
            topOffset = top.getSize();
            if (topOffset > 0) {
                topOffset += offset;
            }
            rightOffset = right.getSize();
            if (rightOffset > 0) {
                rightOffset += offset;
            }
            bottomOffset = bottom.getSize();
            if (bottomOffset > 0) {
                bottomOffset += offset;
            }
        }
        int posX = x - rightOffset;
        int posY = y - leftOffset;
        // Example: width 1000, right size 20 (offset 35), no bottom border and a shadow gives 1000
        // + 35 + 0 + 75 = 1110.
        int absWidth = width + rightOffset + bottomOffset + shadowOffset;
        int absHeight = height + leftOffset + topOffset + shadowOffset;
        // Negative positions are clamped to 0 so createDrawGroup can still find a cell there.
        if (posX < 0) {
            posX = 0;
        }
        if (posY < 0) {
            posY = 0;
        }
        GroupShape group = createDrawGroup(posX, posY, absWidth, absHeight, targetType);
        // Later shapes are placed from the origin the group reports, not from the requested
        // position.
        posX = group.getColumn();
        posY = group.getRow();
        // The unextended width is kept for the length of the bottom shadow strip.
        int cellWidth = width;
        // Border and background stop where the shadow begins.
        width = absWidth - shadowOffset;
        height = absHeight - shadowOffset;
        //Draw the shadow, only set with a border
        if (shadowOffset > 0) {
            this.fillRect(group, posX + width, posY + shadowOffset, shadowOffset, height, border.getShadowColor());
            this.fillRect(group, posX + shadowOffset, posY + height, cellWidth + topOffset, shadowOffset, border.getShadowColor());
        }
        //Draw the background
        if (backgroundColor != -1) {
            this.fillRect(group, posX, posY, width, height, backgroundColor);
        }
        // With no border, only the background fill is added to the group.
        if (border == null) {
            return group;
        }
        CellBorder.BorderSide left = border.getLeft();
        CellBorder.BorderSide top = border.getTop();
        CellBorder.BorderSide right = border.getRight();
        CellBorder.BorderSide bottom = border.getBottom();
        // When all four sides are equal, one rectangle replaces four separate lines.
        if (right.equals(bottom) && bottom.equals(top) && top.equals(left)) {
            drawRect(group, posX, posY, width, height, right);
            // A DOUBLE style adds a second rectangle around the first. For example, with line
            // width 15 it starts 15 further left and 30 higher, and is 45 wider and taller.
            if (right.getStyle() == CellBorder.LineStyle.DOUBLE) {
                int lineWidth = right.getLineWidth();
                drawRect(group, posX - lineWidth, posY - 2 * lineWidth, width + 3 * lineWidth, height + 3 * lineWidth, right);
            }
        } else {
            // Sides differ, so each segment is drawn with the side object passed. A DOUBLE side
            // adds a parallel segment shifted by twice its line width and lengthened by one line
            // width at each end.
            int startX = posX;    
            int startY = posY;
            int endX = posX + width;
            int endY = posY + height;
            drawLine(group, startX, startY, startX, endY, right);
            if (right.getStyle() == CellBorder.LineStyle.DOUBLE) {
                int lineWidth = right.getLineWidth();
                drawLine(group, startX - 2 * lineWidth, startY - lineWidth, startX - 2 * lineWidth, endY + lineWidth, right);
            }
            drawLine(group, endX, startY, endX, endY, bottom);
            if (bottom.getStyle() == CellBorder.LineStyle.DOUBLE) {
                int lineWidth = bottom.getLineWidth();
                drawLine(group, endX + 2 * lineWidth, startY - lineWidth, endX + 2 * lineWidth, endY + lineWidth, bottom);
            }
            drawLine(group, startX, endY, endX, endY, top);
            if (top.getStyle() == CellBorder.LineStyle.DOUBLE) {
                int lineWidth = top.getLineWidth();
                drawLine(group, startX - 2 * lineWidth, endY + lineWidth, endX + 2 * lineWidth, endY + lineWidth, top);
            }
            drawLine(group, startX, startY, endX, startY, left);
            if (left.getStyle() == CellBorder.LineStyle.DOUBLE) {
                int lineWidth = left.getLineWidth();
                drawLine(group, startX - 2 * lineWidth, startY - lineWidth, endX + 2 * lineWidth, startY - lineWidth, left);
            }
        }
        return group;
    }

    /**
     * Fills a rectangle inside the group.
     * 
     * @param group in which the rectangle is drawn.
     * @param posX  of the rectangle
     * @param posY  of the rectangle
     * @param width of the rectangle
     * @param height of the rectangle
     * @param fillColor - Color used to fill the rectangle
     */
    private void fillRect(GroupShape group, int posX, int posY, int width, int height, int fillColor) {
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("fillRectangle[posX:" + posX + "|posY:" + posY
                    + "|width:" + width + "|height:" + height + "]");
        }

        // Position, size and line widths all pass through the same unit conversion before becoming
        // shapes.
        OdsArchive writer = getWriter();
        final Rectangle2D.Float rect = new Rectangle2D.Float(OdfUnits.divideByFifteen(posX), OdfUnits.divideByFifteen(posY),
                OdfUnits.divideByFifteen(width), OdfUnits.divideByFifteen(height));
        final GraphicStyle style = writer.cacheGraphicStyle(writer.solidFillStyle(fillColor));
        group.addChild(new RectShape(writer, style, rect, rect.getBounds(), null));
    }
    
    /**
     * Draws a rectangle inside the group.
     * 
     * @param group in which the rectangle is added
     * @param posX The start point x-position from the drawn rectangle
     * @param posY The start point y-position from the drawn rectangle
     * @param width of the rectangle
     * @param height of the rectangle
     * @param side the border side
     */
    private void drawRect(GroupShape group, int posX, int posY, int width, int height, CellBorder.BorderSide side) {
        CellBorder.LineStyle style2 = side.getStyle();
        // A NONE side adds neither a style nor a shape.
        if (style2 == CellBorder.LineStyle.NONE) {
            return;
        }
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("drawRectangle[posX:" + posX + "|posY:" + posY
                    + "|width:" + width + "|height:" + height
                    + "|lineWidth:" + side.getLineWidth() + "]");
        }

        OdsArchive writer = getWriter();
        final Rectangle2D.Float rect = new Rectangle2D.Float(OdfUnits.divideByFifteen(posX), OdfUnits.divideByFifteen(posY),
                OdfUnits.divideByFifteen(width), OdfUnits.divideByFifteen(height));
        final GraphicStyle style = writer.cacheGraphicStyle(writer.graphicStyle(style2, OdfUnits.divideByFifteen(side.getLineWidth()), side.getOffset()));
        group.addChild(new RectShape(writer, style, rect, rect.getBounds(), null));
    }

    /**
     * Draws a line inside the group.
     * 
     * @param group in which the line is added
     * @param startX The start point x-position from the drawn rectangle
     * @param startY The start point y-position from the drawn rectangle
     * @param endX The end point x-position from the drawn rectangle
     * @param endY The y-position from the drawn rectangle
     * @param side the border side
     */
    private void drawLine(GroupShape group, float startX, float startY, float endX, float endY, CellBorder.BorderSide side) {
        CellBorder.LineStyle style2 = side.getStyle();
        if (style2 == CellBorder.LineStyle.NONE) {
            return;
        }
        OdsArchive writer = getWriter();
        final GraphicStyle style = writer.cacheGraphicStyle(writer.graphicStyle(style2, OdfUnits.divideByFifteen(side.getLineWidth()), side.getOffset()));
        final Line2D.Float line = new Line2D.Float(OdfUnits.divideByFifteen(startX), OdfUnits.divideByFifteen(startY),
                OdfUnits.divideByFifteen(endX), OdfUnits.divideByFifteen(endY));
        group.addChild(new LineElement(writer, style, line, line.getBounds(), null));
    }

    /**
     * Creates a draw group in the cell at the given position.
     * 
     * @param x column (start)
     * @param y row (start)
     * @param width the width of the group
     * @param height the height of the group
     * @param targetType the type of target
     * @return the new group
     */
    private GroupShape createDrawGroup(int x, int y, int width, int height, String targetType) {
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("createDrawGroup[x:" + x + "|y:" + y
                    + "|width:" + width + "|height:" + height + "]");
        }

        // The start position must lie inside a grid cell, otherwise an IllegalArgumentException is
        // thrown.
        TableCell cell = grid.findCellAt(x, y);
        if (cell == null) {
            throw new IllegalArgumentException("Graphic position not found!"
                    + "(Position[x:" + x + "|y:" + y + "])");
        } else {
            int startX = cell.getStartX();
            int startY = cell.getStartY();
            // The group is anchored at the cell start and widened by the offset into the cell. For
            // example, cell start 300 and x 345 give offsetX 45, and width 1000 gives groupWidth
            // 1045.
            int offsetX = x - startX;
            int offsetY = y - startY;
            int groupWidth = width + offsetX;
            int groupHeight = height + offsetY;
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("Offset in cell[x:" + offsetX + "|y:" + offsetY + "]");
            }
            // From here, x and y are the far corner. The drawing name and end offsets refer to the
            // cell containing that corner.
            x += width;
            y += height;
            final int columnId = grid.getColumnIndexAt(x);
            final int rowId = grid.getRowIndexAt(y);

            final String columnName = FormatUtils.columnName(columnId);
            final String rowNumber = String.valueOf(rowId + 1 + rowOffset);
            // Cell reference to the end corner: the table name, quoted when needed, a dot, the
            // column name from FormatUtils and the 1-based row plus the table's row offset.
            String drawingName = OdfUnits.quoteIfNeeded(tableName) + "." + columnName + rowNumber;
            final int columnOffset = x - grid.getColumnOffsets()[columnId];
            // This local shadows the field rowOffset. The field is read only in rowNumber above.
            final int rowOffset = y - grid.getRowOffsets()[rowId];
            OdsArchive writer = getWriter();
            // Post-increment, so every group in this table gets a distinct number.
            GroupShape result = new GroupShape(writer, startX, startY, groupWidth, groupHeight, offsetX, offsetY, targetType, drawingCounter++);
            result.setStyleName(drawingName);
            result.setOffsetX(columnOffset);
            result.setOffsetY(rowOffset);
            // The group is attached to the start cell so finish() carries it into that cell's
            // content.
            cell.addElement(result);
            return result;
        }
    }

    /**
     * 
     * @param startColumn first is 0 
     * @param startRow  first is 0
     * @param endColumn  last is (columnCount-1)
     */
    void setLineStyle(int startColumn, int startRow, int endColumn, CellBorder.LineStyle style2, int color, int width, int offset) {
        grid.applyRowBorder(startColumn, startRow, endColumn, style2, color, width, offset);
    }

    /**
     *
     * @param startColumn first is 0 
     * @param startRow the start row
     * @param endRow  last is (rowCount-1)
     */
    void setBorderLineStyle(int startColumn, int startRow, int endRow, CellBorder.LineStyle style2, int color, int width, int offset) {
        grid.applyColumnBorder(startColumn, startRow, endRow, style2, color, width, offset);
    }

    /**
     * Finishes the table and writes it.
     */
    void finishBand() throws ReportException2 {
        // finish() must come first: writing emits only the rows that finish() builds.
        finish();
        write();
    }

    /**
     *  Finishes everything.
     */
    void finish() {
        // Rows are appended without clearing the list, so each call adds another copy of every
        // row.
        OdsArchive writer = getWriter();
        ArrayList tableRows = grid.getRows(); //Get the rows to convert them into TableRowElement
        for (int i = 0; i < tableRows.size(); i++) {
            TableRow row = (TableRow) tableRows.get(i);
            TableRowElement rowElement = new TableRowElement(writer,
                    row.getHeight(), row.getStartCount(), row.getEndCount());
            rows.add(rowElement);
            ArrayList cells = row.getCells();
            for (int j = 0; j < cells.size(); j++) {
                TableCell cell = (TableCell) cells.get(j);
                // A new list per cell holds the same shape references, so the content does not
                // share the grid cell's list.
                List cellContent = new ArrayList();
                for (GroupShape obj : cell.getElements()) {
                    cellContent.add(obj);
                }

                // There are three cases: a cell with its own content, an empty cell that no merge
                // covers, and a cell covered by another cell's merge.
                TableCellElement content = cell.getSpan();
                if (content != null) {
                    int colSpan = content.getColumnSpan();
                    int rowSpan = content.getRowSpan();
                    if (content.getStyle() == null) {//No style added yet
                        // The border is resolved across the whole span; the last two arguments are
                        // extents, so a 3-column span passes 2.
                        CellBorder style = grid.resolveStyle(cell.getColumnIndex(), cell.getRowIndex(), colSpan - 1, rowSpan - 1);
                        content.setStyle(createCellStyle(writer, cell, style, content));
                    }
                } else if (cell.getMergeOwner() == null) {//No content added yet, but no owner either
                    // With no content, the style carries no number format or text style and takes
                    // the border from the cell itself.
                    TableCellStyle style = createCellStyle(writer, cell, null, content);
                    content = new TableCellElement(writer, style);
                } else {
                    // A cell covered by a merge is written as a covered cell, but it still keeps
                    // its drawings and tooltip below.
                    content = new CoveredCell(writer, 1);
                }
                content.setObjects(cellContent);
                String toolTip = cell.getToolTip();
                if (toolTip != null) {
                    // The tooltip becomes an annotation, which also enables grouping on the
                    // writer.
                    content.setAnnotation(toolTip);
                }
                rowElement.addCell(content);
            }
        }
    }

    @Override
    void writeOpeningTag() throws ReportException2 {
        // empty
    }

    @Override
    void writeClosingTag() throws ReportException2 {
        // Rows are written in the order finish() built them; nothing is written if finish() has
        // not run.
        for (TableRowElement table : rows) {
            table.write();
        }
    }

    /**
     * Creates a cell type style based on the cell's content.
     * 
     * @return the style
     */
    private TableCellStyle createCellStyle(OdsArchive writer,
            TableCell cell, CellBorder border, TableCellElement content) {
        final TableCellStyle result;
        if (content != null) {
            result = writer.cellStyle(content.getFormat());
            TextStyle textStyle = content.getTextStyle();
            if (textStyle != null) {
                result.setExtraContent(textStyle);
            }
        } else {
            result = writer.cellStyle((DataStyle) null);
        }

        // A border resolved from the grid takes precedence over the cell's own style.
        if (border != null) {
            result.setBorder(border);
        } else {
            result.setBorder(cell.getStyle());
        }
        result.setBackgroundColor(cell.getBackgroundColor());
        result.setAlignment(cell.getAlignment(), cell.getTextRotation());
        // The content keeps the value returned by addCellStyle, not the local result.
        return writer.cacheCellStyle(result);
    }

    void setBackground(int x, int y, int width, int height, int elementColor) {
        grid.setBackground(x, y, width, height, elementColor);
    }

    void setShadow(int x, int y, int width, int height, int shadowColor) {
        grid.setShadow(x, y, width, height, shadowColor);
    }

    void setTextRotation(int x, int y, int width, int height,
                         TableCellStyle.TextRotation rotation) {
        grid.setTextRotation(x, y, width, height, rotation);
    }

    void setAlignment(int x, int y, int width, int height,
                      TableCellStyle.HorizontalAlignment2 alignment) {
        grid.setAlignment(x, y, width, height, alignment);
    }

    void clearInnerBorders(int x, int y, int width, int height) {
        grid.clearInnerBorders(x, y, width, height);
    }

    void setCellToolTip(int x, int y, String toolTip, boolean useX1Coord) {
        grid.setCellToolTip(x, y, toolTip, useX1Coord);
    }

    TableGrid getGrid() {
        return grid;
    }

    void incrementRowStartCount(int y) {
        grid.incrementRowStartCount(y);
    }

    void incrementRowEndCount(int y) {
        grid.incrementRowEndCount(y);
    }

}
