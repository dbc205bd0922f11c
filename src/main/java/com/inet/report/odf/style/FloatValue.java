/*
 * A numeric table cell. The number goes into office:value as a float cell, and the string passed
 * as formula becomes the display paragraph that TableCellElement writes.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * Row cells element {@code table:table-cell},
 * with {@code office:value-type="float"}.
 */
class FloatValue extends TableCellElement {

    private final Number number;

    /**
     * The number is not checked. A null number is written as the text "null".
     */
    FloatValue(OdsArchive writer, TableCellStyle cellStyle, Number number, String formula) {
        super(writer, cellStyle, formula);
        this.number = number;
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        // Only delegates. The value attributes are added later in writeClosingTag, because the
        // start tag stays open for attributes until content is written.
        super.writeOpeningTag();
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        final OdsArchive writer = getWriter();
        // These attributes must be written before super.writeClosingTag, while the cell start tag
        // is still open for attributes.
        writer.writeAttribute("office:value-type", "float");
        // String.valueOf uses the number's own toString: Integer 3 gives "3" and Double 1.5 gives
        // "1.5".
        writer.writeAttribute("office:value", String.valueOf(number));
        super.writeClosingTag();
    }

    Number getNumber() {
        return number;
    }
}
