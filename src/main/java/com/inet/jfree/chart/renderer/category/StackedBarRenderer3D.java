/*
 * Draws 3D stacked bars and labels each category's stack with its total by reusing
 * `StackedBarRenderer.drawTotal`. The label is positioned in the front face of the data area, and
 * the renderer's x and y offsets serve as depth so the label clears the bar's top and side.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * A 3D stacked bar renderer that can label the end of each stack with the total of its values.
 */
public class StackedBarRenderer3D extends org.jfree.chart.renderer.category.StackedBarRenderer3D {

    /**
     * Formats the totals label; null makes `drawTotal` draw nothing.
     */
    private CategoryItemLabelGenerator totalsGenerator;

    /**
     * Creates a renderer.
     * @param renderAsPercentages true to stack the percentages of the category totals
     */
    public StackedBarRenderer3D( boolean renderAsPercentages ) {
        super( renderAsPercentages );
    }

    /**
     * Sets the generator of the totals labels; the value of a label is the total of its stack.
     * @param generator the generator, null for no totals
     */
    public void setTotalsGenerator( CategoryItemLabelGenerator generator ) {
        this.totalsGenerator = generator;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                          ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass ) {
        super.drawItem( g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass );
        // Unlike the flat renderer, there is no pass test: the total is drawn whenever the last
        // row of a column is drawn, on any pass the superclass makes.
        if( row == dataset.getRowCount() - 1 ) {
            // the stacks lie in the front of the data area, as the super class draws them
            Rectangle2D front = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + getYOffset(), dataArea.getWidth() - getXOffset(),
                            dataArea.getHeight() - getYOffset() );
            // The x and y offsets become the depth, so the label is pushed past the 3D side or top
            // of the stack.
            StackedBarRenderer.drawTotal( g2, this, totalsGenerator, plot, domainAxis, rangeAxis, front, dataset, column, getBase(), getXOffset(),
                            getYOffset() );
        }
    }
}
