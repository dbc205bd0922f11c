/*
 * A percentage table cell. The number is stored as a float when the cell is built. It is written
 * as office:value with value type percentage before TableCellElement writes the display text and
 * closes the cell.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * Row cells element {@code table:table-cell},
 * with {@code office:value-type="percentage"}.
 */
class PercentageValue extends TableCellElement {

    private final float value;

    PercentageValue(OdsArchive writer, TableCellStyle cellStyle, Number percentage, String formula) {
        super(writer, cellStyle, formula);
        // The percentage must not be null, because floatValue is called on it. Precision beyond
        // float is lost here.
        this.value = percentage.floatValue();
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        final OdsArchive writer = getWriter();
        writer.writeAttribute("office:value-type", "percentage");
        // This is written before super.writeClosingTag, while the start tag still accepts
        // attributes. The value is written at full float precision.
        writer.writeAttribute("office:value", Float.toString(value));
        super.writeClosingTag();
    }

    float getValue() {
        return value;
    }
}
