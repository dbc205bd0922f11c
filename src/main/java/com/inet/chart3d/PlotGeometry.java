/*
 * Holds the fixed box of a 3D plot and the arithmetic that fits it onto the page. The insets
 * reserve room for labels, computeTranslation scales and centers the box in the wall area of a
 * PlotContext, and toHeight and toPosition map values and indexes into box coordinates. The
 * scaling projects the box corners, so the canvas view must be set first.
 */
package com.inet.chart3d;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.RectangleInsets;

import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;

/**
 * The geometry of a 3D plot: a box from -1 to 1 in x (rows, the categories) and z (columns, the series) and from 0 to 2
 * in y (the values).
 */
public final class PlotGeometry {

    /**
     * The corners of the floor (0 front left, 1 back left, 2 back right, 3 front right) and the upper corners of the
     * left and back walls (4 above 0, 5 above 1, 6 above 2).
     */
    public static final Point3D[] CORNERS = { new Point3D( -1, 0, -1 ), new Point3D( -1, 0, 1 ), new Point3D( 1, 0, 1 ), new Point3D( 1, 0, -1 ),
        new Point3D( -1, 2, -1 ), new Point3D( -1, 2, 1 ), new Point3D( 1, 2, 1 ) };

    private PlotGeometry() {
    }

    /**
     * Returns the room around the walls for the labels.
     * @param canvas the canvas
     * @param context the drawing
     * @return the insets
     */
    public static RectangleInsets computeInsets( Graphics3D canvas, PlotContext context ) {
        Plot3D plot = context.getPlot();
        plot.getRange();
        // The margin is 5% of the shorter side plus three label font sizes; a 400 by 300 area with
        // a 10 point font gives 15 + 30 = 45 on every side.
        double margin = Math.min( context.getArea().getWidth(), context.getArea().getHeight() ) * 0.05 + 3 * plot.getLabelFont().getSize2D();
        return new RectangleInsets( margin, margin, margin, margin );
    }

    /**
     * Scales the canvas so that the box fits the plot area and moves the drawing to its center.
     * @param canvas the canvas
     * @param context the drawing
     * @return the translation applied to the graphics
     */
    public static Point2D computeTranslation( Graphics3D canvas, PlotContext context ) {
        // At scale 1 the projected box is measured in model units, so the ratio below is pixels
        // per unit; a 300 by 200 area and a box of 2.8 by 2.4 give min(107.1, 83.3) = 83.3, and
        // the scale is never below 1.
        canvas.setScale( 1 );
        Rectangle2D bounds = bounds( canvas );
        Rectangle2D area = context.getPlotArea();
        canvas.setScale( Math.max( 1, Math.min( area.getWidth() / bounds.getWidth(), area.getHeight() / bounds.getHeight() ) ) );
        // The shift moves the box center onto the area center and is applied to the Graphics2D
        // itself, so all later drawing is shifted and a second call adds a second shift.
        bounds = bounds( canvas );
        Point2D translation = new Point2D.Double( area.getCenterX() - bounds.getCenterX(), area.getCenterY() - bounds.getCenterY() );
        canvas.getGraphics().translate( translation.getX(), translation.getY() );
        return translation;
    }

    private static Rectangle2D bounds( Graphics3D canvas ) {
        Rectangle2D bounds = null;
        // Bits 0, 1 and 2 of i pick x, y and z, so i = 5 (binary 101) gives the corner (1, 0, 1);
        // the rectangle starts with zero size at the first corner and grows with each other
        // corner.
        for( int i = 0; i < 8; i++ ) {
            Point2D p = canvas.project( new Point3D( (i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? 0 : 2, (i & 4) == 0 ? -1 : 1 ) );
            if( bounds == null ) {
                bounds = new Rectangle2D.Double( p.getX(), p.getY(), 0, 0 );
            } else {
                bounds.add( p );
            }
        }
        return bounds;
    }

    /**
     * @param canvas the canvas
     * @param plot the plot
     * @return the number of steps of the value grid
     */
    public static int getGridLineCount( Graphics3D canvas, Plot3D plot ) {
        Integer count = plot.getStepCount();
        // A missing or non-positive step count falls back to 5.
        return count != null && count.intValue() > 0 ? count.intValue() : 5;
    }

    /**
     * Returns the value range of a dataset; it includes zero and is never empty.
     * @param dataset the data
     * @return the range
     */
    public static Range calculateRange( CategoryDataset dataset ) {
        // The range is widened to hold zero, so values from 3 to 7 give 0 to 7; a zero-length
        // range, as when every value is 0, becomes lower to lower + 1.
        Range range = Range.expandToInclude( DatasetUtilities.findRangeBounds( dataset ), 0 );
        return range.getLength() > 0 ? range : new Range( range.getLowerBound(), range.getLowerBound() + 1 );
    }

    /**
     * Returns the height of a value in the box.
     * @param plot the plot
     * @param value the value
     * @return the height from 0 to 2
     */
    public static double toHeight( Plot3D plot, double value ) {
        Range range = plot.getRange();
        // Maps the lower bound to 0 and the upper to 2 and clamps the rest; with range 0 to 10,
        // value 5 gives 1 and value 12 gives 2, and inverted they give 1 and 0.
        double h = 2 * (value - range.getLowerBound()) / range.getLength();
        h = Math.max( 0, Math.min( 2, h ) );
        return plot.isInverted() ? 2 - h : h;
    }

    /**
     * @param index the index of a row or column
     * @param count the number of rows or columns
     * @return the middle of the slot of the index, from -1 to 1
     */
    public static double toPosition( int index, int count ) {
        // Splits -1..1 into count slots of width 2 / count; index 0 of 4 gives -0.75 and index 3
        // gives 0.75.
        return -1 + (2.0 * index + 1) / count;
    }
}
