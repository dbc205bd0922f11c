/*
 * Converts the active sheet of an Excel workbook, read from a package part, into a TableData that
 * can be laid out like a document table. The constructor parses the workbook. It takes the
 * displayed cell range from the workbook's OLE size reference and measures the visible rows and
 * columns in that range into IndexSizeAndStyle arrays. Then it builds the default cell style and
 * table borders and hands everything to analyzeCells. analyzeCells first places merged regions and
 * then fills every remaining grid position with a TableCell. Cell text, borders, number and date
 * formats and conditional formatting are converted per cell, and getTable returns the result.
 */
package com.inet.docx.document.excel;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.EmptyRow;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.coditional.ConditionalFormatingHandler;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Insets;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;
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
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTOleSize;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public class WorkbookAnalyzer {
    /**
     * Border widths handed to LineProperties by convertLineStyle; each step of Excel's line weight
     * maps to one of these four values.
     */
    private static int HAIR_LINE = 5;
    private static int THIN_LINE = 10;
    private static int MEDIUM_LINE = 15;
    private static int THICK_LINE = 30;
    /**
     * Used only in getColumns: a column whose width equals the sheet's default width becomes 86 *
     * 15 = 1290 wide, instead of being scaled by digit width.
     */
    private static int DEFAULT_CELL_PIXCEL = 86;
    /**
     * Insets order is top, left, bottom, right, so cells get 30 on the left, bottom and right and
     * nothing on top; getCellStyle applies the same margins to every cell style.
     */
    public static final Insets TWO_PIXEL_MARGINS = new Insets(0, 30, 30, 30);
    /**
     * Light gray, single and thin; set on all six table edges when the sheet shows grid lines.
     */
    private static final LineProperties GRID_LINE = new LineProperties(new Color(211, 211, 211), LineStyle.SINGLE, false, THIN_LINE, 0.0d);
    private TableData tableData;
    private CellStyle defaultCellStyle;
    private ThemesTable themesTable;
    private XSSFFormulaEvaluator formulaEvaluator;
    /**
     * Built in the constructor from the theme and the indexed colors, initialised for the sheet in
     * analyzeCells, then called once for every cell created from a real spreadsheet cell.
     */
    private ConditionalFormatingHandler cfh;

    /**
     * The stream is closed on success and on every failure path. Any Exception is logged and
     * swallowed, so tableData stays null and getTable returns null when the workbook cannot be
     * read. The order matters: themesTable, cfh and defaultCellStyle must all exist before
     * analyzeCells, because createCell and getCellContent read them.
     */
    public WorkbookAnalyzer(PackagePart excelFile, DrawingContent dc, DocumentProperties documentProperties) {
        InputStream inputStream = null;
        try {
            try {
                inputStream = excelFile.getInputStream();
                XSSFWorkbook wb = new XSSFWorkbook(inputStream);
                CTWorkbook ctWb = wb.getCTWorkbook();
                this.formulaEvaluator = new XSSFFormulaEvaluator(wb);
                XSSFSheet activeSheet = wb.getSheetAt(wb.getActiveSheetIndex());
                CTOleSize os = ctWb.getOleSize();
                // The OLE size reference is a range such as "A1:D10"; refs[0] and refs[1] are its
                // top-left and bottom-right corners, which bound the rows and columns that are
                // converted.
                String[] refs = os.getRef().split(":");
                StylesTable st = wb.getStylesSource();
                // Font 0 of the styles table acts as the workbook default: it measures digit
                // widths for columns and becomes the default cell font.
                XSSFFont defaultFont = st.getFontAt(0);
                IndexSizeAndStyle[] rows = getRows(activeSheet, refs);
                IndexSizeAndStyle[] columns = getColumns(activeSheet, refs, defaultFont, documentProperties);
                // TableData needs plain column widths, taken from the visible columns in sheet
                // order.
                int[] columnSizes = new int[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    columnSizes[i] = columns[i].getSize();
                }
                this.themesTable = wb.getTheme();
                this.cfh = new ConditionalFormatingHandler(this.themesTable, st.getIndexedColors());
                TableBorder table = TableBorder.getDefaultBorders();
                // The light-gray grid lines are set on every table edge only when the active sheet
                // displays grid lines. Otherwise the default borders stay.
                if (activeSheet.isDisplayGridlines()) {
                    table.setBottomLine(GRID_LINE);
                    table.setTopLine(GRID_LINE);
                    table.setLeftLine(GRID_LINE);
                    table.setRightLine(GRID_LINE);
                    table.setInsideHorizontal(GRID_LINE);
                    table.setInsideVertical(GRID_LINE);
                }
                this.defaultCellStyle = getCellStyle(defaultFont, this.themesTable);
                this.defaultCellStyle.setBorder(CellBorder.merge(table, null));
                // The table gets one column per visible column and one row per visible row, so
                // hidden rows and columns vanish from the result rather than appearing with zero
                // size.
                this.tableData = new TableData(columnSizes, rows.length, 0, null, null, null, TWO_PIXEL_MARGINS, 0, null, this.defaultCellStyle);
                this.tableData.setBorders(table);
                this.tableData.setExcelStyle(true);
                // Runs last, because the cells it creates need tableData, defaultCellStyle,
                // themesTable and cfh.
                analyzeCells(activeSheet, rows, columns);
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            } catch (Exception ex) {
                Util.LOGGER.error(ex);
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Throwable th) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            throw th;
        }
    }

    /**
     * Returns null when the constructor failed to read the workbook.
     */
    public TableData getTable() {
        return this.tableData;
    }

    /**
     * Font and background come from the cell's own style. Borders follow the cell, row, column
     * precedence of getBorders. Conditional formatting is applied after those, so it can override
     * them, and before the content is built, so the paragraph reads the final font style.
     */
    private TableCell createCell(XSSFCell cell, int colIndex, int rowIndex, XSSFCellStyle cellStyle, XSSFCellStyle rowStyle, XSSFCellStyle columnStyle) {
        TableCell tc = new TableCell(this.tableData, colIndex, rowIndex, getCellStyle(cellStyle.getFont(), this.themesTable));
        Color bgColor = Util.convertXssfColor(cellStyle.getFillForegroundXSSFColor());
        tc.getCellStyle().setCellBackground(bgColor);
        tc.getCellStyle().setBorder(getBorders(rowStyle, columnStyle, cellStyle));
        this.cfh.handleConditionalFormating(tc, cell);
        tc.addElement(getCellContent(cell, tc.getCellStyle()));
        return tc;
    }

    /**
     * Looks up by identity, not equality, so the argument must be an element of the same array; -1
     * means it is absent. analyzeCells only passes entries taken from that array through
     * getVisible.
     */
    private int getIndex(IndexSizeAndStyle object, IndexSizeAndStyle[] units) {
        for (int i = 0; i < units.length; i++) {
            if (object == units[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A failure to initialise conditional formatting is logged and conversion continues. Merged
     * regions must be added before the grid loop, because that loop skips every position where
     * tableData.getCell already returns a cell.
     */
    private void analyzeCells(XSSFSheet activeSheet, IndexSizeAndStyle[] rows, IndexSizeAndStyle[] columns) {
        try {
            this.cfh.init(activeSheet, this.formulaEvaluator, rows, columns);
        } catch (Exception ex) {
            Util.LOGGER.error(ex);
        }
        for (CellRangeAddress destRegion : activeSheet.getMergedRegions()) {
            // Rows and columns arrays are built in ascending sheet order, so the visible part of a
            // region is a contiguous run of the array. For example, a region over columns 2 to 5
            // with column 3 hidden yields three entries, and the cell spans from the first one's
            // array index across three grid columns.
            List<IndexSizeAndStyle> visibleColumns = getVisible(destRegion.getFirstColumn(), destRegion.getLastColumn(), columns);
            List<IndexSizeAndStyle> visibleRows = getVisible((short) destRegion.getFirstRow(), (short) destRegion.getLastRow(), rows);
            // A region whose rows or columns are all hidden produces no cell at all.
            if (visibleColumns.size() > 0 && visibleRows.size() > 0) {
                XSSFRow row = activeSheet.getRow(destRegion.getFirstRow());
                // The anchor is the region's top-left sheet cell even when that row or column is
                // hidden. A missing row or cell is created in the sheet, so createCell always
                // receives a real cell.
                if (row == null) {
                    row = activeSheet.createRow(destRegion.getFirstRow());
                }
                XSSFCell cell = row.getCell(destRegion.getFirstColumn());
                if (cell == null) {
                    cell = row.createCell(destRegion.getFirstColumn());
                }
                // Using the region's first visible unit gives positions in the converted grid
                // rather than in the sheet.
                int internalColumnIndex = getIndex(visibleColumns.get(0), columns);
                int internalRowIndex = getIndex(visibleRows.get(0), rows);
                TableCell tc = createCell(cell, internalColumnIndex, internalRowIndex, cell.getCellStyle(), row.getRowStyle(), columns[internalColumnIndex].getStyle());
                tc.setEndRow((internalRowIndex + visibleRows.size()) - 1);
                tc.setEndColumn((internalColumnIndex + visibleColumns.size()) - 1);
                // Height is taken from the first visible row only, while the width below sums all
                // visible columns of the region.
                tc.setHeight(rows[internalRowIndex].getSize(), true);
                int displayWidth = 0;
                for (IndexSizeAndStyle visCol : visibleColumns) {
                    displayWidth += visCol.getSize();
                }
                tc.setWidth(displayWidth);
                this.tableData.addCell(tc);
            }
        }
        // Walks the converted grid row by row. Positions filled by a merged region are skipped.
        // The rest get either a converted sheet cell or a placeholder.
        for (int internalRowNumber = 0; internalRowNumber < rows.length; internalRowNumber++) {
            XSSFRow row = activeSheet.getRow(rows[internalRowNumber].getIndex());
            XSSFCellStyle rowStyle = rows[internalRowNumber].getStyle();
            for (int internalColumnIndex = 0; internalColumnIndex < columns.length; internalColumnIndex++) {
                short columnIndex = columns[internalColumnIndex].getIndex();
                if (this.tableData.getCell(internalColumnIndex, internalRowNumber) == null) {
                    TableCell tc = null;
                    // A row missing from the sheet yields no cell, so every position in it becomes
                    // a placeholder.
                    XSSFCell cell = row != null ? row.getCell(columnIndex) : null;
                    XSSFCellStyle cellStyle = null;
                    if (cell != null) {
                        cellStyle = cell.getCellStyle();
                        tc = createCell(cell, internalColumnIndex, internalRowNumber, cellStyle, rowStyle, columns[internalColumnIndex].getStyle());
                    } else {
                        // Placeholders clone the default style, so changing their borders does not
                        // alter defaultCellStyle. They hold one empty paragraph in the default
                        // font, so they still take up a text line.
                        tc = new TableCell(this.tableData, internalColumnIndex, internalRowNumber, this.defaultCellStyle.clone());
                        ParagraphData pd = createParagraph();
                        RunRenderInformations textRenderInformations = this.defaultCellStyle.getFontStyle().getTextRenderInformations();
                        pd.setFontRenderInfos(textRenderInformations);
                        pd.addElement(new EmptyRow(textRenderInformations.createFont(this.defaultCellStyle.getFontStyle())));
                        tc.addElement(pd);
                        // With no cell style, borders come from the row style, then the column
                        // style, and otherwise stay empty.
                        tc.getCellStyle().setBorder(getBorders(rowStyle, columns[internalColumnIndex].getStyle(), null));
                    }
                    tc.setHeight(rows[internalRowNumber].getSize(), true);
                    tc.setWidth(columns[internalColumnIndex].getSize());
                    this.tableData.addCell(tc);
                }
            }
        }
    }

    /**
     * Precedence is all or nothing. The first non-null style among cell, row and column supplies
     * all four sides, and the others are ignored even where that style has no border. If all three
     * are null, every side is LineProperties.EMPTY_LINE.
     */
    private CellBorder getBorders(XSSFCellStyle rowStyle, XSSFCellStyle columnStyle, XSSFCellStyle cellStyle) {
        LineProperties bottomL;
        LineProperties leftL;
        LineProperties rightL;
        LineProperties topL;
        if (cellStyle != null) {
            bottomL = convertLineStyle(cellStyle.getBorderBottom(), cellStyle.getBottomBorderXSSFColor());
            leftL = convertLineStyle(cellStyle.getBorderLeft(), cellStyle.getLeftBorderXSSFColor());
            rightL = convertLineStyle(cellStyle.getBorderRight(), cellStyle.getRightBorderXSSFColor());
            topL = convertLineStyle(cellStyle.getBorderTop(), cellStyle.getTopBorderXSSFColor());
        } else if (rowStyle != null) {
            bottomL = convertLineStyle(rowStyle.getBorderBottom(), rowStyle.getBottomBorderXSSFColor());
            leftL = convertLineStyle(rowStyle.getBorderLeft(), rowStyle.getLeftBorderXSSFColor());
            rightL = convertLineStyle(rowStyle.getBorderRight(), rowStyle.getRightBorderXSSFColor());
            topL = convertLineStyle(rowStyle.getBorderTop(), rowStyle.getTopBorderXSSFColor());
        } else if (columnStyle != null) {
            bottomL = convertLineStyle(columnStyle.getBorderBottom(), columnStyle.getBottomBorderXSSFColor());
            leftL = convertLineStyle(columnStyle.getBorderLeft(), columnStyle.getLeftBorderXSSFColor());
            rightL = convertLineStyle(columnStyle.getBorderRight(), columnStyle.getRightBorderXSSFColor());
            topL = convertLineStyle(columnStyle.getBorderTop(), columnStyle.getTopBorderXSSFColor());
        } else {
            LineProperties lineProperties = LineProperties.EMPTY_LINE;
            rightL = lineProperties;
            leftL = lineProperties;
            bottomL = lineProperties;
            topL = lineProperties;
        }
        return new CellBorder(topL, leftL, bottomL, rightL);
    }

    /**
     * Wrapping and vertical alignment are written into the passed CellStyle, and vertical growth
     * is switched off. The returned paragraph carries the horizontal alignment and the text runs
     * for the cell type.
     */
    private ParagraphData getCellContent(XSSFCell cell, CellStyle cellStyle) {
        cellStyle.setCanGrowVertical(false);
        XSSFCellStyle excelCellStyle = cell.getCellStyle();
        cellStyle.setTextWraping(excelCellStyle.getWrapText());
        STVerticalJc.Enum vAlign = null;
        VerticalAlignment vertAlign = excelCellStyle.getVerticalAlignment();
        // Only TOP and CENTER are matched by name; every other vertical alignment, such as
        // JUSTIFY, falls back to bottom.
        if ("TOP".equals(vertAlign.toString())) {
            vAlign = STVerticalJc.TOP;
        } else if ("CENTER".equals(vertAlign.toString())) {
            vAlign = STVerticalJc.CENTER;
        } else {
            vAlign = STVerticalJc.BOTTOM;
        }
        cellStyle.setVerticalAlign(vAlign);
        HorizontalAlignment horAlign = excelCellStyle.getAlignment();
        // The lowercased enum name is passed on as is, so GENERAL becomes "general". That value is
        // kept for text and replaced below by "right" for numbers and "center" for booleans.
        String hAlign = horAlign.toString().toLowerCase();
        RunRenderInformations textRenderInformations = cellStyle.getFontStyle().getTextRenderInformations();
        ParagraphData pd = createParagraph();
        pd.setHorizontalAlign(hAlign);
        pd.setFontRenderInfos(textRenderInformations);
        // Run fonts are always created relative to the default cell's font style, not the cell's
        // own style.
        RenderFont renderFont = textRenderInformations.createFont(this.defaultCellStyle.getFontStyle());
        switch (cell.getCellType()) {
            case STRING:
                XSSFRichTextString rts = cell.getRichStringCellValue();
                // Rich text with runs emits one TextRowElement per run. A run without its own font
                // uses the cell's font. Text without runs is emitted as one element using the cell
                // font.
                if (rts.getCTRst().sizeOfRArray() > 0) {
                    List<CTRElt> rList = rts.getCTRst().getRList();
                    for (int i = 0; i < rList.size(); i++) {
                        XSSFFont fontDef = rts.getFontOfFormattingRun(i);
                        if (fontDef != null) {
                            textRenderInformations = RunRenderInformations.createRenderInformations(fontDef, this.themesTable);
                        } else {
                            textRenderInformations = cellStyle.getFontStyle().getTextRenderInformations();
                        }
                        TextRowElement tre = new TextRowElement(rList.get(i).getT(), textRenderInformations.createFont(this.defaultCellStyle.getFontStyle()), textRenderInformations.getFontColor(), null);
                        pd.addElement(tre);
                    }
                    return pd;
                }
                TextRowElement tre2 = new TextRowElement(rts.getCTRst().getT(), renderFont, textRenderInformations.getFontColor(), null);
                pd.addElement(tre2);
                return pd;
            case NUMERIC:
                String displayValue = getNumberValue(excelCellStyle.getDataFormatString(), cell.getNumericCellValue(), cell);
                TextRowElement tre3 = new TextRowElement(displayValue, renderFont, textRenderInformations.getFontColor(), null);
                pd.addElement(tre3);
                if ("general".equals(hAlign)) {
                    pd.setHorizontalAlign("right");
                }
                return pd;
            case BLANK:
                pd.addElement(new EmptyRow(renderFont));
                return pd;
            // Any other cell type, such as an error cell, yields an empty paragraph without even
            // an EmptyRow.
            default:
                return pd;
            case BOOLEAN:
                TextRowElement tre4 = new TextRowElement(cell.getBooleanCellValue() ? "TRUE" : "FALSE", renderFont, textRenderInformations.getFontColor(), null);
                pd.addElement(tre4);
                if ("general".equals(hAlign)) {
                    pd.setHorizontalAlign("center");
                }
                return pd;
            case FORMULA:
                // The formula is evaluated each time the cell is converted; the result is rendered
                // by its own type.
                CellValue cv = this.formulaEvaluator.evaluate(cell);
                setDisplayValueForFormula(cv, excelCellStyle.getDataFormatString(), cell, renderFont, pd, hAlign, textRenderInformations.getFontColor());
                return pd;
        }
    }

    /**
     * Returns the sheet rows between the two corner references that are visible. A missing row
     * counts with the sheet's default height. A row is skipped when its height is not positive or
     * it is flagged as zero-height, so the array indices differ from sheet row indices.
     */
    private IndexSizeAndStyle[] getRows(XSSFSheet activeSheet, String[] refs) {
        short startRow = geRowIndex(refs[0]);
        short endRow = geRowIndex(refs[1]);
        ArrayList<IndexSizeAndStyle> displayedRows = new ArrayList<>();
        short defaultHeight = activeSheet.getDefaultRowHeight();
        for (short index = startRow; index <= endRow; index = (short) (index + 1)) {
            XSSFRow row = activeSheet.getRow(index);
            int height = row != null ? (int) row.getHeight() : defaultHeight;
            // A missing row has no zero-height flag and is kept whenever the default height is
            // positive.
            if (height > 0 && (row == null || !row.getZeroHeight())) {
                displayedRows.add(new IndexSizeAndStyle(index, height, row != null ? row.getRowStyle() : null));
            }
        }
        return displayedRows.toArray(new IndexSizeAndStyle[displayedRows.size()]);
    }

    /**
     * Sheet column widths are in 1/256 of a character. They are converted with the widest digit 0
     * to 9 as measured by the document's layouter for the default font. For example, a width of
     * 3072 is 12 characters, which gives 12 times that digit width. A width equal to the sheet
     * default instead becomes the fixed 1290. Hidden and zero-width columns are left out.
     */
    private IndexSizeAndStyle[] getColumns(XSSFSheet activeSheet, String[] refs, XSSFFont defaultFont, DocumentProperties documentProperties) {
        int defaultColumnCharCount = activeSheet.getDefaultColumnWidth();
        RenderFont fontInfo = getRenderFont(defaultFont);
        StringLayouter sl = documentProperties.getLayouter(fontInfo);
        double maxCharWitdth = 0.0d;
        for (int i = 0; i < 10; i++) {
            maxCharWitdth = Math.max(maxCharWitdth, sl.getTextLength(String.valueOf(i)));
        }
        short startColumn = getColumnIndex(refs[0]);
        short endColumn = getColumnIndex(refs[1]);
        ArrayList<IndexSizeAndStyle> displayedColumns = new ArrayList<>();
        for (short index = startColumn; index <= endColumn; index = (short) (index + 1)) {
            int width = activeSheet.getColumnWidth(index);
            if (width > 0 && !activeSheet.isColumnHidden(index)) {
                double charCount = width / 256.0d;
                // The comparison is exact, so a width only slightly off the default is scaled by
                // digit width instead.
                if (charCount == defaultColumnCharCount) {
                    width = DEFAULT_CELL_PIXCEL * 15;
                } else {
                    width = (int) (charCount * maxCharWitdth);
                }
                displayedColumns.add(new IndexSizeAndStyle(index, width, (XSSFCellStyle) activeSheet.getColumnStyle(index)));
            }
        }
        return displayedColumns.toArray(new IndexSizeAndStyle[displayedColumns.size()]);
    }

    /**
     * Wraps the font's run information in a ParagraphAndRunStyle named "excel_default", whose
     * parent is an empty run style. The result carries the fixed cell margins. It builds both the
     * default style and each cell's style.
     */
    private static CellStyle getCellStyle(XSSFFont fontDef, ThemesTable tt) {
        RunRenderInformations textRenderInformations = RunRenderInformations.createRenderInformations(fontDef, tt);
        ParagraphAndRunStyle cellFont = new ParagraphAndRunStyle(textRenderInformations, new ParagraphAndRunStyle(RunRenderInformations.getEmpty(), null));
        cellFont.setName("excel_default");
        CellStyle cs = new CellStyle(cellFont, null);
        cs.setMargin(TWO_PIXEL_MARGINS);
        return cs;
    }

    /**
     * Bold sets style bit 1 and italic adds 2, so a bold italic font gets 3. This font only
     * measures digit widths in getColumns.
     */
    private static RenderFont getRenderFont(XSSFFont fontDef) {
        int fontStyle = 0;
        if (fontDef.getBold()) {
            fontStyle = 0 + 1;
        }
        if (fontDef.getItalic()) {
            fontStyle += 2;
        }
        return new RenderFont(fontDef.getFontName(), fontDef.getFontHeightInPoints(), fontStyle, null, fontDef.getStrikeout(), false, false, 0.0d, 1.0d, 0);
    }

    /**
     * Reads the leading letters of a reference as base 26 with A = 1, since '@' precedes 'A'. It
     * stops at the first character below 'A', such as a digit, and returns a zero-based index. For
     * "AB12": A gives 1, then 1 * 26 + 2 = 28, and the result is 27.
     */
    private static short getColumnIndex(String cellName) {
        short result = 0;
        int pos = 0;
        while (cellName.charAt(pos) >= 'A') {
            result = (short) ((result * 26) + (cellName.charAt(pos) - '@'));
            pos++;
        }
        return (short) (result - 1);
    }

    /**
     * Skips the leading letters and parses the rest as a one-based row number, so "AB12" gives 11.
     * A reference without digits makes parseInt throw, which the constructor logs.
     */
    private static short geRowIndex(String cellName) {
        int pos = 0;
        while (cellName.charAt(pos) >= 'A') {
            pos++;
        }
        return (short) (Integer.parseInt(cellName.substring(pos)) - 1);
    }

    /**
     * Only two Excel patterns get a Java formatter built from the JVM's default locale pattern.
     * "m/d/yy" keeps the default pattern up to its first space, the date part, and widens "yy" to
     * "yyyy", so a default such as "M/d/yy h:mm a" yields "M/d/yyyy". The date-time pattern uses
     * the whole default pattern with "HH" shortened to "H".
     */
    private static SimpleDateFormat getDateFormaterForPattern(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        String defaultPattern = sdf.toPattern();
        if ("m/d/yy".equals(pattern)) {
            pattern = defaultPattern.substring(0, defaultPattern.indexOf(32));
            pattern = pattern.replace("yy", "yyyy");
        } else if ("d/m/yy\\ h:mm;@".equals(pattern)) {
            pattern = defaultPattern.replace("HH", "H");
        } else {
            // Any other pattern has no formatter here; the caller formats it with POI.
            return null;
        }
        return new SimpleDateFormat(pattern);
    }

    /**
     * Mirrors the cell-type handling of getCellContent for an evaluated formula result. Numbers
     * align right and booleans center only under "general" alignment. Error and other result types
     * add nothing.
     */
    private static void setDisplayValueForFormula(CellValue cellValue, String pattern, XSSFCell cell, RenderFont renderFont, ParagraphData pd, String hAlign, Color fontColor) {
        switch (cellValue.getCellType()) {
            case NUMERIC:
                String displayValue = getNumberValue(pattern, cellValue.getNumberValue(), cell);
                pd.addElement(new TextRowElement(displayValue, renderFont, fontColor, null));
                if ("general".equals(hAlign)) {
                    pd.setHorizontalAlign("right");
                    return;
                }
                return;
            case STRING:
                pd.addElement(new TextRowElement(cellValue.getStringValue(), renderFont, fontColor, null));
                return;
            case BLANK:
                pd.addElement(new EmptyRow(renderFont));
                return;
            default:
                return;
            case BOOLEAN:
                pd.addElement(new TextRowElement(cellValue.getBooleanValue() ? "TRUE" : "FALSE", renderFont, fontColor, null));
                if ("general".equals(hAlign)) {
                    pd.setHorizontalAlign("center");
                    return;
                }
                return;
        }
    }

    /**
     * Date-formatted cells holding a valid Excel date use getDateFormaterForPattern. Other date
     * patterns go to POI's DataFormatter, honouring the workbook's 1904 date system. All other
     * values use DecimalFormat, with "General" mapped to "#.##", so 3.14159 shows as "3.14". Any
     * failure, such as a pattern DecimalFormat rejects, is logged and the plain double text is
     * returned, for example "2.5".
     */
    private static String getNumberValue(String pattern, double value, XSSFCell cell) {
        try {
            if (DateUtil.isValidExcelDate(value) && DateUtil.isCellDateFormatted(cell, null)) {
                boolean date1904 = cell.getSheet().getWorkbook().isDate1904();
                Format format = getDateFormaterForPattern(pattern);
                if (format == null) {
                    return new DataFormatter().formatRawCellContents(value, cell.getCellStyle().getDataFormat(), pattern, date1904);
                }
                Date date = DateUtil.getJavaDate(value, date1904);
                return format.format(date);
            }
            DecimalFormat formater = new DecimalFormat("General".equals(pattern) ? "#.##" : pattern);
            return formater.format(value);
        } catch (Throwable ex) {
            Util.LOGGER.warn("Unsupported Pattern '" + pattern + "' for the value " + value);
            return value + "";
        }
    }

    /**
     * Maps each Excel border style to a line style and one of the four widths. Dash-dot styles
     * become dot-dash lines, and slanted dash-dot is drawn as a thick dot-dash. NONE and any
     * unlisted style give LineProperties.EMPTY_LINE.
     */
    public static LineProperties convertLineStyle(BorderStyle bStyle, XSSFColor xColor) {
        Color color = Util.convertXssfColor(xColor);
        switch (bStyle) {
            case THIN:
                return new LineProperties(color, LineStyle.SINGLE, false, THIN_LINE, 0.0d);
            case MEDIUM:
                return new LineProperties(color, LineStyle.SINGLE, false, MEDIUM_LINE, 0.0d);
            case DASHED:
                return new LineProperties(color, LineStyle.DASHED, false, THIN_LINE, 0.0d);
            case DOTTED:
                return new LineProperties(color, LineStyle.DOTTED, false, HAIR_LINE, 0.0d);
            case THICK:
                return new LineProperties(color, LineStyle.SINGLE, false, THICK_LINE, 0.0d);
            case DOUBLE:
                return new LineProperties(color, LineStyle.DOUBLE, false, THICK_LINE, 0.0d);
            case HAIR:
                return new LineProperties(color, LineStyle.SINGLE, false, HAIR_LINE, 0.0d);
            case MEDIUM_DASHED:
                return new LineProperties(color, LineStyle.DASHED, false, MEDIUM_LINE, 0.0d);
            case DASH_DOT:
                return new LineProperties(color, LineStyle.DOTDASH, false, HAIR_LINE, 0.0d);
            case DASH_DOT_DOT:
                return new LineProperties(color, LineStyle.DOTDOTDASH, false, HAIR_LINE, 0.0d);
            case MEDIUM_DASH_DOT:
                return new LineProperties(color, LineStyle.DOTDASH, false, MEDIUM_LINE, 0.0d);
            case MEDIUM_DASH_DOT_DOT:
                return new LineProperties(color, LineStyle.DOTDOTDASH, false, MEDIUM_LINE, 0.0d);
            case SLANTED_DASH_DOT:
                return new LineProperties(color, LineStyle.DOTDASH, false, THICK_LINE, 0.0d);
            default:
                return LineProperties.EMPTY_LINE;
        }
    }

    /**
     * Every cell paragraph starts with zero indents and default spacing, so only the cell margins
     * separate text from the border.
     */
    private static ParagraphData createParagraph() {
        ParagraphData pd = new ParagraphData();
        pd.setIndent(new Indent(0, 0, 0, 0));
        pd.setSpacing(Spacing.getDefaultSpacing());
        return pd;
    }

    /**
     * Returns the units whose sheet index lies within start..end inclusive, in array order. The
     * result is empty when the whole range is hidden or outside the converted area.
     */
    public static List<IndexSizeAndStyle> getVisible(int start, int end, IndexSizeAndStyle[] units) {
        ArrayList<IndexSizeAndStyle> visibleEntrys = new ArrayList<>();
        for (IndexSizeAndStyle unit : units) {
            if (unit.getIndex() >= start && unit.getIndex() <= end) {
                visibleEntrys.add(unit);
            }
        }
        return visibleEntrys;
    }

    /**
     * One visible row or column: its sheet index, its converted size and its default style. The
     * size is the POI height for rows and the computed width for columns. The style is null when
     * the sheet defines none.
     */
    public class IndexSizeAndStyle {
        private short index;
        private int size;
        private XSSFCellStyle style;

        private IndexSizeAndStyle(short index, int size, XSSFCellStyle style) {
            this.index = index;
            this.size = size;
            this.style = style;
        }

        protected int getSize() {
            return this.size;
        }

        public short getIndex() {
            return this.index;
        }

        public XSSFCellStyle getStyle() {
            return this.style;
        }
    }
}
