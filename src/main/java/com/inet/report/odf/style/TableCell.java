package com.inet.report.odf.style;

import java.util.ArrayList;
import java.util.List;

/**
 * One grid cell. Its x edges are fixed, and its y edges come from its row. A null mergeOwner means
 * the cell is free or is an owner itself. Only an owner carries a span.
 */
class TableCell {
    private final int               startX;
    private final int               endX;
    private TableCellElement         span;

    private TableCell               mergeOwner;
    private List<GroupShape>        elements           = new ArrayList<GroupShape>();
    private final int               columnIndex;
    private final TableRow          row;
    /**
     * Starts as CellBorder.EMPTY rather than null, so style lookups in the grid find a value
     * unless setStyle(null) was called.
     */
    private CellBorder          style              = CellBorder.EMPTY;
    /**
     * This starting color is the base that the grid's setBackground blends element colors into.
     */
    private int                     backgroundColor    = 0xFFFFFF;
    private TableCellStyle.TextRotation            textRotation       = TableCellStyle.TextRotation.DEFAULT;
    private TableCellStyle.HorizontalAlignment2    alignment          = TableCellStyle.HorizontalAlignment2.DEFAULT;
    private String                  toolTip            ;
    
    TableCell( TableRow row, int startX, int endX, int columnIndex ) {
        this.row = row;
        this.startX = startX;
        this.endX = endX;
        this.columnIndex = columnIndex;
    }

    /**
     * @return x the left x-corner of the cell
     */
    int getStartX() {
        return startX;
    }

    /**
     * @return x the right x-corner of the cell
     */
    int getEndX() {
        return endX;
    }

    /**
     * @return y the top y-corner of the cell
     */
    int getStartY() {
        return row.getStartY();
    }

    /**
     * @return y the bottom y-corner of the cell
     */
    int getEndY() {
        return row.getEndY();
    }

    /**
     * The overwritten method displays to which table cell this table cell is
     * merged and how many other cells it is combined with
     */
    @Override
    public String toString() {
        final String space = " ";
        String highestOrderToString = "O";
        String ownsToString = "0";
        String freeToString = "F";
        // O means the cell is merged into another cell. F means it is free. OV shows the owned
        // span or 0, and AO shows the number of attached shapes.
        String merge = mergeOwner != null ? highestOrderToString : freeToString;
        ownsToString = span != null ? span.toString() : "0";
        return "[OV:" + (ownsToString) + "|" + ("AO:" + elements.size()) + "|" + (merge) + "]";
    }

    TableCell getMergeOwner() {
        return mergeOwner;
    }

    /**
     * The method creates the connection of a new owner of a merged cell if the
     * owner has changed in the merger.
     *
     * @param owner the new owner or {@code null}
     */
    void setMergeOwner( TableCell owner ) {
        this.mergeOwner = owner;
    }

    /**
     * The method returns the information on how many complete cells this table
     * cell is merged with.
     *
     * @return span the span
     */
    TableCellElement getSpan() {
        return span;
    }

    /**
     * The method creates the connection to the span object of the merged
     * cells.
     *
     * @param span the span
     */
    void setSpan( TableCellElement span ) {
        this.span = span;
    }

    /**
     * The method creates the association of the table shape with this table
     * cell for the purpose of style allocation.
     *
     * @param element the element
     */
    void addElement( GroupShape element ) {
        elements.add( element );
    }

    /**
     * The method returns the shapes which are added to this table cell.
     *
     * @return the associated shapes
     */
    List<GroupShape> getElements() {
        // This is the cell's own list, so changes to it affect the cell.
        return elements;
    }

    /**
     * The method returns the column of this table cell.
     *
     * @return columnIndex the column index
     */
    int getColumnIndex() {
        return columnIndex;
    }

    /**
     * The method returns the row from this table cell.
     *
     * @return the row index
     */
    int getRowIndex() {
        return row.getRowIndex();
    }

    /**
     * The method returns the row of this table cell.
     *
     * @return row the row
     */
    TableRow getRow() {
        return row;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    void setBackgroundColor( int backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets the new bottom border to this cell.
     *
     * @param style the line style
     * @param width the border width
     * @param color the border color
     */
    void setBottomBorder(CellBorder.LineStyle style, int width, int color ) {
        // The field is replaced with the result of CellBorder.withTop, built from the current
        // style: the side CellBorder calls top is the one TableCellStyle writes as the bottom.
        this.style = CellBorder.withTop(this.style, style, width, color);
    }

    /**
     * Sets the new top border to this cell.
     *
     * @param style the line style
     * @param width the border width
     * @param color the border color
     */
    void setTopBorder(CellBorder.LineStyle style, int width, int color ) {
        this.style = CellBorder.withLeft(this.style, style, width, color);
    }

    /**
     * Sets the new left border to this cell.
     *
     * @param style the line style
     * @param width the border width
     * @param color the border color
     */
    void setLeftBorder(CellBorder.LineStyle style, int width, int color ) {
        this.style = CellBorder.withRight(this.style, style, width, color);
    }

    /**
     * Sets the new right border to this cell.
     *
     * @param style the line style
     * @param width the border width
     * @param color the border color
     */
    void setRightBorder(CellBorder.LineStyle style, int width, int color ) {
        this.style = CellBorder.withBottom(this.style, style, width, color);
    }

    /**
     * The method returns the border style of this cell.
     * 
     * @return the style
     */
    CellBorder getStyle() {
        return style;
    }

    /**
     * Sets the border style for this cell.
     *
     * @param newStyle the new border style
     */
    void setStyle( CellBorder newStyle ) {
        this.style = newStyle;
    }

    /**
     * Sets the new text rotation to this cell.
     *
     * @param textRotation the new text rotation
     */
    void setTextRotation( TableCellStyle.TextRotation textRotation ) {
        this.textRotation = textRotation;
    }

    /**
     * The method returns the text rotation of this cell.
     *
     * @return the text rotation
     */
    TableCellStyle.TextRotation getTextRotation() {
        return textRotation;
    }

    /**
     * Returns the HorizontalAlignment of this cell.
     *
     * @return the alignment
     */
    TableCellStyle.HorizontalAlignment2 getAlignment() {
        return alignment;
    }

    /**
     * Sets the new HorizontalAlignment to this cell.
     *
     * @param alignment the new alignment
     */
    void setAlignment( TableCellStyle.HorizontalAlignment2 alignment ) {
        this.alignment = alignment;
    }

    void setToolTip( String toolTip ) {
        this.toolTip = toolTip;
     }

    String getToolTip() {
        return toolTip;
    }
}
