/*
 * Builds an RTF table row by row: addCell writes each cell's definition to a row buffer and its
 * paragraph settings to a cell buffer, endRow copies row definitions ahead of cell contents into
 * the table buffer, and endTable closes the brace and hands the table to the document writer. A
 * merge tracker is told each cell position and every cell spanning several rows. writeBorders
 * separately turns the cell formats into line shapes, joining neighbouring segments of equal style
 * and color. Calls are expected in the order: rows of addCell and endRow, then endTable.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;
import com.inet.report.rtf.table.RtfRowWriter;
import com.inet.report.rtf.table.SpanCell;
import com.inet.report.rtf.table.VMergeTracker;

import java.awt.Insets;

/**
 * A Table element, which writes a sequence of table rows. To set the width of a cell, the width of all following cells
 * have to be known. There this table element allows to write rows which are buffered in an OutputBuffer and are then
 * flushed to the output on closing of the table.
 *
 */
public class RtfTableBuilder {
    /**
     * Package-visible tags shared with other RTF writers for paragraph indents and cell ends.
     */
    static final byte[] leftIndentTag = ReportHelper.getBytes( "\\lin" );
    static final byte[] rightIndentTag = ReportHelper.getBytes( "\\rin" );
    private static final byte[] inTableTag = ReportHelper.getBytes( "\\intbl" );
    static final byte[] cellTag = ReportHelper.getBytes( "\\cell" );
    /**
     * Passed wherever the row writer or merge tracker takes an offset or start column, so rows and
     * flushes always begin at zero.
     */
    private static final int zeroOffset = 0;
    private RtfDocumentWriter writer;
    private int originX;
    private int originY;
    /**
     * Indexed by rowIndex when row formats are written, and by row number in writeBorders; its
     * length is the table's row count.
     */
    private int[] rowHeights;
    /**
     * Cumulative right edges, relative to originX; edge i is the sum of widths 0..i.
     */
    private int[] columnEdges;
    private VMergeTracker cellMerger;
    /**
     * Stays null when the builder is made without buffering, and is set back to null by endTable.
     */
    private OutputBuffer tableBuffer;
    /**
     * Holds the cell definitions of the current row only; emptied by endRow.
     */
    private OutputBuffer rowBuffer = new OutputBuffer();
    /**
     * Holds the paragraph and content settings of the current row's cells; emptied by endRow.
     */
    private OutputBuffer cellBuffer = new OutputBuffer();
    /**
     * Zero-based number of the row being built, advanced by endRow and reset by endTable.
     */
    private int rowIndex;
    private RtfRowWriter rowWriter; //writes the row formats

    /**
     * @param widths the cell widths
     */
    RtfTableBuilder( int originX, int originY, int[] widths, int[] rowHeights, RtfDocumentWriter writer, boolean doBuffer ) {
        this.writer = writer;
        this.originX = originX;
        this.originY = originY;
        this.rowHeights = rowHeights;
        // Widths are turned into running sums, e.g. widths {100, 200, 50} give edges {100, 300,
        // 350}, so a cell's right edge is a single lookup.
        columnEdges = new int[widths.length];
        int lastColumnEdge = 0;
        for( int i = 0; i < widths.length; i++ ) {
            lastColumnEdge = lastColumnEdge + widths[i];
            columnEdges[i] = lastColumnEdge;
        }
        // Only a buffering builder opens the table brace and gets a row writer; the row writer
        // writes into the same table buffer.
        if( doBuffer ) {
            tableBuffer = new OutputBuffer();
            tableBuffer.write( '{' );
            rowWriter = new RtfRowWriter( tableBuffer );
        }
        cellMerger = new VMergeTracker( writer, this );
    }

    /**
     * Terminates the table. Flushes the table content to the underlying output.
     */
    void endTable() {
        // The closing brace is only written when a table buffer exists, and nulling it afterwards
        // stops a second endTable from adding the table twice.
        if( tableBuffer != null ) {
            tableBuffer.write( '}' );
            writer.addObject( 0, tableBuffer );
        }
        rowIndex = 0;
        tableBuffer = null;
        cellMerger.clear();
    }

    /**
     * Start writing borders
     */
    public void startRowBorders() {
        // Uses the current row's height, so it must run before endRow advances rowIndex.
        rowWriter.writeFloatingRow( rowIndex, originX, originY, zeroOffset, rowHeights[rowIndex] );
    }

    public void endRowBorders() {
        // Writes the row format for rowIndex at the table's x origin with a zero offset and that
        // row's height.
        rowWriter.writeRow( rowIndex, originX, zeroOffset, rowHeights[rowIndex] );
    }

    /**
     * Terminates the current row. Flushes all pending cells before termination.
     */
    public void endRow() {
        // Flushing before column zero of the next row lets the merge tracker finish anything still
        // pending for the current row before the row is copied.
        cellMerger.flushBefore( rowIndex + 1, zeroOffset );
        // Row definitions are copied before cell contents, since the cell widths must precede the
        // text in the row.
        rowBuffer.writeTo( tableBuffer );
        cellBuffer.writeTo( tableBuffer );
        // The terminator goes after the copied contents because the row writer writes into the
        // table buffer.
        rowWriter.writeRowTerminator();
        // Both buffers are reset so the next row starts empty; rowIndex then moves on so
        // startRowBorders and endRowBorders use the next height.
        rowBuffer.reset();
        cellBuffer.reset();
        rowIndex++;
    }

    /**
     * @param nameCell not used
     */
    public void addCell( int startColumn, int row, int columnSpan, int rowSpan, Adornment2 rgdCellFormat, Insets cellPadding, int style, int nameCell ) {
        // The merge tracker gets this position before the cell definition is written, so anything
        // it writes for earlier positions comes first.
        cellMerger.flushBefore( row, startColumn );
        //calculate cell right edge
        int cellRightEdge = columnEdges[startColumn + columnSpan - 1];
        // Example: edges {100, 300, 350}, start 1, span 2 gives right edge 350 and, since 1 + 2
        // equals the column count, the last column; a visible right border of width 20 then moves
        // the edge to 330.
        boolean isLastColumn = (startColumn + columnSpan) == columnEdges.length;
        if( isLastColumn && rgdCellFormat.getRightStyle() != 0 ) {
            cellRightEdge = cellRightEdge - rgdCellFormat.getRightLineWidth();
        }
        // The stored right edge is absolute, offset by the table's x origin.
        SpanCell cell = new SpanCell( row, startColumn, columnSpan, rowSpan, cellRightEdge + originX, rgdCellFormat, false );
        // Only cells taller than one row are tracked for vertical merging.
        if( rowSpan > 1 ) {
            cellMerger.addSpanCells( cell );
        }
        cell.writeCell( rowBuffer, writer, style );

        //write also the cell content
        cellBuffer.write( RtfUtil.PARD );
        // Each cell's content starts with a reset paragraph marked as inside the table.
        cellBuffer.write( inTableTag );

        // Without padding the indents are written as zero rather than left out.
        int left = 0;
        int right = 0;
        if( cellPadding != null ) {
            left = cellPadding.left;
            right = cellPadding.right;
        }
        // Integer.MIN_VALUE is never positive, so no line spacing tag is written for cells.
        writeCellProps( cellBuffer, rgdCellFormat, left, right, Integer.MIN_VALUE );
    }

    /**
     * @param left inset
     * @param right inset
     */
    private void writeCellProps( OutputBuffer buffer, Adornment2 properties, int left, int right, int lineSpacing ) {
        // Line spacing is written only when positive; zero or negative values leave the spacing
        // unset.
        if( lineSpacing > 0 ) {
            buffer.write( TextRunWriter.LINE_SPACING );
            buffer.writeIntAsString( lineSpacing );
        }
        buffer.write( leftIndentTag );
        buffer.writeIntAsString( left );
        buffer.write( rightIndentTag );
        buffer.writeIntAsString( right );
        //cell background color
        int color = RtfColorTable.toRtfColor( properties.getBackground() );
        if( color != RtfColorTable.NO_COLOR ) {
            buffer.write( RtfColorTable.cellPatternTag );
            // The color index comes from the writer's color lookup, which adds the color when it
            // is not yet known.
            buffer.writeIntAsString( writer.getListLayout().getColorIndex( color ) );
        }
    }

    /**
     * This method must be called, in order to end a row.
     *
     * @param buffer
     */
    public static void writeRowEnd( OutputBuffer buffer ) {
        // Writes an empty in-table paragraph followed by the cell tag.
        buffer.write( RtfUtil.PARD );
        buffer.write( inTableTag );
        buffer.write( cellTag );
    }

    /**
     * The buffer to which the row formats are written
     *
     * @return the row buffer
     */
    public OutputBuffer getRowBuffer() {
        // Returns the live buffer, so writes through it land in the current row's definitions.
        return rowBuffer;
    }

    /**
     * @return the cell buffer
     */
    public OutputBuffer getCellBuffer() {
        // Returns the live buffer; its content is copied to the table and cleared by endRow.
        return cellBuffer;
    }

    /**
     * @return the column edges
     */
    public int[] getColumnEdges() {
        // Returns the internal array itself, so changes by the caller alter later cell edges.
        return columnEdges;
    }

    /**
     * Writes the border lines of the table cells as shapes.
     *
     * @param prepared a field containing SpanCells
     * @param output the RtfDocument
     */
    public void writeBorders( SpanCell[][] prepared, OutputBuffer output ) {
        // With no prepared grid nothing is drawn.
        if( prepared == null ) {
            return;
        }
        // The previous style, width and color describe the run being collected; left, top and
        // width keep their initial zero through the horizontal phases and are passed to every
        // shape unchanged.
        int previousStyle = 0;
        int previousWidth = 0;
        int previousColor = -1;
        int left = 0;
        int top = 0;
        int y = 0;
        int rowSpan = 1;
        int colSpan = 1;
        int topBorderStart = 0;
        int topBorderEnd = 0;

        int borderCenter;
        Adornment2 currentFormat;

        // First phase: one top border per row, built from runs of adjacent cells with equal style
        // and color; y holds the top of the current row.
        nextRow: for( int row = 0; row < rowHeights.length; row++ ) {
            // A null first cell means a cell from an earlier row covers this row, so only y
            // advances.
            if( prepared[row][0] == null ) {
                //the spanning cell is in one of the previous rows
                y = y + rowHeights[row];
                continue nextRow;
            }
            rowSpan = prepared[row][0].getRowSpan();
            currentFormat = prepared[row][0].getFormat();
            borderCenter = getBorderWidth( "Top", row, 0, prepared ) / 2;
            boolean hasLines = false;
            int nextColumn = 0;
            topBorderStart = 0;
            topBorderEnd = 0;

            //top border
            nextCol: for( int col = 0; col < columnEdges.length; col = col + colSpan ) {
                if( prepared[row][col] == null ) {
                    // Spanning cell
                    continue nextCol;
                }
                colSpan = prepared[row][col].getColSpan();
                currentFormat = prepared[row][col].getFormat();
                if( currentFormat != null ) {
                    int topWidth = currentFormat.getTopLineWidth();
                    int currentColor = currentFormat.getTopBorderColor();
                    int currentStyle = currentFormat.getTopStyle();
                    // The first cell in each row starts a new run with its own style, width and
                    // color.
                    if( col == 0 ) {
                        previousStyle = currentStyle;
                        previousWidth = topWidth;
                        previousColor = currentColor;
                    }
                    boolean isSubstitutionCell = prepared[row][col].isFilled();
                    // Only style and color split a run; a different width alone extends the run
                    // with the width of its first cell.
                    if( currentStyle == previousStyle && currentColor == previousColor && !isSubstitutionCell ) {
                        topBorderEnd = columnEdges[col + colSpan - 1];
                    } else {
                        // A filled cell met while the run is still empty moves both ends to its
                        // right edge, so no line is drawn across it and the next run starts after
                        // it.
                        if( isSubstitutionCell && (topBorderEnd - topBorderStart) == 0 ) {
                            //special case:
                            //the border end does not move, to avoid a hole, if there is more space than needed between the column edges
                            topBorderStart = columnEdges[col + colSpan - 1];
                            topBorderEnd = columnEdges[col + colSpan - 1];
                        } else {
                            // The finished run is drawn only if it has length and is visible:
                            // nonzero style, a color and a positive width.
                            hasLines = topBorderEnd - topBorderStart > 0;
                            if( hasLines && previousStyle != 0 && previousColor != RtfColorTable.NO_COLOR && previousWidth > 0 ) {
                                borderCenter = getBorderWidth( "Top", row, col, prepared ) / 2;
                                ShapeWriter.writeSimpleShape( originX + left + topBorderStart, originY + y + borderCenter, topBorderEnd - topBorderStart, top, previousStyle, previousWidth, previousColor, writer, output );
                            }
                            nextColumn = col + colSpan;
                            previousStyle = currentStyle;
                            previousWidth = topWidth;
                            previousColor = currentColor;
                            if( col == 0 ) {
                                topBorderStart = 0;
                                topBorderEnd = 0;
                            } else {
                                // After a filled cell the new run starts empty at its right edge;
                                // otherwise it starts at the left edge of the current cell, e.g.
                                // column 1 with edges {100, 300, 350} starts at 100.
                                if( isSubstitutionCell ) {
                                    topBorderStart = columnEdges[col + colSpan - 1];
                                    topBorderEnd = columnEdges[col + colSpan - 1];
                                } else {
                                    topBorderStart = columnEdges[col - 1];
                                    topBorderEnd = columnEdges[col + colSpan - 1];
                                }
                            }
                        }
                    }
                }
            }
            // The last run of the row is always written, offset down by half the top width of the
            // cell at nextColumn so the line is centered on the row edge.
            borderCenter = getBorderWidth( "Top", row, nextColumn, prepared ) / 2;
            ShapeWriter.writeSimpleShape( originX + left + topBorderStart, originY + y + borderCenter, topBorderEnd - topBorderStart, top, previousStyle, previousWidth, previousColor, writer, output );
            topBorderStart = 0;
            topBorderEnd = 0;
            y = y + rowHeights[row];
        }

        //bottom border line
        int currentRow = rowHeights.length - 1;
        int startCol = 0;
        colSpan = 1;
        nextCol: for( int col = 0; col < columnEdges.length; col = col + colSpan ) {
            if( prepared[currentRow][col] == null ) {
                // Spanning cell
                continue nextCol;
            }
            colSpan = prepared[currentRow][col].getColSpan();
            currentFormat = prepared[currentRow][col].getFormat();
            if( currentFormat == null ) {
                continue nextCol;
            }
            int bottomWidth = currentFormat.getBottomLineWidth();
            int currentColor = currentFormat.getBottomBorderColor();
            int currentStyle = currentFormat.getBottomStyle();
            if( col == 0 ) {
                previousStyle = currentStyle;
                previousWidth = bottomWidth;
                previousColor = currentColor;
            }
            if( currentStyle == previousStyle && currentColor == previousColor ) {
                topBorderEnd = columnEdges[col + colSpan - 1];
            } else {
                if( previousStyle != 0 && previousColor != RtfColorTable.NO_COLOR && previousWidth > 0 ) {
                    // The line is moved up by half the bottom width of the run's first cell, so it
                    // lies centered on the bottom edge.
                    borderCenter = getBorderWidth( "Bottom", currentRow, startCol, prepared ) / 2;
                    ShapeWriter.writeSimpleShape( originX + left + topBorderStart, originY + y - borderCenter, topBorderEnd - topBorderStart, top, previousStyle, previousWidth, previousColor, writer, output );
                }
                previousStyle = currentStyle;
                previousWidth = bottomWidth;
                previousColor = currentColor;
                if( col == 0 ) {
                    topBorderStart = 0;
                } else {
                    topBorderStart = columnEdges[col - 1];
                }
                topBorderEnd = columnEdges[col + colSpan - 1];
                currentRow = rowHeights.length - 1;
                startCol = col;
            }
        }
        // The final bottom run is written after the loop regardless of its style.
        borderCenter = getBorderWidth( "Bottom", currentRow, startCol, prepared ) / 2;
        ShapeWriter.writeSimpleShape( originX + left + topBorderStart, originY + y - borderCenter, topBorderEnd - topBorderStart, top, previousStyle, previousWidth, previousColor, writer, output );

        //insert the left hand vertical border lines
        Adornment2 startFormat = null;
        previousWidth = 0;
        previousStyle = 0;
        previousColor = RtfColorTable.NO_COLOR;
        int width = 0;
        int height = 0;

        // Third phase: left borders, one vertical pass for each column whose row-zero cell is
        // present and has a format.
        nextColumn: for( int col = 0; col < columnEdges.length; col++ ) {
            if( prepared[0][col] == null ) {
                continue nextColumn;
            }
            if( col > 0 ) {
                // Column zero keeps the left value from before this phase, which was never changed
                // above.
                left = columnEdges[col - 1];
            }
            colSpan = prepared[0][col].getColSpan();
            prepared[0][col].isFilled();
            startFormat = prepared[0][col].getFormat();
            if( startFormat == null ) {
                continue nextColumn;
            }

            // For column zero the offset uses row 1's cell; other columns use row 0's.
            int leftOffset = getBorderWidth( "Left", col == 0 ? 1 : 0, col, prepared ) / 2;
            int y0 = 0;
            int addLater = 0;
            int topOffset = 0;
            height = 0;
            rowSpan = 1;

            // Rows advance by span; a null entry adds the heights of the rows covered by the
            // previous span to y0.
            nextRow: for( int row = 0; row < rowHeights.length; row = row + rowSpan ) {
                if( prepared[row][col] == null ) {
                    //the spanning cell is in one of the previous rows
                    for( int i = 0; i < rowSpan; i++ ) {
                        y0 = y0 + rowHeights[row + i];
                    }
                    continue nextRow;
                }
                rowSpan = prepared[row][col].getRowSpan();
                currentFormat = prepared[row][col].getFormat();
                if( currentFormat == null ) {
                    continue nextRow;
                }
                int leftLineWidth = currentFormat.getLeftLineWidth();
                int currentColor = currentFormat.getLeftBorderColor();
                int currentStyle = currentFormat.getLeftStyle();
                if( row == 0 ) {
                    //start a new line
                    previousStyle = currentStyle;
                    previousWidth = leftLineWidth;
                    previousColor = currentColor;
                }
                boolean isSubstitutionCell = prepared[row][col].isFilled();
                // Matching cells extend the run's height by all rows they span, e.g. a 2-row cell
                // with heights 40 and 60 adds 100.
                if( currentStyle == previousStyle && currentColor == previousColor && !isSubstitutionCell ) {
                    for( int r = 0; r < rowSpan; r++ ) {
                        height = height + rowHeights[row + r];
                    }
                } else {
                    // Heights of filled cells are collected in addLater and used to move y0 when
                    // the run restarts at row zero.
                    if( isSubstitutionCell ) {
                        for( int r = 0; r < rowSpan; r++ ) {
                            addLater = addLater + rowHeights[row + r];
                        }
                    }

                    // A run is written only after row zero and only when it has height and is
                    // visible.
                    if( height > 0 && row > 0 ) { // start at row 0 never write a border
                        if( previousStyle != 0 && previousColor != RtfColorTable.NO_COLOR && previousWidth > 0 ) {
                            ShapeWriter.writeSimpleShape( originX + left + leftOffset, originY + y0 + topOffset, width, height, previousStyle, previousWidth, previousColor, writer, output );
                        }
                    }
                    previousStyle = currentStyle;
                    previousWidth = leftLineWidth;
                    previousColor = currentColor;
                    if( row == 0 ) {
                        y0 = 0;
                        if( isSubstitutionCell ) {
                            y0 = y0 + addLater;
                        } else {
                            y0 = y0 + height;
                        }
                    } else {
                        y0 = y0 + height;
                        if( isSubstitutionCell ) {
                            for( int r = 0; r < rowSpan; r++ ) {
                                y0 = y0 + rowHeights[row + r];
                            }
                        }
                        // Later runs start half a top border lower, so the vertical line begins
                        // below the horizontal one.
                        topOffset = getBorderWidth( "Top", row, col, prepared ) / 2;
                    }
                    // After a filled cell the new run starts with no height, so the filled rows
                    // get no left line.
                    if( isSubstitutionCell ) {
                        height = 0;
                    } else {
                        height = 0;
                        for( int r = 0; r < rowSpan; r++ ) {
                            height = height + rowHeights[row + r];
                        }
                        addLater = 0;
                    }
                }
            }
            // The last run of a column is shortened by its top offset so it does not pass the
            // table's bottom.
            if( height > 0 ) {
                if( previousStyle != 0 && previousColor != RtfColorTable.NO_COLOR && previousWidth > 0 ) {
                    ShapeWriter.writeSimpleShape( originX + left + leftOffset, originY + y0 + topOffset, width, height - topOffset, previousStyle, previousWidth, previousColor, writer, output );
                }
            }
        }

        //right hand vertical line
        int row = rowHeights.length - 1;
        int col = columnEdges.length - 1;
        left = columnEdges[col];
        // The x position is the last edge minus half of the bottom-right cell's right width,
        // keeping the line inside the table.
        int leftOffset = getBorderWidth( "Right", row, col, prepared ) / 2;
        width = 0;
        height = 0;
        int y0 = 0;
        rowSpan = 1;
        for( row = 0; row < rowHeights.length; row = row + rowSpan ) {
            if( prepared[row][col] == null ) {
                continue;
            }
            rowSpan = prepared[row][col].getRowSpan();
            currentFormat = prepared[row][col].getFormat();
            if( currentFormat == null ) {
                continue;
            }
            int rightLineWidth = currentFormat.getRightLineWidth();
            int currentColor = currentFormat.getRightBorderColor();
            int currentStyle = currentFormat.getRightStyle();
            if( row == 0 ) {
                previousStyle = currentStyle;
                previousWidth = rightLineWidth;
                previousColor = currentColor;
            }
            if( currentStyle == previousStyle && currentColor == previousColor ) {
                for( int r = 0; r < rowSpan; r++ ) {
                    height = height + rowHeights[row + r];
                }
            } else {
                // A change at row zero draws nothing, because no run has been collected yet.
                if( row > 0 ) {
                    //do not draw the previous border when starting row. This will produce empty objects
                    if( previousStyle != 0 && previousColor != RtfColorTable.NO_COLOR && previousWidth > 0 ) {
                        ShapeWriter.writeSimpleShape( originX + left - leftOffset, originY + y0, width, height, previousStyle, previousWidth, previousColor, writer, output );
                    }
                }
                previousStyle = currentStyle;
                previousWidth = rightLineWidth;
                previousColor = currentColor;
                if( row == 0 ) {
                    y0 = 0;
                } else {
                    // The next run begins where the drawn run ended.
                    y0 = y0 + height;
                }
                height = 0;
                for( int r = 0; r < rowSpan; r++ ) {
                    height = height + rowHeights[row + r];
                }
            }
        }
        // The final right-hand run is written after the loop regardless of its style.
        ShapeWriter.writeSimpleShape( originX + left - leftOffset, originY + y0, width, height, previousStyle, previousWidth, previousColor, writer, output );
    }

    /**
     * Filled by name through valueOf, so the border names passed in must match these constants
     * exactly, including case; Default is the fallback for unknown names.
     */
    private enum BorderSide {
        Default,
        Left,
        Right,
        Top, Bottom;
    }

    /**
     * @param border the name of the border side
     * @param row
     * @param column
     * @param prepared
     * @return the width of border. Width also includes style spacing
     */
    static int getBorderWidth( String border, int row, int column, SpanCell[][] prepared ) {
        // A row or column outside the grid, a null cell or a missing format all give width 0.
        if( prepared == null || prepared.length - 1 < row || prepared[0].length - 1 < column || prepared[row][column] == null ) {
            return 0;
        }
        Adornment2 format = prepared[row][column].getFormat();
        if( format == null ) {
            return 0;
        }
        BorderSide side = BorderSide.Default;
        // An unknown side name leaves Default, which no case matches, so the width is 0.
        try {
            side = BorderSide.valueOf( border );
        } catch( IllegalArgumentException ex ) {

        }
        // A side counts only with a positive style and a color; e.g. Top with style 1, a set color
        // and width 15 returns 15, which writeBorders halves to 7 by integer division.
        switch( side ) {
            case Top:
                if( format.getTopStyle() > 0 && format.getTopBorderColor() != RtfColorTable.NO_COLOR ) {
                    return format.getTopLineWidth();
                }
                break;
            case Bottom:
                if( format.getBottomStyle() > 0 && format.getBottomBorderColor() != RtfColorTable.NO_COLOR ) {
                    return format.getBottomLineWidth();
                }
                break;
            case Left:
                if( format.getLeftStyle() > 0 && format.getLeftBorderColor() != RtfColorTable.NO_COLOR ) {
                    return format.getLeftLineWidth();
                }
                break;
            case Right:
                if( format.getRightStyle() > 0 && format.getRightBorderColor() != RtfColorTable.NO_COLOR ) {
                    return format.getRightLineWidth();
                }
                break;
        }
        return 0;
    }
}
