/*
 * Builds a legend like `LegendTitle` but uses a flow arrangement at every edge. This lets items
 * run side by side and wrap within the width that the cap or the chart allows, even in a legend at
 * the left or right edge.
 */
package com.inet.jfree.chart.title;

import org.jfree.chart.block.FlowArrangement;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.VerticalAlignment;

/**
 * A legend that places its items side by side in as many columns as its width allows, also at the left and right
 * edge of a chart.
 */
public class MultiColumnLegendTitle extends LegendTitle {

    /**
     * Creates a legend with the sources and the look of the given legend.
     * @param legend the legend to copy
     */
    public MultiColumnLegendTitle( org.jfree.chart.title.LegendTitle legend ) {
        // Both arrangements are the same flow layout, aligned left and top, with a horizontal gap
        // of 4 and a vertical gap of 2 between items.
        super( legend, new FlowArrangement( HorizontalAlignment.LEFT, VerticalAlignment.TOP, 4, 2 ),
                        new FlowArrangement( HorizontalAlignment.LEFT, VerticalAlignment.TOP, 4, 2 ) );
    }
}
