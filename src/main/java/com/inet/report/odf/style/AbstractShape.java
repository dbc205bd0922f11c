package com.inet.report.odf.style;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * Common base class for shapes that are based on a {@link RectangularShape}.
 *
 */
abstract class AbstractShape extends ShapeElement {

    /**
     * This holds the geometry that subclasses write as x, y, width and height. The bounds are kept
     * separately by ShapeElement.
     */
    private final RectangularShape shape;

    AbstractShape(OdsArchive writer, GraphicStyle style, RectangularShape shape,
            Rectangle2D bounds, AffineTransform transform) {
        super(writer, style, bounds, transform);
        this.shape = shape;
    }

    RectangularShape getShape() {
        return shape;
    }
}
