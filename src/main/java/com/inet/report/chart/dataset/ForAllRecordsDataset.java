package com.inet.report.chart.dataset;

import com.inet.report.AreaPairRenderer;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.SummaryField;
import com.inet.report.ChartUtils;
import com.inet.report.chart.style.ChartStyle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for charts showing total values of all (or some) data fields of all records.
 *
 */
public class ForAllRecordsDataset extends AbstractDataset implements
                                                         RecordDataset, GroupedDataset {

  /**
   * Data fields in insertion order; getField, removeField and getSums work on these positions.
   * getFieldList hands this list out directly, so changes made through that list do not call
   * notifyChanged.
   */
  private ArrayList<SummaryField> dataFields;
  private final JFreeChartElement chart;
  private DatasetLabels labels = new ForAllLabels();

  /**
   * Constructor
   */
  public ForAllRecordsDataset( JFreeChartElement chart ) {
    // Fails at once, because notifyChanged calls the chart on every change.
    if( chart == null ) {
      throw ChartUtils.nullParameterException( "chart" );
    }/// end if
    this.chart = chart;
    dataFields = new ArrayList<SummaryField>();
  }

  // ------------------------- From the RecordDataset ------------------

  /**
   * {@inheritDoc}
   */
  public JFreeChartElement getChart() {
    return chart;
  }

  /**
   * Adds a data field to this dataset.
   */
  public boolean addField( int type, ReportField f, ReportField sortField, int sortType ) {
    SummaryField sf = ChartUtils.buildSummaryField( this, type, f, sortField, sortType, false );
    // The name is made unique before the field joins the list, so findField can find it by name.
    ChartUtils.assignUniqueName( this, sf );
    boolean result = dataFields.add( sf );
    notifyChanged();
    return result;
  }

  /**
   * Returns the data field at the given index.
   */
  public SummaryField getField( int index ) {
    return dataFields.get( index );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryField findField( String name ) {
    if( name == null ) {
      throw ChartUtils.nullParameterException( "name" );
    }// end if
    for( int i = 0; i < getFieldCount(); i++ ) {
      if( getField( i ).getName() != null && getField( i ).getName().equals( name ) ) {
        return getField( i );
      }// end if
    }// end for
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List getFieldList() {
    return dataFields;
  }

  /**
   * Removes the data field at the given index.
   */
  public void removeField( int index ) {
    this.dataFields.remove( index );
    notifyChanged();
  }

  /**
   * Removes all data fields.
   */
  public void clearFields() {
    // Removing from the end keeps the remaining indexes valid. The chart is notified once for each
    // removed field.
    for( int i = getFieldCount() - 1; i >= 0; i-- ) {
      removeField( i );
    }/// end for
  }

  /**
   * Returns the number of data fields.
   */
  public int getFieldCount() {
    return dataFields.size();
  }

  /**
   * Returns the category group; this dataset has none.
   */
  protected AreaPairRenderer getCategoryGroup() {
    // Subclasses that have a category group override this.
    return null;
  }

  // -----------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public String validate( ChartStyle style ) {
    StringBuilder result = new StringBuilder();
    // An empty string means the dataset is valid. Each problem adds a sentence ending in a space,
    // so subclass messages can be appended.
    if( dataFields.isEmpty() ) {
      result.append( "Data fields list is empty. " ); // NON-NLS
    }// end if

    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  public void notifyChanged() {
    this.chart.refreshChildLinks();
  }

  // ------------------------------------- Private ---------------------------

  /**
   * Loads the dataset by DOM nodes.
   *
   * @param childNodes The DOM nodes to load the dataset
   */
  @Override
  void loadFromNodes( NodeList childNodes ) {
    DatasetFactory.readSums( childNodes, this, chart );
  }

  @Override
  protected String getName() {
    return "ForAllRecordsDataset"; // NON-NLS
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * Only the title has text; all four label slots stay empty. formatText ignores its label
   * arguments.
   */
  private class ForAllLabels implements DatasetLabels {

    /**
     * {@inheritDoc}
     */
    public String formatText( int what, String categoryLabel, String seriesLabel,
                              String dataLabel, String unitLabel ) {
      return getText( what );
    }

    /**
     * {@inheritDoc}
     */
    public String getText( int what ) {
      String text = ""; // NON-NLS
      switch( what ) {
        case DatasetLabels.TITLE_INDEX:
          text = ChartUtils.getMessage( "ShowingGrandTotals", getChart().getResourceBundle() );
          break;
        //an all records chart does not have labels
        case DatasetLabels.FIRST_LABEL_INDEX:
        case DatasetLabels.SECOND_LABEL_INDEX:
        case DatasetLabels.THIRD_LABEL_INDEX:
        case DatasetLabels.FOURTH_LABEL_INDEX:
          break;
      }// end switch
      return text;
    }
  }
}
