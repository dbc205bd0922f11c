/*
 * Builds vector paths as lists of PathSegment records and writes them out. Each record holds a
 * kind code, two control points and an end point. The static factories fill a PathSegmentList in
 * one of two ways: from integer geometry (line, rectangle, rounded rectangle, polygon), or from a
 * java.awt.Shape walked with its PathIterator. Every list a factory returns ends with a CODE_CLOSE
 * segment. writeSegments streams the list as PDF path operators (n, m, l, c, h) and stops at the
 * first CODE_CLOSE, so that terminator is what bounds the output. writeFill and writeColoredFill
 * add the fill operator after the path.
 */
package com.inet.report.postscript;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ReportElement;
import com.inet.report.biff.OutputBuffer;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * Contains data for one segment of a path.
 */
class PathSegment {

    /**
     * Segment kinds. The two move codes differ only in writeSegments: CODE_MOVE_DOWN starts a
     * subpath that is later closed with h, while CODE_MOVE_UP starts one that is left open.
     */
    static final int CODE_MOVE_DOWN = 0;
    static final int CODE_MOVE_UP = 1;
    static final int CODE_CURVE = 2;
    static final int CODE_LINE = 3;
    static final int CODE_CLOSE = 4;

    /**
     * The type of the segment, one of the CODE_* constants.
     */
    int code;
    /**
     * First and second cubic control points; writeSegments reads them only for CODE_CURVE
     * segments.
     */
    double x1;
    double y1;
    double x2;
    double y2;
    /**
     * End point, used by every code except CODE_CLOSE.
     */
    double endX;
    double endY;

    static final int PEN_MOVE = 1;
    static final int PEN_DRAW = 1;
    static final int PEN_CURVE = 2;
    /**
     * Multiplier that fromScaledShape applies to every shape coordinate before the start offset is
     * added.
     */
    private static final int SCALE = 15;

    /**
     * Version for movement of single unscaled (1 twip) lines.
     *
     * @param sX start-X.
     * @param sY start-Y.
     * @param eX end-X.
     * @param eY end-Y.
     * @return list containing the segments.
     */
    static PathSegmentList createLine(final int sX, final int sY, final int eX, final int eY) {

        // The start is CODE_MOVE_UP, so writeSegments emits m and l without a closing h and leaves
        // the line as an open subpath.
        PathSegmentList cs = new PathSegmentList(3);
        cs.getSegment(0).code = PathSegment.CODE_MOVE_UP;
        cs.getSegment(0).endX = sX;
        cs.getSegment(0).endY = sY;

        cs.getSegment(1).code = PathSegment.CODE_LINE;
        cs.getSegment(1).endX = eX;
        cs.getSegment(1).endY = eY;

        cs.getSegment(2).code = PathSegment.CODE_CLOSE;
        return cs;
    }

    /**
     * Walks the four corners from (x, y) and returns there explicitly; the CODE_MOVE_DOWN start
     * makes writeSegments also close the subpath with h. For x=10, y=20, w=5, h=3 the points are
     * (10,20), (15,20), (15,23), (10,23), (10,20).
     */
    static PathSegmentList createRectangle(final int x, final int y, final int w, final int h) {
        PathSegmentList cs = new PathSegmentList(6);

        cs.getSegment(0).code = PathSegment.CODE_MOVE_DOWN;
        cs.getSegment(0).endX = x;
        cs.getSegment(0).endY = y;

        cs.getSegment(1).code = PathSegment.CODE_LINE;
        cs.getSegment(1).endX = x + w;
        cs.getSegment(1).endY = y;

        cs.getSegment(2).code = PathSegment.CODE_LINE;
        cs.getSegment(2).endX = x + w;
        cs.getSegment(2).endY = y + h;

        cs.getSegment(3).code = PathSegment.CODE_LINE;
        cs.getSegment(3).endX = x;
        cs.getSegment(3).endY = y + h;

        cs.getSegment(4).code = PathSegment.CODE_LINE;
        cs.getSegment(4).endX = x;
        cs.getSegment(4).endY = y;

        cs.getSegment(5).code = PathSegment.CODE_CLOSE;
        return cs;
    }

    /**
     * Create the path of a rounded rectangle.
     *
     * @param sX    start-X.
     * @param sY    start-Y.
     * @param eX    end-X.
     * @param eY    end-Y.
     * @param elem  the element (not used)
     * @param arcW  a width of 0 or below creates just a rectangle
     * @param arcH  a height of 0 or below creates just a rectangle
     * @return a segment list of the created rectangle
     */
    static PathSegmentList createRoundRect(int sX, int sY, int eX, int eY, ReportElement elem, int arcW, int arcH) {

        // Swap points to ensure they are in correct order
        if (sY < eY) {
            // After both swaps sY holds the larger y and sX the smaller x, so everything below
            // runs from (sX, sY) to (eX, eY) whatever order the arguments came in.
            int tmp = sY;
            sY = eY; // Now the larger y value
            eY = tmp;
        }
        if (sX > eX) {
            int tmp = sX;
            sX = eX; // Now the smaller x value
            eX = tmp;
        }
        // Get width and height of round rect
        int width = Math.abs(eX - sX);
        int height = Math.abs(eY - sY);
        // Adjust arc width and height if needed
        if (arcW > width) {
            arcW = width;
        }
        if (arcH > height) {
            arcH = height;
        }

        // Coordinates for line points
        // Start points are for lines
        // End points are for both arcs and lines
        int[] startX = new int[4];
        int[] startY = new int[4];
        int[] endX = new int[4];
        int[] endY = new int[4];

        // For calculations
        int halfW = arcW / 2;
        int halfH = arcH / 2;

        // Initialize points in clockwise order starting at top left (these are the points for beginning of the arcs
        // and end of lines
        // Top line
        startX[0] = sX;
        startY[0] = sY - halfH;
        endX[0] = sX + halfW;
        endY[0] = sY;
        // Right line
        startX[1] = eX - halfW;
        startY[1] = sY;
        endX[1] = eX;
        endY[1] = startY[0];
        // Bottom line
        startX[2] = eX;
        startY[2] = eY + halfH;
        endX[2] = startX[1];
        endY[2] = eY;
        // Left line
        startX[3] = endX[0]; // Left side is on the same width as top
        startY[3] = eY;
        endX[3] = sX;
        endY[3] = startY[2];

        // Factor for the distance of the control points (pi / 6)
        double k = 0.5235987755982988;
        int controlW = (int)(halfW * k);
        int controlH = (int)(halfH * k) * 3 / 4;
        // Coordinates for control points
        // These are the points for bezier curves
        int[] firstControlX = new int[4];
        int[] firstControlY = new int[4];
        int[] secondControlX = new int[4];
        int[] secondControlY = new int[4];
        // Points for bezier curves
        firstControlX[0] = sX;
        firstControlY[0] = sY - controlH;
        secondControlX[0] = sX + controlW;
        secondControlY[0] = sY;

        firstControlX[1] = eX - controlW;
        firstControlY[1] = sY;
        secondControlX[1] = eX;
        secondControlY[1] = sY - controlH;

        firstControlX[2] = eX;
        firstControlY[2] = eY + controlH;
        secondControlX[2] = eX - controlW;
        secondControlY[2] = eY;

        firstControlX[3] = sX + controlW;
        firstControlY[3] = eY;
        secondControlX[3] = sX;
        secondControlY[3] = eY + controlH;

        // The largest case is one move, four curves, four connecting lines and the close. Slots
        // left unused when a line is skipped sit after the CODE_CLOSE and are never written.
        PathSegmentList cs = new PathSegmentList(10); // Need 10 points to complete the shape

        int i = 0;
        // Top left
        cs.getSegment(i).code = PathSegment.CODE_MOVE_DOWN;
        cs.getSegment(i).endX = startX[0];
        cs.getSegment(i).endY = startY[0];

        i++;
        cs.getSegment(i).code = PathSegment.CODE_CURVE;
        cs.getSegment(i).x1 = firstControlX[0];
        cs.getSegment(i).y1 = firstControlY[0];
        cs.getSegment(i).x2 = secondControlX[0];
        cs.getSegment(i).y2 = secondControlY[0];
        cs.getSegment(i).endX = endX[0];
        cs.getSegment(i).endY = endY[0];

        // Top right
        i++;
        // A connecting edge is added only when the two corner arcs do not already meet, as when
        // arcW equals an even width and both halves reach the middle; i advances only when a line
        // was written.
        if (endX[0] != startX[1]) {
            cs.getSegment(i).code = PathSegment.CODE_LINE;
            cs.getSegment(i).endX = startX[1];
            cs.getSegment(i).endY = startY[1];
            i++;
        }
        cs.getSegment(i).code = PathSegment.CODE_CURVE;
        cs.getSegment(i).x1 = firstControlX[1];
        cs.getSegment(i).y1 = firstControlY[1];
        cs.getSegment(i).x2 = secondControlX[1];
        cs.getSegment(i).y2 = secondControlY[1];
        cs.getSegment(i).endX = endX[1];
        cs.getSegment(i).endY = endY[1];

        // Bottom right
        i++;
        if (endY[1] != startY[2]) {
            cs.getSegment(i).code = PathSegment.CODE_LINE;
            cs.getSegment(i).endX = startX[2];
            cs.getSegment(i).endY = startY[2];
            i++;
        }
        cs.getSegment(i).code = PathSegment.CODE_CURVE;
        cs.getSegment(i).x1 = firstControlX[2];
        cs.getSegment(i).y1 = firstControlY[2];
        cs.getSegment(i).x2 = secondControlX[2];
        cs.getSegment(i).y2 = secondControlY[2];
        cs.getSegment(i).endX = endX[2];
        cs.getSegment(i).endY = endY[2];

        // Bottom left
        i++;
        if (endX[2] != startX[3]) {
            cs.getSegment(i).code = PathSegment.CODE_LINE;
            cs.getSegment(i).endX = startX[3];
            cs.getSegment(i).endY = startY[3];
            i++;
        }
        cs.getSegment(i).code = PathSegment.CODE_CURVE;
        cs.getSegment(i).x1 = firstControlX[3];
        cs.getSegment(i).y1 = firstControlY[3];
        cs.getSegment(i).x2 = secondControlX[3];
        cs.getSegment(i).y2 = secondControlY[3];
        cs.getSegment(i).endX = endX[3];
        cs.getSegment(i).endY = endY[3];

        // Close
        i++;
        // endX[3] always equals sX, the start's x, so only y decides here. The values match when
        // the arc height spans the full box height, and then no closing line is needed.
        if (endY[3] != startY[0]) {
            cs.getSegment(i).code = PathSegment.CODE_LINE;
            cs.getSegment(i).endX = startX[0];
            cs.getSegment(i).endY = startY[0];
            i++;
        }
        cs.getSegment(i).code = PathSegment.CODE_CLOSE;
        return cs;
    }

    /**
     * Type 2 starts with CODE_MOVE_DOWN and any other type with CODE_MOVE_UP; a positive type also
     * adds a line back to the first point. Capacity n+2 covers the move, n-1 lines, that optional
     * line and the CODE_CLOSE. For example, n=3 with type 2 gives: move, line, line, line to point
     * 0, close.
     */
    static PathSegmentList createPolygon(final int[] xPoints, final int[] yPoints, int n, final int type /*Polygon or Line*/) {
        PathSegmentList cs = new PathSegmentList(n + 2);

        int i = 0;
        PathSegment segment = cs.getSegment(i);
        segment.code = (type == 2) ? PathSegment.CODE_MOVE_DOWN : PathSegment.CODE_MOVE_UP;
        segment.endX = xPoints[i];
        segment.endY = yPoints[i];

        // The move already used point 0, so n-1 lines follow, with i indexing both the segment
        // list and the point arrays; n must be at least 1 because point 0 is always read.
        --n;
        for (; n > 0; n--) {
            segment = cs.getSegment(++i);
            segment.code = PathSegment.CODE_LINE;
            segment.endX = xPoints[i];
            segment.endY = yPoints[i];
        }

        if (type > 0) {
            segment = cs.getSegment(++i);
            segment.code = PathSegment.CODE_LINE;
            segment.endX = xPoints[0];
            segment.endY = yPoints[0];
        }
        cs.getSegment(++i).code = PathSegment.CODE_CLOSE;

        return cs;
    }

    /**
     * Same walk as fromShape, but each shape coordinate is multiplied by SCALE before startX or
     * startY is added; for example, point (2, 3) with start (100, 200) becomes (130, 245).
     */
    static PathSegmentList fromScaledShape(final Shape shape, final int startX, final int startY, final boolean penDown) {
        final float[] point = new float[6];

        // A null transform makes the iterator return the shape's coordinates unchanged.
        PathIterator pIter = shape.getPathIterator(null);
        // Starts empty and appends each segment, so cs.size()-1 always refers to the previously
        // added segment.
        PathSegmentList cs = new PathSegmentList(0);
        int pIdx = 0;
        int cType;

        // Loop through all path segments
        while (!pIter.isDone()) {
            PathSegment segment = new PathSegment();
            cType = pIter.currentSegment(point); // Get path segment
            switch (cType) {
                case PathIterator.SEG_MOVETO:
                    if (penDown) {
                        segment.code = PathSegment.CODE_MOVE_DOWN;
                    } else {
                        segment.code = PathSegment.CODE_MOVE_UP;
                    }

                    segment.endX = point[0] * SCALE + startX;
                    segment.endY = point[1] * SCALE + startY;
                    break;
                case PathIterator.SEG_LINETO:
                    segment.code = PathSegment.CODE_LINE;
                    segment.endX = point[0] * SCALE + startX;
                    segment.endY = point[1] * SCALE + startY;
                    break;
                case PathIterator.SEG_QUADTO: // Just a bezier curve with only one control point
                    segment.code = PathSegment.CODE_CURVE;
                    // A quadratic needs its start point, which is taken from the end of the last
                    // added segment. If the list is empty, the switch exits early and the curve is
                    // still added with its coordinates left at zero.
                    pIdx = cs.size() - 1;
                    if (pIdx < 0) { // We require a previous point, if none is found, break
                        break;
                    }
                    double oldX = cs.getSegment(pIdx).endX;
                    double oldY = cs.getSegment(pIdx).endY;
                    // The control points are derived from the previous end point and the quadratic control point
                    double qX = point[0] * SCALE + startX;
                    double qY = point[1] * SCALE + startY;
                    segment.endX = point[2] * SCALE + startX;
                    segment.endY = point[3] * SCALE + startY;
                    setQuadControlPoints(segment, oldX, oldY, qX, qY);

                    break;
                case PathIterator.SEG_CUBICTO:
                    segment.code = PathSegment.CODE_CURVE;
                    segment.x1 = point[0] * SCALE + startX;
                    segment.y1 = point[1] * SCALE + startY;
                    segment.x2 = point[2] * SCALE + startX;
                    segment.y2 = point[3] * SCALE + startY;
                    segment.endX = point[4] * SCALE + startX;
                    segment.endY = point[5] * SCALE + startY;

                    break;
                case PathIterator.SEG_CLOSE:
                    // The iterator is advanced here, so continue skips the next() at the end of
                    // the loop. A close is kept only when it is the shape's last segment; an inner
                    // close is dropped, and the following subpath continues in the same list.
                    pIter.next(); // Peek at next segment
                    if (pIter.isDone()) {
                        segment.code = PathSegment.CODE_CLOSE;
                        cs.addSegment(segment);
                        // Making the first move CODE_MOVE_DOWN lets writeSegments emit a closing h
                        // for a closed shape even when penDown is false.
                        cs.getSegment(0).code = PathSegment.CODE_MOVE_DOWN; // Restore original move down
                    }
                    continue;
            }
            cs.addSegment(segment);
            pIter.next();
        }

        // Always end with labeling area as closed
        pIdx = cs.size() - 1;
        if (pIdx >= 0) {
            if (cs.getSegment(pIdx).code != PathSegment.CODE_CLOSE) { // Last point is not closed
                PathSegment segment = new PathSegment();
                // Add path from last point to first point
                segment.code = PathSegment.CODE_MOVE_UP;
                segment.endX = cs.getSegment(0).endX;
                segment.endY = cs.getSegment(0).endY;
                cs.addSegment(segment);

                // Close polygon path
                PathSegment close = new PathSegment();
                close.code = PathSegment.CODE_CLOSE;
                cs.addSegment(close);
            }
        } else { // We have no path!
            PathSegment close = new PathSegment();
            close.code = PathSegment.CODE_CLOSE;
            cs.addSegment(close);
        }

        return cs;
    }

    /**
     * Turns a Shape into a terminated segment list in the shape's own units, offset by startX and
     * startY. penDown picks the move code for every SEG_MOVETO, and so decides whether
     * writeSegments closes each subpath with h.
     */
    static PathSegmentList fromShape(final Shape shape, final int startX, final int startY, final boolean penDown) {
        final float[] point = new float[6];

        PathIterator pIter = shape.getPathIterator(null);
        PathSegmentList cs = new PathSegmentList(0);
        int pIdx = 0;
        int cType;

        // Loop through all path segments
        while (!pIter.isDone()) {
            PathSegment segment = new PathSegment();
            cType = pIter.currentSegment(point); // Get path segment
            switch (cType) {
                case PathIterator.SEG_MOVETO:
                    if (penDown) {
                        segment.code = PathSegment.CODE_MOVE_DOWN;
                    } else {
                        segment.code = PathSegment.CODE_MOVE_UP;
                    }

                    segment.endX = point[0] + startX;
                    segment.endY = point[1] + startY;
                    break;
                case PathIterator.SEG_LINETO:
                    segment.code = PathSegment.CODE_LINE;
                    segment.endX = point[0] + startX;
                    segment.endY = point[1] + startY;
                    break;
                case PathIterator.SEG_QUADTO: // Just a bezier curve with only one control point
                    segment.code = PathSegment.CODE_CURVE;
                    pIdx = cs.size() - 1;
                    if (pIdx < 0) { // We require a previous point, if none is found, break
                        break;
                    }
                    double oldX = cs.getSegment(pIdx).endX;
                    double oldY = cs.getSegment(pIdx).endY;
                    // The control points are derived from the previous end point and the quadratic control point
                    double qX = point[0] + startX;
                    double qY = point[1] + startY;
                    segment.endX = point[2] + startX;
                    segment.endY = point[3] + startY;
                    setQuadControlPoints(segment, oldX, oldY, qX, qY);

                    break;
                case PathIterator.SEG_CUBICTO:
                    segment.code = PathSegment.CODE_CURVE;
                    segment.x1 = point[0] + startX;
                    segment.y1 = point[1] + startY;
                    segment.x2 = point[2] + startX;
                    segment.y2 = point[3] + startY;
                    segment.endX = point[4] + startX;
                    segment.endY = point[5] + startY;
                    break;
                case PathIterator.SEG_CLOSE:
                    pIter.next(); // Peek at next segment
                    if (pIter.isDone()) {
                        segment.code = PathSegment.CODE_CLOSE;
                        cs.addSegment(segment);
                        cs.getSegment(0).code = PathSegment.CODE_MOVE_DOWN; // Restore original move down
                    }
                    continue;
            }
            cs.addSegment(segment);
            pIter.next();
        }

        // Always end with labeling area as closed
        pIdx = cs.size() - 1;
        if (pIdx >= 0) {
            if (cs.getSegment(pIdx).code != PathSegment.CODE_CLOSE) { // Last point is not closed
                PathSegment segment = new PathSegment();
                // Add path from last point to first point
                segment.code = PathSegment.CODE_MOVE_UP;
                segment.endX = cs.getSegment(0).endX;
                segment.endY = cs.getSegment(0).endY;
                cs.addSegment(segment);

                // Close polygon path
                PathSegment close = new PathSegment();
                close.code = PathSegment.CODE_CLOSE;
                cs.addSegment(close);
            }
        } else { // We have no path!
            PathSegment close = new PathSegment();
            close.code = PathSegment.CODE_CLOSE;
            cs.addSegment(close);
        }

        return cs;
    }

    /**
     * Sets the two cubic control points of a quadratic curve from the previous end point, the
     * quadratic control point and the end point already set on the segment.
     */
    private static void setQuadControlPoints(final PathSegment segment, final double oldX, final double oldY, final double qX, final double qY) {
        // Each cubic control point lies two thirds of the way from a curve end to the quadratic
        // control point. With start (0,0), control (30,0) and end (30,30) this gives (20,0) and
        // (30,10).
        segment.x1 = oldX + 2.0 / 3.0 * (qX - oldX);
        segment.y1 = oldY + 2.0 / 3.0 * (qY - oldY);
        segment.x2 = segment.endX + 2.0 / 3.0 * (qX - segment.endX);
        segment.y2 = segment.endY + 2.0 / 3.0 * (qY - segment.endY);
    }

    /**
     * Writes n first, then one m, l or c operator per segment until the first CODE_CLOSE, which is
     * never printed itself; a list without one runs past count and getSegment throws
     * ArrayIndexOutOfBoundsException. started records whether the current subpath began with
     * CODE_MOVE_DOWN, so h closes only those subpaths, either before the next move or once at the
     * end.
     */
    static void writeSegments(final OutputBuffer out, final PathSegmentList cs) {
        out.write('n');
        out.write('\n');
        PathSegment segment;
        boolean started = false;
        int idx = 0;

        for (segment = cs.getSegment(idx++); segment.code != PathSegment.CODE_CLOSE; segment = cs.getSegment(idx++)) {
            switch (segment.code) {
                case CODE_MOVE_DOWN:
                    // Closes the previous pen-down subpath before this one begins.
                    if (started) {
                        out.write(' ');
                        out.write('h');
                        out.write('\n');
                    }
                    started = true;
                    out.writeNumber(segment.endX, 1);
                    out.write(' ');
                    out.writeNumber(segment.endY, 1);
                    out.write(' ');
                    out.write('m');
                    out.write('\n');
                    break;
                case CODE_MOVE_UP:
                    if (started) {
                        out.write(' ');
                        out.write('h');
                        out.write('\n');
                    }
                    // A pen-up move closes any open pen-down subpath first, then starts one that
                    // will not receive an h.
                    started = false;
                    out.writeNumber(segment.endX, 1);
                    out.write(' ');
                    out.writeNumber(segment.endY, 1);
                    out.write(' ');
                    out.write('m');
                    out.write('\n');
                    break;
                case CODE_CURVE:
                    out.writeNumber(segment.x1, 1);
                    out.write(' ');
                    out.writeNumber(segment.y1, 1);
                    out.write(' ');
                    out.writeNumber(segment.x2, 1);
                    out.write(' ');
                    out.writeNumber(segment.y2, 1);
                    out.write(' ');
                    out.writeNumber(segment.endX, 1);
                    out.write(' ');
                    out.writeNumber(segment.endY, 1);
                    out.write(' ');
                    out.write('c');
                    out.write('\n');
                    break;
                case CODE_LINE:
                    out.writeNumber(segment.endX, 1);
                    out.write(' ');
                    out.writeNumber(segment.endY, 1);
                    out.write(' ');
                    out.write('l');
                    out.write('\n');
                    break;
                // CODE_CLOSE ends the loop, so any code other than the four above stops output
                // with a RuntimeException.
                default:
                    throw new RuntimeException("Internal exception parsing bezier path");
            }
        }
        // Closes the final subpath when it began with CODE_MOVE_DOWN.
        if (started) {
            out.write('h');
            out.write('\n');
        }
    }

    static void writeColoredFill(final OutputBuffer out, final PathSegmentList cs, final int type/*Polygon or Line*/, final int fillColor) {
        // A fully transparent color writes only a % comment line and no path, so nothing is
        // filled.
        if (ColorUtils.getAlpha(fillColor) == 0) {
            out.writeString("%transparent color\n");
            return;
        }
        PdfColorState.writeFillColor(out, -1, fillColor);
        writeSegments(out, cs);

        // Type 1 selects the nonzero winding fill f; every other type uses the even-odd fill f*.
        out.write('f');
        if (type != 1) {
            out.write('*');
        }
        out.write('\n');
    }

    static void writeFill(final OutputBuffer out, final PathSegmentList cs, final int type/*Polygon or Line*/) {
        // No color is written here, so the fill uses whatever color was set in the output before
        // this call; the fill rule follows the same type test as writeColoredFill.
        writeSegments(out, cs);

        out.write('f');
        if (type != 1) {
            out.write('*');
        }
        out.write('\n');
    }

}
