package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.NumberStyle;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

class CurrencyValue extends TableCellElement {

  private final double         exactValue;

  private final NumberStyle currency;

  /**
   * @param writer the writer to use
   * @param cellStyle teh cell style
   * @param value the value
   * @param rendered rendered string
   * @param currency the currency definition
   */
  CurrencyValue( OdsArchive writer, TableCellStyle cellStyle, Number value, String rendered, NumberStyle currency ) {
    super( writer, cellStyle, rendered );
    this.exactValue = value.doubleValue();
    this.currency = currency;
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // Both attributes must come before super closes the cell element. The currency definition is
    // not written by this node.
    writer.writeAttribute( "office:value-type", "currency" );
    writer.writeAttribute( "office:value", OdfUnits.formatRounded( exactValue ) );
    super.writeClosingTag();
  }

  /**
   * @return the value
   */
  float getNumericValue() {
    return (float)exactValue;
  }

  /**
   * @return the currency
   */
  NumberStyle getCurrency() {
    return currency;
  }
}
