/*
 * Gives the stacked areas a 3D look by drawing each area twice in pass 0: first shifted right by
 * OFFSET_X and up by OFFSET_Y with darker colors, then in place. Both drawings use a data area
 * shrunk by the offsets, so the shifted copy stays inside the original data area. drawBackground
 * paints a left wall, a bottom wall and the plot background at the back position. The back flag,
 * set only around the shifted call, is what makes getItemPaint return darker colors.
 */
package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;

/**
 * A stacked area renderer with a 3D effect: each area gets a darker copy behind it, and the plot gets a left and a
 * bottom wall.
 */
public class StackedAreaRenderer3D extends StackedAreaRenderer2D implements Effect3D {

    /**
     * Depth of the effect in pixels: the back copy lies 12 to the right and 8 up, and getXOffset
     * and getYOffset report these values through Effect3D.
     */
    private static final double OFFSET_X = 12, OFFSET_Y = 8;

    /**
     * Light gray by default; null leaves the wall out, and the same holds for the bottom wall.
     */
    private Paint leftWallPaint = new Color( 0xDD, 0xDD, 0xDD );

    private Paint bottomWallPaint = new Color( 0xDD, 0xDD, 0xDD );

    /**
     * True only during the shifted drawItem call in pass 0.
     */
    private transient boolean back;

    /**
     * Creates a renderer of absolute values.
     */
    public StackedAreaRenderer3D() {
    }

    /**
     * Creates a renderer.
     * @param renderAsPercentages true to stack the percentages of the category totals
     */
    public StackedAreaRenderer3D( boolean renderAsPercentages ) {
        super( renderAsPercentages );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getXOffset() {
        return OFFSET_X;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getYOffset() {
        return OFFSET_Y;
    }

    /**
     * Sets the paint of the left wall.
     * @param paint the paint, null for none
     */
    public void setLeftWallPaint( Paint paint ) {
        this.leftWallPaint = paint;
        fireChangeEvent();
    }

    /**
     * Sets the paint of the bottom wall.
     * @param paint the paint, null for none
     */
    public void setBottomWallPaint( Paint paint ) {
        this.bottomWallPaint = paint;
        fireChangeEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBackground( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea ) {
        // The walls are built around the front rectangle. The left wall joins its left edge to
        // that edge shifted by the offsets, and the bottom wall joins its bottom edge to the
        // shifted bottom edge.
        Rectangle2D front = front( dataArea );
        double x0 = front.getMinX(), y0 = front.getMinY(), x1 = front.getMaxX(), y1 = front.getMaxY();
        if( leftWallPaint != null ) {
            g2.setPaint( leftWallPaint );
            g2.fill( polygon( x0, y1, x0, y0, x0 + OFFSET_X, y0 - OFFSET_Y, x0 + OFFSET_X, y1 - OFFSET_Y ) );
        }
        if( bottomWallPaint != null ) {
            g2.setPaint( bottomWallPaint );
            g2.fill( polygon( x0, y1, x1, y1, x1 + OFFSET_X, y1 - OFFSET_Y, x0 + OFFSET_X, y1 - OFFSET_Y ) );
        }
        if( plot.getBackgroundPaint() != null ) {
            g2.setPaint( plot.getBackgroundPaint() );
            // The background goes at the back position with the size of the front rectangle, so
            // the shifted copies are drawn over it.
            g2.fill( new Rectangle2D.Double( x0 + OFFSET_X, y0 - OFFSET_Y, front.getWidth(), front.getHeight() ) );
        }
    }

    /**
     * Takes coordinates as x, y pairs and needs at least one pair and an even count.
     */
    private static GeneralPath polygon( double... xy ) {
        GeneralPath path = new GeneralPath();
        path.moveTo( xy[0], xy[1] );
        for( int i = 2; i < xy.length; i += 2 ) {
            path.lineTo( xy[i], xy[i + 1] );
        }
        path.closePath();
        return path;
    }

    /**
     * Returns the part of the data area in front of the 3D offset.
     */
    private static Rectangle2D front( Rectangle2D dataArea ) {
        // A data area at (0, 0) sized 400 x 300 gives a front at (0, 8) sized 388 x 292, whose
        // shifted copy spans (12, 0) to (400, 292).
        return new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + OFFSET_Y, dataArea.getWidth() - OFFSET_X, dataArea.getHeight() - OFFSET_Y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getItemPaint( int row, int column ) {
        Paint paint = super.getItemPaint( row, column );
        // Only a plain Color is darkened; any other paint returned by the parent, such as a
        // gradient from the painter, comes back unchanged.
        return back && paint instanceof Color ? ((Color)paint).darker() : paint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawItem( Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                          CategoryDataset dataset, int row, int column, int pass ) {
        Rectangle2D front = front( dataArea );
        // Only pass 0 draws the back copy; later passes draw the item once.
        if( pass == 0 ) {
            AffineTransform saved = g2.getTransform();
            g2.translate( OFFSET_X, -OFFSET_Y );
            back = true;
            try {
                // The parent records front as the paint area, so any gradient spans the shrunk
                // rectangle.
                super.drawItem( g2, state, front, plot, domainAxis, rangeAxis, dataset, row, column, pass );
            } finally {
                back = false;
                g2.setTransform( saved );
            }
        }
        // The front copy is drawn after the back copy, so it covers it.
        super.drawItem( g2, state, front, plot, domainAxis, rangeAxis, dataset, row, column, pass );
    }
}
