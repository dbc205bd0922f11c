/*
 * Turns a two-color RadialGradientPaint into an ODF radial 'draw:gradient' definition, placing the
 * center as a percentage of the given bounds. The constructor fixes every value, and
 * writeClosingTag writes the whole element with both intensities fixed at 100 and the border at 0.
 * equals and hashCode use only the colors and the center, so equal definitions can be shared
 * whatever their names.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.xml.stream.XMLStreamException;

/**
 * Element 'draw:gradient' with {@code draw:style="radial"}.
 */
class RadialGradientStyle extends GradientStyle {

    private final int startColor;

    private final int endColor;

    private final float centerX;

    private final float centerY;

    RadialGradientStyle(OdsArchive writer, RadialGradientPaint gradientFill, Rectangle2D bounds) {
        super(writer);

        final Color[] colors = gradientFill.getColors();
        // Only the two end colors map to attributes, so any other stop count throws.
        if (colors.length != 2) {
            throw new IllegalArgumentException("OdgRadialGradientFillStyle only with 2 colors supported!");
        }

        startColor = OdfUnits.toRgbInt(colors[0]);
        endColor = OdfUnits.toRgbInt(colors[1]);

        final Point2D p2D = gradientFill.getCenterPoint();
        final float width = (float)bounds.getWidth();
        final float height = (float)bounds.getHeight();
        // Each center coordinate is divided by the bounds size and given as a percent: a center x
        // of 50 with width 200 gives 25. The bounds origin is not subtracted. A zero width gives
        // Infinity, or NaN for a center at 0, because float division does not throw.
        centerX = (float)p2D.getX() * 100f / width;
        centerY = (float)p2D.getY() * 100f / height;
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        final OdsArchive writer = getWriter();
        writer.writeStartElement("draw:gradient");
        writer.writeAttribute("draw:name", getName());
        writer.writeAttribute("draw:display-name", getDisplayName());
        writer.writeAttribute("draw:style", "radial");

        writer.writeAttribute("draw:cx", OdfUnits.toPercent(centerX));
        writer.writeAttribute("draw:cy", OdfUnits.toPercent(centerY));

        writer.writeAttribute("draw:start-color", OdfUnits.toHexColor(startColor));
        writer.writeAttribute("draw:end-color", OdfUnits.toHexColor(endColor));

        writer.writeAttribute("draw:start-intensity", OdfUnits.toPercent(100));
        writer.writeAttribute("draw:end-intensity", OdfUnits.toPercent(100));
        writer.writeAttribute("draw:border", OdfUnits.toPercent(0));
        writer.writeEndElement();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(centerX);
        result = prime * result + Float.floatToIntBits(centerY);
        result = prime * result + endColor;
        result = prime * result + startColor;
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RadialGradientStyle other = (RadialGradientStyle)obj;
        // floatToIntBits makes NaN centers compare equal and keeps 0.0 and -0.0 apart, which
        // matches hashCode.
        if (Float.floatToIntBits(centerX) != Float.floatToIntBits(other.centerX))
            return false;
        if (Float.floatToIntBits(centerY) != Float.floatToIntBits(other.centerY))
            return false;
        if (endColor != other.endColor)
            return false;
        if (startColor != other.startColor)
            return false;
        return true;
    }
}
