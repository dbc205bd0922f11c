/*
 * Writes an outline given as a java.awt PathIterator as an ODF 'draw:path' element. Position and
 * size come from the bounds passed in. The outline becomes SVG-style path data, converted the same
 * way as the svg:viewBox numbers, so the path is drawn in a box as wide and tall as the bounds.
 * Writing consumes the iterator, and a PathIterator cannot be rewound, so each instance produces
 * its path data only once.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Draw element {@code draw:path}.
 */
class PathShape extends ShapeElement {

    private final PathIterator pathIterator;

    /**
     * When true, the path data ends with "Z" even if the iterator itself yields no SEG_CLOSE
     * segment.
     */
    private final boolean closed;

    PathShape(OdsArchive writer, GraphicStyle style, PathIterator path, Rectangle2D bounds, AffineTransform transform, boolean closed) {
        super(writer, style, bounds, transform);
        this.pathIterator = path;
        this.closed = closed;
    }

    @Override
    void writeOpeningTag() throws ReportException2 {
        // nothing to do
    }

    @Override
    void writeClosingTag() throws ReportException2 {
        final OdsArchive writer = getWriter();
        final Style style = getStyle();
        writer.writeStartElement("draw:path");
        writer.writeAttribute("draw:style-name", style.getName());
        final Rectangle2D bounds = getBounds();
        writer.writeAttribute("svg:x", OdfUnits.toCentimetersFromUnits(bounds.getX()));
        writer.writeAttribute("svg:y", OdfUnits.toCentimetersFromUnits(bounds.getY()));
        writer.writeAttribute("svg:width", OdfUnits.toCentimetersFromUnits(bounds.getWidth()));
        writer.writeAttribute("svg:height", OdfUnits.toCentimetersFromUnits(bounds.getHeight()));
        // The viewBox width and height pass through toFifteenthUnit and then toThousandthsInt, the
        // same chain applied to every path coordinate, so box units and path units agree.
        writer.writeAttribute("svg:viewBox", "0 0 " + OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(bounds.getWidth())) + " "
                + OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(bounds.getHeight())));
        writer.writeAttribute("svg:d", toPathData(pathIterator));
        writeTransform(writer);
        writer.writeEndElement();
    }

    private String toPathData(PathIterator pathIterator) {

        // Records a SEG_CLOSE that was already written, so the closed flag does not add a second
        // "Z".
        boolean isClose = false; // If SEG_CLOSE is included in pathIterator, then detect it.
        final StringBuilder buf = new StringBuilder();
        // Six slots hold the largest segment, SEG_CUBICTO with three points; the other segment
        // types fill fewer slots.
        final double[] coords = new double[6];
        while (!pathIterator.isDone()) {
            switch (pathIterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    buf.append("M ");
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[0])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[1])));
                    break;

                case PathIterator.SEG_LINETO:
                    buf.append("L ");
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[0])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[1])));
                    break;

                case PathIterator.SEG_QUADTO:
                    buf.append("Q ");
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[0])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[1])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[2])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[3])));
                    break;

                case PathIterator.SEG_CUBICTO:
                    buf.append("C ");
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[0])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[1])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[2])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[3])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[4])));
                    buf.append(' ');
                    buf.append(OdfUnits.toThousandthsInt(OdfUnits.toFifteenthUnit(coords[5])));
                    break;

                case PathIterator.SEG_CLOSE:
                    buf.append("Z");
                    isClose = true;
                    break;
            }
            pathIterator.next();
            // A space follows every segment, including the last, and the final trim removes the
            // trailing one. A segment type not handled by the switch adds only this space.
            buf.append(' ');
        }
        // Example: MOVETO then LINETO with closed true builds "M x0 y0 L x1 y1 " and then appends
        // "Z". An empty iterator yields "" when closed is false, or "Z" when it is true.
        if (closed && !isClose) {
            buf.append("Z");
        }

        return buf.toString().trim();
    }

    PathIterator getPathIterator() {
        return pathIterator;
    }
}
