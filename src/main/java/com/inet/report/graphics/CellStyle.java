package com.inet.report.graphics;

/**
 * The style for a table cell.
 *
 */
public class CellStyle implements Styled {

    /**
     * The index of the first row
     */
    private final int firstRow;

    /**
     * The index of the first column
     */
    private final int firstColumn;

    /**
     * The index of the last row
     */
    private final int lastRow;

    /**
     * The index of the last column
     */
    private final int lastColumn;

    /**
     * The top padding
     */
    private final int topPadding;

    /**
     * The bottom padding
     */
    private final int bottomPadding;

    /** The horizontal text alignment */
    private final int horizontalAlign;

    /** The vertical text alignment */
    private final int verticalAlign;

    /**
     * The font name
     */
    private final String fontName;

    /**
     * The format string
     */
    private final String format;

    /**
     * The pattern
     */
    private final String pattern;

    /**
     * The text to be displayed
     */
    private final String text;

    /**
     * The hyperlink for the cell
     */
    private final String hyperlink;

    /**
     * Text box width
     */
    private final int width;

    /**
     * Text box height
     */
    private final int height;

    /**
     * Create a CellStyle.
     *
     * @param firstRow
     *            The index of the first row.
     * @param firstColumn
     *            The index of the first column.
     * @param lastRow
     *            The index of the last row.
     * @param lastColumn
     *            The index of the last column.
     * @param topPadding
     *            The top padding.
     * @param bottomPadding
     *            The bottom padding.
     * @param horizontalAlign
     *            The horizontal alignment.
     * @param verticalAlign
     *            The vertical alignment.
     * @param fontName
     *            The name of the font.
     * @param format
     *            The format string.
     * @param pattern
     *            The pattern.
     * @param text
     *            The text to be displayed.
     * @param hyperlink
     *            The hyperlink in this cell.
     * @param width
     *            The text box width.
     * @param height
     *            The text box height.
     */
    public CellStyle(
            int firstRow, int firstColumn, int lastRow, int lastColumn, int topPadding, int bottomPadding, int horizontalAlign, int verticalAlign,
            String fontName, String format, String pattern, String text, String hyperlink, int width, int height) {
        // The values are stored without checks. Nothing enforces firstRow <= lastRow or
        // firstColumn <= lastColumn. Any of the five strings may be null.
        super();
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.lastRow = lastRow;
        this.lastColumn = lastColumn;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        this.fontName = fontName;
        this.format = format;
        this.pattern = pattern;
        this.text = text;
        this.hyperlink = hyperlink;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the index of the first column
     */
    public int getFirstColumn() {
        return firstColumn;
    }

    /**
     * @return the index of the last row
     */
    public int getLastRow() {
        return lastRow;
    }

    /**
     * @return the index of the last column
     */
    public int getLastColumn() {
        return lastColumn;
    }

    /**
     * @return the topPadding
     */
    public int getTopPadding() {
        return topPadding;
    }

    /**
     * @return the bottomPadding
     */
    public int getBottomPadding() {
        return bottomPadding;
    }

    /**
     * @return the index of the first row
     */
    public int getFirstRow() {
        return firstRow;
    }

    /**
     * Returns the horizontal alignment.
     *
     * @return the horizontal alignment
     */
    public int getHorizontalAlign() {
        return horizontalAlign;
    }

    /**
     * Returns the vertical alignment.
     *
     * @return the vertical alignment
     */
    public int getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * The font name.
     *
     * @return the font name.
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * The format string.
     *
     * @return the formats.
     */
    public String getFormat() {
        return format;
    }

    /**
     * The pattern.
     *
     * @return the pattern.
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * The text to be displayed.
     *
     * @return the text.
     */
    public String getText() {
        return text;
    }

    /**
     * The hyperlink in this cell.
     *
     * @return the hyperlink.
     */
    public String getHyperlink() {
        return hyperlink;
    }

    /**
     * Returns the width of the text box.
     *
     * @return the text box width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the text box.
     *
     * @return the text box height.
     */
    public int getHeight() {
        return height;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // This covers the same fifteen fields as equals, in a different order. The order affects
        // only the resulting value. A new field must be added to both methods, or equal styles
        // could hash differently.
        final int prime = 31;
        int result = 1;
        result = prime * result + verticalAlign;
        result = prime * result + horizontalAlign;
        // A null string contributes 0, mirroring the null handling in equals.
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + firstRow;
        result = prime * result + firstColumn;
        result = prime * result + ((fontName == null) ? 0 : fontName.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + height;
        result = prime * result + width;
        result = prime * result + ((hyperlink == null) ? 0 : hyperlink.hashCode());
        result = prime * result + bottomPadding;
        result = prime * result + topPadding;
        result = prime * result + lastColumn;
        result = prime * result + lastRow;
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Classes are compared exactly, so a subclass instance never equals a CellStyle even with
        // identical fields.
        if (getClass() != obj.getClass())
            return false;
        CellStyle other = (CellStyle) obj;
        if (verticalAlign != other.verticalAlign)
            return false;
        if (horizontalAlign != other.horizontalAlign)
            return false;
        // Two null formats are equal. A null format never equals a non-null one, in either
        // direction.
        if (format == null) {
            if (other.format != null)
                return false;
        } else if (!format.equals(other.format))
            return false;
        if (firstRow != other.firstRow)
            return false;
        if (firstColumn != other.firstColumn)
            return false;
        if (fontName == null) {
            if (other.fontName != null)
                return false;
        } else if (!fontName.equals(other.fontName))
            return false;
        if (pattern == null) {
            if (other.pattern != null)
                return false;
        } else if (!pattern.equals(other.pattern))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        if (height != other.height)
            return false;
        if (width != other.width)
            return false;
        if (hyperlink == null) {
            if (other.hyperlink != null)
                return false;
        } else if (!hyperlink.equals(other.hyperlink))
            return false;
        if (bottomPadding != other.bottomPadding)
            return false;
        if (topPadding != other.topPadding)
            return false;
        if (lastColumn != other.lastColumn)
            return false;
        if (lastRow != other.lastRow)
            return false;
        return true;
    }
}
