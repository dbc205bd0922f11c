/*
 * Base type for nodes that stream XML through an OdsArchive. write runs the opening hook and then
 * the closing hook, and both steps turn an XMLStreamException into a ReportException2. A subclass
 * may put all of its output in either hook.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;

import javax.xml.stream.XMLStreamException;

abstract class XmlNode {

  private OdsArchive writer;

  XmlNode( OdsArchive writer ) {
    this.writer = writer;
  }

  /**
   * The order is required, because subclasses write attributes in the closing hook onto elements
   * that the opening hook started.
   */
  void write() throws ReportException2 {
    writeOpening();
    writeEnd();
  }

  void writeOpening() throws ReportException2 {
    try {
      writeOpeningTag();
    } catch( XMLStreamException e ) {
      throw ReportExceptions.wrap( e );
    }
  }

  void writeEnd() throws ReportException2 {
    try {
      writeClosingTag();
    } catch( XMLStreamException e ) {
      throw ReportExceptions.wrap( e );
    }
  }

  abstract void writeOpeningTag() throws XMLStreamException, ReportException2;

  abstract void writeClosingTag() throws XMLStreamException, ReportException2;

  /**
   * @return the writer
   */
  OdsArchive getWriter() {
    return writer;
  }

  /**
   * @param writer
   *          the writer to set
   */
  void setWriter( OdsArchive writer ) {
    this.writer = writer;
  }
}
