/*
 * Draws flat stacked bars and, after the last row of a category, writes one label with the stack's
 * total beyond the stack's end. The `drawItem` method defers to the superclass for the bars and
 * then calls the static `drawTotal`. `drawTotal` sums the visible values and formats the total
 * through the totals generator. It then places the label beyond the positive or the negative end
 * of the stack, depending on the total's sign. `StackedBarRenderer3D` in this package reuses
 * `drawTotal`, passing its 3D offsets as depth.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * A stacked bar renderer that can label the end of each stack with the total of its values.
 */
public class StackedBarRenderer extends org.jfree.chart.renderer.category.StackedBarRenderer {

    /** The gap between the end of a stack and its total. */
    private static final double GAP = 2;

    /**
     * Formats the totals label; while null, `drawTotal` returns at once and no totals are drawn.
     */
    private CategoryItemLabelGenerator totalsGenerator;

    /**
     * Creates a renderer.
     * @param renderAsPercentages true to stack the percentages of the category totals
     */
    public StackedBarRenderer( boolean renderAsPercentages ) {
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
        // Runs once per category: only on pass 2 and only for the last row index, so the total
        // follows the drawing of every row of that column.
        if( pass == 2 && row == dataset.getRowCount() - 1 ) {
            // Flat bars have no depth, so both depth offsets are 0 and the label sits right at the
            // stack end.
            drawTotal( g2, this, totalsGenerator, plot, domainAxis, rangeAxis, dataArea, dataset, column, getBase(), 0, 0 );
        }
    }

    /**
     * Draws the total of the visible values of a category at the end of its stack.
     * @param g2 the graphics
     * @param renderer the renderer of the stacks
     * @param generator the generator of the label, nothing is drawn if null
     * @param plot the plot
     * @param domainAxis the category axis
     * @param rangeAxis the value axis
     * @param area the area of the stacks
     * @param dataset the values
     * @param column the category
     * @param base the value the stacks start at
     * @param depthX the horizontal depth of a 3D stack
     * @param depthY the vertical depth of a 3D stack
     */
    static void drawTotal( Graphics2D g2, AbstractCategoryItemRenderer renderer, CategoryItemLabelGenerator generator, CategoryPlot plot, CategoryAxis domainAxis,
                           ValueAxis rangeAxis, Rectangle2D area, CategoryDataset dataset, int column, double base, double depthX, double depthY ) {
        if( generator == null ) {
            return;
        }
        double positive = 0;
        double negative = 0;
        boolean found = false;
        // Positive and negative values are summed apart because they stack in opposite directions
        // from the base. Null values and hidden series are skipped. A zero goes to the negative
        // sum but changes nothing.
        for( int row = 0; row < dataset.getRowCount(); row++ ) {
            Number value = dataset.getValue( row, column );
            if( value != null && renderer.isSeriesVisible( row ) ) {
                found = true;
                if( value.doubleValue() > 0 ) {
                    positive += value.doubleValue();
                } else {
                    negative += value.doubleValue();
                }
            }
        }
        // No visible non-null value in the column, for example when all series are hidden, means
        // no label.
        if( !found ) {
            return;
        }
        // For example, the values 5, -2 and 3 give positive 8, negative -2 and total 6.
        double total = positive + negative;
        // Builds a one-cell dataset holding the total under the column's key, so the generator
        // formats the total like any item at row 0, column 0.
        DefaultCategoryDataset totals = new DefaultCategoryDataset();
        totals.addValue( total, "", dataset.getColumnKey( column ) );
        String label = generator.generateLabel( totals, 0, 0 );
        if( label == null ) {
            return;
        }
        // The total's sign picks the end of the stack: 6 in the example is not negative, so the
        // label goes at the positive end 8. A total of -4 would use the negative sum instead.
        boolean down = total < 0;
        double stackEnd = down ? negative : positive;
        if( renderer instanceof org.jfree.chart.renderer.category.StackedBarRenderer
                        && ((org.jfree.chart.renderer.category.StackedBarRenderer)renderer).getRenderAsPercentages()
                        || renderer instanceof org.jfree.chart.renderer.category.StackedBarRenderer3D
                        && ((org.jfree.chart.renderer.category.StackedBarRenderer3D)renderer).getRenderAsPercentages() ) {
            // In percentage mode, the stack end is scaled by the total; in the example it becomes
            // 8 / 6, about 1.33.
            stackEnd = stackEnd / total;
        }
        // The stack end is measured from the base, so `base` plus `stackEnd` is converted to a
        // pixel position along the value axis.
        double end = rangeAxis.valueToJava2D( base + stackEnd, area, plot.getRangeAxisEdge() );
        double middle = domainAxis.getCategoryMiddle( column, dataset.getColumnCount(), area, plot.getDomainAxisEdge() );
        g2.setFont( renderer.getBaseItemLabelFont() );
        g2.setPaint( renderer.getBaseItemLabelPaint() );
        // With a horizontal value axis, the label goes GAP pixels right of a positive end, past
        // the 3D side `depthX`, or left of a negative end. It is raised by half the depth so it
        // centres on the front face. The vertical case mirrors this: above a positive end, below a
        // negative one.
        if( plot.getOrientation() == PlotOrientation.HORIZONTAL ) {
            TextUtilities.drawAlignedString( label, g2, (float)(down ? end - GAP : end + depthX + GAP), (float)(middle - depthY / 2),
                            down ? TextAnchor.CENTER_RIGHT : TextAnchor.CENTER_LEFT );
        } else {
            TextUtilities.drawAlignedString( label, g2, (float)(middle + depthX / 2), (float)(down ? end + GAP : end - depthY - GAP),
                            down ? TextAnchor.TOP_CENTER : TextAnchor.BOTTOM_CENTER );
        }
    }
}
