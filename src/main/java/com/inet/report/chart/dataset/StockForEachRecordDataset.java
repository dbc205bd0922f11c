package com.inet.report.chart.dataset;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;

/**
 * This dataset is for a stock chart that shows values who's scope is the current record
 */
public class StockForEachRecordDataset extends StockForAllRecordsDataset {

  /**
   * This field hides the parent's private labels, so getLabels is overridden to return this
   * provider instead of the grand-totals one.
   */
  private DatasetLabels labels = new StockChartLabelProvider();

  /**
   * Create a new StockForEachRecordDataset.
   *
   * @param chart the parent chart.
   */
  public StockForEachRecordDataset(final JFreeChartElement chart) {
    super(chart);
  }


  @Override
  protected String getName() {
    return "StockForEachRecordDataset";
  }

  @Override
  public DatasetLabels getLabels() {
    return labels;
  }

  /**
   * The label provider for HiLoOpenClose dataset
   */
  private class StockChartLabelProvider implements DatasetLabels {
    @Override
    public String getText(final int labelToGet) {
      switch (labelToGet) {
      case 0:
        // Label 0 uses the StockChart message; all other indexes give an empty string.
        return ChartUtils.getMessage("StockChart", getChart().getResourceBundle());
      default:
        return "";
      }
    }

    @Override
    public String formatText(final int labelToGet, final String categoryGroupTextParam, final String dsTextParam,
        final String valueTextParam1, final String valueTextParam2) {
      return getText(labelToGet);
    }

  }

}
