/*
 * Places the categories of a 3D category plot on the front face of the data area. When the plot's
 * renderer has a 3D effect, both drawing and category coordinates use the data area less the
 * renderer's x and y offsets. Otherwise the area is used unchanged.
 */
package com.inet.jfree.chart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.ui.RectangleEdge;

/**
 * A category axis for a plot with a 3D renderer: the categories lie in the front of the data area, which the depth of
 * the renderer makes smaller.
 */
public class CategoryAxis3D extends CategoryAxis {

    /**
     * Creates an axis.
     * @param label the label of the axis, may be null
     */
    public CategoryAxis3D( String label ) {
        super( label );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AxisState draw( Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, PlotRenderingInfo plotState ) {
        // The axis draws against the front face rather than the full data area.
        return super.draw( g2, cursor, plotArea, front( dataArea, edge ), edge, plotState );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getCategoryJava2DCoordinate( CategoryAnchor anchor, int category, int categoryCount, Rectangle2D area, RectangleEdge edge ) {
        // Coordinates use the same front face as draw, so ticks, labels and items agree.
        return super.getCategoryJava2DCoordinate( anchor, category, categoryCount, front( area, edge ), edge );
    }

    /**
     * The front of the area: without the depth of the renderer of the plot, if it is a 3D renderer.
     * @param area the data area
     * @param edge the edge of the axis
     * @return the front area
     */
    private Rectangle2D front( Rectangle2D area, RectangleEdge edge ) {
        // Any other plot or renderer keeps the full area.
        if( !(getPlot() instanceof CategoryPlot) || !(((CategoryPlot)getPlot()).getRenderer() instanceof Effect3D) ) {
            return area;
        }
        Effect3D effect = (Effect3D)((CategoryPlot)getPlot()).getRenderer();
        boolean leftOrBottom = edge == RectangleEdge.LEFT || edge == RectangleEdge.BOTTOM;
        // Width and height always shrink by the offsets. On a left or bottom axis the area moves
        // down by the y offset, and on any other edge it moves right by the x offset. An area of
        // 400 by 300 at 0,0 with offsets 12 and 8 becomes 388 by 292 at 0,8 for a bottom axis.
        return new Rectangle2D.Double( area.getMinX() + (leftOrBottom ? 0 : effect.getXOffset()), area.getMinY() + (leftOrBottom ? effect.getYOffset() : 0),
                        area.getWidth() - effect.getXOffset(), area.getHeight() - effect.getYOffset() );
    }
}
