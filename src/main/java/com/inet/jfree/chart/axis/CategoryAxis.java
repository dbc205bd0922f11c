/*
 * Extends the JFreeChart category axis so that after the ticks are computed some labels are
 * blanked. Only each n-th category keeps its label. With auto adjusting on, a label is also
 * blanked when it would start before the end of the last label shown. The tick list keeps one
 * entry per category in both cases.
 */
package com.inet.jfree.chart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryTick;
import org.jfree.text.TextBlock;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.Size2D;

/**
 * A category axis that can label only each n-th category and can leave out the labels that would overlap the label
 * before them.
 */
public class CategoryAxis extends org.jfree.chart.axis.CategoryAxis {

    /**
     * At least 1; 1 shows every label.
     */
    private int showEachNthTickLabel = 1;

    /**
     * Off by default, so only the n-th rule applies.
     */
    private boolean autoAdjustTickLabels;

    /**
     * Creates an axis.
     * @param label the label of the axis, may be null
     */
    public CategoryAxis( String label ) {
        super( label );
    }

    /**
     * Sets that only the label of each n-th category is shown, starting with the first.
     * @param n the step, values below 1 show every label
     */
    public void setShowEachNthTickLabel( int n ) {
        // Values below 1 become 1, so the modulo below never divides by zero.
        this.showEachNthTickLabel = Math.max( 1, n );
        fireChangeEvent();
    }

    /**
     * Sets whether labels that would overlap the label shown before them are left out.
     * @param autoAdjust true to leave out overlapping labels
     */
    public void setAutoAdjustTickLabels( boolean autoAdjust ) {
        this.autoAdjustTickLabels = autoAdjust;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List refreshTicks( Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge ) {
        List ticks = super.refreshTicks( g2, state, dataArea, edge );
        List<CategoryTick> result = new ArrayList<>();
        // The far end of the last label shown along the axis; it starts at negative infinity so
        // the first label always fits.
        double end = Double.NEGATIVE_INFINITY;
        for( int i = 0; i < ticks.size(); i++ ) {
            CategoryTick tick = (CategoryTick)ticks.get( i );
            // With n = 3 the categories 0, 3, 6 and so on keep their labels.
            boolean show = i % showEachNthTickLabel == 0;
            if( show && autoAdjustTickLabels ) {
                Size2D size = tick.getLabel().calculateDimensions( g2 );
                // Only the extent along the axis counts: the width on a top or bottom axis, the
                // height on a left or right one.
                double half = (RectangleEdge.isTopOrBottom( edge ) ? size.getWidth() : size.getHeight()) / 2;
                double middle = getCategoryMiddle( i, ticks.size(), dataArea, edge );
                // A label 40 wide at middles 0, 30 and 60 spans -20 to 20, so the second one
                // starts at 10, before the end at 20, and is hidden, while the third starts at 40
                // and is shown.
                show = middle - half >= end;
                if( show ) {
                    // Only a shown label moves the end, so a hidden label never blocks the next
                    // one.
                    end = middle + half;
                }
            }
            // A hidden tick gets an empty text block instead of being dropped, so tick indexes
            // still match the categories.
            result.add( show ? tick : new CategoryTick( tick.getCategory(), new TextBlock(), tick.getLabelAnchor(), tick.getRotationAnchor(), tick.getAngle() ) );
        }
        return result;
    }
}
