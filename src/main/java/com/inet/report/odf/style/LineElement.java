/*
 * Writes a straight line shape as a `draw:line` element with its style name, its endpoints and the
 * transform handled by the shape base class. All output happens in `writeClosingTag`.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class LineElement extends ShapeElement {
    private final Line2D  line;

    LineElement( OdsArchive writer, GraphicStyle style, Line2D line, Rectangle2D region, AffineTransform transformation ) {
            super( writer, style, region, transformation );
            this.line = line;

    }

    @Override
    void writeOpeningTag() throws ReportException2 {
    }

    @Override
    void writeClosingTag() throws ReportException2 {
        OdsArchive writer = getWriter();
        Style style = getStyle();
        writer.writeStartElement( "draw:line" );
        writer.writeAttribute( "draw:style-name", style.getName() );
        // Endpoint coordinates come in report units and are converted to centimetre strings.
        writer.writeAttribute( "svg:x1", OdfUnits.toCentimetersFromUnits(line.getX1() ));
        writer.writeAttribute( "svg:y1", OdfUnits.toCentimetersFromUnits(line.getY1() ));
        writer.writeAttribute( "svg:x2", OdfUnits.toCentimetersFromUnits(line.getX2() ));
        writer.writeAttribute( "svg:y2", OdfUnits.toCentimetersFromUnits(line.getY2() ));
        // Called before the end element, so whatever it writes lands on this `draw:line` element.
        writeTransform( writer );
        writer.writeEndElement();
    }

    /**
     * @return the line
     */
    Line2D getLine() {
        return line;
    }

}
