/*
 * A polygon with its own paint; BarRenderer2 fills it with that paint, or a darker shade for side
 * faces.
 */
package com.inet.chart3d.geom;

import java.awt.Paint;

/**
 * A colored side of a shape of a 3D chart.
 */
public class Face3D extends Polygon3D {

    private final Paint paint;

    /**
     * Creates a face.
     * @param points the corners in drawing order
     * @param paint the paint of the face
     */
    public Face3D( Point3D[] points, Paint paint ) {
        super( points );
        this.paint = paint;
    }

    /**
     * @return the paint of the face
     */
    public Paint getPaint() {
        return paint;
    }
}
