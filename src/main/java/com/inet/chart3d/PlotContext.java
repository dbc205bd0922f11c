/*
 * Holds, for one drawing, the plot, its whole area and the area of the walls. The plot and the
 * whole area are fixed, while the wall area starts as the whole area and is narrowed later through
 * setPlotArea.
 */
package com.inet.chart3d;

import java.awt.geom.Rectangle2D;

/**
 * The plot and the areas of one drawing of a {@link Plot3D}.
 */
public class PlotContext {

    private final Plot3D plot;

    private final Rectangle2D area;

    /**
     * Equal to area until setPlotArea is called, so a reader before that call sees the whole area.
     */
    private Rectangle2D plotArea;

    /**
     * Creates a context.
     * @param plot the plot
     * @param area the whole area of the plot
     */
    public PlotContext( Plot3D plot, Rectangle2D area ) {
        this.plot = plot;
        this.area = area;
        this.plotArea = area;
    }

    /**
     * @return the plot
     */
    public Plot3D getPlot() {
        return plot;
    }

    /**
     * @return the whole area of the plot
     */
    public Rectangle2D getArea() {
        return area;
    }

    /**
     * @return the area of the walls, without the room of the labels
     */
    public Rectangle2D getPlotArea() {
        return plotArea;
    }

    /**
     * @param plotArea the area of the walls
     */
    public void setPlotArea( Rectangle2D plotArea ) {
        this.plotArea = plotArea;
    }
}
