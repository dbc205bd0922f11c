package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.AreaPairRenderer;
import com.inet.report.JFreeChartElement;
import com.inet.report.ReportField;
import com.inet.report.SummaryField;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.XYStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * This dataset is for a XY dataset that shows a grand to date summary
 * based on summaries
 */
public class XYForAllRecordsDataset extends AbstractDataset implements XYSizedDataset {

  /** The parent chart. */
  private JFreeChartElement chart;

  /** The fields. Index by X_FIELD, Y_FIELD, and SIZE_FIELD */
  private final SummaryField[] fields;

  /** The label provider for the dataset */
  private DatasetLabels labels = new XYAllRecordsLabelProvider();

  /** The number of fields in this dataset */
  protected static final int FIELD_COUNT = 3; // Bubble uses 3

  /**
   * Slot indexes into fields, all below FIELD_COUNT (3). The size slot is required only for bubble
   * charts.
   */
  private static final int X_FIELD = 0;
  private static final int Y_FIELD = 1;
  private static final int SIZE_FIELD = 2; // Bubble charts will use

  /**
   * Create a new XYForAllRecordsDataset.
   *
   * @param chartParam the parent chart.
   */
  public XYForAllRecordsDataset(final JFreeChartElement chartParam) {
    if (chartParam == null) {
      throw ChartUtils.nullParameterException("chart");
    }
    chart = chartParam;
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
    for (int i = 0; i < FIELD_COUNT; i++) {
      if (getField(i) != null && getField(i).getName() != null && getField(i).getName().equals(name)) {
        return getField(i);
      }
    }
    return null;
  }

  @Override
  public List getFieldList() {
    // The list is backed by the fields array, so it always has three entries, holds null for unset
    // slots, and cannot grow or shrink.
    return Arrays.asList(fields);
  }

  /**
   * Get the category group.
   *
   * @return the category group.
   */
  protected AreaPairRenderer getCategoryGroup() {
    // Null means new summary fields get no format group; XYOneGroupDataset overrides this.
    return null;
  }

  /**
   * Sets the size field.
   *
   * @param field the size field.
   */
  @Override
  public void setSizeField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(SIZE_FIELD, type, field, secondField, startIndex);
  }

  @Override
  public SummaryField getSizeField() {
    return getField(SIZE_FIELD);
  }

  @Override
  public void setXField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(X_FIELD, type, field, secondField, startIndex);
  }

  @Override
  public SummaryField getXField() {
    return getField(X_FIELD);
  }

  @Override
  public void setYField(final int type, final ReportField field, final ReportField secondField, final int startIndex) {
    setField(Y_FIELD, type, field, secondField, startIndex);
  }

  @Override
  public SummaryField getYField() {
    return getField(Y_FIELD);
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
    // The new field is named and formatted before it enters its slot, and then the chart links are
    // refreshed. A later call for the same slot replaces the field.
    SummaryField sf = ChartUtils.buildSummaryField(this, type, myfield, secondField, startIndex, false);
    mySummaryField = sf;
    ChartUtils.assignUniqueName(this, mySummaryField);
    mySummaryField.setFormat(getCategoryGroup());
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
    // Valid indexes are 0 to FIELD_COUNT - 1; anything else throws ArrayIndexOutOfBoundsException.
    return fields[field];
  }


  @Override
  public String validate(final ChartStyle style) {
    // An empty result means the dataset is complete. X and Y are always required, size only for
    // the BUBBLE style. style must not be null.
    StringBuilder message = new StringBuilder();
    if (getField(X_FIELD) == null) {
      message.append("X field is null. ");
    }
    if (getField(Y_FIELD) == null) {
      message.append("Y field is null. ");
    }
    if (style.equals(XYStyle.BUBBLE)) {
      if (getField(SIZE_FIELD) == null) {
        message.append("Size field is null. ");
      }
    }
    return message.toString();
  }


  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * This is the label provider for XYForAllRecords
   */
  private class XYAllRecordsLabelProvider implements DatasetLabels {
    @Override
    public String getText(final int labelToGet) {
      switch (labelToGet) {
      case 0:
        // Only label 0 has text; every other index gives an empty string.
        return ChartUtils.getMessage("ShowingGrandTotals", getChart().getResourceBundle());
      default:
        return "";
      }
    }


    @Override
    public String formatText(final int labelToGet, final String categoryGroupText1, final String dsText1,
        final String valueText1, final String valueText2) {
      return getText(labelToGet);
    }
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
    return "XYForAllRecordsDataset";
  }
}
