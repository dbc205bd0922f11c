/*
 * A table cell holding a date. On closing it adds the ODF date value type and an office:date-value
 * formatted by FormatUtils. TableCellElement then writes the display text and ends the cell.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * date-time value for table cells
 *
 *
 */
class DateTimeValue extends TableCellElement {

  private final Date date;

  /**
   * Creates a new date value
   * @param writer writer to use
   * @param cellStyle the cell style
   * @param date the date to set
   * @param value the value text
   */
  DateTimeValue( OdsArchive writer, TableCellStyle cellStyle, Date date, String value ) {
    super( writer, cellStyle, value );
    this.date = date;
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // A time cell is still written with value type "date". formatDateTime carries both the date
    // and the time of day.
    writer.writeAttribute( "office:value-type", "date" );
    writer.writeAttribute( "office:date-value", FormatUtils.formatDateTime( date ) );
    // The attributes above must come before this call, which writes the cell's children and closes
    // it.
    super.writeClosingTag();
  }

  /**
   * @return the date
   */
  Date getDate() {
    return date;
  }
}
