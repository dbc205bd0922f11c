/*
 * Writes an ODF date style that joins a date part list and a time part list. The IndexedName
 * supplies the display order as its index and the text placed between the two lists as its name.
 * dateStyle.getFirstRow and timeStyle.getSectionIndex each pick either custom parts or a parsed
 * locale pattern. writeClosingTag then writes the lists in the chosen order before the superclass
 * closing step. equals and hashCode cover both lists, the order and the separator.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.IndexedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * date time style implementation
 *
 *
 */
class DateTimeStyle extends DateStyleWriter {

  /**
   * Null when getFirstRow returns a code other than 0 to 3.
   */
  private List<DatePatternParser.FormatElement> dateElements;

  /**
   * Null when getSectionIndex returns a code other than 0 to 3.
   */
  private List<DatePatternParser.FormatElement> timeElements;

  /**
   * 0 means date, separator, time; 1 means time, separator, date; 2 means date only; 3 means time
   * only. Any other value writes no parts.
   */
  private int                  displayOrder;

  private String                            separator;

  /**
   * @param writer writer to use
   * @param locale the locale
   * @param indexedName the indexed names
   * @param dateStyle the date style
   * @param timeStyle the time style
   */
  DateTimeStyle( OdsArchive writer, Locale locale, IndexedName indexedName, CellStyle dateStyle, CellFormat timeStyle ) {
    // The style is always created with the date kind, even when only the time parts are written.
    super( writer, "date", locale );

    // indexedName, dateStyle and timeStyle are dereferenced without checks, so all three must be
    // non-null.
    displayOrder = indexedName.getIndex();
    separator = indexedName.getName();

    // The codes match DateStyle: 2 is custom, 3 is MEDIUM, 0 is LONG and 1 is SHORT.
    switch( dateStyle.getFirstRow() ) {
      case 2: // custom definition
        dateElements = buildDateParts( dateStyle );
        break;
      case 3:
        dateElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, locale ) );
        break;
      case 0:
        dateElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, locale ) );
        break;
      case 1:
        dateElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) );
        break;
      default:
        break;
    }

    // A time pattern such as h:mm a parses to HOURS, SEPARATOR ":", MINUTES_PADDED, SEPARATOR " "
    // and AM_PM, because one h is unpadded and two m are padded.
    switch( timeStyle.getSectionIndex() ) {
      case 2: // custom definition
        timeElements = buildTimeParts( timeStyle );
        break;
      case 1:
        timeElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.SHORT, locale ) );
        break;
      case 3:
        timeElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ) );
        break;
      case 0:
        timeElements = DatePatternParser.parsePattern( (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.LONG, locale ) );
        break;
      default:
        break;
    }
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // With order 0 and separator " ", a short date and time come out as the date parts, one text
    // part holding a space, and then the time parts.
    switch( displayOrder ) {
      case 0: // date, separator, time
        writeParts( writer, dateElements );
        writeText( writer, separator );
        writeParts( writer, timeElements );
        break;
      case 1: // time, separator, date
        writeParts( writer, timeElements );
        writeText( writer, separator );
        writeParts( writer, dateElements );
        break;
      case 2: // date only
        writeParts( writer, dateElements );
        break;
      // For any other order value no parts are written, but the superclass closing step below
      // still runs.
      case 3: // time only
        writeParts( writer, timeElements );
        break;
    }
    super.writeClosingTag();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ( ( dateElements == null ) ? 0 : dateElements.hashCode() );
    // The same four fields that equals compares are hashed here, which keeps the two methods
    // consistent.
    result = prime * result + displayOrder;
    result = prime * result + ( ( separator == null ) ? 0 : separator.hashCode() );
    result = prime * result + ( ( timeElements == null ) ? 0 : timeElements.hashCode() );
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
    DateTimeStyle other = (DateTimeStyle)obj;
    if( dateElements == null ) {
      if( other.dateElements != null )
        return false;
    } else if( !dateElements.equals( other.dateElements ) )
      return false;
    if( displayOrder != other.displayOrder )
      return false;
    if( separator == null ) {
      if( other.separator != null )
        return false;
    } else if( !separator.equals( other.separator ) )
      return false;
    if( timeElements == null ) {
      if( other.timeElements != null )
        return false;
    } else if( !timeElements.equals( other.timeElements ) )
      return false;
    return true;
  }
}
