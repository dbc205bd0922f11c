package com.inet.report.crosstab.layout;

import com.inet.report.CrosstabSection;
import com.inet.report.ReportHelper;

/**
 * Calculates the layout for the crosstab description section.
 */
class CrosstabHeaderFactory {
  /**
   * Create a wrapper around the section that offers additional methods to
   * calculate the correct size.
   *
   * @param section the description section of the crosstab
   * @param indexBase The index base, as the given grid style.
   * @param options Options for layouting the crosstab.
   * @param layout the master layout
   * @param keepLine true, when the layout must stay on line.
   * @return The section encapsulated in a section layout.
   */
  static CrosstabHeaderSection createHeaderSection(final CrosstabSection section, final int indexBase, final TableSettings options, final CrosstabLayout layout, final boolean keepLine) {
    // The description style has no borders and no margins. Only the index base, the transposed
    // flag and the keep-line flag vary.
    final GridStyle style = new GridStyle(1, 1, indexBase, options.isTransposed(), null, null, null, null, null, null, false, 0, 0, keepLine);
    final CrosstabHeaderSection descriptionSection = new CrosstabHeaderSection(section, style, layout);

    // The debug dump is written only when report debugging is on.
    if (ReportHelper.isDebug()) {
      descriptionSection.print(ReportHelper.getLogStream());
    }
    return descriptionSection;
  }
}
