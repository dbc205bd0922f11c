/*
 * Base for the number-format styles of an ODF spreadsheet. It writes the opening
 * number:<type>-style element with its generated name and locale, leaves the child elements to
 * subclasses, and closes the element afterwards. Equality and hashing combine the base style's
 * with the value type and locale. Two styles of the same class with the same type, locale and
 * equal base state therefore count as the same.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * the base class for all data styles in open office
 *
 *
 */
abstract class DataStyle extends Style {

  private final String valueType;

  /**
   * Not final because setLocale can replace it.
   */
  private Locale       locale;

  /**
   * Creates a new value style object
   * @param writer teh writer to use
   * @param valueType the value type
   * @param locale the locale
   */
  DataStyle( OdsArchive writer, String valueType, Locale locale ) {
    // The value type picks the element name, e.g. "date" gives number:date-style.
    super( writer, null );
    this.valueType = valueType;
    this.locale = locale;
  }

  @Override
  void assignName( int counter ) {
    // The name is "N" plus the counter, e.g. 30 gives "N30".
    setName( "N" + counter );
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    // The locale must be non-null here, even though equals and hashCode accept null. A locale
    // without a country writes an empty country attribute.
    OdsArchive writer = getWriter();
    // <number:date-style style:name="N30" number:language=".." number:country="..">
    writer.writeStartElement( "number:" + valueType + "-style" );
    writer.writeAttribute( "style:name", getName() );
    writer.writeAttribute( "number:language", locale.getLanguage() );
    writer.writeAttribute( "number:country", locale.getCountry() );
  }

  /**
   * This closes only the element opened above, so subclasses write their child elements first and
   * call this last.
   */
  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // </number:date-style>
    writer.writeEndElement();
  }

  /**
   * @return the valueType
   */
  String getValueType() {
    return valueType;
  }

  /**
   * @return the locale
   */
  Locale getLocale() {
    return locale;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal styles hash alike. A null field adds 0.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ( ( locale == null ) ? 0 : locale.hashCode() );
    result = prime * result + ( ( valueType == null ) ? 0 : valueType.hashCode() );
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
    // getClass is used rather than instanceof, so styles of two different subclasses never compare
    // equal, even with the same type and locale.
    if( getClass() != obj.getClass() )
      return false;
    DataStyle other = (DataStyle)obj;
    if( locale == null ) {
      if( other.locale != null )
        return false;
    } else if( !locale.equals( other.locale ) )
      return false;
    if( valueType == null ) {
      if( other.valueType != null )
        return false;
    } else if( !valueType.equals( other.valueType ) )
      return false;
    return true;
  }

  /**
   * @param locale the locale to set
   */
  void setLocale( Locale locale ) {
    // The locale feeds hashCode and equals. Changing it on a style already stored in a hash-based
    // collection leaves it filed under its old hash there.
    this.locale = locale;
  }
}
