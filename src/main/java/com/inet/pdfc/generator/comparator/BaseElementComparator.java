package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.CubicCurveShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.QuadCurveShape;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.ImageComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Objects;

/**
 * Provide some options to control the compare
 */
@InternalApi
public class BaseElementComparator implements IElementComparator, Serializable {

    /**
     * The tolerance to compare coordinates of straight lines.
     */
    private double tolerance = 3;

    /**
     * Transient, so it is null after deserialization until init is called again.
     */
    private transient ImageComparator imageComparator;

    BaseElementComparator( IProfile config ) {
        imageComparator = new ImageComparator( config );

        // Clamped to a tiny positive minimum: a negative configured value would otherwise reject
        // even identical coordinates in isDifferenceEquals.
        tolerance = Math.max( 1E-7, config.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( IProfile config ) {
        // Only the image comparator is rebuilt; the line tolerance keeps the value set at
        // construction.
        imageComparator = new ImageComparator( config );
    }

    @Override
    public boolean isEqual( DrawableElement o1, DrawableElement o2 ) {
        // Cheap check first: elements with different compare hashes are never equal, whatever the
        // type-specific rules below would say.
        if( o1.getCompareHash() != o2.getCompareHash() ) {
            return false;
        }
        ElementType type = o1.getType();
        if( o1.getType() != o2.getType() ) {
            return false;
        }
        switch( type ) {
            case Text:
                return ( (TextElement)o1 ).getText().equals( ( (TextElement)o2 ).getText() );
            case TextWord:
                return ( (WordElement)o1 ).getCompareWord().equals( ( (WordElement)o2 ).getCompareWord() );
            case Image:
                return isEqualImage( o1, o2 );
            case Shape:
                return isEqualShape( o1, o2 );
            case Curve:
                return isEqualCurve( o1, o2 );
            case Line:
                return isEqualLine( o1, o2 );
            case Annotation:
                return isEqualAnnotation( o1, o2 );
            case InternalMarkup:
                return o1.equals( o2 );
            case ControlCheckBox:
            case ControlSignature:
            case ControlText:
                // Controls get no content comparison here, only the same concrete class plus the
                // size check below.
                if( o1.getClass() != o2.getClass() ) {
                    return false;
                }
                break;
            default: // break
        }
        // Only reached by controls and by types without a case above.
        return compareBounds( o1, o2 );
    }

    private boolean isEqualAnnotation( DrawableElement o1, DrawableElement o2 ) {
        AnnotationElement ae1 = (AnnotationElement)o1;
        AnnotationElement ae2 = (AnnotationElement)o2;
        if( !Objects.equals( ae1.getSubtype(), ae2.getSubtype() ) ) {
            return false;
        }
        // The action target is compared only when both are links; subtype and label are always
        // compared.
        if( ae1.isLink() && ae2.isLink() && !Objects.equals( ae1.getActionTarget(), ae2.getActionTarget() ) ) {
            return false;
        }
        if( !Objects.equals( ae1.getLabel(), ae2.getLabel() ) ) {
            return false;
        }
        return true;
    }

    /**
     * Compare two element that are both images.
     * 
     * @param o1 the first element to compare
     * @param o2 the other element to compare
     * @return {@code true} if both elements equals, {@code false} otherwise
     */
    protected boolean isEqualImage( DrawableElement o1, DrawableElement o2 ) {
        return imageComparator.isEqual( (ImageElement)o1, (ImageElement)o2 );
    }

    /**
     * Compare two element that are both shapes.
     * 
     * @param o1 the first element to compare
     * @param o2 the other element to compare
     * @return {@code true} if both elements equals, {@code false} otherwise
     */
    protected boolean isEqualShape( DrawableElement o1, DrawableElement o2 ) {
        ShapeElement shape1 = (ShapeElement)o1;
        ShapeElement shape2 = (ShapeElement)o2;
        Shape s1 = shape1.getShape();
        Shape s2 = shape2.getShape();
        // Different concrete Shape classes never match, so the casts below always succeed.
        if( s1.getClass() != s2.getClass() ) {
            return false;
        }
        if( s1 instanceof Line2D ) {
            return isEqualStraightLine( (Line2D)s1, (Line2D)s2 );
        } else if( s1 instanceof CubicCurve2D ) {
            return isEqualCubicCurve( (CubicCurve2D)s1, (CubicCurve2D)s2 );
        } else if( s1 instanceof QuadCurve2D ) {
            return isEqualQuadCurve( (QuadCurve2D)s1, (QuadCurve2D)s2 );
        } else {
            return compareBounds( o1, o2 );
        }
    }

    /**
     * Compare two element that are both lines.
     * 
     * @param o1 the first element to compare
     * @param o2 the other element to compare
     * @return {@code true} if both elements equals, {@code false} otherwise
     */
    protected boolean isEqualLine( DrawableElement o1, DrawableElement o2 ) {
        // The rotation difference is taken modulo PI, so directions half a turn apart count as the
        // same; the allowed gap is 0.1 radians.
        if( Math.abs( ( o1.getRotation() - o2.getRotation() ) % Math.PI ) > 0.1 ) {
            return false;
        }
        return isEqualStraightLine( ( (LineShape)o1 ).getLine(), ( (LineShape)o2 ).getLine() );
    }

    /**
     * Compare two element that are both curves.
     * 
     * @param o1 the first element to compare
     * @param o2 the other element to compare
     * @return {@code true} if both elements equals, {@code false} otherwise
     */
    protected boolean isEqualCurve( DrawableElement o1, DrawableElement o2 ) {
        if( o1.getClass() != o2.getClass() ) {
            return false;
        }
        if( o1 instanceof CubicCurveShape ) {
            return isEqualCubicCurve( ( (CubicCurveShape)o1 ).getCurve(), ( (CubicCurveShape)o2 ).getCurve() );
        } else if( o1 instanceof QuadCurveShape ) {
            return isEqualQuadCurve( ( (QuadCurveShape)o1 ).getCurve(), ( (QuadCurveShape)o2 ).getCurve() );
        } else {
            return compareBounds( o1, o2 );
        }
    }

    /**
     * Compare the bounds of both element and their actual classes
     * 
     * @param o1 the first element to compare
     * @param o2 the second element to compare
     * @return {@code true} if both bounds are equal, {@code false} otherwise.
     */
    protected boolean compareBounds( DrawableElement o1, DrawableElement o2 ) {
        // Only width and height are compared, not the position, so an element moved on the page
        // with the same size still counts as equal.
        Rectangle2D r1 = o1.getBounds();
        Rectangle2D r2 = o2.getBounds();
        if( o1.getClass() != o2.getClass() ) {
            return false;
        }
        if( Math.abs( r1.getWidth() - r2.getWidth() ) > tolerance ) {
            return false;
        }
        if( Math.abs( r1.getHeight() - r2.getHeight() ) > tolerance ) {
            return false;
        }
        return true;
    }

    /**
     * Every point is measured relative to the start point (x1, y1), so a curve shifted as a whole
     * still matches.
     */
    private boolean isEqualQuadCurve( QuadCurve2D s1, QuadCurve2D s2 ) {
        return isDifferenceEquals( s1.getX1(), s1.getX2(), s2.getX1(), s2.getX2(), tolerance )
            && isDifferenceEquals( s1.getY1(), s1.getY2(), s2.getY1(), s2.getY2(), tolerance )
            && isDifferenceEquals( s1.getX1(), s1.getCtrlX(), s2.getX1(), s2.getCtrlX(), tolerance )
            && isDifferenceEquals( s1.getY1(), s1.getCtrlY(), s2.getY1(), s2.getCtrlY(), tolerance );
    }

    /**
     * The same as the quad curve, with both control points measured relative to the start point.
     */
    private boolean isEqualCubicCurve( CubicCurve2D s1, CubicCurve2D s2 ) {
        return isDifferenceEquals( s1.getX1(), s1.getX2(), s2.getX1(), s2.getX2(), tolerance )
            && isDifferenceEquals( s1.getY1(), s1.getY2(), s2.getY1(), s2.getY2(), tolerance )
            && isDifferenceEquals( s1.getX1(), s1.getCtrlX1(), s2.getX1(), s2.getCtrlX1(), tolerance )
            && isDifferenceEquals( s1.getY1(), s1.getCtrlY1(), s2.getY1(), s2.getCtrlY1(), tolerance )
            && isDifferenceEquals( s1.getX1(), s1.getCtrlX2(), s2.getX1(), s2.getCtrlX2(), tolerance )
            && isDifferenceEquals( s1.getY1(), s1.getCtrlY2(), s2.getY1(), s2.getCtrlY2(), tolerance );
    }

    /**
     * Whether a line runs to the right, or downwards when it is vertical.
     * @param line the line
     * @return true if its first point comes first
     */
    private static boolean isForward( Line2D line ) {
        return line.getX1() < line.getX2() || ( line.getX1() == line.getX2() && line.getY1() < line.getY2() );
    }

    private boolean isEqualStraightLine( Line2D s1, Line2D s2 ) {
        Point2D start1;
        Point2D end1;
        // The endpoints are ordered by x, then by y, so that a line drawn in either direction compares equal.
        if( isForward( s1 ) ) {
            start1 = s1.getP1();
            end1 = s1.getP2();
        } else {
            start1 = s1.getP2();
            end1 = s1.getP1();
        }
        Point2D start2;
        Point2D end2;
        if( isForward( s2 ) ) {
            start2 = s2.getP1();
            end2 = s2.getP2();
        } else {
            start2 = s2.getP2();
            end2 = s2.getP1();
        }
        // Compares the extents of both lines (dx, dy), not their absolute positions.
        return isDifferenceEquals( start1.getX(), end1.getX(), start2.getX(), end2.getX(), tolerance ) //
            && isDifferenceEquals( start1.getY(), end1.getY(), start2.getY(), end2.getY(), tolerance );
    }

    /**
     * calculate the distance between the coordinates of four points by considering the line size.<br>
     * If one of the differences is smaller than half the tolerance, the tolerance is reduced to at most twice the
     * larger of both differences, so that small rounding errors are still compensated.
     * 
     * @param x1Element1 the first coordinate of the first element
     * @param x2Element1 the second coordinate of the first element
     * @param x1Element2 the first coordinate of the second element
     * @param x2Element2 the second coordinate of the second element
     * @param tolerance the tolerance of the difference, usually the line size
     * @return {@code true} if both differences are equal within the tolerance, {@code false} otherwise
     */
    public static boolean isDifferenceEquals( double x1Element1, double x2Element1, double x1Element2, double x2Element2, double tolerance ) {
        // Differences are compared, not coordinates. Example: element 1 from 10 to 40 (diff -30),
        // element 2 from 12 to 41 (diff -29); the gap of 1 is within the default tolerance 3, so
        // the result is true.
        double diffElement1 = x1Element1 - x2Element1;
        double diffElement2 = x1Element2 - x2Element2;
        if( Math.abs( diffElement1 ) < tolerance / 2 || Math.abs( diffElement2 ) < tolerance / 2 ) {
            tolerance = Math.min( tolerance, Math.max( Math.abs( diffElement1 ), Math.abs( diffElement2 ) ) * 2 );
        }

        double difference = diffElement1 - diffElement2;
        // Both bounds are inclusive: a gap exactly equal to the tolerance still counts as equal.
        return difference <= tolerance && difference >= -tolerance;
    }
}
