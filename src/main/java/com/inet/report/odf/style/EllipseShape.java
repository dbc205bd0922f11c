/*
 * Emits an ellipse as one self-contained draw:ellipse element, placed and sized from the ellipse's
 * bounding rectangle and styled by the given graphic style.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

class EllipseShape extends AbstractShape
{

    EllipseShape(OdsArchive xmlWriter, GraphicStyle style, Ellipse2D ellipse,
            Rectangle2D frame, AffineTransform transform)
    {
        // Only the ellipse's bounding rectangle is kept as the shape; frame and transform go to
        // the base class as given.
        super(xmlWriter, style, ellipse.getFrame(), frame, transform);
    }

    /**
     * Nothing is written on opening; the whole element is emitted on closing.
     */
    @Override
    void writeOpeningTag() throws ReportException2
    {
    }

    @Override
    void writeClosingTag() throws ReportException2
    {
        OdsArchive xmlWriter = getWriter();
        Style s = getStyle();

        xmlWriter.writeStartElement("draw:ellipse");
        xmlWriter.writeAttribute("draw:style-name", s.getName());

        RectangularShape frame = getShape();
        // Each value is scaled by 15/567, rounded to three decimals and suffixed with cm, e.g. an
        // x of 567 becomes "15.0cm".
        xmlWriter.writeAttribute("svg:x", OdfUnits.toCentimetersFromUnits(frame
                .getX()));
        xmlWriter.writeAttribute("svg:y", OdfUnits.toCentimetersFromUnits(frame
                .getY()));
        xmlWriter
                .writeAttribute("svg:width", OdfUnits
                        .toCentimetersFromUnits(frame.getWidth()));
        xmlWriter.writeAttribute("svg:height", OdfUnits
                .toCentimetersFromUnits(frame.getHeight()));

        // Called before the end tag, so whatever it writes belongs to this element.
        writeTransform(xmlWriter);

        xmlWriter.writeEndElement();
    }
}
