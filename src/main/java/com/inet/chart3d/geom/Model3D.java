/*
 * Keeps the two view angles of a 3D chart, turns model points into view coordinates for
 * Graphics3D, and writes and reads the angles as attributes of a ViewParam XML element. Equality
 * and hash use exactly the two angles.
 */
package com.inet.chart3d.geom;

import org.w3c.dom.Element;

import com.inet.report.chart.ChartXmlUtil;

/**
 * The view of a 3D chart: the turn around the vertical axis and the elevation of the viewer, in degrees.
 */
public class Model3D {

    private double rotation;

    private double elevation;

    /**
     * Creates a view.
     * @param rotation the turn around the vertical axis in degrees
     * @param elevation the elevation of the viewer in degrees
     */
    public Model3D( double rotation, double elevation ) {
        this.rotation = rotation;
        this.elevation = elevation;
    }

    /**
     * @return the default view, from the front right and a little above
     */
    public static Model3D createDefault() {
        return new Model3D( 30, 20 );
    }

    /**
     * Turns a point of the model, whose box spans -1..1 in x and z and 0..2 in y, into view coordinates.
     * @param p the point
     * @return x to the right, y up and the depth away from the viewer
     */
    public double[] rotate( Point3D p ) {
        double t = Math.toRadians( rotation ), e = Math.toRadians( elevation );
        // Shifting y by -1 turns the box around its middle height; the point is turned by rotation
        // around the vertical axis, then tilted by elevation.
        double x = p.getX(), y = p.getY() - 1, z = p.getZ();
        double x1 = x * Math.cos( t ) + z * Math.sin( t );
        double z1 = -x * Math.sin( t ) + z * Math.cos( t );
        // With the default 30 and 20 degrees, (1, 1, 0) gives x1 = 0.866 and z1 = -0.5, so view y
        // is -0.5 × sin 20° ≈ -0.171 and the depth is -0.5 × cos 20° ≈ -0.47.
        return new double[] { x1, y * Math.cos( e ) + z1 * Math.sin( e ), z1 * Math.cos( e ) - y * Math.sin( e ) };
    }

    /**
     * Appends the view as element ViewParam.
     * @param sb the destination
     * @param indent the indent level
     */
    public void appendXml( StringBuilder sb, int indent ) {
        StringBuilder attributes = new StringBuilder();
        // String.valueOf writes the full double, which Double.parseDouble in readXml reads back to
        // the same value.
        ChartXmlUtil.appendAttribute( attributes, "rotation", String.valueOf( rotation ) );
        ChartXmlUtil.appendAttribute( attributes, "elevation", String.valueOf( elevation ) );
        attributes.append( '/' );
        ChartXmlUtil.appendTag( sb, indent, "ViewParam", attributes, false );
    }

    /**
     * Reads the view from element ViewParam; missing attributes keep their values.
     * @param element the element
     */
    public void readXml( Element element ) {
        // DOM getAttribute returns an empty string for a missing attribute, so the current angle
        // stays; text that is not a number makes parseDouble throw NumberFormatException.
        if( element.getAttribute( "rotation" ).length() > 0 ) {
            rotation = Double.parseDouble( element.getAttribute( "rotation" ) );
        }
        if( element.getAttribute( "elevation" ).length() > 0 ) {
            elevation = Double.parseDouble( element.getAttribute( "elevation" ) );
        }
    }

    @Override
    public boolean equals( Object obj ) {
        // The angles are compared with ==, so 30 and 30.0000001 are different views.
        return obj instanceof Model3D && ((Model3D)obj).rotation == rotation && ((Model3D)obj).elevation == elevation;
    }

    @Override
    public int hashCode() {
        return Double.hashCode( rotation ) * 31 + Double.hashCode( elevation );
    }
}
