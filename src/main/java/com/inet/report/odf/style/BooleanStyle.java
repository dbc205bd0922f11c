package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.BooleanFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * boolean value style implementation
 *
 *
 */
class BooleanStyle extends DataStyle {

  private final BooleanFormat source;

  /**
   * Creates a new boolean style
   * @param writer the writer to use
   * @param locale the locale
   * @param source the source boolean format
   */
  BooleanStyle( OdsArchive writer, Locale locale, BooleanFormat source ) {
    // The value type "boolean" makes the wrapper element number:boolean-style.
    super( writer, "boolean", locale );
    this.source = source;
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    super.writeOpeningTag();
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    // The empty number:boolean child goes inside the style element, before super ends it.
    writer.writeEmptyElement( "number:boolean" );
    super.writeClosingTag();
  }

  /**
   * @return the source
   */
  BooleanFormat getSource() {
    return this.source;
  }

  /* (non-Javadoc)
   * @see com.inet.report.odf.style.DataStyle#hashCode()
   */
  @Override
  public int hashCode() {
    // The source format is part of the hash, so styles with the same locale but different formats
    // stay separate.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ( ( source == null ) ? 0 : source.hashCode() );
    return result;
  }

  /* (non-Javadoc)
   * @see com.inet.report.odf.style.DataStyle#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( !super.equals( obj ) )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    BooleanStyle other = (BooleanStyle)obj;
    if( source == null ) {
      if( other.source != null )
        return false;
    } else if( !source.equals( other.source ) )
      return false;
    return true;
  }
}
