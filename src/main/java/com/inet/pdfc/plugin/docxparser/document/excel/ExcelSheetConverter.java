package com.inet.pdfc.plugin.docxparser.document.excel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.style.LineStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.CellBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ElementStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.EmptyRowElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.DrawingProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.document.excel.coditional.SheetConditionalFormats;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.paragraph.TextMetrics;
import com.inet.pdfc.plugin.docxparser.document.table.TableElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.awt.Color;
import java.awt.Insets;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * The parser to interpret OLE EXCEL objects and provide a {@link TableElement}
 *
 */
public class ExcelSheetConverter {

    /**
     * Relative border widths. Hair 5, thin 10, medium 15 and thick 30 are used by toBorder and the
     * gray grid.
     */
    private static int borderWidthHair = 5;

    private static int borderWidthThin = 10;

    private static int borderWidthMedium = 15;

    private static int borderWidthThick = 30;

    private TableElement table;

    /**
     * Multiplied by 15 to give the fixed width of columns that keep the sheet's default width.
     */
    private static int defaultColumnWidthChars = 86;

    /**
     * Order follows java.awt.Insets: top 0, left, bottom and right 30.
     */
    public static final Insets defaultInsets = new Insets( 0, 30, 30, 30);

    private ElementStyle defaultStyle;

    private ThemesTable themes;

    private XSSFFormulaEvaluator formulaEvaluator;

    private static final BorderSpec grayBorder = new BorderSpec( new Color( 211, 211, 211 ), LineStyle.SINGLE, false, borderWidthThin, 0 );

    private SheetConditionalFormats conditionalFormatter;

    /**
     * The parser to interpret OLE EXCEL objects and provide a {@link TableElement}
     * <p>
     * @param filePart the PackagePart (POI) to get access to the raw data
     * @param drawingProperties the drawing properties, not used here
     * @param documentContext the current documentContext to read extended informations e.g. fonts
     */
    public ExcelSheetConverter( PackagePart filePart, DrawingProperties drawingProperties, DocumentContext documentContext )
    {
        InputStream is = null;
        try {
            is = filePart.getInputStream();

            XSSFWorkbook workbook = new XSSFWorkbook( is );

            CTWorkbook ctWorkbook = workbook.getCTWorkbook();

            formulaEvaluator = new XSSFFormulaEvaluator( workbook );

            // Only the active sheet is converted.
            XSSFSheet sheet = workbook.getSheetAt( workbook.getActiveSheetIndex() );

            // The OLE size ref must have the form "A1:D10". Both halves are read by readRows and
            // readColumns, which take their first and last row and column from it.
            String sheetRange = ctWorkbook.getOleSize().getRef();
            String[] sheetRanges = sheetRange.split( ":" );

            StylesTable stylesTable = workbook.getStylesSource();

            // Font 0 is the workbook's default font and drives the default style and the column
            // width measurement.
            XSSFFont defaultFont = stylesTable.getFontAt( 0 );

            AxisSegment[] rows = readRows( sheet, sheetRanges );
            AxisSegment[] cols = readColumns( sheet, sheetRanges, defaultFont, documentContext );
            int[] colWidth = new int[cols.length];
            for( int i = 0; i < cols.length; i++ )
                colWidth[i] = cols[i].getSize();

            themes = workbook.getTheme();

            conditionalFormatter = new SheetConditionalFormats( themes, stylesTable.getIndexedColors() );

            TableBorders defaultBorders = TableBorders.createDefault();

            boolean showGridLines = sheet.isDisplayGridlines();
            // Gray grid borders are set on all six edges, inner ones included, so cells without
            // borders of their own still show a grid.
            if( showGridLines ) {

                defaultBorders.setBottom( grayBorder );
                defaultBorders.setTop( grayBorder );
                defaultBorders.setLeft( grayBorder );
                defaultBorders.setRight( grayBorder );
                defaultBorders.setInsideHorizontal( grayBorder );
                defaultBorders.setInsideVertical( grayBorder );
            }

            defaultStyle = createDefaultStyle( defaultFont, themes );

            defaultStyle.setBorders( CellBorders.fromTable( defaultBorders, null ) );
            table = new TableElement( colWidth,
                    rows.length,
                    0,
                    null,
                    null,
                    null,
                    defaultInsets,
                    0,
                    null,
                    defaultStyle );
            table.setTableBorders( defaultBorders );
            table.setChanged( true );

            // Must run after the table exists, since every cell refers to this.table and is placed
            // into it.
            fillCells( sheet, rows, cols );
        } catch( Exception c ) {
            // Failures are only logged. If one occurs before the table is created, getTable
            // returns null. If it occurs during fillCells, a partly filled table remains.
            DocXParserPlugin.LOGGER.error( c );
        } finally {
            if( is != null ) {
                try {
                    is.close();
                } catch( Exception e ) {
                    // ignored
                }
            }
        }
    }

    /**
     * Get the table representation
     * @return the table representation
     */
    public TableElement getTable()
    {
        // Null when the constructor failed before creating the table.
        return table;
    }

    /**
     * Converts a excel-specific cell in a generic table cell
     * @param cell the target excel based instance
     * @param col the cols index
     * @param row the row index
     * @param colStyle the style of the cell
     * @param rowStyle the row style applied as default
     * @param tableColumnStyle the global column style
     * @return the table cell representation
     */
    private TableCell createTableCell( XSSFCell cell, int col, int row, XSSFCellStyle colStyle, XSSFCellStyle rowStyle,
                                       XSSFCellStyle tableColumnStyle )
    {
        // The cell starts from its own font. Its fill foreground color becomes the background.
        TableCell tableCell = new TableCell( this.table, col, row, createDefaultStyle( colStyle.getFont(), themes ) );
        Color backgroundColor = DocxConversionUtils.fromXssfColor( colStyle.getFillForegroundXSSFColor() );
        tableCell.getStyle().setColor( backgroundColor );

        CellBorders borders = createBorders( rowStyle, tableColumnStyle, colStyle );
        tableCell.getStyle().setBorders( borders );

        // The paragraph reads its run format from tableCell.getStyle(), so this call must stay
        // before createCellParagraph for its changes to reach the text.
        conditionalFormatter.applyToCell( tableCell, cell);

        Paragraph paragraph = createCellParagraph( cell, tableCell.getStyle() );
        tableCell.addElement( paragraph );
        return tableCell;
    }

    /**
     * helper method to calculate an index value of an {@link AxisSegment} array by instance
     * @param segment the target segment
     * @param segments the target set
     * @return the index of the segment in set or -1 if not found
     */
    private int indexOfSpan( AxisSegment segment, AxisSegment[] segments )
    {
        // Compares by identity, which works because the segment was taken from this same array.
        for( int i = 0; i < segments.length; i++ ) {
            if( segment == segments[i] )
                return i;
        }
        return -1;
    }

    private void fillCells( XSSFSheet sheet, AxisSegment[] rows, AxisSegment[] cols )
    {

        // A failure while collecting rules is logged and the cells are still filled without those
        // rules.
        try {
            // collect the conditional formatting rules of the sheet
            conditionalFormatter.collectRules( sheet, formulaEvaluator, rows, cols);
        } catch( Exception e ) {
            DocXParserPlugin.LOGGER.error( e );
        }
        // initial creation of merged cell regions

        List<CellRangeAddress> merged = sheet.getMergedRegions();
        // Merged regions are placed before the plain cells because the loop below skips any
        // position table.getCell already reports as filled.
        for( CellRangeAddress range : merged ) {
            // Merge ranges are mapped onto visible segments only, so hidden rows or columns inside
            // a range are dropped from the span. Example: B..D merged with C hidden gives two
            // column segments and lastColumn = col + 1.
            List<AxisSegment> cSpan = spansBetween( range.getFirstColumn(), range.getLastColumn(), cols );
            List<AxisSegment> rSpan = spansBetween( (short)range.getFirstRow(), (short)range.getLastRow(), rows );
            // When every row or every column of the range is hidden, the merged cell is not placed
            // at all.
            if( cSpan.size() <= 0 || rSpan.size() <= 0 )
                continue;

            XSSFRow xrow = sheet.getRow( range.getFirstRow() );
            if( xrow == null )
                xrow = sheet.createRow( range.getFirstRow() );
            XSSFCell xcell = xrow.getCell( range.getFirstColumn() );
            if( xcell == null )
                xcell = xrow.createCell( range.getFirstColumn() );
            int col = indexOfSpan( cSpan.get( 0 ), cols );
            int row = indexOfSpan( rSpan.get( 0 ), rows );

            TableCell tableCell = createTableCell( xcell, col, row, xcell.getCellStyle(), xrow.getRowStyle(), cols[col].getStyle() );
            // applies the merge index to the cell
            tableCell.setPositionY( row + rSpan.size() - 1 );
            tableCell.setPositionX( col + cSpan.size() - 1 );
            // The row span uses the height of the first visible row only, while setHeight below
            // receives the summed widths of the visible spanned columns. The non-merged loop
            // passes a single column width to setHeight in the same way.
            tableCell.setSpan( rows[row].getSize(), true );
            int height = 0;
            // Example: two visible spanned columns of width 300 and 450 give 750.
            for( AxisSegment s : cSpan )
                height += s.getSize();
            tableCell.setHeight( height );
            table.placeCell( tableCell );
        }

        // initial creation of non-merged cells
        for( int r = 0; r < rows.length; r++ ) {
            // A row missing from the sheet makes every cell of that table row a blank default
            // cell.
            XSSFRow row = sheet.getRow( rows[r].getIndex() );
            XSSFCellStyle rowStyle = rows[r].getStyle();
            for( int c = 0; c < cols.length; c++ ) {
                short colIndex = cols[c].getIndex();
                // Positions taken by a merged cell placed above are skipped here.
                if( table.getCell( c, r ) != null )
                    continue;
                XSSFCell cell = row != null ? row.getCell( colIndex ) : null;
                TableCell tableCell = null;
                if( cell != null )
                    tableCell = createTableCell( cell, c, r, cell.getCellStyle(), rowStyle, cols[c].getStyle() );
                else {
                    // The default style is copied so that setting borders on this cell leaves the
                    // shared default unchanged.
                    tableCell = new TableCell( this.table, c, r, defaultStyle.copy() );
                    Paragraph paragraph = createEmptyParagraph();
                    RunStyle2 runStyle = defaultStyle.getRunStyle().getDefaultStyle();
                    paragraph.setDefaultProps( runStyle );
                    EmptyRowElement blankRun = new EmptyRowElement( runStyle.resolveWith( defaultStyle.getRunStyle() ) );
                    paragraph.addChild( blankRun );
                    tableCell.addElement( paragraph );
                    // With no cell style, the row style wins over the column style.
                    CellBorders borders = createBorders( rowStyle, cols[c].getStyle(), null);
                    tableCell.getStyle().setBorders( borders );
                }
                tableCell.setSpan( rows[r].getSize(), true );
                tableCell.setHeight( cols[c].getSize() );
                table.placeCell( tableCell );
            }
        }
    }

    /**
     * Converts XSSF representations of borders into the generic one; the cell style wins over the row style, the row style over the column style
     * @param rowStyle the style of the containing row applied as default
     * @param tableColStyle the style of the columns oft the containing excel column
     * @param colStyle the style of the cell
     * @return the builded border based on the style information
     */
    private CellBorders createBorders( XSSFCellStyle rowStyle, XSSFCellStyle tableColStyle, XSSFCellStyle colStyle )
    {
        BorderSpec b, l, r, t;
        // Precedence is per whole style, not per edge. The first non-null style supplies all four
        // edges, even edges it sets to NONE.
        if( colStyle != null ) {
            b = toBorder( colStyle.getBorderBottom(), colStyle.getBottomBorderXSSFColor() );
            l = toBorder( colStyle.getBorderLeft(), colStyle.getLeftBorderXSSFColor() );
            r = toBorder( colStyle.getBorderRight(), colStyle.getRightBorderXSSFColor() );
            t = toBorder( colStyle.getBorderTop(), colStyle.getTopBorderXSSFColor() );
        }
        else if( rowStyle != null ) {
            b = toBorder( rowStyle.getBorderBottom(), rowStyle.getBottomBorderXSSFColor() );
            l = toBorder( rowStyle.getBorderLeft(), rowStyle.getLeftBorderXSSFColor() );
            r = toBorder( rowStyle.getBorderRight(), rowStyle.getRightBorderXSSFColor() );
            t = toBorder( rowStyle.getBorderTop(), rowStyle.getTopBorderXSSFColor() );
        }
        else if( tableColStyle != null ) {
            b = toBorder( tableColStyle.getBorderBottom(), tableColStyle.getBottomBorderXSSFColor() );
            l = toBorder( tableColStyle.getBorderLeft(), tableColStyle.getLeftBorderXSSFColor() );
            r = toBorder( tableColStyle.getBorderRight(), tableColStyle.getRightBorderXSSFColor() );
            t = toBorder( tableColStyle.getBorderTop(), tableColStyle.getTopBorderXSSFColor() );
        }
        else {
            b = l = r = t = BorderSpec.NONE;
        }
        // The constructor takes the edges in the order top, left, bottom, right.
        return new CellBorders( t, l, b, r );
    }

    /**
     * Converts the content of an excel cell into a paragraph
     * @param cell the target excel based instance
     * @param style the default paragraph style
     * @return the converted paragraph with containing paragraph styles (alignment, etc.) and the content of the cell as runs
     */
    private Paragraph createCellParagraph( XSSFCell cell, ElementStyle style )
    {
        // Vertical alignments other than TOP and CENTER fall back to BOTTOM.
        style.setEnabled( false );

        XSSFCellStyle cellStyle = cell.getCellStyle();
        style.setVisible( cellStyle.getWrapText() );
        VerticalAlignment vA = cellStyle.getVerticalAlignment();
        STVerticalJc.Enum vJc;
        if( "TOP".equals( vA.toString() ) )
            vJc = STVerticalJc.TOP;
        else if( "CENTER".equals( vA.toString() ) )
            vJc = STVerticalJc.CENTER;
        else
            vJc = STVerticalJc.BOTTOM;
        style.setVerticalAlign( vJc );
        HorizontalAlignment alignment = cellStyle.getAlignment();
        // Enum names are lower-cased. Example: GENERAL gives "general", which numbers and booleans
        // replace below while strings keep it.
        String align = alignment.toString().toLowerCase();
        RunStyle2 runFormat = style.getRunStyle().getDefaultStyle();

        Paragraph paragraph = createEmptyParagraph();
        paragraph.setAlignmentByName( align );
        paragraph.setDefaultProps( runFormat );

        RunStyle runStyle = runFormat.resolveWith( defaultStyle.getRunStyle() );
        switch( cell.getCellType() ) {
            case FORMULA:
                // The evaluated result's type decides the rendering in addCellValue.
                CellValue value = formulaEvaluator.evaluate( cell );
                addCellValue( value, cellStyle.getDataFormatString(), cell, runStyle, paragraph, align, runFormat.getColor() );
                break;
            case BLANK:
                paragraph.addChild( new EmptyRowElement( runStyle ) );
                break;
            case NUMERIC:
                String text = formatNumber( cellStyle.getDataFormatString(), cell.getNumericCellValue(), cell );
                paragraph.addChild( new TextElement( text, runStyle, runFormat.getColor(), null ) );
                if( "general".equals( align ) )
                    paragraph.setAlignmentByName( "right" ); // number content is right aligned by default
                break;
            case STRING:
                XSSFRichTextString rt = cell.getRichStringCellValue();
                // Rich text with formatting runs gets one text run per formatting run. A run
                // without its own font falls back to the cell's run style.
                if( rt.getCTRst().sizeOfRArray() > 0 ) {
                    // each formatting run gets its own style
                    List<CTRElt> rList = rt.getCTRst().getRList();
                    for( int i = 0; i < rList.size(); i++ ) {
                        XSSFFont font = rt.getFontOfFormattingRun( i );
                        RunStyle2 runStyle2;
                        if( font != null )
                            runStyle2 = RunStyle2.fromXssfFont( font, themes );
                        else
                            runStyle2 = style.getRunStyle().getDefaultStyle();

                        TextElement textRun = new TextElement( rList.get( i ).getT(), runStyle2.resolveWith( defaultStyle.getRunStyle() ), runStyle2.getColor(), null );
                        paragraph.addChild( textRun );
                    }
                }
                else {
                    // Plain strings are emitted as a single run.
                    paragraph.addChild( new TextElement( rt.getCTRst().getT(), runStyle, runFormat.getColor(), null ) );
                }
                break;
            case BOOLEAN:
                text = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                paragraph.addChild( new TextElement( text, runStyle, runFormat.getColor(), null ) );
                if( "general".equals( align ) )
                    paragraph.setAlignmentByName( "center" ); // boolean content is center aligned by default
                break;
            case ERROR:
            default:
                break;//nothing, empty
        }
        return paragraph;
    }

    /**
     * Reads the lowered rows index and ending index from the ref and creates a height value array for the table rows (heights taken from {@link AxisSegment}
     * @param sheet the current sheet
     * @param sheetRanges the full ref which describes the sizes of the sheet
     * @return the corresponding array with heights of rows
     */
    private AxisSegment[] readRows( XSSFSheet sheet, String[] sheetRanges )
    {
        short beginRow = parseRowIndex( sheetRanges[0] );
        short endRow = parseRowIndex( sheetRanges[1] );
        List<AxisSegment> segments = new ArrayList<AxisSegment>();

        short defaultHeight = sheet.getDefaultRowHeight();

        // Both ends are inclusive.
        for( short i = beginRow; i <= endRow; i++ ) {
            XSSFRow row = sheet.getRow( i );
            // Rows absent from the sheet get the default height. Heights are in twentieths of a
            // point.
            short rowHeight = row != null ? row.getHeight() : defaultHeight;
            // Hidden and zero-height rows get no segment, so array positions are table rows and
            // getIndex gives the sheet row.
            if( rowHeight <= 0 || (row != null && row.getZeroHeight()) )
                continue;
            XSSFCellStyle rowStyle = row != null ? row.getRowStyle() : null;
            AxisSegment segment = new AxisSegment( i, rowHeight, rowStyle );
            segments.add( segment );
        }
        return (AxisSegment[])segments.toArray( new AxisSegment[segments.size()] );
    }

    /**
     * Reads the lowered cols index and ending index from the ref and creates a with value array for the table columns (taken from {@link AxisSegment})
     * @param sheet the current sheet
     * @param sheetRanges the full ref which describes the sizes of the sheet
     * @param defaultFont the sheets default font
     * @param documentContext the size of the default font is approximated (good enough) to internal font width size to apply
     * @return the corresponding array with widths of columns
     */
    private AxisSegment[] readColumns( XSSFSheet sheet, String[] sheetRanges, XSSFFont defaultFont, DocumentContext documentContext )
    {
        final int defaultColumnWidth = sheet.getDefaultColumnWidth();
        TextMetrics font = documentContext.createFont( toStyleFont( defaultFont ) );
        double defaultNumberWidth = 0;
        // Widest of the digits 0 to 9 in the default font, used as the width of one character.
        for( int i = 0; i < 10; i++ ) {
            defaultNumberWidth = Math.max( defaultNumberWidth, font.getStringWidth( String.valueOf( i ) ) );
        }

        short beginCol = parseColumnIndex( sheetRanges[0] );
        short endCol = parseColumnIndex( sheetRanges[1] );
        List<AxisSegment> segments = new ArrayList<AxisSegment>();
        for( short c = beginCol; c <= endCol; c++ ) {
            int columnWidth = sheet.getColumnWidth( c );
            // Hidden and zero-width columns get no segment, so array positions are table columns
            // and getIndex gives the sheet column.
            if( columnWidth <= 0 || sheet.isColumnHidden( c ) )
                continue;
            // getColumnWidth is in 1/256 of a character. Example: 2560 gives 10 characters, drawn
            // as 10 times the widest digit.
            double columnWidthInChars = ((double)columnWidth / 256);
            int cols = 0;
            // Exact match only. Example: a default width of 8 and a column width of 2048 give 8.0,
            // so the fixed 86 * 15 = 1290 is used instead of the digit-based width.
            if( columnWidthInChars == defaultColumnWidth )
                cols = defaultColumnWidthChars * 15; // use a base fallback width
            else
                cols = (int)(columnWidthInChars * defaultNumberWidth);
            XSSFCellStyle colStyle = (XSSFCellStyle)sheet.getColumnStyle( c );
            AxisSegment segment = new AxisSegment( c, cols, colStyle );
            segments.add( segment );
        }
        return (AxisSegment[])segments.toArray( new AxisSegment[segments.size()] );
    }

    private static ElementStyle createDefaultStyle( XSSFFont font, ThemesTable themes )
    {
        RunStyle2 runStyle = RunStyle2.fromXssfFont( font, themes );
        // The run style sits on an empty parent definition, so anything the font does not set
        // resolves to empty.
        ResolvedStyle styleDef = new ResolvedStyle( runStyle, new ResolvedStyle( RunStyle2.empty(), null ) );
        styleDef.setStyleId( "excel_default" );
        ElementStyle res = new ElementStyle( styleDef, null );
        res.setMargins( defaultInsets );
        return res;
    }

    /**
     * Converts XSSF fonts into font used by the converted document
     * @param font the xssf based font
     * @return a {@link RunStyle} representation of the xssf based font instance
     */
    private static RunStyle toStyleFont( XSSFFont font )
    {
        // bit 1: bold, bit 2: italic
        int styleBit = (font.getBold() ? 1 : 0) | (font.getItalic() ? 2 : 0);
        RunStyle fontattribs = new RunStyle( font.getFontName(),
                font.getFontHeightInPoints(), styleBit,
                null,
                font.getStrikeout(),
                false,
                false,
                0., 1., 0 );
        return fontattribs;
    }

    /**
     * Converts an excel-specific column expression into an index
     * @param text the excel colum, e.g. 'AA'
     * @return the corresponding excel index in format 0,0 as us usual with java-collections
     */
    private static short parseColumnIndex( String text )
    {
        short col = 0;
        int index = 0;
        char value = text.charAt( 0 );
        // The letters must be upper case and followed by at least one digit, since the loop stops
        // only at a character below 'A'.
        while( value >= 'A' ) {
            // Letters are read as base 26 with A = 1. Example: "AA1" gives 1 * 26 + 1 = 27, then
            // 26 after the decrement below.
            col = (short)(col * 26 + text.charAt( index ) - 64);
            value = text.charAt( ++index );
        }
        col -= 1; // dec 1 cause of base array dimension of 1
        return col;
    }

    /**
     * converts a excel-specific row expression to corresponding index in base of 0
     * @param text the excel row in format, e.g. 'B2'
     * @return the corresponding index used as in java collections
     */
    private static short parseRowIndex( String text )
    {
        int index = 0;
        char value = text.charAt( 0 );
        // Skips the column letters. Example: "B2" leaves "2", which gives index 1.
        while( value >= 'A' ) {
            value = text.charAt( ++index );
        }
        short row = (short)(Integer.parseInt( text.substring( index ) ) - 1);
        return row;
    }

    /**
     * creates a {@link SimpleDateFormat} which is full based on his fallback or other usable format
     * @param text date format from excel resource
     * @return equivalent format to provider instance, or null if the format is not one of the two
     *         date formats handled here
     */
    private static SimpleDateFormat createDateFormat( String text )
    {
        SimpleDateFormat defaultFormat = new SimpleDateFormat();
        String raw = defaultFormat.toPattern();
        if( "m/d/yy".equals( text ) ) {
            // month/day/year
            text = raw.substring( 0, raw.indexOf( ' ' ) ).replace( "yy", "yyyy" );
        }
        else if( "d/m/yy\\ h:mm;@".equals( text ) ) {
            // day/month/year with time
            text = raw.replace( "HH", "H" );
        }
        else {
            // Any other format is left to POI's DataFormatter by the caller.
            return null;
        }

        return new SimpleDateFormat( text );
    }

    /**
     * adds a cell value to a paragraph, e.g. excel-specific values to a table value
     * @param value the raw value
     * @param dataFormat the format used by excel docx resource
     * @param excelCell the excel-based cell
     * @param run the run style used for the added runs
     * @param paragraph the target paragraph representation
     * @param align the current used alignment
     * @param runColor the color of the added runs
     */
    private static void addCellValue( CellValue value, String dataFormat, XSSFCell excelCell, RunStyle run, Paragraph paragraph, String align, Color runColor )
    {
        switch( value.getCellType() ) {
            // An evaluation result is never of type FORMULA, so this case only completes the
            // switch.
            case FORMULA:
                // nothing
                break;
            case BOOLEAN:
                String text = value.getBooleanValue() ? "TRUE" : "FALSE";
                paragraph.addChild( new TextElement( text, run, runColor, null ) );
                if( "general".equals( align ) )
                    paragraph.setAlignmentByName( "center" ); // boolean content is center aligned by default
                break;
            case NUMERIC:
                text = formatNumber( dataFormat, value.getNumberValue(), excelCell );
                paragraph.addChild( new TextElement( text, run, runColor, null ) );
                if( "general".equals( align ) )
                    paragraph.setAlignmentByName( "right" ); // number content is right aligned by default
                break;
            case BLANK:
                paragraph.addChild( new EmptyRowElement( run ) );
                break;
            case STRING:
                paragraph.addChild( new TextElement( value.getStringValue(), run, runColor, null ) );
                break;
            case ERROR:
            default:
                break;//nothing, empty
        }
    }

    /**
     * formats the given number to a matching {@link DecimalFormat} or {@link SimpleDateFormat}
     * @param dataFormat the format used by excel docx resource
     * @param text the number to change into
     * @param excelCell the containing cell instance
     * @return the string representation of the number formatted
     */
    private static String formatNumber( String dataFormat, double text, XSSFCell excelCell )
    {
        // Both checks must hold: the value lies in Excel's date range and the cell's format is a
        // date format. Otherwise the value is formatted as a number.
        if( DateUtil.isValidExcelDate( text ) && DateUtil.isCellDateFormatted( excelCell, null ) ) {

            // Respects the workbook's 1904 date system.
            boolean date1904 = excelCell.getSheet().getWorkbook().isDate1904();
            SimpleDateFormat formatter = createDateFormat( dataFormat );
            if( formatter == null )
                return new DataFormatter().formatRawCellContents( text, excelCell.getCellStyle().getDataFormat(), dataFormat, date1904 );
            Date d = DateUtil.getJavaDate( text, date1904 );
            return formatter.format( d );
        }
        else {
            if( "General".equals( dataFormat ) )
                dataFormat = "#.##"; // a first approximation
            // Any format other than "General" is handed to DecimalFormat unchanged.
            DecimalFormat formatter = new DecimalFormat( dataFormat );
            return formatter.format( text );
        }
    }

    /**
     * Converts an excel cell border into a table style border
     * @param style the border style
     * @param color the border color
     * @return the converted table border with closest values or matching styles
     */
    public static BorderSpec toBorder( BorderStyle style, XSSFColor color )
    {
        // The color is converted before the switch, so it is resolved even for NONE.
        Color fgColor = DocxConversionUtils.fromXssfColor( color );
        switch( style ) {
            case NONE:
                return BorderSpec.NONE;
            case THIN:
                return new BorderSpec( fgColor, LineStyle.SINGLE, false, borderWidthThin, 0 );
            case MEDIUM:
                return new BorderSpec( fgColor, LineStyle.SINGLE, false, borderWidthMedium, 0 );
            case DASHED:
                return new BorderSpec( fgColor, LineStyle.DASHED, false, borderWidthThin, 0 );
            case DOTTED:
                return new BorderSpec( fgColor, LineStyle.DOTTED, false, borderWidthHair, 0 );
            case THICK:
                return new BorderSpec( fgColor, LineStyle.SINGLE, false, borderWidthThick, 0 );
            case DOUBLE:
                // Double lines use the thick width so that both strokes have room.
                return new BorderSpec( fgColor, LineStyle.DOUBLE, false, borderWidthThick, 0 );
            case HAIR:
                return new BorderSpec( fgColor, LineStyle.SINGLE, false, borderWidthHair, 0 );
            case MEDIUM_DASHED:
                return new BorderSpec( fgColor, LineStyle.DASHED, false, borderWidthMedium, 0 );
            case DASH_DOT:
                return new BorderSpec( fgColor, LineStyle.DOT_DASH, false, borderWidthHair, 0 );
            case DASH_DOT_DOT:
                return new BorderSpec( fgColor, LineStyle.DOT_DOT_DASH, false, borderWidthHair, 0 );
            case MEDIUM_DASH_DOT:
                return new BorderSpec( fgColor, LineStyle.DOT_DASH, false, borderWidthMedium, 0 );
            case MEDIUM_DASH_DOT_DOT:
                return new BorderSpec( fgColor, LineStyle.DOT_DOT_DASH, false, borderWidthMedium, 0 );
            case SLANTED_DASH_DOT:
                // Slanted dash-dot has no own pattern and is drawn as a thick dot-dash.
                return new BorderSpec( fgColor, LineStyle.DOT_DASH, false, borderWidthThick, 0 );
            default:
                //shouldn't be possible
                break;
        }
        return BorderSpec.NONE;
    }

    private static Paragraph createEmptyParagraph()
    {
        Paragraph paragraph = new Paragraph();
        // Cell paragraphs get zero indent on all sides and empty spacing.
        Indentation indent = new Indentation( 0, 0, 0, 0 );
        paragraph.mergeStyle( indent );
        ParagraphSpacing lineSpacing = ParagraphSpacing.createEmpty();
        paragraph.setRunStyle( lineSpacing );
        return paragraph;
    }

    /**
     * Helper class to calculate and store rows and columns heights/widths and his styles
     *
     */
    public class AxisSegment
    {
        /**
         * The sheet row or column index. It differs from the position in the segment array
         * whenever hidden entries were skipped.
         */
        private short index;

        /**
         * For rows, the height in twentieths of a point. For columns, the width converted in
         * readColumns.
         */
        private int size;

        /**
         * May be null when the row or column has no style of its own.
         */
        private XSSFCellStyle style;

        private AxisSegment( short index, int size, XSSFCellStyle style )
        {
            this.index = index;
            this.size = size;
            this.style = style;
        }

        protected int getSize()
        {
            return size;
        }

        public short getIndex()
        {
            return index;
        }

        public XSSFCellStyle getStyle()
        {
            return style;
        }
    }

    public static List<AxisSegment> spansBetween( int start, int end, AxisSegment[] segs )
    {
        List<AxisSegment> result = new ArrayList<ExcelSheetConverter.AxisSegment>();
        for( AxisSegment axisSegments : segs ) {
            // Both bounds are inclusive. The input order is kept, so for ascending sheet indexes
            // the first element is the top-left segment.
            if( axisSegments.getIndex() >= start && axisSegments.getIndex() <= end )
                result.add( axisSegments );
        }
        return result;
    }
}
