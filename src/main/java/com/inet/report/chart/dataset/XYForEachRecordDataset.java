package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.SummaryField;

/**
 * This dataset is for a single XY value. It isn't tied to groups or
 * anything like that. It is fed the actual report fields that should
 * be used to render an XY graph. It only operates on one record.
 */
public class XYForEachRecordDataset extends XYForAllRecordsDataset {

  /** The label provider for the dataset */
  private DatasetLabels labels = new XYEachRecordLabelProvider();

  /**
   * Create a new XYForEachRecordDataset.
   *
   * @param chartParam the parent chart.
   */
  public XYForEachRecordDataset(final JFreeChartElement chartParam) {
    // The parent's private labels are hidden by this class's own field, which is why getLabels is
    // overridden.
    super(chartParam);
  }


  @Override
  protected String getName() {
    return "XYForEachRecordDataset";
  }

  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * This is a collection of labels for the XY charts.
   */
  private class XYEachRecordLabelProvider implements DatasetLabels {
    @Override
    public String getText(final int labelToGet) {

      String xText = "";
      SummaryField sf = getXField();
      if (sf != null) {
        xText = sf.getName();
      }

      String yText = "";
      sf = getYField();

      if (sf != null) {
        yText = sf.getName();
      }
      String zText = "";

      if (getSizeField() != null) {
        zText = getSizeField().getName();
      }

      // The X name goes into the category slot, Y into the first value slot and size into the
      // second value slot; the series text is always null.
      return formatText(labelToGet, xText, null, yText, zText);
    }

    @Override
    public String formatText(final int labelToGet, final String xText1, final String dsText, final String yText1,
        final String zText1) {
      String xText = ChartUtils.nullToEmpty(xText1);
      String yText = ChartUtils.nullToEmpty(yText1);
      String zText = ChartUtils.nullToEmpty(zText1);

      // Index 2 gives X, 4 gives Y and 1 gives size; 0 and all other indexes give an empty string.
      switch (labelToGet) {
      case 2:
        return xText;
      case 4:
        return yText;
      case 1:
        return zText;
      default:
        return "";
      }
    }
  }

}
