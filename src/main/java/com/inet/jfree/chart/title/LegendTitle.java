/*
 * Provides a legend built from an existing legend's sources and look, whose width can be capped.
 * `arrange` narrows the width constraint to the cap before the superclass lays out the items, then
 * caps the reported width. `draw` clips to the given area and restores the old clip afterwards.
 * Subclasses choose the arrangements through the protected constructor.
 */
package com.inet.jfree.chart.title;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.event.TitleChangeEvent;
import org.jfree.data.Range;
import org.jfree.ui.Size2D;

/**
 * A legend whose width can be limited.
 */
public class LegendTitle extends org.jfree.chart.title.LegendTitle {

    /**
     * The cap in Java2D units; 0 or less leaves the width unlimited.
     */
    private double maxWidth;

    /**
     * Creates a legend with the sources and the look of the given legend.
     * @param legend the legend to copy
     */
    public LegendTitle( org.jfree.chart.title.LegendTitle legend ) {
        // Keeps the usual layout: one flowing row at the top and bottom edge, and one column at
        // the left and right edge.
        this( legend, new FlowArrangement(), new ColumnArrangement() );
    }

    /**
     * Creates a legend with the sources and the look of the given legend.
     * @param legend the legend to copy
     * @param hLayout the arrangement of the items at the top and bottom edge
     * @param vLayout the arrangement of the items at the left and right edge
     */
    protected LegendTitle( org.jfree.chart.title.LegendTitle legend, Arrangement hLayout, Arrangement vLayout ) {
        // The superclass needs one source, so the first is passed and then all are set. A legend
        // without sources makes the array access fail.
        super( legend.getSources()[0], hLayout, vLayout );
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

    /**
     * Sets the largest width the legend takes.
     * @param maxWidth the width, 0 for no limit
     */
    public void setMaxWidth( double maxWidth ) {
        this.maxWidth = maxWidth;
        notifyListeners( new TitleChangeEvent( this ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Size2D arrange( Graphics2D g2, RectangleConstraint constraint ) {
        // With no cap, or with a fixed width, the superclass arranges as usual.
        if( maxWidth <= 0 || constraint.getWidthConstraintType() == LengthConstraintType.FIXED ) {
            return super.arrange( g2, constraint );
        }
        double max = maxWidth;
        // A range constraint keeps the smaller bound: for example, a cap of 200 and an upper bound
        // of 150 give 150.
        if( constraint.getWidthConstraintType() == LengthConstraintType.RANGE ) {
            max = Math.min( max, constraint.getWidthRange().getUpperBound() );
        }
        // Any constraint becomes a width range from 0 to the cap, so the items wrap within it. The
        // width is then capped again, in case the superclass returns more.
        Size2D size = super.arrange( g2, constraint.toRangeWidth( new Range( 0, max ) ) );
        size.width = Math.min( size.width, max );
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object draw( Graphics2D g2, Rectangle2D area, Object params ) {
        // items wider than the limited width are cut at the border of the legend
        Shape clip = g2.getClip();
        // The clip is intersected with the area and restored in `finally`, so later drawing is not
        // clipped even if `draw` throws.
        g2.clip( area );
        try {
            return super.draw( g2, area, params );
        } finally {
            g2.setClip( clip );
        }
    }
}
