package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * boolean value
 *
 *
 */
class BooleanValue extends TableCellElement {

  private final Boolean value;

  /**
   * Creates a new boolean value
   * @param writer writer to use
   * @param cellStyle table cell style
   * @param value the boolean value
   * @param label the rendered text value
   */
  BooleanValue( OdsArchive writer, TableCellStyle cellStyle, Boolean value, String label ) {
    super( writer, cellStyle, label );
    this.value = value;
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  /**
   * The attributes must be written before super closes the cell element that super.writeOpeningTag
   * opened. value must be non-null here.
   */
  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    writer.writeAttribute( "office:value-type", "boolean" );
    writer.writeAttribute( "office:boolean-value", value.toString() );
    super.writeClosingTag();
  }

  /**
   * @return the booleanValue
   */
  Boolean getBooleanValue() {
    return value;
  }

}
