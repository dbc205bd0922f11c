package com.inet.report.chart.dataset;

import com.inet.report.SummaryField;
import com.inet.report.chart.ChartXmlUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Base for the concrete datasets. getElements and writeSums cast this to Dataset2, so every
 * subclass must also implement that interface, or those methods throw ClassCastException.
 */
public abstract class AbstractDataset {

  /**
   * Returns the non-null fields of the dataset.
   *
   * @return list of elements of the dataset.
   */
  public List<SummaryField> getElements() {
    // Gantt datasets return a fixed-size list that holds null for unset slots, hence the null
    // filter below. The result is a new list, so subclasses can append their own elements to it.
    List dataSource = ( (Dataset2)this ).getFieldList();
    List result = new ArrayList();
    for( SummaryField f : (List<SummaryField>)dataSource ) {
      if( f != null ) {
        result.add( f );
      }// end if
    }/// end for
    return result;
  }

  /**
   * Writes the dataset.
   *
   * @param writer The writer.
   * @param offset The current offset.
   */
  protected void writeXml( PrintWriter writer, int offset ) {
    // Element order is the opening tag, then Sums, then any subclass extras, then the closing tag.
    // The children are written one indent level deeper.
    String ind = com.inet.report.ReportHelper.getIndent( offset );
    offset++;
    StringBuilder attrBuilder = new StringBuilder();
    ChartXmlUtil.appendAttribute( attrBuilder, "type", getName() );
    ChartXmlUtil.writeTag( writer, ind, Dataset2.TAG, attrBuilder, false );
    writeSums( writer, offset );
    writeExtra( writer, offset );
    ChartXmlUtil.writeTag( writer, ind, Dataset2.TAG, null, true );
  }

  /**
   * Hook for subclasses that add child elements after Sums. The default writes nothing.
   */
  protected void writeExtra( PrintWriter writer, int offset ) {
  }

  protected void writeSums( PrintWriter writer, int offset ) {
    String ind = com.inet.report.ReportHelper.getIndent( offset );
    offset++;
    ChartXmlUtil.writeTag( writer, ind, "Sums", null, false );
    List fields = ( (Dataset2)this ).getFieldList();
    for( Iterator it = fields.iterator(); it.hasNext(); ) {
      SummaryField f = (SummaryField)it.next();
      com.inet.report.XmlReportReader.writeField( writer, offset, f );
    }
    ChartXmlUtil.writeTag( writer, ind, "Sums", null, true );
  }

  /**
   * Returns dataset name.
   *
   * @return dataset name.
   */
  abstract String getName();

  /**
   * Loads the dataset by DOM nodes.
   *
   * @param childNodes The DOM nodes to load the dataset
   */
  abstract void loadFromNodes( NodeList childNodes );

}
