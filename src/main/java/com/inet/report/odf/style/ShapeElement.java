/*
 * A styled element with a bounding rectangle and an optional affine transform. Subclasses read the
 * bounds for position and size and call writeTransform while their start tag is still open.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 *  This class represents a graphical element which is placed on the report.
 *  
 */
abstract class ShapeElement extends StyledElement {

    private final Rectangle2D bounds;

    private final AffineTransform transform;

    ShapeElement( OdsArchive source, GraphicStyle style, Rectangle2D bounds, AffineTransform transform ) {
        super( source, style );
        this.transform = transform;
        this.bounds = bounds;
    }

    /**
     * Writes draw:transform only for a non-null transform that is not the identity, so
     * untransformed shapes carry no attribute.
     */
    void writeTransform( OdsArchive out ) throws ReportException2 {
        if( transform != null && !transform.isIdentity() ) {
            out.writeAttribute( "draw:transform", OdfUnits.toSvgMatrix( transform ) );
        }
    }

    Rectangle2D getBounds() {
        return bounds;
    }

    AffineTransform getTransform() {
        return transform;
    }
}
