package com.inet.jfree.chart.title;

import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.title.LegendTitle;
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
    public MultiColumnLegendTitle( LegendTitle legend ) {
        super( legend.getSources()[0], new FlowArrangement( HorizontalAlignment.LEFT, VerticalAlignment.TOP, 4, 2 ),
                        new FlowArrangement( HorizontalAlignment.LEFT, VerticalAlignment.TOP, 4, 2 ) );
        setSources( legend.getSources() );
        setPosition( legend.getPosition() );
        setHorizontalAlignment( legend.getHorizontalAlignment() );
        setVerticalAlignment( legend.getVerticalAlignment() );
        setItemFont( legend.getItemFont() );
        setItemPaint( legend.getItemPaint() );
        setBackgroundPaint( legend.getBackgroundPaint() );
        setFrame( legend.getFrame() );
        setMargin( legend.getMargin() );
        setPadding( legend.getPadding() );
        setItemLabelPadding( legend.getItemLabelPadding() );
    }
}
