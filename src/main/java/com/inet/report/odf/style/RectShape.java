/*
 * Writes an ODF 'draw:rect' element for a plain rectangle, followed by the shape's transform.
 * Position and size come from the rectangle held as the shape, not from the bounds passed to the
 * base class, and each is converted with OdfUnits.toCentimetersFromUnits.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * Draw element {@code draw:rect}.
 */
class RectShape extends AbstractShape {

    /**
     * The rectangle becomes the shape that writeClosingTag reads, while the bounds and transform
     * go to ShapeElement.
     */
    RectShape(OdsArchive writer, GraphicStyle style, Rectangle2D rectangle,
            Rectangle2D bounds, AffineTransform transform) {
        super(writer, style, rectangle, bounds, transform);
    }

    /**
     * The whole element, including its end tag, is written in writeClosingTag.
     */
    @Override
    void writeOpeningTag() throws ReportException2 {
        // nothing to do
    }

    @Override
    void writeClosingTag() throws ReportException2 {
        final OdsArchive writer = getWriter();
        final Style style = getStyle();
        writer.writeStartElement("draw:rect");
        writer.writeAttribute("draw:style-name", style.getName());
        final RectangularShape rectangle = getShape();
        writer.writeAttribute("svg:x", OdfUnits.toCentimetersFromUnits(rectangle.getX()));
        writer.writeAttribute("svg:y", OdfUnits.toCentimetersFromUnits(rectangle.getY()));
        writer.writeAttribute("svg:width", OdfUnits.toCentimetersFromUnits(rectangle.getWidth()));
        writer.writeAttribute("svg:height", OdfUnits.toCentimetersFromUnits(rectangle.getHeight()));
        writeTransform(writer);
        writer.writeEndElement();
    }
}
