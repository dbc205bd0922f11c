package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.ReportField;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for charts showing total values of all data fields of each record.
 *
 */
public class ForEachRecordDataset extends ForAllRecordsDataset implements
                                                              RecordDataset, GroupedDataset {

  /**
   * getText builds label text only when exactly this many data fields are present.
   */
  private static final int SINGLE_RECORD = 1;
  private ReportField labelField; //can be null
  private final DatasetLabels labels = new ForEachLabels();

  /**
   * Constructor.
   *
   * @param chart report chart element.
   */
  public ForEachRecordDataset( JFreeChartElement chart ) {
    super( chart );
  }

  /**
   * Returns label field of this dataset.
   *
   * @return label field of this dataset or null if no label field set yet.
   */
  public ReportField getLabelField() {
    return labelField;
  }

  /**
   * Sets label field of this dataset.
   *
   * @param labelField the label field of this dataset.
   */
  public void setLabelField( ReportField labelField ) {
    this.labelField = labelField;
    notifyChanged();
  }

  // ------------------------- From the RecordDataset ------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public List getElements() {
    // The label field is added after the non-null data fields.
    List result =  super.getElements();
    if( getLabelField() != null ) {
      result.add( getLabelField() );
    }// end if
    return result;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Writes the dataset.
   *
   * @param writer The writer.
   * @param offset The current offset.
   */
  @Override
  protected void writeXml( PrintWriter writer, int offset ) {
    String ind = com.inet.report.ReportHelper.getIndent( offset );
    offset++;
    StringBuilder attrBuilder = new StringBuilder();
    ChartXmlUtil.appendAttribute( attrBuilder, "type", getName() );
    ChartXmlUtil.writeTag( writer, ind, Dataset2.TAG, attrBuilder, false );
    writeSums( writer, offset );
    writeExtra( writer, offset );
    // LabelField comes after Sums and the extras, and it is written only when a label field is
    // set.
    writeLabelField( writer, offset );
    ChartXmlUtil.writeTag( writer, ind, Dataset2.TAG, null, true );
  }

  private void writeLabelField( PrintWriter writer, int offset ) {
    String ind = com.inet.report.ReportHelper.getIndent( offset );
    offset++;
    if( getLabelField() != null ) {
      ChartXmlUtil.writeTag( writer, ind, "LabelField", null, false );
      com.inet.report.XmlReportReader.writeFieldId( writer, offset, getLabelField() );
      ChartXmlUtil.writeTag( writer, ind, "LabelField", null, true );
    }//end if
  }

  // ---------------------------------- Private ---------------------------

  /**
   * Loads the dataset by DOM nodes.
   *
   * @param childNodes The DOM nodes to load the dataset
   */
  @Override
  void loadFromNodes( NodeList childNodes ) {
    // The parent reads Sums first. After that, only the first LabelField element is bound.
    super.loadFromNodes( childNodes );
    for( int j = 0; j < childNodes.getLength(); j++ ) {
      if( childNodes.item( j ) instanceof org.w3c.dom.Element ) {
        org.w3c.dom.Element ev = (org.w3c.dom.Element)childNodes.item( j );
        if( ev.getNodeName().equals( "LabelField" ) ) {
          com.inet.report.XmlReportReader.bindLabelField( ev, this, getChart() );
          break;
        }/// end if
      }/// end if
    }/// end for
  }

  @Override
  protected String getName() {
    return "ForEachRecordDataset"; // NON-NLS
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  private class ForEachLabels implements DatasetLabels {

    /**
     * {@inheritDoc}
     */
    public String formatText( int what, String categoryLabel, String seriesLabel,
                              String dataLabel, String unitLabel ) {
      // Looked up in the chart's resource bundle on every call.
      final String records = ChartUtils.getMessage( "Records",
                                                    getChart().getResourceBundle() );
      String text = ""; // NON-NLS
      String fieldName = ChartUtils.nullToEmpty( dataLabel );
      switch( what ) {
        case DatasetLabels.TITLE_INDEX:
          // Without a data field name the title stays empty. With a field named "Sales", the title
          // is "Sales", the separator text, then the records text.
          if( fieldName.length() > 0 ) {
            text = fieldName + " " + ChartUtils.getMessage( "Title_Separator", getChart().getResourceBundle()) + " " +
                   records;
          }// end if
          break;
        //a for-each-record chart does not have a first label
        case DatasetLabels.FIRST_LABEL_INDEX:
          break;
        case DatasetLabels.SECOND_LABEL_INDEX:
          text = records;
          break;
        case DatasetLabels.THIRD_LABEL_INDEX:
          break;
        case DatasetLabels.FOURTH_LABEL_INDEX:
          text = fieldName;
          break;
      }// end switch
      return text;
    }

    /**
     * {@inheritDoc}
     */
    public String getText( int what ) {
      // Zero or several data fields give empty text for every slot.
      if( getFieldCount() != SINGLE_RECORD ) {
        return ""; // NON-NLS
      }// end if
      String categoryName = null;
      String dataName = null;
      // Always true after the check above. The first field's name becomes the data label, and no
      // category label is passed.
      if( getFieldCount() > 0 ) {
        dataName = getField( 0 ).getName();
      }// end if
      return formatText( what, categoryName, null, dataName, null );
    }
  }
}
