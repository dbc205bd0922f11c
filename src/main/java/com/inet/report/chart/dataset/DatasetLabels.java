package com.inet.report.chart.dataset;

import java.io.Serializable;

/**
 * Supplies the chart title and label texts for one dataset.
 */
public interface DatasetLabels extends Serializable {

  /**
   * Values for the what argument. Every implementation shown returns an empty string for an index
   * it does not fill, including unknown values.
   */
  public static final int TITLE_INDEX = 0;
  public static final int FIRST_LABEL_INDEX = 1;
  public static final int SECOND_LABEL_INDEX = 2;
  public static final int THIRD_LABEL_INDEX = 3;
  public static final int FOURTH_LABEL_INDEX = 4;

  /**
   * Returns a string representation of the chart labels specified by <code>what</code>
   * which can have any of the <code>static int</code> values defined in this interface:
   * The following label name (what) can be returned:
   * <ol>
   * <li>{@link #TITLE_INDEX}</li>
   * <li>{@link #FIRST_LABEL_INDEX}</li>
   * <li>{@link #SECOND_LABEL_INDEX}</li>
   * <li>{@link #THIRD_LABEL_INDEX}</li>
   * <li>{@link #FOURTH_LABEL_INDEX}</li>
   * </ol>
   *
   * @param what an integer specifying a label name:
   * @return A string representation of the title, the firstLabel, the secondLabel, the thirdLabel or
   * fourthLabel of the chart.
   */
  String getText( int what );

  /**
   * Returns a string representation of the chart labels specified by <code>what</code>
   * which can have any of the <code>static int</code> values defined in this interface:
   * The following label name (what) can be returned:
   * <ol>
   * <li>{@link #TITLE_INDEX}</li>
   * <li>{@link #FIRST_LABEL_INDEX}</li>
   * <li>{@link #SECOND_LABEL_INDEX}</li>
   * <li>{@link #THIRD_LABEL_INDEX}</li>
   * <li>{@link #FOURTH_LABEL_INDEX}</li>
   * </ol>
   *
   * @param what          an integer specifying a label name:
   * @param categoryLabel the category label.
   * @param seriesLabel   the series label.
   * @param unitLabel     the unit label. Can be used for currency or weight unit for example.
   * @param dataLabel     the data label.
   * @return A string representation of the title, the firstLabel, the secondLabel, the thirdLabel or
   * fourthLabel of the chart.
   */
  String formatText( int what, String categoryLabel, String seriesLabel,
                     String dataLabel, String unitLabel );
}
