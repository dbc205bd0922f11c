package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * The table-row-style manages the appearance of a table-row within an odf-report.
 * Its only property is the row-height.
 * </p>
 *
 */
class TableRowStyle extends Style {

    private final int rowHeight;

    /**
     * Create a TableRowStyle which belongs to a row-style, which has associated a fixed row-height.
     *
     * @param archive The archive where this object is writing to.
     * @param rowHeight The desired rowHeight in baseUnits.
     */
    TableRowStyle(OdsArchive archive, int rowHeight) {
        super(archive, "table-row");

        this.rowHeight = rowHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void assignName(int index) {
        // Row style names take the form "ro" plus index, so index 1 gives "ro1".
        setName("ro" + index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        super.writeOpeningTag();
        OdsArchive writer = getWriter();

        writer.writeStartElement("style:table-row-properties");
        // The height is given in base units and converted with toCentimeters2, like the column
        // width.
        writer.writeAttribute("style:row-height", OdfUnits.toCentimeters2(rowHeight));
        writer.writeEndElement();
    }

    /**
     * Returns the desired row-height of this row-style in base-units.
     *
     * @return The row-height in base-units.
     */
    protected int getRowHeight() {
        return rowHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The row height is the only value hashed besides the state of the super class. It matches
        // what equals compares.
        result = prime * result + rowHeight;
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal to a
        // TableRowStyle.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TableRowStyle other = (TableRowStyle)obj;
        if (rowHeight != other.rowHeight) {
            return false;
        }
        return true;
    }
}
