/*
 * Draws an `XYZDataset` as bubbles: a shape centred on the x and y values, whose diameter is z
 * times the size coefficient in range-axis units. `drawItem` maps the point to pixels, sizes the
 * shape and fills it, then optionally outlines it. It then adds the item label and, when rendering
 * info is given, a chart entity. `createShape` and `polygon` build the shape from the centre and
 * the radius.
 */
package com.inet.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * Draws the items of an {@link XYZDataset} as bubbles whose size is the z value times a size coefficient, measured on
 * the range axis.
 */
public class BubbleItemRenderer extends AbstractXYItemRenderer {

    /**
     * Selects the outline: 0 square, 2 triangle, 3 diamond; 1 and every other value give a circle.
     */
    private final int shape;

    /**
     * The size is measured on the range axis, so bubbles scale with the range axis, not with the
     * domain axis.
     */
    private final double sizeCoefficient;

    private boolean drawOutlines = true;

    /**
     * Creates a renderer.
     * @param shape 0 square, 1 circle, 2 triangle, 3 diamond
     * @param sizeCoefficient the factor of the z values
     */
    public BubbleItemRenderer( int shape, double sizeCoefficient ) {
        this.shape = shape;
        this.sizeCoefficient = sizeCoefficient;
    }

    /**
     * Sets whether the bubbles get an outline.
     * @param drawOutlines the flag
     */
    public void setDrawOutlines( boolean drawOutlines ) {
        this.drawOutlines = drawOutlines;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis,
                          ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass ) {
        if( !getItemVisible( series, item ) ) {
            return;
        }
        double x = dataset.getXValue( series, item );
        double y = dataset.getYValue( series, item );
        // A dataset without z values draws every bubble with z = 1, that is, a diameter of one
        // size coefficient.
        double z = dataset instanceof XYZDataset ? ((XYZDataset)dataset).getZValue( series, item ) : 1;
        // A NaN in any coordinate leaves the item out, with no shape, label or entity.
        if( Double.isNaN( x ) || Double.isNaN( y ) || Double.isNaN( z ) ) {
            return;
        }
        double tx = domainAxis.valueToJava2D( x, dataArea, plot.getDomainAxisEdge() );
        double ty = rangeAxis.valueToJava2D( y, dataArea, plot.getRangeAxisEdge() );
        // In a horizontal plot, the domain axis runs vertically, so the two pixel coordinates
        // trade places.
        if( plot.getOrientation() == PlotOrientation.HORIZONTAL ) {
            double t = tx;
            tx = ty;
            ty = t;
        }
        // For example, z = 4 with coefficient 0.5 gives 2 range units, converted to a pixel
        // length. The absolute value keeps the diameter positive for a negative z or an inverted
        // axis, and the radius is half of it.
        double size = Math.abs( rangeAxis.lengthToJava2D( z * sizeCoefficient, dataArea, plot.getRangeAxisEdge() ) );
        Shape bubble = createShape( tx, ty, size / 2 );
        g2.setPaint( getItemPaint( series, item ) );
        g2.fill( bubble );
        if( drawOutlines ) {
            g2.setStroke( getItemOutlineStroke( series, item ) );
            g2.setPaint( getItemOutlinePaint( series, item ) );
            g2.draw( bubble );
        }
        if( isItemLabelVisible( series, item ) ) {
            drawItemLabel( g2, plot.getOrientation(), dataset, series, item, tx, ty, false );
        }
        EntityCollection entities = info != null ? info.getOwner().getEntityCollection() : null;
        if( entities != null ) {
            addEntity( entities, bubble, dataset, series, item, tx, ty );
        }
    }

    /**
     * Creates the shape of a bubble.
     */
    private Shape createShape( double x, double y, double r ) {
        // Each shape fits the square of side 2r centred on (x, y).
        switch( shape ) {
            case 0:
                return new Rectangle2D.Double( x - r, y - r, 2 * r, 2 * r );
            case 2:
                // Triangle with its apex at the top centre and its base along the bottom of the
                // square; the diamond touches the middle of each side.
                return polygon( x, y - r, x + r, y + r, x - r, y + r );
            case 3:
                return polygon( x, y - r, x + r, y, x, y + r, x - r, y );
            default:
                return new Ellipse2D.Double( x - r, y - r, 2 * r, 2 * r );
        }
    }

    /**
     * Takes x, y pairs: the first pair starts the path, each further pair adds a line, and the
     * path is closed back to the start. It needs an even count of at least two.
     */
    private static Shape polygon( double... xy ) {
        GeneralPath path = new GeneralPath();
        path.moveTo( xy[0], xy[1] );
        for( int i = 2; i < xy.length; i += 2 ) {
            path.lineTo( xy[i], xy[i + 1] );
        }
        path.closePath();
        return path;
    }
}
