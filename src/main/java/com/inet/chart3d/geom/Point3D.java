/*
 * An immutable point of the chart's model space; moving it, as offsetY does, returns a new point
 * and leaves the original unchanged.
 */
package com.inet.chart3d.geom;

/**
 * An immutable point in the model space of a 3D chart: x runs along the categories, y is the height of the values and z
 * runs along the series.
 */
public class Point3D {

    /**
     * Final fields let one point be shared by several faces and cells.
     */
    private final double x, y, z;

    /**
     * Creates a point.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     */
    public Point3D( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * @return the x coordinate
     */
    public double getX() {
        return x;
    }

    /**
     * @return the y coordinate
     */
    public double getY() {
        return y;
    }

    /**
     * @return the z coordinate
     */
    public double getZ() {
        return z;
    }

    /**
     * Returns this point moved up.
     * @param dy the distance
     * @return the new point
     */
    public Point3D offsetY( double dy ) {
        // (0, 1, 0).offsetY(0.5) gives (0, 1.5, 0).
        return new Point3D( x, y + dy, z );
    }
}
