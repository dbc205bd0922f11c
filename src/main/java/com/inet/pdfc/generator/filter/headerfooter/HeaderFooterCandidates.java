package com.inet.pdfc.generator.filter.headerfooter;

import com.inet.pdfc.generator.continuous.ElementEquivalence;
import com.inet.pdfc.generator.filter.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the detection of header/footer bands.
 */
public class HeaderFooterCandidates {

    private final ElementEquivalence      matcher;

    /**
     * Keyed by rounded points on an element's top edge. It keeps only elements matched at the same
     * points on every page of that parity so far, and stays null until such a page is added.
     */
    private Map<Point, DrawableElement>   oddTopPoints;

    private Map<Point, DrawableElement>   evenTopPoints;

    private Map<Point, DrawableElement>   oddBottomPoints;

    private Map<Point, DrawableElement>   evenBottomPoints;

    private boolean                       isLongDocument;

    /**
     * Defines a page can be even or odd, or both
     */
    public enum PageParity {
        /** Refers to odd pages only */
        Odd,
        /** Refers to even pages only */
        Even,
        /** Refers to odd and even pages */
        Both
    };
    
    /**
     * Horizontal lines must be wider than this to act as a band edge in findBandPosition.
     */
    private int minLineWidth = 300;

    /**
     * @param matcher The the {@link ElementEquivalence} instance to use for the page elements.
     */
    public HeaderFooterCandidates( ElementEquivalence matcher )
    {
        this.matcher = matcher;
    }

    /**
     * @param pageIndex The page's index.
     * @param pageSize Size of the page.
     * @param dElements The {@link DrawableElement} elements.
     */
    public void addPageElements( int pageIndex, Dimension pageSize, List<DrawableElement> dElements )
    {
        // For an 842 high page: half height 421, topThreshold 210, bottomBandThreshold 632, so
        // only the outer quarters are searched.
        int pageHeight = (int)Math.round( pageSize.height * HeaderFooterDetector.HALF_RATIO );

        int topThreshold = ( pageSize.height - pageHeight ) / 2;
        int bottomBandThreshold = pageSize.height - topThreshold;

        if( isLongDocument && pageIndex == 0 ) {
            // On documents with more than 3 pages, don't process the first page's content.
            return;
        }

        // The first page of a parity fills the maps. Each later page keeps only points that
        // reappear with an equivalent element, so the maps only shrink.
        if( pageIndex % 2 == 0 ) {
            boolean createNew = evenTopPoints == null;
            Pair<Map<Point, DrawableElement>> maps = collectBandCandidates( dElements, topThreshold, bottomBandThreshold, evenTopPoints, evenBottomPoints, createNew );
            evenTopPoints = maps.get( true );
            evenBottomPoints = maps.get( false );
        } else {
            boolean createNew = oddTopPoints == null;
            Pair<Map<Point, DrawableElement>> maps = collectBandCandidates( dElements, topThreshold, bottomBandThreshold, oddTopPoints, oddBottomPoints, createNew );
            oddTopPoints = maps.get( true );
            oddBottomPoints = maps.get( false );
        }
    }

    /**
     * @param elements The page elements.
     * @param topThreshold Elements ending above this y value are top band candidates.
     * @param bottomThreshold Elements starting below this y value are bottom band candidates.
     * @param highPoints The previous top band candidates.
     * @param lowPoints The previous bottom band candidates.
     * @param createNew Whether to collect all candidates instead of keeping only those matching the previous ones.
     * @return A Pair of Maps of high (top) and low (bottom) band candidates.
     */
    private Pair<Map<Point, DrawableElement>> collectBandCandidates( List<DrawableElement> elements, int topThreshold, int bottomThreshold, Map<Point, DrawableElement> highPoints, Map<Point, DrawableElement> lowPoints, boolean createNew )
    {
        Map<Point, DrawableElement> newHigh = new HashMap<Point, DrawableElement>();
        Map<Point, DrawableElement> newLow = new HashMap<Point, DrawableElement>();

        for( DrawableElement element : elements ) {
            Rectangle2D bounds = element.getBounds();
            Map<Point, DrawableElement> container;
            Map<Point, DrawableElement> originPoints;

            if( RectangleUtils.getMaxYOrY( bounds ) <= topThreshold ) {
                container = newHigh;
                originPoints = highPoints;
            } else if( RectangleUtils.getMinY( bounds ) >= bottomThreshold ) {
                container = newLow;
                originPoints = lowPoints;

            } else
                continue;

            // From the second page of a parity on, only words and horizontal lines can survive.
            if( !createNew && (element.getType() != ElementType.TextWord && element.getType() != ElementType.LineHorizontal) ) {
                continue;
            }

            for( Point point : samplePoints( bounds, element ) ) {
                if( createNew ) {
                    container.put( point, element );
                } else {
                    DrawableElement equivalent = originPoints.get( point );
                    if( equivalent != null && matcher.isEqual( equivalent, element ) ) {
                        // The earlier element is stored, so the maps keep the first page's
                        // elements.
                        container.put( point, equivalent );
                    }
                }
            }
        }
        return new Pair<Map<Point, DrawableElement>>( newHigh, newLow );
    }

    /**
     * @param pageParity The pages whose candidates are used.
     * @param isTop Whether the top or the bottom band candidates are used.
     * @param isInverted The search direction passed to the element search.
     * @param yFallback The current y position of the band edge.
     * @return The y position of the found candidate, or -1 if there is none.
     */
    public int findBandPosition( PageParity pageParity, boolean isTop, boolean isInverted, int yFallback )
    {
        // Choose the candidate set based on parity and band location.
        Map<Point, DrawableElement> currentPoints;
        switch( pageParity ) {
            case Odd:
                currentPoints = isTop ? oddTopPoints : oddBottomPoints;
                break;
            case Even:
                currentPoints = isTop ? evenTopPoints : evenBottomPoints;
                break;
            default:
                // Keeps points present in both parities with equivalent elements. Pages of both
                // parities must have been added, or these maps are null.
                Map<Point, DrawableElement> unbalanced = isTop ? oddTopPoints : oddBottomPoints;
                Map<Point, DrawableElement> other = isTop ? evenTopPoints : evenBottomPoints;
                currentPoints = new HashMap<Point, DrawableElement>();
                for( Map.Entry<Point, DrawableElement> entry : unbalanced.entrySet() ) {
                    DrawableElement equifelement = other.get( entry.getKey() );
                    if( equifelement != null && matcher.isEqual( equifelement, entry.getValue() ) ) {
                        currentPoints.put( entry.getKey(), entry.getValue() );
                    }
                }
        }

        if( currentPoints.size() == 0 ) {
            return -1;
        }

        List<DrawableElement> elements;
        // The caller passes hasHeader for the top and !hasFooter for the bottom. Once a band was
        // found on that side, only wide horizontal lines qualify; otherwise any repeated element
        // does.
        if( isTop == isInverted ) {
            // Only consider horizontal lines wider than minLineWidth.
            elements = new ArrayList<DrawableElement>();
            for( DrawableElement element : currentPoints.values() ) {
                if( element.getType() == ElementType.LineHorizontal && element.getBounds().getWidth() > minLineWidth ) {
                    elements.add( element );
                    continue;
                }
            }
        } else {
            elements = new ArrayList<DrawableElement>( currentPoints.values() );
        }

        Collections.sort( elements, ElementSorter.READING_ORDER );

        // Locate the candidate element relative to the yFallback point.
        int index = ElementSearch.findIndex( isInverted ? 10000.0 : -1.0, yFallback, elements, isInverted );
        if( index >= elements.size() ) {
            return -1;
        }

        double boundsY = elements.get( index ).getBounds().getY();
        // Inverted searches accept only candidates at or below yFallback, others only at or above
        // it. The result is truncated to int.
        if( isInverted ? boundsY < yFallback : boundsY > yFallback ) {
            return -1;
        }
        return (int)boundsY;
    }

    /**
     * Creates and returns a point array describing the top edge of {@code bounds} that can be compared between pages.
     * 
     * @param bounds The bounds to consider.
     * @param element The element, whose type decides the number of points.
     * @return The top right and top left points, plus the top center point for text elements; empty if the bounds lie above the page.
     */
    private Point[] samplePoints( Rectangle2D bounds, DrawableElement element )
    {
        // Elements entirely above the page give no points and so never match.
        if( bounds.getY() < 0 && bounds.getMaxY() < 0 ) {
            return new Point[0];
        }
        // Rounded coordinates mean repeated elements must sit at the same rounded position on each
        // page.
        int top = (int)Math.round( bounds.getY() );
        Point[] samplePoints;
        switch( element.getType() ) {
            case Text:
            case TextWord:
                samplePoints = new Point[3];
                samplePoints[2] = new Point( (int)Math.round( bounds.getCenterX() ), top );
                break;
            default:
                samplePoints = new Point[2];
        }
        samplePoints[1] = new Point( (int)Math.round( bounds.getMinX() ), top );
        samplePoints[0] = new Point( (int)Math.round( bounds.getMaxX() ), top );
        return samplePoints;
    }

    public void setPageCount( int pageCount )
    {
        // This must match the detector's MIN_PAGES_FOR_SPLIT of 3.
        isLongDocument = pageCount > 3;
    }
}
