/*
 * Writes a time-typed table cell. When the cell is closed, it sets the value type to time and
 * writes the time-value attribute from the stored Time, formatted by FormatUtils.formatDuration.
 * The parent then closes the cell. The display string given to the constructor is handed to the
 * parent.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.sql.Time;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a time value inside tablecell.
 * 
 */
class TimeValue extends TableCellElement
{

    private final Time time;

    TimeValue( OdsArchive writer, TableCellStyle tableStyle, Time time, String value )
    {
        super( writer, tableStyle, value );

        this.time = time;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2
    {
        super.writeOpeningTag();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2
    {
        OdsArchive writer = getWriter();
        writer.writeAttribute( "office:value-type", "time" );
        writer.writeAttribute( "office:time-value", FormatUtils.formatDuration( time ) );
        super.writeClosingTag();
    }

    Time getTime()
    {
        return time;
    }
}
