package com.inet.report.html2;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Writes an HTML table with fixed column widths and row heights.
 * <p>
 * Cells don't have any spacing or padding between them.
 * </p>
 */
public class HtmlTableWriter {

    /**
     * The output
     */
    @Nonnull
    private OutputBuffer writer;

    /**
     * The associated renderer.
     */
    @Nonnull
    private HtmlReportWriter renderer;

    /**
     * Indexes of the columns.
     */
    private int[] columnIndexes;

    /**
     * Indexes of the rows.
     */
    private int[] rowIndexes;

    /**
     * The width of all columns in pixel.
     */
    @Nonnull
    private int[] columnWidths;

    /**
     * The height of all rows in pixel.
     */
    @Nonnull
    private int[] rowHeights;

    /** current row */
    private int rowIndex = -1;

    /** The currently open link */
    private String openLink;

    /**
     * The URL to jump to.
     */
    private String linkTarget;

    /** Flag, if one cell has an open DIV */
    private boolean cellDivOpen;

    /** Flag, if one cell has an open Wrapper */
    private boolean cellWrapOpen;

    /**
     * Create a new writer and starts the table.
     *
     * @param renderer {@link HtmlReportWriter} associated renderer
     * @param writer {@link OutputBuffer} the output to write to
     * @param columnWidths int[] width of all columns in twips
     * @param rowHeights int[] height of all rows in twips
     * @param frameStyle {@link Adornment} the style of the outer frame.
     * @param isAuto boolean if true, the total width of the table is written
     * @param linkTarget the URL to jump to when clicked
     * @param tooltip the tooltip for this table
     * @param marginLeft int the left margin of the table
     */
    public HtmlTableWriter( @Nonnull HtmlReportWriter renderer, @Nonnull OutputBuffer writer, @Nonnull int[] columnWidths,
                            @Nonnull int[] rowHeights, Adornment frameStyle, boolean isAuto, String linkTarget, String tooltip,
                            int marginLeft ) {
        // Everything up to and including the colgroup is written here, so the first call after
        // construction has to be beginRow.
        this.renderer = renderer;
        this.writer = writer;
        this.linkTarget = linkTarget;
        int tableWidth = 0;

        // Each width is converted to pixels on its own and the rounded values are summed, so the
        // table width matches the col elements: 1500 and 1000 twips give 100 + 67 = 167 px. A null
        // array leaves columnWidths null, and no colgroup is written.
        if( columnWidths != null ) {
            this.columnWidths = new int[columnWidths.length];
            for( int i = 0; i < columnWidths.length; i++ ) {
                this.columnWidths[i] = Units.toPixels( columnWidths[i] );
                tableWidth += this.columnWidths[i];
            }
        }
        if( rowHeights != null ) {
            this.rowHeights = new int[rowHeights.length];
            for( int i = 0; i < rowHeights.length; i++ ) {
                this.rowHeights[i] = Units.toPixels( rowHeights[i] );
            }
        }
        // The link is opened before the table element so that it encloses the whole table;
        // endTable writes the matching end tag.
        if( linkTarget != null ) {
            renderer.openLink( linkTarget, this.writer );
        }
        this.writer.writeRaw( "<table cellspacing=\"0\" cellpadding=\"0\"" );
        if( marginLeft != 0 || isAuto ) {
            this.writer.writeRaw( " style=\"" );
            if( marginLeft != 0 ) {
                StyleWriter.writeIntProperty( "margin-left", Units.toPixels( marginLeft ), true, this.writer, false );
            }
            if( isAuto ) {
                // This is the sum of the already rounded pixel widths, not a conversion of the
                // twips total.
                StyleWriter.writeIntProperty( "width", tableWidth, true, this.writer, false );
            }
            this.writer.writeRaw( "\"" );
        }
        if( tooltip != null ) {
            this.writer.writeRaw( " title=\"" );
            // The tooltip is entity encoded because it goes inside a quoted attribute.
            this.writer.writeEncoded( tooltip );
            this.writer.write( '\"' );
        }
        if( frameStyle != null ) {
            String class_ = renderer.toCss( frameStyle );
            this.writer.writeRaw( " class=\"" + class_ + "\"" );
        }
        this.writer.writeRaw( ">" );
        if( this.columnWidths != null ) {
            this.writer.writeRaw( "<colgroup>" );
            for( int columnWidth : this.columnWidths ) {
                this.writer.writeRaw( "<col width=\"" );
                this.writer.writeIntAsString( columnWidth );
                this.writer.write( Units.PIXEL_SUFFIX );
                this.writer.write( '\"' );
                this.writer.write( '/' );
                this.writer.write( '>' );
                this.writer.write( '\n' );
            }
            this.writer.writeRaw( "</colgroup>" );
        }
    }

    /**
     * Get the buffer for this table.
     *
     * @return {@link OutputBuffer} the buffer.
     */
    @Nonnull
    public OutputBuffer getWriter() {
        return writer;
    }

    /**
     * Writes the start elements of a row.
     */
    public void beginRow() {
        writer.writeRaw( "<tr style=\"height:" );
        // rowIndex starts at -1, so the first call uses row 0. Each call uses up one entry of
        // rowHeights, so there must be no more calls than rows.
        writer.writeIntAsString( rowHeights[++rowIndex] );
        writer.write( Units.PIXEL_SUFFIX );
        writer.writeRaw( "\">" );
    }

    /**
     * Writes a cell to a row.
     *
     * @param columnIndex int
     * @param rowIndex int
     * @param colspan int
     * @param rowspan int
     * @param style {@link Adornment2}
     * @param background {@link Adornment}
     * @param paddings {@link Insets}
     * @param rotation the rotation in degrees
     * @param hAlign int
     * @param text {@link String} the text of the cell.
     * @param cellReference {@link String} cell reference as used in the model or null
     */
    void writeCell( int columnIndex, int rowIndex, int colspan, int rowspan, Adornment2 style, Adornment background,
                    Insets paddings, int rotation, int hAlign, String text, String cellReference ) {
        // Uses the rowIndex parameter, not the counter that beginRow advances. Only one cell may
        // be open at a time, because the div and wrapper flags are fields that endCell resets.
        writer.writeRaw( "<td" );

        // Spanned sizes are summed in pixels and then converted back to twips. For example, rows
        // of 20 px and 13 px give 33 px, which is 495 twips. Without column widths, w stays 0.
        int h = 0;
        for( int i = 0; i < rowspan; i++ ) {
            h += rowHeights[rowIndex + i];
        }
        int w = 0;
        if( columnWidths != null ) {
            for( int i = 0; i < colspan; i++ ) {
                w += columnWidths[columnIndex + i];
            }
        }
        int heightInTwips = h * Units.DEFAULT_TWIPS_PER_PIXEL;
        int widthInTwips = w * Units.DEFAULT_TWIPS_PER_PIXEL;

        if( style != null ) {
            boolean needNewStyle = false;
            int rightBorderStyle = style.getRightStyle();
            int bottomBorderStyle = style.getBottomStyle();
            int leftWidth = style.getLeftLineWidth();
            int rightWidth = style.getRightLineWidth();
            int topWidth = style.getTopLineWidth();
            int bottomWidth = style.getBottomLineWidth();
            // Top and left borders are kept, with their widths snapped to whole pixels; for
            // example, 20 twips become 15.
            if( style.getLeftStyle() != 0 ) {
                leftWidth = Units.snapToPixel( leftWidth );
                needNewStyle = true;
            }
            if( style.getTopStyle() != 0 ) {
                topWidth = Units.snapToPixel( topWidth );
                needNewStyle = true;
            }
            // Bottom and right borders are dropped inside the table and kept only where the cell
            // reaches the last row or column. A shared edge is therefore drawn only by the top or
            // left border of the neighbouring cell.
            if( bottomBorderStyle != 0 ) {
                if( !isLastRow( rowIndex, rowspan ) ) {
                    bottomBorderStyle = 0;
                    needNewStyle = true;
                } else {
                    bottomWidth = Units.snapToPixel( bottomWidth );
                    needNewStyle = true;
                }
            }
            if( rightBorderStyle != 0 ) {
                if( !isLastColumn( columnIndex, colspan ) ) {
                    rightBorderStyle = 0;
                    needNewStyle = true;
                } else {
                    rightWidth = Units.snapToPixel( rightWidth );
                    needNewStyle = true;
                }
            }
            // A new Adornment2 is built only when a value changed, and the class name is taken
            // from the adjusted style.
            if( needNewStyle ) {
                style = new Adornment2( style.getTopStyle(), style.getLeftStyle(), bottomBorderStyle, rightBorderStyle, topWidth, leftWidth,
                        bottomWidth, rightWidth, style.getTopBorderColor(), style.getLeftBorderColor(), style.getBottomBorderColor(),
                        style.getRightBorderColor(), style.getBackground() );
            }
            String class_ = renderer.cellCss( style );
            writer.writeRaw( " class=\"" + class_ + "\"" );
        }
        if( colspan > 1 ) {
            writer.writeRaw( " colspan=\"" );
            writer.writeIntAsString( colspan );
            writer.write( '\"' );
        }
        if( rowspan > 1 ) {
            writer.writeRaw( " rowspan=\"" );
            writer.writeIntAsString( rowspan );
            writer.write( '\"' );
        }
        writer.write( '>' );

        int paddingsLeft = paddings != null ? paddings.left : 0;
        int paddingsTop = paddings != null ? paddings.top : 0;
        int paddingsBottom = paddings != null ? paddings.bottom : 0;
        int paddingsRight = paddings != null ? paddings.right : 0;

        // Paddings are snapped to whole pixels, in twips, the same way as the border widths.
        if( paddings != null ) {
            paddingsLeft = Units.snapToPixel( paddingsLeft );
            paddingsTop = Units.snapToPixel( paddingsTop );
            paddingsBottom = Units.snapToPixel( paddingsBottom );
            paddingsRight = Units.snapToPixel( paddingsRight );
        }

        int borderTopWidth = 0;
        int borderLeftWidth = 0;
        if( style != null ) {
            borderTopWidth = borderWidth( style.getTopStyle(), style.getTopLineWidth() );
            borderLeftWidth = borderWidth( style.getLeftStyle(), style.getLeftLineWidth() );
        }

        // The content box is the cell minus its paddings. Right and bottom borders are subtracted
        // only at the table edge, because those are the only ones still drawn.
        int remainingHeight = heightInTwips - paddingsTop - paddingsBottom;
        int remainingWidth = widthInTwips - paddingsLeft - paddingsRight;
        int offsetLeft = paddingsLeft - borderLeftWidth;
        int offsetTop = paddingsTop - borderTopWidth;
        if( style != null ) {
            if( isLastColumn( columnIndex, colspan ) ) {
                remainingWidth -= borderWidth( style.getRightStyle(), style.getRightLineWidth() );
            }
            if( isLastRow( rowIndex, rowspan ) ) {
                remainingHeight -= borderWidth( style.getBottomStyle(), style.getBottomLineWidth() );
            }
        }
        // Large paddings or borders can make the box negative, so it is clamped to zero.
        if( remainingWidth < 0 ) {
            remainingWidth = 0;
        }
        if( remainingHeight < 0 ) {
            remainingHeight = 0;
        }
        // For a quarter turn the content swaps axes, and shifting by half the difference centres
        // it vertically. For example, 600 by 300 twips adds 150.
        if( rotation == 90 || rotation == 270 ) {
            offsetTop += (remainingWidth - remainingHeight) / 2;
            if( remainingHeight > remainingWidth ) {
                // Taller than wide: the content is wrapped in a div as wide as the first spanned
                // column, and endCell closes it.
                int w2 = columnWidths[columnIndex];
                if( style != null ) {
                    w2 -= Units.toPixels( borderWidth( style.getLeftStyle(), style.getLeftLineWidth() ) );
                }
                writer.writeRaw( "<div style=\"width:" );
                writer.writeIntAsString( w2 );
                writer.writeRaw( "px;" );
                writer.writeRaw( "\">" );
                cellDivOpen = true;
            } else if( remainingHeight < remainingWidth ) {
                // Wider than tall: a block wrapper carries the left offset, so the inner offsets
                // are reset to zero. A square box gets no wrapper at all.
                renderer.writeMergedCell( offsetLeft, 0, remainingWidth, remainingHeight, false, null, 0, 4, null, null, false );
                cellWrapOpen = true;
                offsetTop = 0;
                offsetLeft = 0;
            }
        }
        renderer.writeAlignedBlock( offsetLeft, offsetTop, remainingWidth, remainingHeight, background, rotation, hAlign, text, cellReference );
    }

    /**
     * Ends a col.
     */
    void endCell() {
        // Closes in reverse order of opening: first the innermost block, then any link, div or
        // wrapper that was opened around it.
        renderer.beginGroup();
        if( openLink != null ) {
            openLink = null;
            renderer.closeLink( writer );
        }
        if( cellDivOpen ) {
            cellDivOpen = false;
            writer.writeRaw( "</div>" );
        }
        if( cellWrapOpen ) {
            cellWrapOpen = false;
            renderer.beginGroup();
        }
        writer.writeRaw( "</td>" );
    }

    /**
     * Ends a row
     */
    public void endRow() {
        writer.writeRaw( "</tr>" );
        HtmlExporter.writeNewLine( writer );
    }

    /**
     * Ends a table
     */
    public void endTable() {
        writer.writeRaw( "</table>" );
        // The anchor opened in the constructor is closed after the table. Clearing linkTarget
        // keeps a second call from writing another end tag.
        if( linkTarget != null ) {
            writer.writeRaw( "</a>" );
            linkTarget = null;
        }
        HtmlExporter.writeNewLine( writer );
    }

    /**
     * Test if the row is the last row of this table.
     *
     * @param i matrixRow
     * @param rowspan int
     * @return boolean
     */
    private boolean isLastRow( int i, int rowspan ) {
        // True when the span ends on the last row; for example, a start of 1 with rowspan 2 in a
        // table of 3 rows.
        return i + rowspan == rowHeights.length;
    }

    /**
     * Test if the column is the last column of this table
     *
     * @param i matrixColumn
     * @param colspan int
     * @return boolean
     */
    private boolean isLastColumn( int i, int colspan ) {
        return columnWidths != null && i + colspan == columnWidths.length;
    }

    /**
     * Compute the border width.
     *
     * @param borderStyle int
     * @param lineWidthInTwips int
     * @return int
     */
    private int borderWidth( int borderStyle, int lineWidthInTwips ) {
        // Style 0 means no border and adds no width, and style 2 counts three times the line
        // width. Any other style uses the width as given.
        switch( borderStyle ) {
            case 0:
                lineWidthInTwips = 0;
                break;
            case 2:
                lineWidthInTwips *= 3;
                break;
            default:
                break;
        }
        return lineWidthInTwips;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "Columns: " );
        // Lists the column indexes and then the row indexes, comma separated, one line each.
        for( int i = 0; columnIndexes != null && i < columnIndexes.length; i++ ) {
            if( i != 0 ) {
                sb.append( ',' );
            }
            sb.append( columnIndexes[i] );
        }
        sb.append( "\n" );
        sb.append( "Rows: " );
        for( int i = 0; rowIndexes != null && i < rowIndexes.length; i++ ) {
            if( i != 0 ) {
                sb.append( ',' );
            }
            sb.append( rowIndexes[i] );
        }
        sb.append( "\n" );
        return sb.toString();
    }

    /**
     * Adds the {@link OutputBuffer} containing the cell content to the {@link #writer} as a top aligned cell.
     *
     * @param name the buffer with the cell content
     */
    public void writeCellContent( OutputBuffer name ) {
        // The buffer is copied as it is, without any encoding.
        writer.writeRaw( "<td style=\"vertical-align:top\">" );
        name.writeTo( writer );
        writer.writeRaw( "</td>" );
    }
}
