package com.inet.report.chart.dataset;

import com.inet.report.AreaPairRenderer;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.SummaryField;
import com.inet.report.SummaryChartUtil;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.style.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for charts showing total values of all data fields of one group (say department) only.
 *
 */
public class OneGroupDataset extends ForAllRecordsDataset implements RecordDataset, GroupedDataset {

  /**
   * getText fills labels only when exactly this many data fields are set.
   */
  private static final int SINGLE_RECORD = 1;

  private AreaPairRenderer categoryGroup;
  /**
   * Returned by the overriding getLabels in place of the parent's private labels.
   */
  private final DatasetLabels labels;

  /**
   * Constructor.
   *
   * @param chart report chart element.
   */
  public OneGroupDataset( JFreeChartElement chart ) {
    super( chart );
    this.labels = new OneGroupLabels();
  }

  /**
   * Returns category group of this dataset.
   */
  @Override
  public AreaPairRenderer getCategoryGroup() {
    return categoryGroup;
  }

  /**
   * Sets category (series) group of this dataset.
   *@param f group field.
   */
  public void setCategoryGroup( ReportField f ) {
    // The group is stored before applyGroup, so getCategoryGroup already returns it when the chart
    // is notified.
    this.categoryGroup = ChartUtils.createGroupField( f, getChart() );
    applyGroup( this.categoryGroup );
  }

  /**
   * Sets the group as format on every current data field; null clears it.
   */
  private void applyGroup( AreaPairRenderer group ) {
    for( int i = 0; i < getFieldCount(); i++ ) {
      SummaryField gf = getField( i );
      if( gf != null ) {
        gf.setFormat( group );
      }// end if
    }// end for
    notifyChanged();
  }

  /**
   * Clears category field of this dataset.
   */
  public void clearCategoryGroup() {
    this.categoryGroup = null;
    applyGroup( null );
  }

  // ------------------------- From the RecordDataset ------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String validate( ChartStyle style ) {
    StringBuilder result = new StringBuilder();
    // The parent's empty-field-list message comes first.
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
    // The category group is added after the data fields.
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
    return "OneGroupDataset"; // NON-NLS
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  private class OneGroupLabels implements DatasetLabels {

    /**
     * {@inheritDoc}
     */
    public String formatText( int what, String categoryLabel, String seriesLabel,
                              String dataLabel, String unitLabel ) {
      String fieldName = ChartUtils.nullToEmpty( dataLabel );
      String groupName = ChartUtils.nullToEmpty( categoryLabel );
      String s;
      switch( what ) {
        case DatasetLabels.TITLE_INDEX:
          // The title needs both a field label and a group label; if either is empty, the title is
          // empty. For example, "Sales" and "Region" give "Sales", the separator text, then
          // "Region".
          s = ( groupName.length() > 0 && fieldName.length() > 0 ) ? fieldName + " "
                                                                      + ChartUtils.getMessage(
            "Title_Separator", getChart().getResourceBundle() ) + " " + groupName
              : ""; // NON-NLS
          break;
        //an one group chart does not have first label
        case DatasetLabels.FIRST_LABEL_INDEX:
          s = "";// NON-NLS
          break;
        case DatasetLabels.SECOND_LABEL_INDEX:
          s = groupName;
          break;
        case DatasetLabels.THIRD_LABEL_INDEX:
          s = ""; // NON-NLS
          break;
        case DatasetLabels.FOURTH_LABEL_INDEX:
          s = fieldName;
          break;
        default:
          s = "";// NON-NLS
      }// end switch
      return s;
    }

    /**
     * {@inheritDoc}
     */
    public String getText( int what ) {
      // Any field count other than one gives empty text for every slot.
      if( getFieldCount() != SINGLE_RECORD ) {
        return ""; // NON-NLS
      }// end if
      String categoryName = null;
      if( getCategoryGroup() != null ) {
        // The category label comes from the group's field, not from a data field name.
        categoryName = SummaryChartUtil.getFieldLabel( getCategoryGroup().getField() );
      }// end if
      String dataName = null;
      if( getFieldCount() > 0 ) {
        dataName = getField( 0 ).getName();
      }// end if
      return formatText( what, categoryName, null, dataName, null );
    }
  }
}
