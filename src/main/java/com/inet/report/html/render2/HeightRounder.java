/*
 * alignAll hands every container of the report to alignBand, which walks its elements in index
 * order. It snaps y positions through alignY and heights through roundToGrid, and tracks the
 * largest rounded bottom edge so the band height can grow to fit. Elements of type 49 take a
 * separate path through alignSection, which also snaps the crosstab's column width, each grid line
 * width and the height of each row and column header element. All values are changed in place on
 * the report objects.
 */
package com.inet.report.html.render2;

import com.inet.report.AbstractSection;
import com.inet.report.CrossTab;
import com.inet.report.CrosstabGridOptions;
import com.inet.report.CrosstabHeader;
import com.inet.report.CrosstabHeaders;
import com.inet.report.GridLineFormat;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportBase;
import com.inet.report.ReportHelper;

import java.util.ArrayList;

/**
 * Rounds the positions and heights of all elements in the given report to multiples of 15. During the calculation
 * the maximum bottom value of each ReportContainer is also calculated. For crosstabs the column width, the line
 * widths and the header heights are rounded as well.
 */
public class HeightRounder {

    private static final int GRID = 15;

    /**
     * Integer division makes this 7, so roundToGrid sends remainders 0 to 7 down and remainders 8
     * to 14 up.
     */
    private static final int HALF_GRID = GRID / 2;

    static void alignAll(ReportBase report) {
        ArrayList<ReportContainer> sections = report.getReportElements();
        int size = sections.size();
        for (int i = 0; i < size; i++) {
            alignBand(sections.get(i));
        }
    }

    private static void alignBand(ReportContainer band) {

        int bottomY = 0; // calculated bottom position for elements that are not multisections
        // Holds the multisection flag of the most recently seen type 37 or 38 element; while it is
        // true, later elements still get their y rounded, but their heights are neither rounded
        // nor counted in bottomY.
        boolean hasMultiSection = false;

        int elementCount = band.getElementCount();
        for (int k = 0; k < elementCount; k++) {
            ReportElement e = band.getElement(k);

            switch (e.getType()) {
                case 37:
                case 38:
                    AbstractSection s = (AbstractSection)e;
                    int bY = s.getBottomY();
                    bY = roundToGrid(bY);
                    s.setBottomY(bY);
                    hasMultiSection = s.isMultisection();
                    // fall through: the section is also aligned like any other element
                default:
                    int y = alignY(e);
                    if (!hasMultiSection) {
                        // Example: y 22 and height 38 round to 15 and 45, so bottomY becomes at
                        // least 60. The rounded y is used here even when alignY refused to store a
                        // negative value.
                        int height = roundToGrid(e.getHeight());
                        // Integer division truncates toward zero, so inputs from -22 to -1 round
                        // to 0 and pass this check; only -23 or less gives a negative result,
                        // which is logged and left unchanged.
                        if (height >= 0) {
                            e.setHeight(height);
                            bottomY = Math.max(bottomY, y + height);
                        } else {
                            ReportHelper.error("Element height < 0: " + height + " - " + e);
                        }
                    }
                    break;
                // Crosstabs skip the default branch, so their height is not rounded and does not
                // count towards bottomY.
                case 49:
                    alignSection((CrossTab)e);
                    break;
            }
        }
        band.setHeight(Math.max(bottomY, roundToGrid(band.getHeight())));
    }

    private static int alignY(ReportElement e) {
        int y = e.getY();
        y = roundToGrid(y);
        if (y >= 0) {
            e.setY(y);
        } else {
            ReportHelper.error("Element y < 0: " + y + " - " + e);
        }
        return y;
    }

    private static int roundToGrid(int v) {
        return (v + HALF_GRID) / GRID * GRID; // round the value to multiples of GRID
    }

    private static void alignSection(CrossTab crossTab) {
        ReportElementUtils.setPanelEnabled(crossTab, true);
        alignY(crossTab);
        CrosstabGridOptions options = crossTab.getSettings();
        int columnWidth = options.getColumnWidth();
        columnWidth = roundToGrid(columnWidth);
        options.setColumnWidth(columnWidth);

        GridLineFormat[] lineFormats = crossTab.getLineStyles();
        for (int i = 0; i < lineFormats.length; i++) {
            GridLineFormat lineFormat = lineFormats[i];
            int width = lineFormat.width;
            width = roundToGrid(width);
            lineFormat.width = width;
        }
        alignRows(crossTab.getRows());
        alignRows(crossTab.getColumns());
        ReportElementUtils.setPanelEnabled(crossTab, false);
    }

    private static void alignRows(CrosstabHeaders headers) {
        for (int i = 0; i < headers.size(); i++) {
            CrosstabHeader h = headers.getHeader(i);
            ReportElement e = h.getFieldElement();
            if (e == null) {
                e = h.getTextElement();
            }
            int height = e.getHeight();
            height = roundToGrid(height);
            if (height >= 0) {
                e.setHeight(height);
            }
        }
    }
}
