package com.inet.report.chart.dataset;

import com.inet.report.AreaPairRenderer;
import com.inet.report.ChartUtils;
import com.inet.report.ReportField;
import com.inet.report.SummaryField;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.style.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for Gantt charts showing start and end date values of all data fields of one group (say department) only.
 *
 */
public class GanttOneGroupDataset extends GanttForEachRecordDataset {

  private AreaPairRenderer categoryGroup;

  /**
   * Constructor
   */
  public GanttOneGroupDataset( JFreeChartElement chart ) {
    super( chart );
  }

  /**
   * Returns category group of this dataset.
   */
  @Override
  public AreaPairRenderer getCategoryGroup() {
    return categoryGroup;
  }

  /**
   * Sets category (Gantt tasks names for example) group of this dataset.
   *
   * @param f group field.
   */
  public void setCategoryGroup( ReportField f ) {
    // The group is stored before applyGroup, so fields set later pick it up through
    // getCategoryGroup.
    this.categoryGroup = ChartUtils.createGroupField( f, getChart() );
    applyGroup( this.categoryGroup, true );
  }

  /**
   * Clears category group of field of this dataset.
   */
  public void clearCategoryGroup() {
    this.categoryGroup = null;
    applyGroup( null, true );
  }

  protected void applyGroup( AreaPairRenderer group, boolean apply ) {
    // apply is true for category group changes. In GanttTwoGroupsDataset those changes leave field
    // formats alone, and only series group changes (apply false) are pushed to the fields.
    if( !apply || !( this instanceof GanttTwoGroupsDataset ) ) {
      for( int i = 0; i < GanttForEachRecordDataset.FIELD_COUNT; i++ ) {
        SummaryField gf = getField( i );
        if( gf != null ) {
          gf.setFormat( group );
        }// end if
      }// end for
    }/// end if
    // The chart is notified even when no field format was changed.
    notifyChanged();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String validate( ChartStyle style ) {
    StringBuilder result = new StringBuilder();
    result.append( super.validate( style ) );
    if( categoryGroup == null ) {
      result.append( "Category group is null. " ); // NON-NLS
    }// end if

    return result.toString();
  }

  // ---------------------------------- Private ---------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public List getElements() {
    List result = super.getElements();
    if( getCategoryGroup() != null ) {
      result.add( getCategoryGroup() );
    }// end if
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeExtra( PrintWriter writer, int offset ) {
    String ind = com.inet.report.ReportHelper.getIndent( offset );
    offset++;
    ChartXmlUtil.writeTag( writer, ind, "Groups", null, false );
    // The Groups element is written even when no category group is set.
    com.inet.report.XmlReportReader.writeGroup( writer, offset, getCategoryGroup(), true );
    ChartXmlUtil.writeTag( writer, ind, "Groups", null, true );
  }

  /**
   * Loads the dataset by DOM nodes.
   *
   * @param childNodes The DOM nodes to load the dataset
   */
  @Override
  void loadFromNodes( NodeList childNodes ) {
    // The parent reads Sums first. After that, only the first Groups element is read.
    super.loadFromNodes( childNodes );
    for( int j = 0; j < childNodes.getLength(); j++ ) {
      if( childNodes.item( j ) instanceof org.w3c.dom.Element ) {
        org.w3c.dom.Element ev = (org.w3c.dom.Element)childNodes.item( j );
        if( ev.getNodeName().equals( "Groups" ) ) {
          com.inet.report.XmlReportReader.readGroups( ev, this, getChart() );
          break;
        }/// end if
      }/// end if
    }/// end for
  }

  @Override
  protected String getName() {
    return "GanttOneGroupDataset"; // NON-NLS
  }
}
