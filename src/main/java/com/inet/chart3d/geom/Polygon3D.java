/*
 * A list of corners in drawing order; Graphics3D projects them to an outline and averages their
 * depths.
 */
package com.inet.chart3d.geom;

/**
 * A flat polygon in the model space of a 3D chart.
 */
public class Polygon3D {

    private final Point3D[] points;

    /**
     * Creates a polygon.
     * @param points the corners in drawing order
     */
    public Polygon3D( Point3D[] points ) {
        // Keeps the array itself, not a copy.
        this.points = points;
    }

    /**
     * @return the corners in drawing order
     */
    public Point3D[] getPoints() {
        return points;
    }
}
