package com.inet.report.chart.dataset;

import com.inet.report.AreaPairRenderer;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.style.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

/**
 * Dataset for Gantt charts showing start and end date values of all data fields of two groups (say department-sector) only.
 *
 */
public class GanttTwoGroupsDataset extends GanttOneGroupDataset {

  /**
   * Pushed to the field formats by setSeriesGroup and clearSeriesGroup.
   */
  private AreaPairRenderer seriesGroup;

  /**
   * Constructor
   */
  public GanttTwoGroupsDataset( JFreeChartElement chart ) {
    super( chart );
  }

  /**
   * Returns series (such as sections) group of this dataset.
   *
   * @return series group of this dataset.
   */
  public AreaPairRenderer getSeriesGroup() {
    return seriesGroup;
  }

  /**
   * Sets series (such as sections) group of this dataset.
   *@param f group field.
   */
  public void setSeriesGroup( ReportField f ) {
    this.seriesGroup = ChartUtils.createGroupField( f, getChart() );
    // Passing false makes applyGroup update the field formats in this class.
    applyGroup( this.seriesGroup, false );
  }

  /**
   * Clears series group of field of this dataset.
   */
  public void clearSeriesGroup() {
    this.seriesGroup = null;
    applyGroup( null, false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String validate( ChartStyle style ) {
    StringBuilder result = new StringBuilder();
    // Messages are collected from every level in order: start and end fields, category group, then
    // series group.
    result.append( super.validate( style ) );
    if( seriesGroup == null ) {
      result.append( "Series group is null. " ); // NON-NLS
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
    if( getSeriesGroup() != null ) {
      result.add( getSeriesGroup() );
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
    // The category group is written first, flagged true, and the series group second, flagged
    // false.
    com.inet.report.XmlReportReader.writeGroup( writer, offset, getCategoryGroup(), true );
    com.inet.report.XmlReportReader.writeGroup( writer, offset, getSeriesGroup(), false );
    ChartXmlUtil.writeTag( writer, ind, "Groups", null, true );
  }

  @Override
  protected String getName() {
    return "GanttTwoGroupsDataset"; // NON-NLS
  }
}
