/*
 * Writes an ODF date style whose parts come from a CellStyle. The constructor reads getFirstRow
 * and picks the parts: 2 builds custom parts through buildDateParts, while 1, 0 and 3 parse the
 * locale's SHORT, LONG and MEDIUM date patterns through DatePatternParser. writeClosingTag writes
 * those parts and then runs the superclass closing step. equals and hashCode include the parsed
 * parts, so styles that yield the same parts compare equal.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellStyle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * date style implementation
 *
 *
 */
class DateStyle extends DateStyleWriter {

  /**
   * Stays null when no CellStyle is given or getFirstRow returns a code other than 0 to 3.
   */
  private List<DatePatternParser.FormatElement> dateElements;

  /**
   * @param writer writer to use
   * @param locale the locale
   * @param dateStyle the date style
   */
  DateStyle( OdsArchive writer, Locale locale, CellStyle dateStyle ) {
    super( writer, "date", locale );
    if( dateStyle != null ) {
      int first = dateStyle.getFirstRow();
      if( first == 2 ) {
        // custom definition
        dateElements = buildDateParts( dateStyle );
      } else if( first == 1 ) {
        // The cast is needed because parsePattern reads toPattern from a SimpleDateFormat. A
        // pattern such as M/d/yy parses to MONTH, SEPARATOR "/", DAY, SEPARATOR "/" and YEAR,
        // since the two-letter yy maps to the short year.
        dateElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) );
      } else if( first == 0 ) {
        dateElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, locale ) );
      } else if( first == 3 ) {
        dateElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, locale ) );
      }
    }
  }

  /* (non-Javadoc)
   * @see com.inet.report.odf.style.DateStyleWriter#writeOpeningTag()
   */
  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  /* (non-Javadoc)
   * @see com.inet.report.odf.style.DateStyleWriter#writeClosingTag()
   */
  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // The date parts are written before the superclass closing step runs.
    writeParts( writer, dateElements );
    super.writeClosingTag();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // List.hashCode combines each FormatElement hash, and each of those is built from the
    // element's text and type.
    result = prime * result + ( ( dateElements == null ) ? 0 : dateElements.hashCode() );
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( !super.equals( obj ) )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    DateStyle other = (DateStyle)obj;
    // List.equals compares the elements pairwise by text and type, so a custom definition and a
    // locale pattern that yield the same parts compare equal.
    if( dateElements == null ) {
      if( other.dateElements != null )
        return false;
    } else if( !dateElements.equals( other.dateElements ) )
      return false;
    return true;
  }
}
