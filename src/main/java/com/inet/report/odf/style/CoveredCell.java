package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

/**
 * covered cells
 *
 *
 */
class CoveredCell extends TableCellElement {

  private final int count;

  /**
   * @param writer writer to use
   * @param count the cell count
   */
  CoveredCell( OdsArchive writer, int count ) {
    // A covered cell has no style and no text, only the covered flag.
    super( writer, null, null );
    this.count = count;
    setCovered( true );
  }

  @Override
  void writeOpeningTag() throws XMLStreamException, ReportException2 {
    // no implementation in covered cell
  }

  @Override
  void writeClosingTag() throws XMLStreamException, ReportException2 {
    OdsArchive writer = getWriter();
    writer.writeStartElement( "table:covered-table-cell" );
    // The repeat attribute is written only for more than one cell. A count of 3 writes
    // number-columns-repeated 3, and 1 or less writes a single cell.
    if( count > 1 ) {
      writer.writeAttribute( "table:number-columns-repeated", OdfUnits.getValue( count ) );
    }
    // Shapes anchored in the covered area are nested inside this element.
    for( GroupShape shape: getObjects() ) {
      shape.write();
    }
    writer.writeEndElement();
  }

  /**
   * @return the count
   */
  int getCount() {
    return count;
  }
}
