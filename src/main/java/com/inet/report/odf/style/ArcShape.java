/*
 * Converts a java.awt Arc2D into one ODF draw:ellipse element that carries an arc kind and start
 * and end angles. The constructor hands the arc's bounding frame, clip and transform to the
 * superclass, maps the Java arc type to an ODF kind, and keeps the angles. Nothing is written in
 * the opening step, so the whole element, including its transform, is emitted from
 * writeClosingTag.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * arc shape
 *
 *
 */
class ArcShape extends AbstractShape {

  static final String KIND_CUT     = "cut";
  static final String KIND_ARC     = "arc";
  static final String KIND_SECTION = "section";

  private final String kind;
  private final float startAngle;
  private final float endAngle;

  /**
   * Creates a new arc shape
   * @param writer writer to use
   * @param c the graphic style
   * @param arc the arc2d shape
   * @param clip the clip rectangle
   * @param transform the transform
   */
  ArcShape( OdsArchive writer, GraphicStyle c, Arc2D arc, Rectangle2D clip, AffineTransform transform ) {
    // The frame is the rectangle of the full ellipse that the arc lies on, which is what the
    // svg:x, svg:y, svg:width and svg:height attributes later describe.
    super( writer, c, arc.getFrame(), clip, transform );
    // CHORD maps to cut, PIE to section and OPEN to arc; the default branch keeps the final field
    // assigned on every path.
    switch( arc.getArcType() ) {
      case Arc2D.CHORD:
        this.kind = KIND_CUT;
        break;
      case Arc2D.PIE:
        this.kind = KIND_SECTION;
        break;
      case Arc2D.OPEN:
        this.kind = KIND_ARC;
        break;
      default:
        kind = null;
    }
    startAngle = (float)arc.getAngleStart();
    // Start plus extent gives the end angle, in degrees. For example, start 30 and extent 90 give
    // 120, and start 30 and extent -90 give -60.
    endAngle = (float)(arc.getAngleStart() + arc.getAngleExtent());
  }

  @Override
  void writeOpeningTag() throws ReportException2 {
    // no implementation in arc shape
  }

  @Override
  void writeClosingTag() throws ReportException2 {
    OdsArchive writer = getWriter();
    Style c = getStyle();

    writer.writeStartElement( "draw:ellipse" );

    writer.writeAttribute( "draw:style-name", c.getName() );

    RectangularShape shape = getShape();

    writer.writeAttribute( "svg:x", OdfUnits.toCentimetersFromUnits( shape.getX() ) );
    writer.writeAttribute( "svg:y", OdfUnits.toCentimetersFromUnits( shape.getY() ) );
    writer.writeAttribute( "svg:width", OdfUnits.toCentimetersFromUnits( shape.getWidth() ) );
    writer.writeAttribute( "svg:height", OdfUnits.toCentimetersFromUnits( shape.getHeight() ) );

    writer.writeAttribute( "draw:kind", kind );

    writer.writeAttribute( "draw:start-angle", OdfUnits.formatRounded( startAngle ) );
    writer.writeAttribute( "draw:end-angle", OdfUnits.formatRounded( endAngle ) );

    // Called before writeEndElement, so whatever it writes stays inside this draw:ellipse element.
    writeTransform( writer );

    writer.writeEndElement();
  }
}
