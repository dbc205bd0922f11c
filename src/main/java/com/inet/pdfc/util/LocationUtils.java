package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.HasBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Helper class to handle double and rectangles and intersections
 */
@InternalApi
public class LocationUtils {

    /**
     * Scale an integer rect by a scale factor
     *
     * @param scale to multiply
     * @param rightRect the rect to scale
     * @return scaled rect
     */
    public static Rectangle scaleRect( double scale, Rectangle rightRect ) {
        if( rightRect == null ) {
            return null;
        }
        // Rectangle.getBounds returns a new Rectangle, so the caller's rect is never modified.
        // Each field is rounded on its own: x 1 and width 1 at scale 1.5 give x 2 and width 2.
        rightRect = rightRect.getBounds();
        rightRect.x = (int)Math.round( (double)rightRect.x * scale );
        rightRect.y = (int)Math.round( (double)rightRect.y * scale );
        rightRect.width = (int)Math.round( (double)rightRect.width * scale );
        rightRect.height = (int)Math.round( (double)rightRect.height * scale );
        return rightRect;
    }

    /**
     * Scale an double rect by a scale factor
     *
     * @param scale to multiply
     * @param rightRect the rect to scale
     * @return scaled rect
     */
    public static Rectangle2D scaleRect( double scale, Rectangle2D rightRect ) {
        return new Rectangle2D.Double( rightRect.getX() * scale, rightRect.getY() * scale, rightRect.getWidth() * scale,
                                       rightRect.getHeight() * scale );
    }

    /**
     * Create a rectangle that is enlarged by the given offset on each side. Width and height are at least 0.001.
     *
     * @param r rectangle to resize
     * @param offset the offset to add on each side
     * @return the new rectangle
     */
    public static Rectangle2D resize( Rectangle2D r, double offset ) {
        // A negative offset shrinks the rect. The 0.001 floor keeps the size from collapsing or
        // turning negative: width 1 with offset -1 gives 0.001, while x still moves right by 1.
        double w = Math.max( 0.001, r.getWidth() + 2 * offset );
        double h = Math.max( 0.001, r.getHeight() + 2 * offset );
        return new Rectangle2D.Double( r.getX() - offset, r.getY() - offset, w, h );
    }

    /**
     * Scale an integer rect by a scale factor
     *
     * @param scaleX to multiply x values
     * @param scaleY to multiply y values
     * @param rightRect the rect to scale
     * @return scaled rect
     */
    public static Rectangle scaleRect( double scaleX, double scaleY, Rectangle rightRect ) {
        // Work on a copy so the caller's rect stays unchanged.
        rightRect = rightRect.getBounds();
        // The cast truncates toward zero instead of rounding as the single-factor overload does:
        // width 3 at scale 0.5 gives 1.
        rightRect.x = (int)( (double)rightRect.x * scaleX );
        rightRect.y = (int)( (double)rightRect.y * scaleY );
        rightRect.width = (int)( (double)rightRect.width * scaleX );
        rightRect.height = (int)( (double)rightRect.height * scaleY );
        return rightRect;
    }

    /**
     * Get the bounds with a fixed integer rect that is always 1x1 or more if the element has a size
     *
     * @param element to get the bounds from
     * @return the integer rect
     */
    public static Rectangle getBounds( HasBounds element ) {
        if( element == null ) {
            return null;
        }
        Rectangle2D bounds = element.getBounds();
        if( bounds == null ) {
            return null;
        }
        // The integer bounds truncate the minimum and round the maximum up, so they cover the
        // whole double area.
        return getBounds( bounds );
    }

    /**
     * Get the bounds ensure it has not negative sizes
     *
     * @param element to get the bounds from
     * @return the normed rect
     */
    public static Rectangle2D getNormedBounds( HasBounds element ) {
        if( element == null ) {
            return null;
        }
        return getNormedBounds( element.getBounds() );
    }

    /**
     * Ensure that the the rect has not negative sizes
     *
     * @param bounds to norm
     * @return the normed rect
     */
    public static Rectangle2D getNormedBounds( Rectangle2D bounds ) {
        if( bounds == null ) {
            return null;
        }
        // Bounds that are already normalized are returned themselves, not copied.
        if( bounds.getWidth() >= 0 && bounds.getHeight() >= 0 ) {
            return bounds;
        }

        double x1 = getMinX( bounds );
        double y1 = getMinY( bounds );
        double x2 = getMaxX( bounds );
        double y2 = getMaxY( bounds );

        // x 10 with width -4 spans 6..10 and becomes x 6, width 4.
        return new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
    }

    /**
     * Create a double rect
     *
     * @param r the rectangle to copy
     * @return the copy
     */
    public static Rectangle2D.Double getDoubleBounds( Rectangle2D r ) {
        // An existing Rectangle2D.Double is returned as is, so the result can share state with the
        // argument.
        if( r instanceof Rectangle2D.Double ) {
            return (Rectangle2D.Double)r;
        }
        return new Rectangle2D.Double( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
    }

    /**
     * Create a bounding integer rect without negative sizes.
     *
     * @param rect base double location
     * @return the integer representation
     */
    public static Rectangle getBounds( Rectangle2D rect ) {
        // Edges are taken sign-aware, with the minimum truncated toward zero and the maximum
        // rounded up. 1.2..3.7 gives x 1, width 3, and a zero-width rect at x 1.5 still gets width
        // 1.
        int x1 = (int)LocationUtils.getMinX( rect );
        int y1 = (int)LocationUtils.getMinY( rect );
        int x2 = (int)Math.ceil( LocationUtils.getMaxX( rect ) );
        int y2 = (int)Math.ceil( LocationUtils.getMaxY( rect ) );
        return new Rectangle( x1, y1, x2 - x1, y2 - y1 );
    }

    /**
     * Same as {@link Rectangle2D#getMaxX()} but assumes the sing of {@link Rectangle2D#getWidth()} and
     * {@link Rectangle2D#getHeight()} might be negative!!!
     *
     * @param rect base double location
     * @return maximal x value
     */
    public static double getMaxX( Rectangle2D rect ) {
        // With a width of zero or less, the origin holds the larger x.
        return rect.getWidth() > 0 ? rect.getMaxX() : rect.getX();
    }

    /**
     * Same as {@link Rectangle2D#getMaxY()} but assumes the sing of {@link Rectangle2D#getWidth()} and
     * {@link Rectangle2D#getHeight()} might be negative!!!
     *
     * @param rect base double location
     * @return maximal y value
     */
    public static double getMaxY( Rectangle2D rect ) {
        // With a height of zero or less, the origin holds the larger y.
        return rect.getHeight() > 0 ? rect.getMaxY() : rect.getY();
    }

    /**
     * Same as {@link Rectangle2D#getMinX()} but assumes the sing of {@link Rectangle2D#getWidth()} and
     * {@link Rectangle2D#getHeight()} might be negative!!!
     *
     * @param rect base double location
     * @return minimal x value
     */
    public static double getMinX( Rectangle2D rect ) {
        // With a negative width, getMaxX(), which is x plus width, is the smaller x.
        return rect.getWidth() < 0 ? rect.getMaxX() : rect.getX();
    }

    /**
     * Same as {@link Rectangle2D#getMinY()} but assumes the sing of {@link Rectangle2D#getWidth()} and
     * {@link Rectangle2D#getHeight()} might be negative!!!
     *
     * @param rect base double location
     * @return minimal y value
     */
    public static double getMinY( Rectangle2D rect ) {
        // With a negative height, getMaxY(), which is y plus height, is the smaller y.
        return rect.getHeight() < 0 ? rect.getMaxY() : rect.getY();
    }

    /**
     * Create a new double based rect that combines the first and second rect. It has the minimal size that covers the
     * area of both rects.
     *
     * @param source first rect
     * @param joinToSource second rect
     * @return the joined rect
     */
    public static Rectangle2D.Double union( Rectangle2D source, Rectangle2D joinToSource ) {
        // Edges are compared sign-aware, so either rect may have negative sizes.
        double x = Math.min( getMinX( source ), getMinX( joinToSource ) );
        double y = Math.min( getMinY( source ), getMinY( joinToSource ) );
        double x2 = Math.max( getMaxX( source ), getMaxX( joinToSource ) );
        double y2 = Math.max( getMaxY( source ), getMaxY( joinToSource ) );
        // Only the sign of the source height is kept: source y 10, height -5 joined with y 0,
        // height 3 gives y 10, height -10. The width is always non-negative.
        if( source.getHeight() < 0 ) {
            return new Rectangle2D.Double( x, y2, x2 - x, y - y2 );
        } else {
            return new Rectangle2D.Double( x, y, x2 - x, y2 - y );
        }
    }

    /**
     * Get the outline of the element. For lines the outline depends on the stroke width.
     *
     * @param element to get the outline of
     * @return the outline
     */
    public static Rectangle getOutline( PagedElement element ) {
        if( element == null ) {
            return null;
        }
        // getBounds creates a new Rectangle, so the adjustments below never touch the element.
        final Rectangle r = getBounds( element );
        if( r == null ) {
            return null;
        }
        //the real outline of a line has not the exact line direction. it only covers the area that is drawn by the pdf renderer.
        //this area depends if it covers the full pixel or not.
        if( element instanceof LineShape ) {
            int size = 1;
            if( ((LineShape)element).getStroke() != null ) {
                // Stroke widths are rounded and never go below 1. Without a stroke, 1 is used.
                size = Math.max( 1, Math.round( ((LineShape)element).getStroke().getLineWidth() ) );
            }
            if( element.getType() == ElementType.LineHorizontal ) {
                // The band starts size/2 above the line, and its height replaces the bounds
                // height: size 1 gives height 1, 2 gives 2, 3 gives 2, 4 gives 3.
                r.y = r.y - size / 2;
                r.height = size - size / 2 + ( size + 1 ) % 2;
            }
            if( element.getType() == ElementType.LineVertical ) {
                // The same band as for horizontal lines, applied to x and width.
                r.x = r.x - size / 2;
                r.width = size - size / 2 + ( size + 1 ) % 2;
            }
        }
        //never have a outline with zero width or height. use minimum 1
        if( r.width == 0 ) {
            r.width = 1;
        }
        if( r.height == 0 ) {
            r.height = 1;
        }
        return r;
    }

    /**
     * Get the joined of all basic elements. This method is used to create the minimal area of all element parts.
     *
     * @param elements all elements of the page
     * @return the joined bounds
     */
    public static Rectangle2D getJoinedBounds( List<? extends PagedElement> elements ) {
        return getJoinedBounds( elements, false );
    }

    /**
     * Get the joined of all basic elements. This method is used to create the minimal area of all element parts.
     *
     * @param elements all elements of the page
     * @param skipEmptyText true to ignore empty elements as root elements to get the bounds. An empty text can be
     *            located in every area so that this element would mark the whole page as empty.
     * @return the joined bounds
     */
    public static Rectangle2D getJoinedBounds( List<? extends PagedElement> elements, boolean skipEmptyText ) {
        // Also returns null when every element is skipped or has no bounds.
        if( elements == null || elements.size() == 0 ) {
            return null;
        }
        Rectangle2D result = null;
        for( int i = 0; i < elements.size(); i++ ) {
            PagedElement elem = elements.get( i );
            if( elem == null ) {
                continue;
            }
            // Clip shapes are left out of the joined area.
            if( elem.getType() == ElementType.Shape && ( (ShapeElement)elem ).getIsClip() ) {
                continue;
            }
            if( elem.getType() == ElementType.Annotation ) {
                AnnotationElement annotation = (AnnotationElement)elem;
                HighlightData.Highlight.Appearance appearance = AnnotationHighlight.getHighlightAppearance( annotation );
                // Annotations without a highlight appearance, or with CUSTOM but no appearance of
                // their own, are left out.
                if( appearance == null || ( appearance == HighlightData.Highlight.Appearance.CUSTOM && !annotation.hasAppearance() ) ) {
                    continue;
                }
            }
            if( skipEmptyText ) {
                switch( elem.getType() ) {
                    // Text falls through to TextWord so both get the blank-label check. A
                    // non-blank label falls on into default.
                    case Text:
                        //fall throw
                    case TextWord:
                        if( elem.getLabel().trim().length() == 0 ) {
                            continue;
                        }
                    default:
                        break;
                }
            }
            // Bounds are normalized first so the union keeps non-negative sizes. With one
            // contributing element, the result can be that element's own bounds object.
            Rectangle2D bounds = getNormedBounds( elem );
            if( bounds != null ) {
                if( result == null ) {
                    result = bounds;
                } else {
                    result = LocationUtils.union( result, bounds );
                }
            }
        }
        return result;
    }

    /**
     * Define if both rect intersects or not
     *
     * @param r1 first rect.
     * @param r2 seconds rect.
     * @return true if the rect overlaps
     */
    public static boolean intersects( Rectangle r1, Rectangle r2 ) {
        // create internal rectangles without negative sizes
        if( r1.width < 0 || r1.height < 0 ) {
            // Normalizing goes through the Rectangle2D overload, which also yields a Rectangle.
            r1 = getBounds( r1 );
        }
        if( r2.width < 0 || r2.height < 0 ) {
            r2 = getBounds( r2 );
        }
        int w1 = r1.width;
        int h1 = r1.height;
        int w2 = r2.width;
        int h2 = r2.height;
        int x1 = r1.x;
        int y1 = r1.y;
        int x2 = r2.x;
        int y2 = r2.y;
        w2 += x2;
        h2 += y2;
        w1 += x1;
        h1 += y1;
        // Each "end < start" alternative accepts an end that overflowed int, and each "end >
        // start" check is strict. So touching edges miss: x 0, width 10 against x 10, width 10
        // gives false. A zero-width rect inside the other still counts: x 5, width 0 against x 0,
        // width 10 gives true.
        return ( w2 < x2 || w2 > x1 ) && ( h2 < y2 || h2 > y1 ) && ( w1 < x1 || w1 > x2 ) && ( h1 < y1 || h1 > y2 );
    }

    /**
     * Define if both rect intersects or not
     *
     * @param r1 first rect.
     * @param r2 seconds rect.
     * @return true if the rect overlaps
     */
    public static boolean intersects( Rectangle2D r1, Rectangle2D r2 ) {
        // create internal rectangles without negative sizes
        if( r1.getWidth() < 0 || r1.getHeight() < 0 ) {
            // Only rects with a negative size are snapped outward to whole units; the others keep
            // their fractional edges.
            r1 = getBounds( r1 );
        }
        if( r2.getWidth() < 0 || r2.getHeight() < 0 ) {
            r2 = getBounds( r2 );
        }

        double w1 = r1.getWidth();
        double h1 = r1.getHeight();
        double w2 = r2.getWidth();
        double h2 = r2.getHeight();
        double x1 = r1.getX();
        double y1 = r1.getY();
        double x2 = r2.getX();
        double y2 = r2.getY();
        w2 += x2;
        h2 += y2;
        w1 += x1;
        h1 += y1;
        // Widths are non-negative here, so the "end < start" alternatives never hold. The strict
        // checks make touching edges give false.
        return ( w2 < x2 || w2 > x1 ) && ( h2 < y2 || h2 > y1 ) && ( w1 < x1 || w1 > x2 ) && ( h1 < y1 || h1 > y2 );
    }

    /**
     * Returns true, if the second rect is full contained in the first rect.
     *
     * @param r1 first rect.
     * @param r2 seconds rect.
     * @return true, if r2 is contained in r1.
     */
    public static boolean contains( Rectangle2D r1, Rectangle2D r2 ) {
        // create internal rectangles without negative sizes
        if( r1.getWidth() < 0 || r1.getHeight() < 0 ) {
            // As in intersects, only negative-size rects are widened to whole units.
            r1 = getBounds( r1 );
        }
        if( r2.getWidth() < 0 || r2.getHeight() < 0 ) {
            r2 = getBounds( r2 );
        }

        double x1 = r1.getX();
        double y1 = r1.getY();
        double w1 = r1.getWidth();
        double h1 = r1.getHeight();
        w1 += x1;
        h1 += y1;
        double x2 = r2.getX();
        double y2 = r2.getY();
        double w2 = r2.getWidth();
        double h2 = r2.getHeight();
        w2 += x2;
        h2 += y2;
        // Bounds are inclusive, so equal rects contain each other.
        return x2 >= x1 && w2 <= w1 && y2 >= y1 && h2 <= h1;
    }

    /**
     * Create a Rectangle2D.Double based on a AffineTransform and the original rectangle
     *
     * @param at the transform
     * @param r source rect
     * @return a rect2D.Double with the exact position based on the given transform
     */
    public static Rectangle2D.Double createTransformedBounds( AffineTransform at, Rectangle2D.Double r ) {
        // transform returns the passed destination, so the cast holds.
        Point2D.Double p = (Point2D.Double)at.transform( new Point2D.Double( r.x, r.y ), new Point2D.Double() );
        Point2D.Double tmpPoint = new Point2D.Double();
        Rectangle2D.Double result = new Rectangle2D.Double( p.x, p.y, 0, 0 );
        // tmpPoint is reused because add only reads its coordinates.
        result.add( at.transform( new Point2D.Double( r.x + r.width, r.y ), tmpPoint ) );
        result.add( at.transform( new Point2D.Double( r.x + r.width, r.y + r.height ), tmpPoint ) );
        result.add( at.transform( new Point2D.Double( r.x, r.y + r.height ), tmpPoint ) );
        // When the transformed origin lands on the far edge, the result is re-based there with a
        // negative size to keep the direction. scale(-1, 1) on 0,0,10,5 gives x 0, width -10, y 0,
        // height 5.
        boolean changeEndX = p.x == result.x + result.width;
        boolean changeEndY = p.y == result.y + result.height;
        if( changeEndX || changeEndY ) {
            result = new Rectangle2D.Double( changeEndX ? p.x : result.x, changeEndY ? p.y : result.y,
                                             changeEndX ? -result.width : result.width, changeEndY ? -result.height : result.height );
        }
        return result;
    }

    /**
     * get the size of the bounds
     *
     * @param bounds the bounds
     * @return the size
     */
    public static double getSize( Rectangle2D bounds ) {
        // The sign follows the sizes: 3 by -2 gives -6.
        return bounds.getWidth() * bounds.getHeight();
    }
}
