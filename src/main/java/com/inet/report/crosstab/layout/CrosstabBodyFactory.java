package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.ReportHelper;

/**
 * Creates the body section of the crosstab.
 */
class CrosstabBodyFactory {
  /**
   * Calculates the body according to the given data.
   *
   * @param data The crosstab data groups.
   * @param indexingBase The index base for the indexer.
   * @param options The options for configuring the layouting.
   * @param ownerLayout The master layout.
   * @param keepTitleLine true, when the layout must stay on one line
   * @return The layouted body.
   */
  static CrosstabBodySection createBodySection(final CellHolder[][] data, final int indexingBase, final TableSettings options, CrosstabLayout ownerLayout, final boolean keepTitleLine) {
    boolean enableMargins = false;
    int top = 0;
    int left = 0;

    // Margins are used only with fit-to-page. Otherwise they stay 0 and disabled.
    if (options.isFitToPage()) {
      enableMargins = true;
      top = options.getTopMargin();
      left = options.getLeftMargin();
    }

    GridLineFormat topBorder = null;
    GridLineFormat cornerTopBorder = null;
    GridLineFormat bottomBorder = null;
    GridLineFormat leftBorder = null;
    GridLineFormat cornerLeftBorder = null;
    GridLineFormat rightBorder = null;
    // Without the grid shown, every border stays null. With it, getBorderStyles must return at
    // least 16 entries, picked by fixed position.
    if (options.isShowGrid()) {
      final GridLineFormat[] formats = options.getBorderStyles();
      topBorder = formats[5];
      cornerTopBorder = formats[15];
      bottomBorder = formats[9];
      leftBorder = formats[14];
      cornerLeftBorder = formats[12];
      rightBorder = formats[13];
    }
    final GridStyle style = new GridStyle(1, 1, indexingBase, options.isTransposed(), topBorder, cornerTopBorder, bottomBorder, leftBorder, cornerLeftBorder, rightBorder,
                                            enableMargins, top, left, keepTitleLine);
    final CrosstabBodySection body = new CrosstabBodySection(data, style, ownerLayout);

    // The debug dump is written only when report debugging is on.
    if (ReportHelper.isDebug()) {
      body.print("Body", ReportHelper.getLogStream());
    }
    return body;
  }
}
