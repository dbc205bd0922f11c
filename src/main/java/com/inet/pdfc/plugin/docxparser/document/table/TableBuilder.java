/*
 * Converts an Apache POI XWPFTable into a TableElement. It derives the column widths, style,
 * borders, floating anchor or alignment, cell margins, indent and count of leading header rows
 * from the table XML, then creates the TableElement. It then walks each row and cell, filling
 * cells with parsed paragraphs and with nested tables built by recursing into buildTable. Rows and
 * cells wrapped in structured document tags (sdt) are unwrapped through XmlCursor walks over the
 * raw XML. A last pass gives the cells of each row a common height.
 */
package com.inet.pdfc.plugin.docxparser.document.table;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.DocumentParser;
import com.inet.pdfc.plugin.docxparser.document.elements.style.CellBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ElementStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TableStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.paragraph.ParagraphParser;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.awt.Color;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTCell;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrEx;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STXAlign;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STYAlign;

/**
 * Builder to translate a {@link XWPFTable} into a {@link TableElement}
 */
public class TableBuilder {

    /**
     * Builds the complete TableElement for one table, recursing for tables nested in its cells. A
     * table without its own style ID falls back to the context's default table style, and the
     * resolved style is cast to TableStyle.
     */
    public static TableElement buildTable( XWPFTable table, DocumentContext context ) {
        String styleID = table.getStyleID();
        TableStyle tableStyle = null;
        if (styleID != null) {
            tableStyle = (TableStyle)context.resolveStyle(styleID);
        } else {
            tableStyle = context.getTableStyle();
        }
        CTTbl ctTbl = table.getCTTbl();

        CTTblPr tblPr = ctTbl.getTblPr();

        // retrieve grid size
        int[] columnWidths;
        // When the grid has no w attribute on its first column, all columns share the table width
        // equally. For example, tblW 9000 with 3 grid columns gives 3000 each, while 10000 over 3
        // truncates to 3333. Without tblW the widths stay 0.
        if (ctTbl.getTblGrid() != null) {
            List<CTTblGridCol> gridCols = ctTbl.getTblGrid().getGridColList();
            columnWidths = new int[gridCols.size()];
            if (!gridCols.isEmpty() && !gridCols.get(0).isSetW()) {
                if (tblPr.isSetTblW()) {
                    // column width depend on the overall table width and column count
                    int tableWidth = DocxConversionUtils.getTableWidth(tblPr.getTblW());
                    for (int i = 0; i < columnWidths.length; i++) {
                        columnWidths[i] = tableWidth / columnWidths.length;
                    }
                }
            } else {
                // each column has a defined width
                for (int i = 0; i < gridCols.size(); i++) {
                    // Here the first grid column has a w attribute (or the grid is empty), and
                    // every column width is read from its own w attribute.
                    columnWidths[i] = DocxConversionUtils.getIntAttribute(gridCols.get(i), "w");
                }
            }
        } else {
            // no column size available?
            List<XWPFTableRow> rows = table.getRows();
            // Without a grid, the column count is the largest cell count of any row, and all
            // widths stay 0. Rows with 2 and 4 cells give 4 columns.
            if (rows.isEmpty()) {
                columnWidths = new int[0];
            } else {
                int count = 0;
                for (XWPFTableRow row : rows) {
                    count = Math.max(count, row.getTableICells().size());
                }
                columnWidths = new int[count];
            }
        }

        // retrieve table style and borders
        ElementStyle resolvedStyle = tableStyle != null ? tableStyle.resolve(new ArrayList<>(TableStyle.ALL_CELL_TYPES)).copy() : new ElementStyle(null, null);

        // Style borders are overlaid with the table's direct tblBorders. Without style borders,
        // only the direct ones are used, and with neither the borders stay null.
        TableBorders tableBorders = null;
        CTTblBorders ctBorders = tblPr.getTblBorders();
        if (tableStyle != null && tableStyle.getBorders() != null) {
            tableBorders = tableStyle.getBorders().overlay(ctBorders, context.getThemeColors());
        } else if (ctBorders != null) {
            tableBorders = new TableBorders(ctBorders, context.getThemeColors());
        }
        // Cell borders in the resolved style are rebuilt from the table borders only when the
        // table has direct tblBorders; otherwise the style's cell borders remain.
        if (ctBorders != null) {
            resolvedStyle.setBorders(CellBorders.fromTable(tableBorders, resolvedStyle.getBorders()));
        }
        Anchor horizontalAnchor = null;
        Anchor verticalAnchor = null;
        STJc.Enum alignment = null;
        // A table with tblpPr is floating and gets vertical and horizontal anchors but no
        // alignment. A non-floating table may get a jc alignment instead, so the two are never
        // both set.
        if (tblPr.isSetTblpPr()) {
            // floating table
            CTTblPPr postioning = tblPr.getTblpPr();
            verticalAnchor = floatingPosition(postioning, true);
            horizontalAnchor = floatingPosition(postioning, false);
        } else {
            // regular table: alignment
            if (tblPr.isSetJc()) {
                // The jc value is mapped through its string name to an STJc.Enum.
                alignment = STJc.Enum.forString(tblPr.getJc().getVal().toString());
            }
        }

        List<XWPFTableRow> rows;
        // When the table XML contains sdt rows, the row list is built from the rows inside them.
        // Otherwise POI's own row list is used.
        if (ctTbl.getSdtList().size() > 0) {
            List<CTSdtRow> sdtList = ctTbl.getSdtList();
            rows = collectSdtRows(sdtList, table);
        } else {
            // retrieve table rows
            rows = table.getRows();
        }

        // retrieve cell margins
        Insets cellMargin = new Insets(table.getCellMarginTop(), table.getCellMarginLeft(), table.getCellMarginBottom(),
                table.getCellMarginRight());
        // When all four margins reported by the table sum to zero, the table style's margins are
        // used if it has any. Sides given in tblCellMar then override individual values.
        if (cellMargin.top + cellMargin.left + cellMargin.bottom + cellMargin.right == 0) {
            if (tableStyle != null && tableStyle.getMargins() != null) {
                cellMargin = tableStyle.getMargins();
            }
        }
        CTTblCellMar mar = tblPr.getTblCellMar();
        if (mar != null) {
            CTTblWidth bottom = mar.getBottom();
            if (bottom != null) {
                cellMargin.bottom = DocxConversionUtils.getTableWidth(bottom);
            }
            CTTblWidth top = mar.getTop();
            if (top != null) {
                cellMargin.top = DocxConversionUtils.getTableWidth(top);
            }
            CTTblWidth left = mar.getLeft();
            if (left != null) {
                cellMargin.left = DocxConversionUtils.getTableWidth(left);
            }
            CTTblWidth right = mar.getRight();
            if (right != null) {
                cellMargin.right = DocxConversionUtils.getTableWidth(right);
            }
        }

        // The table indent (tblInd) is passed to the TableElement as the row margin.
        int rowMargin = DocxConversionUtils.getTableWidth(tblPr.getTblInd());

        // Header rows are counted on table.getRows(), not on the sdt-derived row list.
        int repeat = countHeaderRows(table);

        // generate table
        TableElement tableElement = new TableElement(columnWidths, rows.size(), repeat, horizontalAnchor, verticalAnchor, alignment, //
                cellMargin, rowMargin, tableStyle, resolvedStyle);

        // iterate over rows
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            // Per-row state: the height and its rule flag, plus the conditional-format roles that
            // apply to every cell of this row.
            XWPFTableRow row = rows.get(rowIndex);
            List<TableStyle.TableCellRole> roles = null;

            int rowHeight = row.getHeight();
            boolean rowHeightAtLeast = false;

            CTRow ctRow = row.getCtRow();
            CTTrPr trPr = ctRow.getTrPr();
            CTTblPrEx tblPrEx = ctRow.getTblPrEx();
            // The table-level borders are set again for each row before any row-level tblPrEx
            // borders replace them for that row.
            if (tableBorders != null) {
                tableElement.setTableBorders(tableBorders);
            }
            if (tblPrEx != null) {
                // update border information
                CTTblBorders borders = tblPrEx.getTblBorders();
                if (borders != null) {
                    tableElement.setTableBorders(new TableBorders(borders, context.getThemeColors()));
                }
            }
            // retrieve row level information
            if (trPr != null) {
                // Only the first trHeight entry is used. The flag passed on is true only for the
                // EXACT rule; a missing rule leaves it false. The height comes from the val
                // attribute, overriding row.getHeight().
                List<CTHeight> heightList = trPr.getTrHeightList();
                if (heightList.size() > 0) {
                    // retrieve row height
                    CTHeight height = heightList.get(0);
                    STHeightRule.Enum rule = height.getHRule();
                    rowHeightAtLeast = STHeightRule.EXACT == rule;
                    rowHeight = DocxConversionUtils.getIntAttribute(height, "val");
                }

                // The first cnfStyle of the row is turned into cell roles by the table style.
                // Without a style or cnfStyle, roles stay null.
                List<CTCnf> cnf = trPr.getCnfStyleList();
                if (cnf.size() > 0 && tableStyle != null) {
                    // retrieve the row level formatting
                    roles = tableStyle.parseCellTypes(cnf.get(0).getVal());
                }
            }

            List<ICell> cells = row.getTableICells();
            List<XmlObject> childObjects = null;
            // Plain cells are added directly. For an sdt cell, the raw CTTc must be found in the
            // row XML, so the row's child elements are listed once per row, on first need, and
            // reused for later sdt cells.
            for (int columnIndex = 0; columnIndex < cells.size(); columnIndex++) {
                ICell entry = cells.get(columnIndex);
                if (entry instanceof XWPFTableCell) {
                    addCellContent(tableStyle, tableElement, rowIndex, roles, rowHeight, rowHeightAtLeast, (XWPFTableCell)entry, context);
                } else if (entry instanceof XWPFSDTCell) {
                    childObjects = childObjects == null ? childObjects(row.getCtRow()) : childObjects;
                    // The sdt element is located by its position among the row's cell-like
                    // children, which matches the index in getTableICells.
                    CTSdtCell sdt = findSdtCell(childObjects, columnIndex);
                    List<CTTc> tcList = sdt.getSdtContent().getTcList();
                    // Only the first tc inside the sdt content becomes a cell, wrapped in a new
                    // XWPFTableCell. Empty sdt content adds no cell.
                    if (tcList.size() > 0) {
                        CTTc tc = tcList.get(0);
                        addCellContent(tableStyle, tableElement, rowIndex, roles, rowHeight, rowHeightAtLeast, //
                                new XWPFTableCell(tc, row, table.getBody()), context);
                    }
                }
            }

        }
        // For each row, the height of the cell in column 0 (at least 0) becomes the height of
        // every cell in that row whose initial X equals its position X. If column 0 has no such
        // cell, the row height stays 0 for the others.
        int[] rowHeights = new int[tableElement.getRowCount()];
        for (int rowIndex = 0; rowIndex < rowHeights.length; rowIndex++) {
            for (int columnIndex = 0; columnIndex < tableElement.getColumnCount(); columnIndex++) {
                TableCell cell = tableElement.getCell(rowIndex, columnIndex);
                if (cell != null && cell.getInitialX() == cell.getPositionX()) {
                    if (columnIndex == 0) {
                        rowHeights[rowIndex] = Math.max(rowHeights[rowIndex], cell.getHeight());
                    }
                    cell.setHeight(rowHeights[rowIndex]);
                }
            }
        }
        // done
        return tableElement;
    }

    /**
     * Counts tc and sdt children in document order, starting at -1 so the first cell-like child
     * gets index 0. With children trPr, tc, sdt and columnIndex 1, trPr leaves -1, tc gives 0 and
     * sdt gives 1, so the sdt is returned. If the index is never reached, the result is null.
     */
    private static CTSdtCell findSdtCell(List<XmlObject> childObject, int columnIndex ) {
        CTSdtCell sdtCell = null;
        int i = -1;
        for (XmlObject object : childObject) {
            if (object instanceof CTTc || object instanceof CTSdtCell) {
                i++;
            }
            if (i == columnIndex) {
                sdtCell = (CTSdtCell)object;
                break;
            }
        }
        return sdtCell;
    }

    private static List<XmlObject> childObjects( XmlObject xmlObject ) {

        List<XmlObject> list = new ArrayList<>();
        XmlCursor cursor = xmlObject.newCursor();
        cursor.selectPath("./*");

        while (cursor.toNextSelection()) {
            list.add(cursor.getObject());
        }

        cursor.dispose();
        return list;
    }

    /**
     * Unwraps each sdt row's content in order, turning every CTRow child into an XWPFTableRow
     * bound to the table. Any other child is logged and skipped, so the result may hold fewer rows
     * than the sdt content has children.
     */
    private static List<XWPFTableRow> collectSdtRows(List<CTSdtRow> sdtList, XWPFTable table ) {
        List<XWPFTableRow> rowList = new ArrayList<>();
        for (int i = 0; i < sdtList.size(); i++) {

            CTSdtRow sdt = sdtList.get(i);

            XmlCursor cursor = sdt.getSdtContent().newCursor();
            cursor.selectPath("./*");
            while (cursor.toNextSelection()) {
                XmlObject o = cursor.getObject();
                if (o instanceof CTRow) {
                    rowList.add(new XWPFTableRow((CTRow)o, table));
                } else {
                    DocXParserPlugin.LOGGER.error("No table row: " + o);
                }
            }

            cursor.dispose();
        }
        return rowList;
    }

    /**
     * Builds one axis of a floating table's position from tblpPr. Missing values default to page
     * anchor with top alignment vertically, and margin anchor with left alignment horizontally.
     * The offset is read from the tblpY or tblpX attribute.
     */
    private static Anchor floatingPosition( CTTblPPr postioning, boolean vertical ) {
        String horOrVertAnchor;
        String alignmentOrSpec;
        int position;
        if (vertical) {
            STVAnchor.Enum anchor = postioning.getVertAnchor();
            horOrVertAnchor = anchor != null ? anchor.toString() : "page";
            STYAlign.Enum align = postioning.getTblpYSpec();
            alignmentOrSpec = align != null ? align.toString() : "top";
            position = DocxConversionUtils.getIntAttribute(postioning, "tblpY");
        } else {
            STHAnchor.Enum anchor = postioning.getHorzAnchor();
            horOrVertAnchor = anchor != null ? anchor.toString() : "margin";
            STXAlign.Enum align = postioning.getTblpXSpec();
            alignmentOrSpec = align != null ? align.toString() : "left";
            position = DocxConversionUtils.getIntAttribute(postioning, "tblpX");
        }
        return new Anchor(horOrVertAnchor, alignmentOrSpec, position, false, vertical);
    }

    private static void addCellContent( TableStyle tableStyle, TableElement tableElement, int rowIndex,
            List<TableStyle.TableCellRole> roles, int rowHeight, boolean rowHeightAtLeast, XWPFTableCell cellInfo,
            DocumentContext context ) {
        // Creates the cell in the given row from its CTTc, applying the row roles and theme
        // colors.
        TableCell cell = tableElement.createCell(rowIndex, cellInfo != null ? cellInfo.getCTTc() : null, roles, context.getThemeColors());
        // A cell that already holds elements is left as it is, and no content is added to it.
        if (cell.getElements().size() > 0) {
            return;
        }
        // A positive row height is passed to the cell together with the height rule flag. A zero
        // height leaves the span untouched.
        if (rowHeight > 0) {
            cell.setSpan(rowHeight, rowHeightAtLeast);
        }

        // Paragraphs start from the cell's run style. A paragraph cnfStyle replaces it, and the
        // replacement stays in effect for the following paragraphs of this cell.
        ResolvedStyle cellStyle = cell.getStyle().getRunStyle();

        // parse table elements
        for (IBodyElement element : cellInfo.getBodyElements()) {
            if (element instanceof XWPFTable) {
                // A sub-table is already a TableElement
                TableElement subTable = buildTable((XWPFTable)element, context);
                cell.addElement(subTable);
            } else if (element instanceof XWPFParagraph) {
                // The paragraph's cnfStyle is used only when both paragraph properties and a table
                // style exist.
                CTPPr pr = ((XWPFParagraph)element).getCTP().getPPr();
                if (pr != null && tableStyle != null) {
                    CTCnf cnfStyle = pr.getCnfStyle();
                    if (cnfStyle != null) {
                        cellStyle = tableStyle.getCellFormat(cnfStyle.getVal());
                    }
                }
                Paragraph paragraph = ParagraphParser.convert(context, (XWPFParagraph)element, false, //
                        cellStyle);

                // Text runs without their own color get a color contrasting with the cell style's
                // color.
                for (ContentElement child : paragraph.getChildren()) {
                    if (child instanceof TextElement) {
                        if (((TextElement)child).getColor() == null) {
                            Color color = DocxConversionUtils.getContrastingTextColor(cell.getStyle().getColor());
                            ((TextElement)child).setColor(color);
                        }
                    }
                }

                cell.addElement(paragraph);
            } else if (element instanceof XWPFSDT) {
                // SDT content is read through reflection on its bodyElements field, then handled
                // like the cell's own body elements: tables recurse and paragraphs are parsed with
                // the same style and color rules.
                ISDTContent content = ((XWPFSDT)element).getContent();
                if (content instanceof XWPFSDTContent) {
                    // the body elements of the SDT content are read from its private field via reflection
                    try {
                        Field field = content.getClass().getDeclaredField("bodyElements");
                        field.setAccessible(true);
                        @SuppressWarnings("unchecked")
                        List<ISDTContents> list = (List<ISDTContents>)field.get(content);
                        for (ISDTContents isdt : list) {
                            if (isdt instanceof XWPFTable) {
                                // A sub-table is already a TableElement
                                TableElement subTable = buildTable((XWPFTable)isdt, context);
                                cell.addElement(subTable);
                            } else if (isdt instanceof XWPFParagraph) {

                                CTPPr pr = ((XWPFParagraph)isdt).getCTP().getPPr();
                                if (pr != null && tableStyle != null) {
                                    CTCnf cnfStyle = pr.getCnfStyle();
                                    if (cnfStyle != null) {
                                        cellStyle = tableStyle.getCellFormat(cnfStyle.getVal());
                                    }
                                }

                                Paragraph paragraph = ParagraphParser.convert(context, (XWPFParagraph)isdt, false, //
                                        cellStyle);

                                for (ContentElement child : paragraph.getChildren()) {
                                    if (child instanceof TextElement) {
                                        if (((TextElement)child).getColor() == null) {
                                            Color color = DocxConversionUtils.getContrastingTextColor(cell.getStyle().getColor());
                                            ((TextElement)child).setColor(color);
                                        }
                                    }
                                }

                                cell.addElement(paragraph);

                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while reading or converting the sdt content is logged, and
                        // the rest of that sdt's content is skipped. The cell keeps whatever was
                        // added before the failure.
                        DocXParserPlugin.LOGGER.error("Unsupported type of SDT content: " + element + " -> " + content);
                        DocXParserPlugin.LOGGER.error(e);
                    }
                }
            } else {
                // Body elements that are neither tables, paragraphs nor sdt are logged and not
                // added.
                DocXParserPlugin.LOGGER.error("UNKNOWN TABLE ELEMENT " + element);
            }
            // update links
            List<Paragraph> unknowns = new ArrayList<>();
            // Field linking runs after each body element over all elements of the cell so far. The
            // list of unknowns it fills is discarded.
            DocumentParser.linkFields(cell.getElements(), unknowns, context);
        }

    }

    /**
     * Counts the leading rows marked as tblHeader, stopping at the first row without the mark. A
     * tblHeader without a val counts as on. Rows marked header, header, plain, header give 2.
     */
    private static int countHeaderRows( XWPFTable table ) {
        int repeat = 0;
        List<XWPFTableRow> rows = table.getRows();
        for (XWPFTableRow row : rows) {
            boolean repeatRow = false;
            CTRow ctRow = row.getCtRow();
            if (ctRow.isSetTrPr()) {
                CTTrPr trPr = ctRow.getTrPr();
                if (trPr.sizeOfTblHeaderArray() > 0) {
                    CTOnOff tblHeaderArray = trPr.getTblHeaderArray(0);
                    repeatRow = true;
                    if (tblHeaderArray.isSetVal()) {
                        repeatRow = DocxConversionUtils.isOn(tblHeaderArray);
                    }
                }
            }
            if (repeatRow) {
                repeat++;
            } else {
                break;
            }
        }
        return repeat;
    }

}
