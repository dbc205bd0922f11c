/*
 * Writes a rounded rectangle as an ODF 'draw:rect' carrying one draw:corner-radius. Otherwise it
 * writes the same element, geometry and transform as RectShape.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

/**
 * Draw element {@code draw:rect} with {@code draw:corner-radius}.
 */
class RoundRectShape extends AbstractShape {

    private final float cornerRadius;

    RoundRectShape(OdsArchive writer, GraphicStyle style, RoundRectangle2D rectangle,
            Rectangle2D bounds, AffineTransform transform) {
        super(writer, style, rectangle, bounds, transform);
        // A Java arc width or height spans the whole corner arc, so halving each gives a radius.
        // Averaging the two halves gives (w + h) / 4: an arc width of 20 and arc height of 12 give
        // 8. Unequal arcs collapse into one value because only one radius is written.
        cornerRadius = (float)(rectangle.getArcWidth() + rectangle.getArcHeight()) / 4f;
    }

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
        // The radius is converted with OdfUnits.toCentimeters3, not with the
        // toCentimetersFromUnits call used for position and size.
        writer.writeAttribute("draw:corner-radius", OdfUnits.toCentimeters3(cornerRadius));
        writeTransform(writer);
        writer.writeEndElement();
    }

    float getCornerRadius() {
        return cornerRadius;
    }
}
