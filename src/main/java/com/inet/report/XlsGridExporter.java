/*
 * Receives layout callbacks for a table and turns the placed cells into spreadsheet cells on an
 * ExcelSectionRenderer. startTable must come first: it stores the column map, the row heights and
 * the default format, and builds one row boundary per grid line. addElement and addCell translate
 * grid columns into sheet columns through sheet.rowHeight with that map and pass text elements to
 * sheet.addTextBlock or sheet.addTextCell, together with the boundaries above and below the cell.
 * The end callbacks do nothing and measure reports 0.
 */
package com.inet.report;

import com.inet.report.font2.TextWidths;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutListener;

import java.awt.Insets;

public class XlsGridExporter implements LayoutListener {

    private ExcelSectionRenderer sheet;

    private int[] colPositions;

    private int[] rowHeights;

    /**
     * Column and row counts from the constructor; they only decide whether a cell in the last row
     * or column gets its fill flag cleared.
     */
    private int colCount;

    private int rowCount;

    private Adornment defaultFormat;

    /**
     * One boundary per horizontal grid line: entry i is the top of row i and the last entry the
     * bottom of the table.
     */
    private ExcelSectionRenderer.GridLine[] rowBoundaries;

    XlsGridExporter( ExcelSectionRenderer sheet, int cols, int rows ) {
        this.sheet = sheet;
        colCount = cols;
        rowCount = rows;
    }

    @Override
    public void startTable( int page, int showingPage, int[] horizontalResolution, int[] verticalResolution,
                   Adornment defaultFormat, String rbID, String formulaKey ) {
        colPositions = sheet.getCurrentRowIndices(); // Column map (column index to xls column index)
        rowHeights = verticalResolution;
        this.defaultFormat = defaultFormat;
        int r0 = sheet.getRowIndex();
        // The sheet's row index is only moved forward, never back.
        int r1 = sheet.rowHeight( horizontalResolution.length - 1, colPositions );
        if ( r1 > r0 ) {
            sheet.setRowIndex( r1 );
        }
        rowBoundaries = new ExcelSectionRenderer.GridLine[verticalResolution.length + 1]; // Row index to y
        // Boundaries accumulate the row heights from the page offset: showingPage 100, top offset
        // 0 and heights 20 and 30 give y values 100, 120 and 150.
        int y = showingPage + sheet.getTopOffset();
        rowBoundaries[0] = sheet.createRowBoundary( y, 3 );
        for ( int i = 0; i < verticalResolution.length; i++ ) {
            y += verticalResolution[i];
            rowBoundaries[i + 1] = sheet.createRowBoundary( y, 3 );
        }
        rowBoundaries[0].mark();
        rowBoundaries[rowBoundaries.length - 1].flag();
    }

    @Override
    public void endPage() {
    }

    @Override
    public void endTable() {
    }

    @Override
    public void endRow() {
    }

    @Override
    public void addElement( ReportElement re, int x0, int y0, int right, int bottom, Adornment2 adornment,
                   Insets insets ) throws ReportException2 {
        int col0 = sheet.rowHeight( x0, colPositions );
        // Columns spanned beyond the first: if x0 maps to sheet column 2 and x0 + right to 5, w is
        // 2. A negative result is logged and clamped to 0.
        int w = sheet.rowHeight( x0 + right, colPositions ) - col0 - 1;
        if ( w < 0 ) {
            ReportHelper.error( " xls export col count<0 r,c=(" + y0 + ',' + x0 + ")  col count=" + w );
            w = 0;
        }
        // A background of -1 falls back to the table's default format.
        int background = adornment.getBackground();
        //background hack
        if ( background == -1 ) {
            background = defaultFormat.getBackground();

        }
        // Only type 35 (TextElement2) and type 36 (TextElement) are placed; other elements are
        // ignored. Both need y0 + bottom within rowBoundaries.
        switch ( re.getType() ) {
            case 35:
                TextElement2 te2 = (TextElement2)re;
                boolean fillCell = true;
                // For rows inside rowCount the fill flag is cleared on the last row when there is
                // more than one; below that, on any cell outside column 0 that spans one row.
                if ( y0 < rowCount ) {
                    if ( ( y0 == rowCount - 1 ) && ( rowCount != 1 ) ) {
                        fillCell = false;
                    }
                }
                else if ( ( x0 != 0 ) && ( bottom == 1 ) ) {
                    fillCell = false;
                }
                sheet.addTextBlock( col0, w, te2, background, adornment, rowBoundaries[y0].getY(),
                                    rowHeights[y0], fillCell, rowBoundaries[y0], rowBoundaries[y0 + bottom] );
                break;
            case 36:
                TextElement elTE = (TextElement)re;
                fillCell = needsBorder( x0, y0, bottom );
                sheet.addTextCell( col0, w, bottom, elTE, background, adornment, rowBoundaries[y0].getY(),
                                   rowHeights[y0], fillCell, rowBoundaries[y0], rowBoundaries[y0 + bottom] );
                break;
        }
    }

    /**
     * Rows before the last keep the flag; past rowCount the columns decide the same way, and a
     * cell outside both counts loses it. With rowCount 3, y0 2 gives false and y0 0 true; with
     * rowCount 1, y0 0 gives true.
     */
    private boolean needsBorder( int x0, int y0, int bottom ) {
        boolean fillCell = true;
        if ( y0 < rowCount ) {
            if ( ( y0 == rowCount - 1 ) && ( rowCount != 1 ) ) {
                fillCell = false;
            }
        } else if ( x0 < colCount ) {
            if ( ( x0 == colCount - 1 ) && ( colCount != 1 ) ) {
                fillCell = false;
            }
        } else {
            fillCell = false;
        }
        return fillCell;
    }

    @Override
    public void addCell( CrosstabSection section, int x0, int y0, int right, int bottom, int tableWidth, Adornment2 cellFormat )
            throws ReportException2 {
        int col0 = sheet.rowHeight( x0, colPositions );
        int w = sheet.rowHeight( x0 + right, colPositions ) - col0 - 1;
        if ( w < 0 ) {
            ReportHelper.error( " xls export col count<0 r,c=(" + y0 + ',' + x0 + ")  col count=" + w );
            w = 0;
        }
        int format = cellFormat.getBackground();
        int top = rowBoundaries[y0].getY();
        // Height from the boundaries of this single row, used for text; the fallback cell below
        // gets rowHeights[y0] instead.
        int h = rowBoundaries[y0 + 1].getY() - rowBoundaries[y0].getY(); // row height
        int mh = bottom; // Row/column span when merged
        int ec = section.getElementCount();
        boolean done = false;
        // The first text element whose getFormBoolean result is false is placed and ends the scan;
        // elements with a true result are skipped.
        for ( int idx = 0; ( idx < ec ) && !done; idx++ ) {
            ReportElement element = section.getElement( idx );
            if ( !FormulaValueHelper.getFormBoolean( element.getSortFormula(), element.isAutoSize(), element.getSection() ) ) {
                switch ( element.getType() ) {
                    case 35:
                        TextElement2 te = (TextElement2)element;
                        sheet.addTextBlock( col0, w, te, format, cellFormat, top, h, true, rowBoundaries[y0],
                                            rowBoundaries[y0 + mh] );
                        done = true;
                        break;
                    case 36:
                        TextElement elTE = (TextElement)element;
                        sheet.addTextCell( col0, w, bottom, elTE, format, cellFormat, top, h, false,
                                           rowBoundaries[y0], rowBoundaries[y0 + bottom] );
                        done = true;
                        break;
                    // A property element whose TextWidths.getTopPadding result is not -1 replaces
                    // the value handed on as the cell's background.
                    case 38:
                        PropertyElement pe = (PropertyElement)element;
                        int p = TextWidths.getTopPadding( pe );
                        if ( p != -1 ) {
                            format = p;
                        }
                        break;
                }
            }
        }
        // Without a placed text element an empty cell is written with the collected value.
        if ( !done ) {
            sheet.addCell( col0, w, y0, bottom, format, cellFormat, rowBoundaries[y0].getY(), rowHeights[y0],
                           rowBoundaries[y0], rowBoundaries[y0 + bottom] );
        }
    }

    @Override
    public int measure( CrossTab ct ) {
        return 0;
    }

}
