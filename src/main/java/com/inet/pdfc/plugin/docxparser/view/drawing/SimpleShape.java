package com.inet.pdfc.plugin.docxparser.view.drawing;

import com.inet.graphics.BasicStrokeStyle;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.style.LineStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TextBodyProperties;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple shape with filling.
 */
public class SimpleShape extends AbstractDrawingElement {

    protected enum PolygonType {
        /** start of shape Name. */
        pentagon(5),
        /** start of shape Name. */
        hexagon(6),
        /** start of shape Name. */
        heptagon(7),
        /** start of shape Name. */
        octagon(8),
        /** start of shape Name. */
        decagon(10),
        /** start of shape Name. */
        dodecagon(12);

        private int sides;

        /**
         *
         * @param sides
         */
        private PolygonType(int sides) {
            this.sides = sides;
        }

        /**
         * @return sides
         */
        public int getSides() {
            return sides;
        }
    }

    /**
     * Shape Type for simple shapes.
     */
    public enum ShapeType {
        line, rect, multiline, star, ellipse, roundRect,
        /**right Arrow */
        rightArrow,
        /**flowChart Alternate Process */
        flowChartAlternateProcess,
        /**diamond */
        diamond,
        /**bracket Pair */
        bracketPair,
        straightConnector1, nCorner, bentConnector3,
        /**
         * Futher shapes
         */
        flowChartDecision, ellipseRibbon, triangle, rtTriangle, foldedCorner, horizontalScroll, snip1Rect,
        /**
         * Further shapes
         */
        snip2DiagRect, snip2SameRect, snipRoundRect, round1Rect, round2DiagRect, round2SameRect, cloud, arc, quadArrow, leftArrow, cube;
    }

    private boolean filled = true;

    private boolean hollow = false;

    private Paint fillPaint;

    private Paint linePaint;

    private GradientFill fillFactory;

    private double lineWidth = 20;

    private String compoundType;

    private LineStyle lineStyle = LineStyle.SINGLE;

    private TextBodyProperties styleRef;

    private Shape customPath;

    private boolean mirrored = false;

    private ArrayList<Path2D.Double> subPaths;

    private ShapeType shapeType = ShapeType.rect;

    /** The number of corners of this star or n-corner shape, 0 if never set */
    private int corners = 0;

    private HashMap<String, String> adjustments;

    private int lineJoin = BasicStroke.JOIN_MITER;

    private int lineCap = BasicStroke.CAP_SQUARE;

    private double minWidth = 0;

    private double minHeight = 0;

    /**
     * @param shapeTypeName
     * @param wholeBounds
     * @param rotation
     * @param scaleX
     * @param scaleY
     * @param flipMode
     */
    public SimpleShape(String shapeTypeName, Rectangle2D wholeBounds, double rotation, double scaleX, double scaleY, FlipMode flipMode) {
        super(wholeBounds, rotation, scaleX, scaleY, flipMode);
        parseShapeType(shapeTypeName);
        if (ShapeType.line.name().equalsIgnoreCase(getShapeType2().name())) {
            // Lines start with the NONE pattern, which gives a transparent stroke. The BorderSpec
            // constructor sets the border's own pattern afterwards.
            lineStyle = LineStyle.NONE;
        }
        DocXParserPlugin.LOGGER.debug("SimpleShape Type " + getShapeType2() + "\t" + super.toString());
    }

    /**
     * @param shapeTypeName
     * @param wholeBounds
     */
    public SimpleShape(String shapeTypeName, Rectangle2D wholeBounds) {
        this(shapeTypeName, wholeBounds, 0, 1, 1, FlipMode.NONE);
    }

    /**
     * Create a line based on border.
     *
     * @param style
     * @param p1
     *            point 1
     * @param p2
     *            point 2
     */
    public SimpleShape(BorderSpec style, Point2D p1, Point2D p2) {
        // The bounds are normalised, so the point order does not matter. Example: (100,50) and
        // (40,80) give the box (40,50,60,30). The custom path keeps the original direction and is
        // converted to points.
        this(ShapeType.line.name(),
                new Rectangle2D.Double(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()), Math.abs(p1.getX() - p2.getX()), Math.abs(p1
                        .getY() - p2.getY())));
        setLineWidth(style.getSize());
        this.customPath = new Line2D.Double(DocxConversionUtils.twipsToPoints(p1.getX()), DocxConversionUtils.twipsToPoints(p1.getY()), DocxConversionUtils
                .twipsToPoints(p2.getX()), DocxConversionUtils.twipsToPoints(p2.getY()));
        this.lineStyle = style.getType() != null ? style.getType() : LineStyle.SINGLE;
        // The border colour is stored as the fill paint. createLine copies it to the compound
        // parts, and arrow heads copy it as their line paint.
        this.fillPaint = style.getColor();
    }

    /**
     * @param wholeBounds
     * @param color
     */
    public SimpleShape(Rectangle2D wholeBounds, Color color) {
        this(ShapeType.rect.name(), wholeBounds);
        this.customPath = wholeBounds;
        this.linePaint = color;
    }

    /**
     * Adds a sub paths to the shape.
     *
     * @param path
     *            the sub path to add
     */
    public void addSubPath(Path2D.Double path) {
        // Adding any sub path turns the shape into a multiline, whatever type it had before.
        setShapeType(ShapeType.multiline);
        if (subPaths == null) {
            subPaths = new ArrayList<Path2D.Double>();
        }
        subPaths.add(path);
    }

    /**
     * Gets the shape
     *
     * @return transformed shape
     */
    public Shape getShapeInPoints() {
        // Sizes become points before the shape is built. Unlike getShape(), no element transform
        // is applied here; render adds that itself.
        return createShape(DocxConversionUtils.twipsToPoints(getWidth()), DocxConversionUtils.twipsToPoints(getHeight()), DocxConversionUtils
                .twipsToPoints(getPosition().getX()), DocxConversionUtils.twipsToPoints(getPosition().getY()));
    }

    /**
     * Get the Shape2D from the enumeration
     *
     * @return the shape serialized in enumeration
     */
    public ShapeType getShapeType2() {
        return shapeType;
    }

    /**
     * Gets the {@link TextBodyProperties} linked to this shape.
     *
     * @return the {@link TextBodyProperties}
     */
    public TextBodyProperties getStyleRef() {
        return styleRef;
    }

    /**
     * Sets the text properties of this shape.
     *
     * @param styleRef
     *            the {@link TextBodyProperties} to set
     */
    protected void setStyleRef(TextBodyProperties styleRef) {
        this.styleRef = styleRef;
    }

    /**
     * Gets the fill paint if this rectangle should be filled.
     *
     * @return the fill paint, or {@code null} if no filling is wanted
     */
    public Paint getFillPaint() {
        // A set fill paint is hidden while filling is switched off.
        return filled ? fillPaint : null;
    }

    /**
     * Gets whether or not this rectangle should be filled when drawn.
     *
     * @return {@code true} when filling is requested
     */
    protected boolean isFilled() {
        return filled;
    }

    /**
     * Switches the filling on or off.
     *
     * @param filled
     *            {@code true} to draw the filling
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    /**
     * Sets the paint to use for this rectangle when it has filling.
     *
     * @param fillPaint
     *            the fill paint
     */
    protected void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    /**
     * Sets the hollow state of this rectangle. Hollow rectangles are not plain.
     *
     * @param hollow
     *            {@code true} to creates a hollow rectangle
     */
    public void setHollow(boolean hollow) {
        this.hollow = hollow;
    }

    /**
     * Gets whether or not this rectangle is plain.
     * <p>
     * Plain rectangles have no gradient filling, no border paint and are not hollow.
     *
     * @return {@code true} when this rectangle is plain
     */
    protected boolean isPlain() {
        return fillFactory == null && linePaint == null && !hollow;
    }

    /**
     * Sets the {@link GradientFill} used to create the gradient fill painting.
     *
     * @param fillFactory
     *            the factory to use
     */
    protected void setFillFactory(GradientFill fillFactory) {
        this.fillFactory = fillFactory;
    }

    /**
     * Gets the paint used for the border of the element.
     *
     * @return the linePaint or null
     */
    public Paint getLinePaint() {
        return linePaint;
    }

    /**
     * Sets the paint to use for this rectangle for it's boarder line.
     *
     * @param linePaint
     *            the linePaint to set
     */
    public void setLinePaint(Paint linePaint) {
        this.linePaint = linePaint;
    }

    public BasicStroke createStroke() {
        double width;

        BasicStrokeStyle style;
        // These are the styles expected by BasicStrokeStyle.getBasicStrokeFromStyle.
        // Patterns not listed fall back to a single line.
        if (lineStyle == LineStyle.NONE) {
            // transparent
            style = BasicStrokeStyle.LINE_STYLE_NONE;
        } else if (lineStyle == LineStyle.DOTTED || lineStyle == LineStyle.DOT_DASH) {
            // dotted and dotDash (both short dots)
            style = BasicStrokeStyle.LINE_STYLE_DOTTED;
        } else if (lineStyle == LineStyle.DOT || lineStyle == LineStyle.SYS_DASH) {
            // short dots
            style = BasicStrokeStyle.LINE_STYLE_DASHED;
        } else if (lineStyle == LineStyle.DASHED) {
            // great dots / dash
            style = BasicStrokeStyle.LINE_STYLE_DOTTED_SQUARE;
        } else if (lineStyle == LineStyle.DASH_LONG) {
            // long dash
            style = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINT;
        } else if (lineStyle == LineStyle.DASH_LONG) {
            // long dash
            style = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINT;
        } else if (lineStyle == LineStyle.DOT_DOT_DASH) {
            // long dash and two short dots
            style = BasicStrokeStyle.LINE_STYLE_DASHEDPOINT;
        } else if (lineStyle == LineStyle.LG_DASH_DOT) {
            // long dash and dot
            style = BasicStrokeStyle.LINE_STYLE_LONGDASHED;
        } else if (lineStyle == LineStyle.DASH_DOT_STROKED) {
            // long dash and three short dots
            style = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINTPOINT;
        } else {
            // they are all long
            style = BasicStrokeStyle.LINE_STYLE_SINGLE;
        }
        // lineWidth is kept in the same unit as the bounds and becomes points only here. The
        // default of 20 becomes 1 point.
        width = DocxConversionUtils.twipsToPoints(lineWidth);
        BasicStroke result = BasicStrokeStyle.getBasicStrokeFromStyle(style, (float) width);
        if (result != null) {
            // The stroke is rebuilt so that this shape's cap and join apply. 1f is the smallest
            // miter limit BasicStroke accepts, and the dash phase restarts at 0. A null stroke is
            // passed through.
            result = new BasicStroke(result.getLineWidth(), lineCap, lineJoin, 1f, result.getDashArray(), 0f);
        }

        return result;
    }

    protected void setLineWidth(double w) {
        this.lineWidth = w;
    }

    /**
     * Sets the compound type attribute.
     */
    public void setCompoundType(String cmp) {
        compoundType = cmp;
    }

    /**
     * Set the line style
     *
     * @param lineStyle
     */
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    /**
     * Gets the ShapeType from the enumeration
     *
     * @return the shape serialized in enum
     */
    protected ShapeType getShapeType() {
        return shapeType;
    }

    protected void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    /**
     * A name starting with "star" becomes a star with its trailing number as the corner count,
     * e.g. "star7" gives 7. Polygon names match in any case and become nCorner. Other names must
     * match a ShapeType exactly, case included. Any failure, including a null name, is only
     * logged, and the type stays as it was (rect by default).
     */
    protected void parseShapeType(String shapeName) {
        try {
            String lowerCaseShapeName = shapeName.toLowerCase();
            if (lowerCaseShapeName.startsWith(ShapeType.star.name().toLowerCase())) {
                // The parser has found a star with x number of corner.
                // Eg (star7)
                setShapeType(ShapeType.star);
                // Set the number of corner.
                if (DocxConversionUtils.parseTrailingNumber(lowerCaseShapeName) == -1) {
                    DocXParserPlugin.LOGGER.warn("The number of corner for the star is not valid. The type description is " + shapeName);
                    // The star keeps the corner count it held before.
                    return;
                }
                corners = DocxConversionUtils.parseTrailingNumber(lowerCaseShapeName);
            } else {
                // The parser has found an N shape.
                for (PolygonType polygon : PolygonType.values()) {
                    if (polygon.name().equalsIgnoreCase(shapeName)) {
                        // Return a n-corner shape.
                        setShapeType(ShapeType.nCorner);
                        // Set the number of corner.
                        corners = polygon.getSides();
                        return;
                    }
                }
                // The parser has found a known shape.
                // Eg (cube)
                setShapeType(ShapeType.valueOf(shapeName));
            }
        } catch (Exception e) {
            IllegalArgumentException t = new IllegalArgumentException("Unknown shape type '" + shapeName + "'");
            t.initCause(e);
            DocXParserPlugin.LOGGER.error(t);
        }

    }

    /**
     * The map is kept by reference, and applyArrowHeads writes extra keys into it. Arrow points
     * are only computed when the type is already straightConnector1, so the type must be set
     * before this call.
     */
    protected void setAdjustments(HashMap<String, String> adjustment2) {
        this.adjustments = adjustment2;
        if (getShapeType() == ShapeType.straightConnector1) {
            // Render the twoClick and endArrows
            applyArrowHeads();
        }

    }

    /**
     * Calculates the start, end and arrow head points of the connector and stores them in the adjustments.
     */
    private void applyArrowHeads() {
        // head
        String head = adjustments.get("head_type");
        // tail
        String tail = adjustments.get("tail_type");

        // The head has two diminuses
        double headW = lookupArrowSize("head_w", head) * 20;
        double headLen = lookupArrowSize("head_len", head) * 20;
        // The tail has two diminuses
        double tailW = lookupArrowSize("tail_w", tail) * 20;
        double tailLen = lookupArrowSize("tail_len", tail) * 20;

        // Calculate the angle between to points.
        double line = Math.sqrt(getWidth() * getWidth() + getHeight() * getHeight());
        // With a non-negative height this gives an angle from 0 (horizontal) to π/2 (vertical). A
        // connector where both sizes are zero divides 0 by 0 and gets NaN.
        double angle = Math.asin(super.getHeight() / line);

        // Create and set the start and end point
        Point2D.Double p0;
        Point2D.Double p1;
        // The raw height is tested here, not getHeight(), because getHeight() reports minHeight
        // once a height of zero has been replaced by it.
        if (super.getHeight() == 0) {
            // horizontal
            minHeight = Math.max(headW, tailW);
            p0 = new Point2D.Double(0, getHeight() / 2);
            p1 = new Point2D.Double(getWidth(), getHeight() / 2);
        } else if (super.getWidth() == 0) {
            // vertical
            minWidth = Math.max(headW, tailW);
            p0 = new Point2D.Double(getWidth() / 2, 0);
            p1 = new Point2D.Double(getWidth() / 2, getHeight());
        } else {
            // cross
            p0 = new Point2D.Double(0, 0);
            p1 = new Point2D.Double(getWidth(), getHeight());
        }

        // Save the start and end point.
        putPoint(this.adjustments, p0, this.getWidth(), this.getHeight(), "startP");
        putPoint(this.adjustments, p1, this.getWidth(), this.getHeight(), "endP");

        // Calculate the position of the tail based on the start and
        // the end point.
        if (tail != null && !"none".equals(tail)) {
            // The tail sits at the end point and reaches back along the line (negative x). The
            // head at line 519 sits at the start point and reaches forward.
            Point2D.Double tA = rotatePoint(new Point2D.Double(-tailLen, tailW / 2), p1, angle);
            putPoint(this.adjustments, tA, this.getWidth(), this.getHeight(), "tailAP");
            Point2D.Double tB = rotatePoint(new Point2D.Double(-tailLen, -tailW / 2), p1, angle);
            putPoint(this.adjustments, tB, this.getWidth(), this.getHeight(), "tailBP");
        }

        // Calculate the position of the head based on the start and
        // the end point.
        if (head != null && !"none".equals(head)) {
            // headAp and beAp
            Point2D.Double hA = rotatePoint(new Point2D.Double(headLen, headW / 2), p0, angle);
            putPoint(this.adjustments, hA, this.getWidth(), this.getHeight(), "headAP");
            Point2D.Double hB = rotatePoint(new Point2D.Double(headLen, -headW / 2), p0, angle);
            putPoint(this.adjustments, hB, this.getWidth(), this.getHeight(), "headBP");
        }

        // The arrow get the same color as the line.
        setLinePaint(getFillPaint());
    }

    private static void putPoint(HashMap<String, String> adjustment, Point2D.Double p, double width, double height, String baseName) {
        // Points are stored as fractions of the shape's size, so they scale with it. A zero width
        // or height here would divide by zero; the flat and upright cases avoid this by setting
        // minHeight or minWidth first.
        adjustment.put(baseName + "x", String.valueOf(p.getX() / width));
        adjustment.put(baseName + "y", String.valueOf(p.getY() / height));
    }

    /**
     * The point is an offset from origin. It is rotated about (0,0) and then moved to origin, so
     * arrow heads are built pointing along +x and turned to match the line.
     */
    private static Point2D.Double rotatePoint(Point2D.Double point, Point2D.Double origin, double angle) {
        Point2D.Double rotated = new Point2D.Double();
        AffineTransform transform = new AffineTransform();
        transform.rotate(angle, 0, 0);
        transform.transform(point, rotated);
        return new Point2D.Double(rotated.getX() + origin.getX(), rotated.getY() + origin.getY());
    }

    /**
     * A "none" value or a missing key gives 1, "sm" gives 5 and "lg" gives 14. Any other value,
     * e.g. "med", keeps 9. The caller multiplies by 20, so "lg" becomes 280 width units.
     */
    private int lookupArrowSize(String name, String adjustmentValue) {
        // Find the factor
        int factor = 9;
        if ("none".equals(adjustmentValue) || name == null || adjustments.get(name) == null) {
            factor = 1;
        } else {
            // determine the factor
            switch (adjustments.get(name)) {
                case "sm": {
                    factor = 5;
                    break;
                }
                case "lg": {
                    factor = 14;
                    break;
                }
            }
        }
        return factor;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    protected void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Creates the shape based on the type of shape.
     *
     * @param width
     * @param height
     * @param x
     * @param y
     *
     * @return the shape to draw
     */
    private Shape createShape(double width, double height, double x, double y) {
        DocXParserPlugin.LOGGER.debug("\tType => " + getShapeType2() + "\tx:y wxh " + x + ":" + y + "\t" + (width) + "x" + (height));

        Shape shape = null;
        if (fillFactory != null) {
            // createShape changes linePaint as well as building the shape: a gradient here, null
            // for multiline, transparent for bentConnector3. Callers must read getLinePaint()
            // after the shape has been built, as render does.
            linePaint = fillFactory.createPaint(new Rectangle2D.Double(x, y, width, height));
        }

        switch (getShapeType()) {
            case line: {

                if (!isCompoundLine()) {
                    if (this.customPath != null) {
                        shape = this.customPath;
                    } else {
                        shape = new Line2D.Double(x, y, x + width, y + height);
                    }
                }

                else {
                    // When the line is a compound line type, the shape must be a Rectangle
                    // If this shape is defined as a compound shape, the x-position and the width will be decreased.
                    // Getting the right x-position and the width will be executed in the getCompoundLines() method..
                    double lW = DocxConversionUtils.twipsToPoints(lineWidth);
                    // The rectangle is inset by half the line width at both ends and is one line
                    // width tall. Example: width 100 and lW 6 give x + 3, width 94, height 6.
                    shape = new Rectangle2D.Double(x + lW / 2, y, width - lW, lW);
                }
                break;
            }
            case triangle: {
                shape = BorderDrawer.triangleShape(x, y, width, height, adjustments);
                break;
            }
            case rect: {
                shape = new Rectangle2D.Double(x, y, width, height);
                break;
            }
            case nCorner: {
                shape = BorderDrawer.regularPolygon(corners, x, y, width, height, 0);
                break;
            }
            case diamond: {
                shape = BorderDrawer.starShape(x, y, width, height, 0);
                break;
            }
            case star: {
                shape = BorderDrawer.presetShape(corners, x, y, width, height, adjustments);
                break;
            }
            case straightConnector1: {
                shape = BorderDrawer.arrowShape(x, y, width, height, adjustments);
                break;
            }
            case rightArrow: {
                shape = BorderDrawer.chevronShape(x, y, width, height, adjustments);
                break;
            }
            case rtTriangle: {
                shape = BorderDrawer.plainTriangleShape(x, y, width, height);
                break;
            }

            case multiline: {
                Path2D result = new Path2D.Double();
                // Sub paths are in unit coordinates, scaled to width and height and moved to x, y.
                // Example: (0.5, 1) in a 200x100 box at (10,20) lands at (110,120).
                AffineTransform transform = new AffineTransform(width, 0, 0, height, x, y);
                for (Path2D.Double sub : subPaths) {
                    result.append(sub.createTransformedShape(transform), false);
                }
                shape = result;
                linePaint = null;
                break;
            }
            case ellipse: {
                shape = new Ellipse2D.Double(x, y, width, height);
                break;
            }
            case roundRect: {
                // The corner size is 35% of the shorter side, e.g. 35 for a 200x100 box. The same
                // rule is used for all the rounded and snipped variants below.
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcWidth);
                break;
            }
            case snip1Rect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { 0, arcWidth, 0, 0 }, new double[] { 0, arcWidth, 0, 0 },
                        new CornerType[] { CornerType.NORMAL, CornerType.BEVEL, CornerType.NORMAL, CornerType.NORMAL });
                break;
            }
            case round1Rect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { 0, arcWidth, 0, 0 }, new double[] { 0, arcWidth, 0, 0 },
                        new CornerType[] { CornerType.NORMAL, CornerType.ROUND, CornerType.NORMAL, CornerType.NORMAL });
                break;
            }
            case snip2DiagRect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { 0, arcWidth, 0, arcWidth }, new double[] { 0, arcWidth, 0, arcWidth },
                        new CornerType[] { CornerType.NORMAL, CornerType.BEVEL, CornerType.NORMAL, CornerType.BEVEL });
                break;
            }
            case round2DiagRect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { arcWidth, 0, arcWidth, 0 }, new double[] { arcWidth, 0, arcWidth, 0 },
                        new CornerType[] { CornerType.ROUND, CornerType.NORMAL, CornerType.ROUND, CornerType.NORMAL });
                break;
            }
            case snip2SameRect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { arcWidth, arcWidth, 0, 0 }, new double[] { arcWidth, arcWidth, 0, 0 },
                        new CornerType[] { CornerType.BEVEL, CornerType.BEVEL, CornerType.NORMAL, CornerType.NORMAL });
                break;
            }
            case round2SameRect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { arcWidth, arcWidth, 0, 0 }, new double[] { arcWidth, arcWidth, 0, 0 },
                        new CornerType[] { CornerType.ROUND, CornerType.ROUND, CornerType.NORMAL, CornerType.NORMAL });
                break;
            }
            case snipRoundRect: {
                double arcWidth = Math.min(width, height) * 0.35;
                shape = new RoundRectShape.MutableRoundRect(x, y, width, height, new double[] { arcWidth, arcWidth, 0, 0 }, new double[] { arcWidth, arcWidth, 0, 0 },
                        new CornerType[] { CornerType.ROUND, CornerType.BEVEL, CornerType.NORMAL, CornerType.NORMAL });
                break;
            }
            case bentConnector3: {
                Path2D.Double path = new Path2D.Double();
                // Default adjX for the bent connector
                double adjX = 0.5;
                if (adjustments != null) {
                    String xPercent = adjustments.get("adj");
                    if (xPercent != null) {
                        // Calculate the position of the center for the bend line
                        // The configuration is formated like "val 48391"
                        if (xPercent.startsWith("val ")) {
                            xPercent = xPercent.substring(4);
                        }
                        // "val 48391" gives a bend at 0.48391 of the width. Text that is not an
                        // integer throws NumberFormatException, which is not caught here.
                        adjX = Integer.parseInt(xPercent) / 100000d;
                    }
                }

                // Draw the connector bended to right side
                path.moveTo(x, y);
                path.lineTo(x + width * adjX, y);
                path.lineTo(x + width * adjX, y + height);
                path.lineTo(x + width, y + height);
                shape = path;
                // The border line is transparent
                linePaint = new Color(0, 0, 0, 0);
                break;
            }
            default:
                // Types without a case, such as cloud or cube, are drawn as their bounding
                // rectangle, and an error is logged on every call.
                shape = new Rectangle2D.Double(x, y, width, height);
                DocXParserPlugin.LOGGER.error("Not implemented shape type " + getShapeType());
                break;
        }
        return shape;
    }

    @Override
    public double getWidth() {
        double width = super.getWidth();
        // A zero size falls back to the minimum that only applyArrowHeads sets, so flat connectors
        // still get an area for their heads.
        if (width != 0) {
            return width;
        }
        return minWidth;
    }

    @Override
    public double getHeight() {
        double height = super.getHeight();
        if (height != 0) {
            return height;
        }
        return minHeight;
    }

    /**
     *
     * @return true when the shape is compound
     */
    public boolean isCompoundLine() {
        // Find correct line elements
        if (getShapeType() == ShapeType.line) {
            // If the shape is a line and has a compound type, the shape is not simple.
            // The decision is based on the compound type.
            if (compoundType != null && !compoundType.equals("sng")) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @return array of shape if there is a compound line
     */
    public SimpleShape[] getCompoundLines() {
        // Line widths passed to createLine stay in the lineWidth unit, while positions and offsets
        // are in points. Example "dbl" with lineWidth 60: lw is 3, and there are two lines each 20
        // wide, the second at y0 + 2. Returns null for non-line shapes and for compound types with
        // no case here.
        SimpleShape[] compounds = null;
        if (getShapeType() == ShapeType.line) {
            double length = DocxConversionUtils.twipsToPoints(getShape().getBounds2D().getWidth());
            double lW = lineWidth;
            double lw = DocxConversionUtils.twipsToPoints(lW);
            double x0 = DocxConversionUtils.twipsToPoints(getTransform().getTranslateX());
            double y0 = DocxConversionUtils.twipsToPoints(getTransform().getTranslateY());
            if ("dbl".equals(compoundType)) {
                // Split with two lines
                double part = lw / 3;
                double partW = lW / 3;
                compounds = new SimpleShape[2];
                compounds[0] = createLine(partW, x0, x0 + length, y0);
                compounds[1] = createLine(partW, x0, x0 + length, y0 + part * 2);
            } else if ("tri".equals(compoundType)) {
                // Split with three lines
                double part = lw / 6;
                double partW = lW / 6;
                compounds = new SimpleShape[3];
                compounds[0] = createLine(partW, x0, x0 + length, y0);
                compounds[1] = createLine(partW * 2, x0, x0 + length, y0 + part * 2.5);
                compounds[2] = createLine(partW, x0, x0 + length, y0 + part * 2.5 + part * 2.5);
            } else if ("thickThin".equals(compoundType)) {
                // Split with the two lines
                // Fist line is double size and thick.
                double part = lw / 4;
                double partW = lW / 4;
                compounds = new SimpleShape[2];
                compounds[0] = createLine(partW * 2, x0, x0 + length, y0);
                compounds[1] = createLine(partW, x0, x0 + length, y0 + part * 2.5);
            } else if ("thinThick".equals(compoundType)) {
                // Split with the two lines
                // Last line is double size and thick.
                double part = lw / 4;
                double partW = lW / 4;
                compounds = new SimpleShape[2];
                compounds[0] = createLine(partW, x0, x0 + length, y0);
                compounds[1] = createLine(partW * 2, x0, x0 + length, y0 + part * 2.5);
            } else {
                // Split is not implemented
                DocXParserPlugin.LOGGER.error("Not implemented line type " + compoundType);
            }
        }
        return compounds;
    }

    public SimpleShape createLine(double lineWidth, double x1, double x2, double y1) {
        // The copy has no compound type, so createShape returns its customPath unchanged. The
        // height of 1 only keeps the bounds from being empty.
        SimpleShape line = new SimpleShape(ShapeType.line.name(), new Rectangle2D.Double(x1, y1, Math.abs(x1 - x2), 1));
        line.fillPaint = getFillPaint();
        line.linePaint = getLinePaint();
        line.lineStyle = lineStyle;
        line.lineWidth = lineWidth;
        line.customPath = new Line2D.Double(x1, y1, x2, y1);
        return line;

    }

    @Override
    public Shape getShape() {
        // This works in the unconverted unit and applies the element transform, unlike
        // getShapeInPoints().
        Shape shape = createShape(getWidth(), getHeight(), getPosition().getX(), getPosition().getY());
        return getTransform().createTransformedShape(shape);
    }

    @Override
    public void render(DrawableLayers centralLayer, AffineTransform reverseTransform, RenderContext context, long zPosition) {
        // Correction of the start right-cornet-position is required.
        AffineTransform affineTransform = transformFor(DocxConversionUtils.twipsToPoints(getPosition().getX()), DocxConversionUtils
                .twipsToPoints(getPosition().getY()), DocxConversionUtils.twipsToPoints(getWidth()), DocxConversionUtils.twipsToPoints(getHeight()));
        // The reverse transform is applied after the point-based element transform.
        affineTransform.preConcatenate(reverseTransform);
        Shape shape = affineTransform.createTransformedShape(getShapeInPoints());

        DrawableElement element;
        if (isCompoundLine()) {
            List<DrawableElement> elements = new ArrayList<DrawableElement>();
            // Render the shape in mulitple shapes
            for (SimpleShape part : getCompoundLines()) {
                // The parts only get the reverse transform, because their coordinates already
                // include the element's translation from getCompoundLines.
                ShapeElement partOfLine = new ShapeElement(false, context.getTotalPageNumber(), part.getPosition(), reverseTransform.createTransformedShape(part
                        .getShapeInPoints()), part.createStroke(), part.getFillPaint(), part.getLinePaint(), context.nextElementId());
                partOfLine.setX(DocxConversionUtils.twipsToPoints(part.getPosition().getX()));
                partOfLine.setY(DocxConversionUtils.twipsToPoints(part.getPosition().getY()));
                elements.add(partOfLine);
            }
            // This must be a group.
            element = new StructureElement(ElementType.LayoutGroup, shape.getBounds2D(), elements, context.getTotalPageNumber(), context.nextElementId());
        } else {
            // Render shape as single shape
            element = new ShapeElement(false,
                    context.getTotalPageNumber(), new Point2D.Double(shape.getBounds2D().getX(), shape.getBounds2D().getY()), shape, createStroke(), getFillPaint(),
                    getLinePaint(), context.nextElementId());
        }
        centralLayer.addElement(element, zPosition);
    }

    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }

    @Override
    public String toString() {
        // This builds the shape twice, and createShape may change linePaint as a side effect.
        return "SimpleShape{" + "lineStyle=" + getShapeType() + "\tsize = (" + getShape().getBounds2D().getWidth() + " x " + getShape().getBounds2D().getHeight()
                + ") }";
    }

}
