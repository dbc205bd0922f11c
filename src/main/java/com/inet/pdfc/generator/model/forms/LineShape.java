package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * 
 * Represents a straight line.
 * 
 */
@InternalApi
public class LineShape extends GeomShape {

    private Line2D line;

    private boolean underline = false;

    //Sub type of this line
    private final ElementType type;

    private double rotation;

    /**
     * The line this one was made from, null if it is an original line itself.
     */
    private LineShape originalLine;

    /**
     * Create a line that was made from another line, e.g. by combining it with others.
     *
     * @param line the geometry
     * @param strokePaint the stroke paint
     * @param fillPaint the fill paint
     * @param stroke the stroke
     * @param pageIndex the page index
     * @param source the line this one was made from, may be null
     * @param elementID the id of the element
     */
    public LineShape( Line2D line, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex, LineShape source, ElementID elementID) {
        this(line, strokePaint, fillPaint, stroke, pageIndex, elementID);
        originalLine = source != null ? source.getOriginalLine() : null;
    }

    public LineShape( Line2D line, Paint strokePaint, Paint fillPaint, BasicStroke stroke, int pageIndex, ElementID elementID) {
        super(strokePaint, fillPaint, stroke, pageIndex, elementID);

        // Within a slope of 0.015 (about 0.86 degrees) of an axis a line counts as horizontal or
        // vertical, e.g. dX 100, dY 1 is horizontal. A zero-length line fits neither branch and
        // becomes a plain Line with rotation 0.
        double dX = line.getX2() - line.getX1();
        double dY = line.getY2() - line.getY1();

        // These deltas (and the 0.015 factor) are questionable... are they really magic constants?
        // DO NOT OPTIMIZE THIS, FOR LINES THE DELTAX OR DELTAY MIGHT BE NULL,
        // IN THIS CASE THE LINE SHOULD BE HANDLED AS AN ORMAL LINE!!!!
        if (dX != 0 && (dY == 0 || Math.abs(dY / dX) < 0.015)) {

            // a horizontal line
            if (dY == 0 && stroke != null && stroke.getDashArray() == null && stroke.getLineWidth() > Math.abs(dX * 3) && stroke.getLineWidth() > 1 &&
                fillPaint == null) {
                // Only an exactly horizontal, undashed, unfilled stroke wider than 1 and more than
                // three times its length is swapped. E.g. x 10 to 12 with width 8 becomes a
                // vertical line at x 11 from y-4 to y+4, stroke width 2.
                type = ElementType.LineVertical;
                rotation = Math.PI / 2;

                // but its stroke is wider than it is long, so it becomes a vertical line
                float lineWidth = stroke.getLineWidth() / 2f;
                float dx = (float)Math.abs(line.getX2() - line.getX1());
                float x = (float)(Math.min(line.getX2(), line.getX1()) + dx / 2f);
                float lineY1 = (float)line.getY1();
                line = new Line2D.Float(x, lineY1 - lineWidth, x, lineY1 + lineWidth);
                setStroke(new BasicStroke(dx, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit()));
            } else {
                type = ElementType.LineHorizontal;
                rotation = 0;
            }
        } else if (dY != 0 && (dX == 0 || Math.abs(dX / dY) < 0.015)) {

            // verticalLine (width considered?)
            if (dX == 0 && stroke != null && stroke.getDashArray() == null && stroke.getLineWidth() > Math.abs(dY * 3) && stroke.getLineWidth() > 1 &&
                fillPaint == null) {
                // Mirror of the horizontal case: a short, thick vertical stroke becomes a
                // horizontal line through its midpoint, using the old height as stroke width.
                type = ElementType.LineHorizontal;
                rotation = 0;

                // but its stroke is wider than it is long, so it becomes a horizontal line
                float lineWidth = stroke.getLineWidth() / 2f;
                float dy = (float)Math.abs(line.getY2() - line.getY1());
                float y = (float)(Math.min(line.getY2(), line.getY1()) + dy / 2f);
                float lineX1 = (float)line.getX1();
                line = new Line2D.Float(lineX1 - lineWidth, y, lineX1 + lineWidth, y);
                setStroke(new BasicStroke(dy, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit()));
            } else {
                type = ElementType.LineVertical;
                rotation = Math.PI / 2;
            }
        } else {
            type = ElementType.Line;
            // atan2 of P1 minus P2, folded into [0, π], so a line and its reverse share a
            // rotation. E.g. both directions of a 45-degree diagonal give π/4.
            rotation = Math.atan2(line.getY1() - line.getY2(), line.getX1() - line.getX2());
            if (rotation < 0) {
                rotation = rotation + Math.PI;
            }
        }
        // Assigned last because the swapped branches replace the line parameter.
        this.line = line;
    }

    @Override
    public ElementType getType() {
        return type;
    }

    @Override
    public double getRotation() {
        return rotation;
    }

    /**
     * @return the original line this one was made from, this line itself if it is an original line
     */
    public LineShape getOriginalLine() {
        return originalLine != null ? originalLine : this;
    }

    public Line2D getLine() {
        return line;
    }

    protected void setLine( Line2D line ) {
        this.line = line;
    }

    @Override
    public Rectangle2D getBounds() {
        // Stroke width is not included, so an axis-aligned line has zero height or width here.
        return line.getBounds2D();
    }

    @Override
    public String toString() {
        Rectangle bounds = getBounds().getBounds();
        String suffix = "";
        if (getType() == ElementType.LineHorizontal) {
            suffix = "H";
        }
        if (getType() == ElementType.LineVertical) {
            suffix = "V";
        }

        return "Line" + suffix + " at (" + bounds.x + "," + bounds.y + ") with size (" + bounds.width + "," + bounds.height + ")";
    }

    /**
     * @return a more readable representation of this line
     */
    public String getReadableForm() {
        DecimalFormat df = new DecimalFormat("0.00");
        //start
        String posX = df.format(getX1());
        //end
        String endX = df.format(getX2());

        String posY = df.format(getY1());
        //end
        String endY = df.format(getY2());

        // getAngle runs from P1 to P2, so unlike getRotation it tells a line from its reverse.
        String rotation = df.format(getAngle() * 180 / Math.PI);

        String vector = "";
        // Arrows appear only for lines within 0.01 of an axis; they point from P1 to P2 with
        // smaller y drawn as up.
        if (Math.abs(line.getX1() - line.getX2()) < 0.01) { //vertical line
            vector = line.getY1() > line.getY2() ? "\u2191 " : "\u2193 ";
        } else if (Math.abs(line.getY1() - line.getY2()) < 0.01) { //horizontal line
            vector = line.getX1() > line.getX2() ? "\u2190 " : "\u2192 ";
        }

        return vector + "( " + posX + " : " + posY + " - " + endX + " : " + endY + " | " + rotation + "\u00b0 ) [" + getElementID() + "]";
    }

    /** Returns true if this line is underlining a text */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * Set to true if this line is underlining a text.
     * Also sets the stroke paint from the fill paint if no stroke paint is set; for a TwoSidedPaint one side of it is used.
     * @param underline set to true if line is an underline
     * @see #isUnderline()
     */
    public void setUnderline( boolean underline ) {
        this.underline = underline;
        if (getStrokePaint() == null) {
            Paint pt = getFillPaint();
            if (pt instanceof TwoSidedPaint) {
                pt = ((TwoSidedPaint)pt).getPaint(true);
            }
            setStrokePaint(pt);
        }
    }

    @Override
    public int getCompareHash() {
        return 5;
    }

    @Override
    public double getY() {
        return line.getY1() < line.getY2() ? line.getY1() : line.getY2();
    }

    @Override
    public double getX() {
        return line.getX1() < line.getX2() ? line.getX1() : line.getX2();
    }

    @Override
    public void setX( double x ) {
        // Both endpoints move by the same amount, so length and direction are kept and x becomes
        // the new minimum x.
        double diff = x - getX();
        line = new Line2D.Double(line.getX1() + diff, line.getY1(), line.getX2() + diff, line.getY2());
    }

    @Override
    public void setY( double y ) {
        double diff = y - getY();
        line = new Line2D.Double(line.getX1(), line.getY1() + diff, line.getX2(), line.getY2() + diff);
    }

    @Override
    public Shape getShape() {
        return line;
    }

    @Override
    public double getX1() {
        return line.getX1();
    }

    @Override
    public double getY1() {
        return line.getY1();
    }

    @Override
    public double getX2() {
        return line.getX2();
    }

    @Override
    public double getY2() {
        return line.getY2();
    }

    /** get this lines angle in Radian */
    private double getAngle() {
        return Math.atan2(line.getY2() - line.getY1(), line.getX2() - line.getX1());
    }

    public boolean canMergeByAngle( LineShape otherLine, boolean firstRun ) {
        double angle1 = getAngle();
        double angle2 = otherLine.getAngle();
        // Modulo π, so opposite directions count as parallel.
        double angle = Math.abs(angle1 - angle2) % Math.PI;
        // More than 0.1 rad (about 5.7 degrees) from parallel is rejected outright.
        if ((angle > 0.1) && (angle < Math.PI - 0.1)) {
            return false;
        }

        final double maxTolerance = 0.01;

        double toleranceAngle = maxTolerance;
        if (firstRun) {
            toleranceAngle /= 2;
        }

        // Within 0.01 rad (0.005 on the first run) lines always pass; beyond that only lines with
        // a partner shorter than 10 can pass.
        if ((angle > toleranceAngle) && (angle < Math.PI - toleranceAngle)) {

            double length = getLineLength();
            double otherLength = otherLine.getLineLength();
            if ((length >= 10) && (otherLength >= 10)) {
                return false;
            }

            // E.g. a shorter line of length 5.25 gives 0.1 - 4.75 / 9.5 * 0.09 = 0.055 rad, halved
            // on the first run.
            double min = Math.min(length, otherLength);

            // Sometimes the tolerance angle for found problems needs to be higher, especially for short lines
            // For line length of 0.5 or lower it is 0.1
            // For line length of 10 or higher it is 0.01
            // In between this value is interpolated
            double tolerance = min <= 0.5 ? 0.1 : 0.1 - (min - 0.5) / (10 - 0.5) * (0.1 - maxTolerance);

            if (firstRun) {
                tolerance /= 2;
            }

            if ((angle > tolerance) && (angle < Math.PI - tolerance)) {
                return false;
            }
        }
        return true;
    }

    public boolean canMerge( LineShape otherLine, double tolerance, double pixelTolerance ) {
        // lines with the same id prefix are not merged
        if (haveSameIdPrefix(otherLine)) {
            return false;
        }
        if (!canMergeByAngle(otherLine, false)) {
            return false;
        }
        Line2D otherL = otherLine.line;
        // Shortcut for lines running in opposite directions without stroke paint: similar lengths,
        // ends meeting head to tail within grow, and equal fill paint.
        if (!hasSameDirection(otherLine) && getStrokePaint() == null && otherLine.getStrokePaint() == null) {
            double elementLineLength = getLineLength();
            double otherLineLength = otherLine.getLineLength();
            // A zero-length line makes this Infinity or NaN, so the comparison fails and the
            // shortcut is skipped.
            if (Math.max(elementLineLength, otherLineLength) / Math.min(elementLineLength, otherLineLength) < 1 + tolerance) {
                // Half the summed length times tolerance, kept between tolerance and 3. E.g.
                // lengths 100 and 101 with tolerance 0.02 give ratio 1.01 and grow 2.01.
                double grow = Math.min(3., Math.max((elementLineLength + otherLineLength) / 2 * tolerance, tolerance));
                if (getLine().getP1().distance(otherLine.getLine().getP2()) < grow && getLine().getP2().distance(otherLine.getLine().getP1()) < grow &&
                    PaintComparator.DEFAULT.isEqual(getFillPaint(), otherLine.getFillPaint())) {
                    // Try to merge these lines.
                    return true;
                }
            }
        }
        // ptLineDist measures to the infinite line through this one, so these two checks only test
        // collinearity; overlap is tested below.
        if (line.ptLineDist(otherL.getX1(), otherL.getY1()) > tolerance) {
            // Other line start is more than tolerance points away
            return false;
        }
        if (line.ptLineDist(otherL.getX2(), otherL.getY2()) > tolerance) {
            // Other line end is more than tolerance points away
            return false;
        }

        double elementLength = getLineLength();

        // tolerance is reused from here as the allowed gap along the line, capped at
        // pixelTolerance and half of either length.
        tolerance = Math.min(pixelTolerance, Math.min(elementLength / 2, otherLine.getLineLength() / 2));

        // Signed position along this line: negative lies beyond P1, above elementLength lies
        // beyond P2.
        double distance1to1 = getDistanceToP1(otherL.getX1(), otherL.getY1());
        double distance2to1 = getDistanceToP1(otherL.getX2(), otherL.getY2());
        if (distance1to1 < 0 && distance2to1 < 0) {
            // Both otherLine points are "outside" from p1
            return Math.min(-distance1to1, -distance2to1) < tolerance;
        }
        if (distance1to1 > elementLength && distance2to1 > elementLength) {
            // Both otherLine points are "outside" from p2
            return Math.min(distance1to1 - elementLength, distance2to1 - elementLength) < tolerance;
        }
        //good case
        return true;
    }

    /**
     *  Checks whether both element IDs have the same length and are equal except for their last part.
     */
    private boolean haveSameIdPrefix( LineShape otherLine ) {
        int[] thisId = getElementID().getRaw();
        int[] otherId = otherLine.getElementID().getRaw();

        if (thisId.length != otherId.length) {
            return false;
        }

        boolean res = true;
        // A one-element or empty ID has no prefix to differ in, so two such lines always match and
        // are never merged.
        for (int i = 0; i < thisId.length - 1; i++) {
            if (thisId[i] != otherId[i]) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Returns a segmented version of this Line
     */
    public LineShapeSegmented toSegmented() {
        return new LineShapeSegmented(this.line, getStrokePaint(), getFillPaint(), getStroke(), getPageIndex(), getElementID());
    }

    /**
     * Normalizes the line so that the start points always have smaller/equal values.
     * In vertical lines, the upper line end is the start. In horizontal lines, the left line end is the start.
     */
    public void normalizeDirection() {
        double x1 = line.getX1();
        double y1 = line.getY1();
        double x2 = line.getX2();
        double y2 = line.getY2();
        // Orders by smaller y, then smaller x on ties. A swap reverses the direction, so a
        // TwoSidedPaint fill is inverted along with it.
        if ((y2 < y1) || (y2 == y1 && x2 < x1)) {
            // swap P1 and P2
            line = new Line2D.Double(x2, y2, x1, y1);
            if (getFillPaint() instanceof TwoSidedPaint) {
                setFillPaint(((TwoSidedPaint)getFillPaint()).copyInverse());
            }
        }
    }

    public double getLineLength() {
        return Point2D.distance(line.getX1(), line.getY1(), line.getX2(), line.getY2());
    }

    protected double getDistanceToP1( double x, double y ) {
        double lineLength = getLineLength();
        return signedEndpointDistance(Point2D.distance(line.getX1(), line.getY1(), x, y), Point2D.distance(line.getX2(), line.getY2(), x, y),
                lineLength);
    }

    private double signedEndpointDistance( double distanceToStart, double distanceToEnd, double lineLength ) {
        // Positive when both distances are within the length, or when the point is past the length
        // and nearer P2. Otherwise it counts as beyond P1. E.g. with length 10, a point 3 before
        // P1 (3 and 13) gives -3, and a point 3 past P2 (13 and 3) gives 13.
        if ((distanceToStart <= lineLength && distanceToEnd <= lineLength) || (distanceToStart > lineLength && distanceToStart > distanceToEnd)) {
            return distanceToStart;
        }
        return -distanceToStart;
    }

    /**
     * Checks if other has same direction than this line.
     * @param other other Line
     * @return true if both lines are parallel and have the same direction.
     * */
    public boolean hasSameDirection( LineShape other ) {
        // Same direction, not merely parallel: modulo 2π, within 0.01 rad of zero or of a full
        // turn.
        double angle = Math.abs(getAngle() - other.getAngle()) % (2 * Math.PI);
        return angle < 0.01 || (2 * Math.PI - angle) < 0.01;
    }

    /**
     * Checks if other line has a parallel vector than this line.
     * @param other other Line
     * @return true if both lines are parallel.
     * */
    public boolean isParallel( LineShape other ) {
        // Modulo π, so a reversed line still counts; the 0.005 rad tolerance is half that of
        // hasSameDirection.
        double angle = Math.abs(getAngle() - other.getAngle()) % Math.PI;
        return angle < 0.005 || (Math.PI - angle) < 0.005;
    }
}
