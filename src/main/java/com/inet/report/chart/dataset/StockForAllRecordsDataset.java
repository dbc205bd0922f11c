/*
 * Holds up to four summary fields for a stock chart in a fixed array, indexed by the start, end,
 * open and close slot constants. Each add method goes through setField, which builds the summary
 * field with ChartUtils, gives it a unique name, formats it with getCategoryGroup(), stores it in
 * its slot and then makes the chart refresh its child links. validate reports which slots are
 * empty for a given style, and loadFromNodes fills the fields from saved sums through
 * DatasetFactory.
 */
package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.AreaPairRenderer;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.SummaryField;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.StockStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * This dataset is for a stock chart that shows a total-to-date summary
 */
public class StockForAllRecordsDataset extends AbstractDataset implements StockDataset {

  /**
   * The number of fields in this dataset
   */
  protected static final int FIELD_COUNT = 4;

  /** The parent chart. */
  private JFreeChartElement chart;

  /** The fields */
  private final SummaryField[] fields;

  /** The label provider for the dataset */
  private DatasetLabels labels = new StockLabelProvider();

  /**
   * Slot indexes into fields, all below FIELD_COUNT. validate requires the start and end slots for
   * every style, and the open and close slots only for STOCK_HIGH_LOW_OPEN_CLOSE.
   */
  private static final int START_FIELD = 0;
  private static final int END_FIELD = 1;
  private static final int OPEN_FIELD = 2;
  private static final int CLOSE_FIELD = 3;

  /**
   * Create a new StockForAllRecordsDataset.
   *
   * @param chart the parent chart.
   */
  public StockForAllRecordsDataset(final JFreeChartElement chart) {
    // Rejected at construction because notifyChanged and the label provider dereference chart
    // later.
    if (chart == null) {
      throw ChartUtils.nullParameterException("chart");
    }
    this.chart = chart;
    // All four slots start as null, so every getter returns null until its add method has run.
    fields = new SummaryField[FIELD_COUNT];
  }

  @Override
  public JFreeChartElement getChart() {
    return chart;
  }


  @Override
  public SummaryField findField(final String name) {
    if (name == null) {
      throw ChartUtils.nullParameterException("name");
    }
    // Slots are scanned from 0 to 3, skipping empty slots and unnamed fields. If two slots share a
    // name, the lower index wins; null is returned when nothing matches.
    for (int i = 0; i < FIELD_COUNT; i++) {
      if (getField(i) != null && getField(i).getName() != null && getField(i).getName().equals(name)) {
        return getField(i);
      }
    }
    return null;
  }

  @Override
  public List getFieldList() {
    // The list is a fixed-size view of length 4 backed by the array, and it includes null entries
    // for empty slots.
    return Arrays.asList(fields);
  }

  /**
   * Get the category group.
   *
   * @return the category group.
   */
  protected AreaPairRenderer getCategoryGroup() {
    // A null result means fields set here get no group format. A subclass that overrides this
    // method binds every newly set field to its own group.
    return null;
  }

  @Override
  public SummaryField getFirstField() {
    return getField(START_FIELD);
  }

  @Override
  public void addFirstField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(START_FIELD, type, field, secondField, startIndex);
  }

  @Override
  public SummaryField getSecondField() {
    return getField(END_FIELD);
  }

  @Override
  public void addSecondField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(END_FIELD, type, field, secondField, startIndex);
  }

  @Override
  public SummaryField getThirdField() {
    return getField(OPEN_FIELD);
  }

  @Override
  public void addThirdField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(OPEN_FIELD, type, field, secondField, startIndex);
  }

  @Override
  public SummaryField getFourthField() {
    return getField(CLOSE_FIELD);
  }

  @Override
  public void addFourthField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(CLOSE_FIELD, type, field, secondField, startIndex);
  }


  /**
   * Set a field.
   *
   * @param field the field.
   * @param type a type.
   */
  private void setField(final int field, final int type, final ReportField myfield, final ReportField secondField,
     final int startIndex) {
    SummaryField mySummaryField = null;
    SummaryField sf = ChartUtils.buildSummaryField(this, type, myfield, secondField, startIndex, false);
    mySummaryField = sf;
    ChartUtils.assignUniqueName(this, mySummaryField);
    // getCategoryGroup() is a virtual call, so in a grouped subclass the new field picks up that
    // subclass's current group.
    mySummaryField.setFormat(getCategoryGroup());
    // Replaces any field already held in this slot.
    fields[field] = mySummaryField;
    notifyChanged();
  }

  /**
   * Get a field.
   *
   * @param field a field number.
   * @return a field.
   */
  protected SummaryField getField(final int field) {
    // There is no range check, so an index outside 0..3 throws ArrayIndexOutOfBoundsException.
    return fields[field];
  }

  @Override
  public String validate(final ChartStyle style) {
    // Messages accumulate, and an empty result means the dataset is valid. For example,
    // STOCK_HIGH_LOW_OPEN_CLOSE with only the start field set yields "End field is null. Open
    // field is null. Close field is null. ".
    StringBuilder message = new StringBuilder();
    if (getField(START_FIELD) == null) {
      message.append("Start field is null. ");
    }
    if (getField(END_FIELD) == null) {
      message.append("End field is null. ");
    }
    // style must be non-null, because equals is called on it.
    if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
      if (getField(OPEN_FIELD) == null) {
        message.append("Open field is null. ");
      }
      if (getField(CLOSE_FIELD) == null) {
        message.append("Close field is null. ");
      }
    }
    return message.toString();
  }

  @Override
  public void notifyChanged() {
    chart.refreshChildLinks();
  }

  @Override
  void loadFromNodes(final NodeList children) {
    DatasetFactory.readSums(children, this, chart);
  }

  @Override
  protected String getName() {
    return "StockForAllRecordsDataset";
  }

  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * The label provider for a HiLoOpenClose dataset
   */
  private class StockLabelProvider implements DatasetLabels {
    @Override
    public String getText(final int labelToGet) {
      // Label 0 is the localized "ShowingGrandTotals" text from the chart's resource bundle, and
      // every other index gives "".
      switch (labelToGet) {
      case 0:
        return ChartUtils.getMessage("ShowingGrandTotals", getChart().getResourceBundle());
      default:
        return "";
      }
    }

    @Override
    public String formatText(final int labelToGet, final String categoryGroupTextParam, final String dsTextParam,
        final String valueTextParam1, final String valueTextParam2) {
      // The group and value texts are ignored, so the result depends only on labelToGet.
      return getText(labelToGet);
    }

  }

}
