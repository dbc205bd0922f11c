package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Date;

import javax.xml.stream.XMLStreamException;

/**
 * date value for table cells
 *
 *
 */
class DateValue extends TableCellElement {

  private final Date date;

  /**
   * Creates a new date value
   * @param writer writer to use
   * @param cellStyle the cell style
   * @param date the date to set
   * @param value the value text
   */
  DateValue( OdsArchive writer, TableCellStyle cellStyle, Date date, String value ) {
    super( writer, cellStyle, value );
    this.date = date;
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // The attributes must precede super's closing step. Only the date part is formatted here.
    writer.writeAttribute( "office:value-type", "date" );
    writer.writeAttribute( "office:date-value", FormatUtils.formatDate( date ) );
    super.writeClosingTag();
  }

  /**
   * @return the date
   */
  Date getDate() {
    return date;
  }
}
