/*
 * Builds a two-colour linear gradient paint for a box from a fill angle in degrees and the stops
 * added to it. addStop collects stops in call order, and the first becomes the start colour and
 * the second the end colour. createPaint finds where a line through the box centre at that angle
 * meets the box edges and uses those two points as the ends of the gradient. Any other number of
 * stops logs an error and yields null, so callers must handle a missing paint.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class GradientFill
{

    private class GradientStop
    {

        private Color color;

        private float position;

        private GradientStop( Color color, float position )
        {
            this.color = color;
            this.position = position;
        }
    }

    private float angle;

    private boolean rotateWithShape;

    /**
     * Kept in insertion order and never sorted, so the stop with the lower position must be added
     * first.
     */
    ArrayList<GradientStop> stops = new ArrayList<>();

    public GradientFill( float angle, boolean rotateWithShape )
    {
        this.angle = angle;
        this.rotateWithShape = rotateWithShape;
    }

    public void addStop( Color color, float position )
    {
        stops.add( new GradientStop( color, position ) );
    }

    public Paint createPaint( Rectangle2D bounds )
    {
        if( stops.size() == 2 )
        {
            GradientStop gradientStopStart = stops.get( 0 );
            GradientStop gradientStopEnd = stops.get( 1 );
            Point2D start, end;
            // Angle 0 gives a horizontal line at mid-height from the left edge to the right, the
            // same points the last branch gives with a tangent of zero.
            if( angle == 0 )
            {
                double yMiddle = bounds.getY() + bounds.getHeight() / 2;
                start = new Point2D.Double( bounds.getX(), yMiddle );
                end = new Point2D.Double( bounds.getX() + bounds.getWidth(), yMiddle );
            }
            else
            {
                // Angle of the box diagonal in degrees, about 26.6 for a 100 by 50 box; it splits
                // the circle into sectors whose lines end on the top and bottom edges or on the
                // left and right edges.
                double criticalAngle = Math.toDegrees( Math.atan( bounds.getHeight() / bounds.getWidth() ) );
                // Between the diagonal and its mirror the line is steep and runs from the bottom
                // edge to the top; the horizontal shift is half the height times the cotangent, so
                // 60° in a 100 by 100 box at the origin gives (21.1, 100) to (78.9, 0).
                if( angle > criticalAngle && angle < 180 - criticalAngle )
                {
                    double cotan = Math.tan( Math.toRadians( 90 - angle ) );
                    double distance = bounds.getHeight() / 2 * cotan;
                    double xMiddle = bounds.getX() + bounds.getWidth() / 2;
                    start = new Point2D.Double( xMiddle - distance, bounds.getY() + bounds.getHeight() );
                    end = new Point2D.Double( xMiddle + distance, bounds.getY() );
                }
                else if( angle >= 180 - criticalAngle && angle < 180 + criticalAngle )
                {
                    double cotan = Math.tan( Math.toRadians( 180 - angle ) );
                    double distance = bounds.getWidth() / 2 * cotan;
                    double yMiddle = bounds.getY() + bounds.getHeight() / 2;
                    start = new Point2D.Double( bounds.getX() + bounds.getWidth(), yMiddle + distance );
                    end = new Point2D.Double( bounds.getX(), yMiddle - distance );
                }
                else if( angle >= 180 + criticalAngle && angle < 360 - criticalAngle )
                {
                    double cotan = Math.tan( Math.toRadians( 270 - angle ) );
                    double distance = bounds.getHeight() / 2 * cotan;
                    double xMiddle = bounds.getX() + bounds.getWidth() / 2;
                    start = new Point2D.Double( xMiddle + distance, bounds.getY() );
                    end = new Point2D.Double( xMiddle - distance, bounds.getY() + bounds.getHeight() );
                }
                else
                {
                    // The rest, up to the critical angle or from 360° minus it upward, runs from
                    // the left edge to the right.
                    double cotan = Math.tan( Math.toRadians( angle ) );
                    // Negative angles and angles of 360 or more fail every earlier range test and
                    // also land here, using their tangent directly.
                    double distance = bounds.getWidth() / 2 * cotan;
                    double yMiddle = bounds.getY() + bounds.getHeight() / 2;
                    start = new Point2D.Double( bounds.getX(), yMiddle + distance );
                    end = new Point2D.Double( bounds.getX() + bounds.getWidth(), yMiddle - distance );
                }
            }

            // LinearGradientPaint requires the two positions to be strictly increasing fractions
            // between 0 and 1 and the end points to differ, otherwise it throws
            // IllegalArgumentException; a box of zero size always yields equal end points.
            return new LinearGradientPaint( (float)start.getX(), (float)start.getY(), (float)end.getX(), (float)end.getY(), new float[] { gradientStopStart.position, gradientStopEnd.position }, new Color[] { gradientStopStart.color, gradientStopEnd.color } );
        }
        else
        {
            DocXParserPlugin.LOGGER.error( "This gradient with SIZE " + stops.size() + " is not implemented!" );
        }
        return null;
    }
}
