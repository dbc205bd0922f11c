/*
 * Turns a two-color AWT gradient into an ODF linear 'draw:gradient' definition. The constructor
 * fixes colors, intensities and direction in final fields. writeOpeningTag writes nothing, and
 * writeClosingTag emits the whole element from those fields. equals and hashCode look only at
 * these values and never at the name, so a registry keyed by equality can reuse one definition for
 * every fill that matches.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;

import javax.xml.stream.XMLStreamException;

/**
 * Element 'draw:gradient' with {@code draw:style="linear"}.
 */
class LinearGradientStyle extends GradientStyle {

    private final int startColor;

    private final int endColor;

    private final int startIntensity;

    private final int endIntensity;

    private final int angle;

    private final int border;

    LinearGradientStyle(OdsArchive writer, Paint gradientFill) {
        super(writer);

        // Border is always 0 for this style.
        border = 0;

        if (gradientFill instanceof GradientPaint) {
            final GradientPaint gradient = (GradientPaint)gradientFill;
            angle = computeAngle(gradient.getPoint1(), gradient.getPoint2());
            startColor = OdfUnits.toRgbInt(gradient.getColor1());
            endColor = OdfUnits.toRgbInt(gradient.getColor2());
        } else if (gradientFill instanceof LinearGradientPaint) {
            final LinearGradientPaint gradient = (LinearGradientPaint)gradientFill;
            final Color[] colors = gradient.getColors();
            // Only the start and end colors map to attributes, so any stop count other than two
            // throws.
            if (colors.length != 2) {
                throw new IllegalArgumentException("LinearGradientPaint only with 2 colors supported!");
            }
            angle = computeAngle(gradient.getStartPoint(), gradient.getEndPoint());
            startColor = OdfUnits.toRgbInt(colors[0]);
            endColor = OdfUnits.toRgbInt(colors[1]);
        } else {
            // Any other Paint type ends up here. A null paint does too, and fails with a
            // NullPointerException from getClass().
            throw new IllegalArgumentException("Class '" + gradientFill.getClass() + "' is not supported for OdLinearGradientFillStyle!");
        }

        // Intensity is the color's alpha fraction times 100, truncated by the int cast; a fraction
        // of 0.505 gives 50.
        startIntensity = (int)(OdfUnits.alphaFraction(startColor) * 100.0);
        endIntensity = (int)(OdfUnits.alphaFraction(endColor) * 100.0);
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
    }

    /**
     * The angle goes out through OdfUnits.getValue, while the intensities and the border go
     * through toPercent.
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        final OdsArchive writer = getWriter();
        writer.writeStartElement("draw:gradient");
        writer.writeAttribute("draw:name", getName());
        writer.writeAttribute("draw:display-name", getDisplayName());
        writer.writeAttribute("draw:style", "linear");
        writer.writeAttribute("draw:start-color", OdfUnits.toHexColor(startColor));
        writer.writeAttribute("draw:end-color", OdfUnits.toHexColor(endColor));
        writer.writeAttribute("draw:start-intensity", OdfUnits.toPercent(startIntensity));
        writer.writeAttribute("draw:end-intensity", OdfUnits.toPercent(endIntensity));
        writer.writeAttribute("draw:angle", OdfUnits.getValue(angle));
        writer.writeAttribute("draw:border", OdfUnits.toPercent(border));
        writer.writeEndElement();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Mixes the same six fields that equals compares, so equal styles hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(angle);
        result = prime * result + border;
        result = prime * result + endColor;
        result = prime * result + endIntensity;
        result = prime * result + startColor;
        result = prime * result + startIntensity;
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
        LinearGradientStyle other = (LinearGradientStyle)obj;
        if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
            return false;
        if (border != other.border)
            return false;
        if (endColor != other.endColor)
            return false;
        if (endIntensity != other.endIntensity)
            return false;
        if (startColor != other.startColor)
            return false;
        if (startIntensity != other.startIntensity)
            return false;
        return true;
    }

    /**
     * Derives the angle from the direction vector: atan2 gives its angle in degrees, which is
     * truncated toward zero, subtracted from 90 and multiplied by 10. Examples: (0,0) to (0,10) is
     * 90 degrees, giving 0; (0,0) to (10,0) is 0 degrees, giving 900; (0,0) to (0,-10) is -90
     * degrees, giving 1800. Results span roughly -900 to 2700. Two equal points give atan2(0,0) =
     * 0, hence 900.
     */
    static int computeAngle(Point2D startPoint, Point2D endPoint) {
        final float deltaX = (float)(endPoint.getX() - startPoint.getX());
        final float deltaY = (float)(endPoint.getY() - startPoint.getY());
        float angle = (float)Math.atan2(deltaY, deltaX);
        angle *= 180d / Math.PI;
        // the result is given in tenths of a degree
        return 10 * (90 - (int)angle);
    }

    int getStartColor() {
        return startColor;
    }

    int getEndColor() {
        return endColor;
    }

    int getStartIntensity() {
        return startIntensity;
    }

    int getEndIntensity() {
        return endIntensity;
    }

    int getAngle() {
        return angle;
    }

    int getBorder() {
        return border;
    }
}
