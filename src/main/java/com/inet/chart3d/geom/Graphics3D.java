/*
 * Projects model points through a Model3D, multiplies them by a pixel scale and draws onto a
 * Graphics2D; view, scale and target are set by callers and kept between calls. Every fill and
 * draw first copies the current paint onto the Graphics2D, and the depth methods give the key by
 * which callers sort shapes so nearer ones are painted last.
 */
package com.inet.chart3d.geom;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Draws points, lines and polygons of the model space of a 3D chart onto a Graphics2D, seen through a {@link Model3D}
 * and scaled to pixels.
 */
public class Graphics3D {

    /**
     * Null until setGraphics is called; every drawing method uses it.
     */
    private Graphics2D graphics;

    private Paint paint;

    private Model3D model = Model3D.createDefault();

    private double scale = 1;

    /**
     * @param graphics the target of the drawing
     */
    public void setGraphics( Graphics2D graphics ) {
        this.graphics = graphics;
    }

    /**
     * @return the target of the drawing
     */
    public Graphics2D getGraphics() {
        return graphics;
    }

    /**
     * @param paint the paint of the next fills and lines
     */
    public void setPaint( Paint paint ) {
        this.paint = paint;
    }

    /**
     * @return the paint of the next fills and lines
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * @param model the view
     */
    public void setModel( Model3D model ) {
        this.model = model;
    }

    /**
     * @return the view
     */
    public Model3D getModel() {
        return model;
    }

    /**
     * @param scale the pixels of one unit of the model
     */
    public void setScale( double scale ) {
        this.scale = scale;
    }

    /**
     * Projects a point onto the drawing plane.
     * @param p the point
     * @return the position in pixels
     */
    public Point2D project( Point3D p ) {
        double[] v = model.rotate( p );
        // The vertical coordinate is negated because Graphics2D y grows downward; with the default
        // view and scale 100, the point (1, 1, 0) lands at about (86.6, 17.1), before any
        // translation of the Graphics2D.
        return new Point2D.Double( v[0] * scale, -v[1] * scale );
    }

    /**
     * @param p a point
     * @return its distance from the viewer, larger is farther
     */
    public double depth( Point3D p ) {
        return model.rotate( p )[2];
    }

    /**
     * @param polygon a polygon
     * @return the mean distance of its corners from the viewer
     */
    public double depth( Polygon3D polygon ) {
        double sum = 0;
        for( Point3D p : polygon.getPoints() ) {
            sum += depth( p );
        }
        // The mean depth of the corners is the key by which faces are sorted farthest first.
        return sum / polygon.getPoints().length;
    }

    /**
     * @param polygon a polygon
     * @return its outline on the drawing plane
     */
    public GeneralPath toShape( Polygon3D polygon ) {
        GeneralPath path = new GeneralPath();
        Point3D[] points = polygon.getPoints();
        for( int i = 0; i < points.length; i++ ) {
            Point2D p = project( points[i] );
            // The first corner starts the path, and closePath joins the last corner back to it.
            if( i == 0 ) {
                path.moveTo( p.getX(), p.getY() );
            } else {
                path.lineTo( p.getX(), p.getY() );
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Fills a polygon with the current paint.
     * @param polygon the polygon
     */
    public void fillPolygon( Polygon3D polygon ) {
        // Overwrites the paint of the Graphics2D, which stays set after the call.
        graphics.setPaint( paint );
        graphics.fill( toShape( polygon ) );
    }

    /**
     * Draws the outline of a polygon with the current paint.
     * @param polygon the polygon
     */
    public void drawPolygon( Polygon3D polygon ) {
        graphics.setPaint( paint );
        graphics.draw( toShape( polygon ) );
    }

    /**
     * Draws a line with the current paint.
     * @param from the start
     * @param to the end
     */
    public void drawLine( Point3D from, Point3D to ) {
        graphics.setPaint( paint );
        graphics.draw( new Line2D.Double( project( from ), project( to ) ) );
    }
}
