package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.NumberStyle;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * a table cell value style
 *
 *
 */
class CurrencyStyle extends NumberStyle2 {

  /**
   * @param writer the writer to use
   * @param locale the locale
   * @param currency  the currency format
   */
  CurrencyStyle( OdsArchive writer, Locale locale, NumberStyle currency ) {
    // "currency" is passed as the value type. The two tag methods only delegate to the parent
    // class.
    super( writer, "currency", locale, currency );
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    super.writeClosingTag();
  }
}
