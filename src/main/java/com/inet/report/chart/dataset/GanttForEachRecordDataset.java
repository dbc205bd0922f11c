package com.inet.report.chart.dataset;

import com.inet.report.AreaPairRenderer;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.SummaryField;
import com.inet.report.chart.style.ChartStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for Gantt charts showing start and end date values of all data fields of each record.
 *
 */
public class GanttForEachRecordDataset extends AbstractDataset implements GanttDataset {

  /**
   * Slot count of sums: start, end and the optional third field. GanttOneGroupDataset also loops
   * up to this count.
   */
  protected final static int FIELD_COUNT = 3;
  private static final int START_INDEX = 0;
  private static final int END_INDEX = 1;
  private static final int THIRD_INDEX = 2;

  private JFreeChartElement chart;
  /**
   * Fixed size; a slot stays null until its add method is called.
   */
  private final SummaryField[] sums;
  private final DatasetLabels labels = new GanttLabels();

  /**
   * Constructor
   */
  public GanttForEachRecordDataset( JFreeChartElement chart ) {
    if( chart == null ) {
      throw ChartUtils.nullParameterException( "chart" );
    }/// end if
    this.chart = chart;
    sums = new SummaryField[FIELD_COUNT];
  }

  // ------------------------- From the GanttDataset ------------------

  /**
   * {@inheritDoc}
   */
  public JFreeChartElement getChart() {
    return chart;
  }

  /**
   * Returns the category group; this dataset has none.
   */
  protected AreaPairRenderer getCategoryGroup() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryField findField( String name ) {
    if( name == null ) {
      throw ChartUtils.nullParameterException( "name" );
    }// end if
    // Empty slots are skipped.
    for( int i = 0; i < FIELD_COUNT; i++ ) {
      if( getField( i ) != null
          && getField( i ).getName() != null
          && getField( i ).getName().equals( name ) ) {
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
    // Arrays.asList gives a fixed-size view backed by sums. It can contain null entries and
    // rejects add and remove.
    return Arrays.asList( sums );
  }

  /**
   * Returns start field for the Gantt chart.
   *
   * @return start field for the Gantt chart.
   */
  public SummaryField getStartField() {
    return getField( START_INDEX );
  }

  /**
   * Adds the start field to the Gantt chart.
   *
   * @param type    start field type.
   * @param f       start field.
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  public void addStartField( int type, ReportField f, ReportField sortf, int sorttyp ) {
    this.setField( START_INDEX, type, f, sortf, sorttyp );
  }

  /**
   * Returns end field for the Gantt chart.
   *
   * @return end field for the Gantt chart.
   */
  public SummaryField getEndField() {
    return getField( END_INDEX );
  }

  /**
   * Adds the end field to the Gantt chart.
   *
   * @param type    end field type.
   * @param f       end field.
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  public void addEndField( int type, ReportField f, ReportField sortf, int sorttyp ) {
    this.setField( END_INDEX, type, f, sortf, sorttyp );
  }

  /**
   * Returns third field for the Gantt chart.
   *
   * @return third field for the Gantt chart.
   */
  public SummaryField getThirdField() {
    return getField( THIRD_INDEX );
  }

  /**
   * Adds the third field to the Gantt chart.
   *
   * @param type    third field type
   * @param f       third field
   * @param sortf   sort field or <code>null</code> for no sorting
   * @param sorttyp sort field sort type.
   */
  public void addThirdField( int type, ReportField f, ReportField sortf, int sorttyp ) {
    this.setField( THIRD_INDEX, type, f, sortf, sorttyp );
  }

  private void setField( int stIdx, int type, ReportField f, ReportField gf, int gi ) {
    SummaryField sf = null;
    // Only the third field is built with the last flag false; start and end use true.
    if( stIdx == THIRD_INDEX ) {
      sf = ChartUtils.buildSummaryField( this, type, f, gf, gi, false );
    } else {
      sf = ChartUtils.buildSummaryField( this, type, f, gf, gi, true );
    }
    ChartUtils.assignUniqueName( this, sf );
    // The new field takes the current category group as its format. This class always returns null
    // here, while the group subclasses return their category group.
    sf.setFormat( getCategoryGroup() );
    // Replaces any field already in that slot.
    sums[stIdx] = sf;
    notifyChanged();
  }

  /**
   * Returns field by field index.
   *
   * @param index field index.
   * @return field by field index.
   */
  protected SummaryField getField( int index ) {
    return sums[index];
  }

  /**
   * {@inheritDoc}
   */
  public String validate( ChartStyle style ) {
    StringBuilder result = new StringBuilder();
    // The third field is optional and is not checked.
    if( getField( START_INDEX ) == null ) {
      result.append( "Start field is null. " ); // NON-NLS
    }// end if

    if( getField( END_INDEX ) == null ) {
      result.append( "End field is null. " ); // NON-NLS
    }// end if

    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * {@inheritDoc}
   */
  public void notifyChanged() {
    this.chart.refreshChildLinks();
  }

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
    return "GanttForEachRecordDataset"; // NON-NLS
  }

  /**
   * Only the title has text; every label slot returns an empty string.
   */
  private class GanttLabels implements DatasetLabels {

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
      String text = "";
      switch( what ) {
        case DatasetLabels.TITLE_INDEX:
          text = ChartUtils.getMessage( "GanttChart", getChart().getResourceBundle() );
          break;
      }// end switch
      return text;
    }
  }
}
