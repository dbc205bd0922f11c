package com.inet.pdfc.generator.filter.headerfooter;

import com.inet.pdfc.generator.continuous.ElementEquivalence;
import com.inet.pdfc.generator.filter.headerfooter.HeaderFooterCandidates.PageParity;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The Default-Implementation of the {@link HeaderFooterStrategy} interface analyzing the page elements heuristically.
 */
public class HeaderFooterDetector implements HeaderFooterStrategy {

    /**
     * Page count threshold that decides whether the first page is skipped and whether even and odd pages may get separate bands.
     */
    private static final int              MIN_PAGES_FOR_SPLIT      = 3;

    /**
     * Caps the height used for the upward shift in paddedBounds, so text and images move up by at
     * most 3 points.
     */
    private static final int              TEXT_HEIGHT_CAP          = 12;

    /**
     * Images and vertical lines taller than this share of the page height are never absorbed, e.g.
     * anything above 757.8 on an 842 high page.
     */
    private static final double           IMAGE_HEIGHT_RATIO       = 0.9;

    /**
     * The percentage of the page width to use for the initial band.
     */
    public static final double            BAND_WIDTH_RATIO         = 0.85;

    /**
     * The percentage of the page height to use for the initial band.
     */
    public static final double            HALF_RATIO               = 0.5;

    /**
     * Defines how the percentage of the page to consider for the topmost/bottommost element decreases with document length
     */
    public static final double            DECAY_FACTOR             = 0.75;

    /**
     * Zero or more is a fixed margin. Detection only runs while at least one margin is negative.
     */
    private int                           topMargin;

    private int                           bottomMargin;

    private int                           pageCount;

    private HeaderFooterCandidates        candidates;

    /**
     * Content rectangle for even page indexes. Elements fully inside it are kept by
     * filterElements, and everything outside counts as header or footer. It stays null until a
     * page of that parity is processed.
     */
    private Rectangle                     evenBand;

    private Rectangle                     oddBand;

    private boolean                       hasHeader                = false;

    private boolean                       hasFooter                = false;

    private boolean                       ready                    = false;

    /**
     * One point per processed page, indexed like the pages: x is the lower edge of the top margin
     * area, y the upper edge of the bottom one.
     */
    private List<Point>                   marginPoints;

    private List<Dimension>               pageSizes;

    /**
     * Elements of each processed page that lie outside its band. On documents with more than
     * MIN_PAGES_FOR_SPLIT pages page 0 has no entry, so entry i belongs to page i + 1.
     */
    private List<List<DrawableElement>>   pageElements;

    private List<DrawableElement>         firstPageElements;

    private boolean                       topAligned;

    private boolean                       bottomAligned;

    private double                        marginFraction;

    private int                           pageLimit;

    /**
     * @param topMargin The current value for the top margin.
     * @param bottomMargin The current value for the bottom margin.
     * @param pageLimit Defines for how many pages the detector is allowed to gather data.
     * @param matcher The {@link ElementEquivalence} instance to use for the page elements.
     */
    public HeaderFooterDetector( int topMargin, int bottomMargin, int pageLimit, ElementEquivalence matcher )
    {
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;

        // With both margins fixed there is nothing to detect, so the detector is usable at once
        // and runDetector2 changes nothing.
        if( topMargin >= 0 && bottomMargin >= 0 ) {
            ready = true;
        }
        this.pageLimit = pageLimit;
        candidates = new HeaderFooterCandidates( matcher );
    }

    @Override
    public void processPage( int pageIndex, Dimension pageSize, List<DrawableElement> elements )
    {
        // Sizes are recorded for every page, even past the page limit, so filterElements and
        // getBottomMargin can index them by page. setPageCount must have created the list first.
        pageSizes.add( pageSize );

        if( pageIndex >= pageLimit ) {
            return;
        }

        if( this.topMargin >= 0 && this.bottomMargin >= 0 ) {
            return;
        }

        // Half the page height, e.g. 421 for an 842 high page. The centered initial band leaves a
        // quarter above and below.
        int height = (int)Math.round( pageSize.height * HALF_RATIO );

        // Added before the first-page check so marginPoints stays indexed by page. updateEdgeFlags
        // skips that first entry.
        addMarginPoint( pageIndex, pageSize.height );

        // On documents with more than 3 pages, don't process the first page's content.
        // Instead, store the elements so they can be checked against the detected bands later.
        if( pageIndex == 0 && pageCount > MIN_PAGES_FOR_SPLIT ) {
            firstPageElements = elements;
            return;
        }

        // HeaderFooterCandidates skips page 0 under the same page-count rule.
        candidates.addPageElements( pageIndex, pageSize, elements );

        // E.g. 506 of 595 points, giving a centered band that starts at x 44.
        int width = (int)Math.round( pageSize.width * BAND_WIDTH_RATIO );

        // One band is shared by all pages of a parity and only grows, so each page starts from the
        // band left by the previous page of that parity.
        Rectangle pageBand = pageIndex % 2 == 0 ? evenBand : oddBand;
        if( pageBand == null ) {
            // Initial band is a centered rectangle, we assume that all relevant elements are outside of it.
            pageBand = new Rectangle( ( pageSize.width - width ) / 2, ( pageSize.height - height ) / 2, width, height );
        }

        List<DrawableElement> bandElements = new LinkedList<DrawableElement>();

        for( DrawableElement element : elements ) {
            // Elements fully inside the band are content. Only elements outside it or crossing its
            // edge are kept.
            if( pageBand.contains( paddedBounds( element ) ) ) {
                continue;
            }
            bandElements.add( element );
        }

        expandBand( pageIndex, pageBand, bandElements, pageSize );

        // After expansion this holds only elements outside the band. runDetector2 tests them again
        // once the bands have grown on other pages.
        pageElements.add( bandElements );
    }

    /**
     * Gathers points on the top and bottom band margin to estimate if a top/bottom band is present for the page.
     * 
     * @param pageIndex The current page's index.
     * @param pageHeight The current page's height.
     */
    private void addMarginPoint( int pageIndex, int pageHeight )
    {
        // E.g. with fraction 0.375 and height 842: size 316, x 263, y 579. With ten or more pages
        // the fraction is about 0.028: size 24, x 409, y 433.
        int size = (int)Math.round( pageHeight * marginFraction );
        Point point = new Point( ( pageHeight - size ) / 2, 0 );
        point.y = pageHeight - point.x;
        marginPoints.add( point );
    }

    /**
     * Expands a given band to include all page elements that intersect with it.
     * 
     * @param pageIndex The current page's index.
     * @param pageBand The given band.
     * @param bandElements All page elements.
     * @param pageSize The page size.
     * @return {@code true} if elements were excluded from bandElements.
     */
    private boolean expandBand( int pageIndex, Rectangle pageBand, List<DrawableElement> bandElements, Dimension pageSize )
    {
        // Each absorbed element is removed, so the loop ends at the latest when the list is empty.
        // Repeating is needed because an element passed early may touch the band only after later
        // ones widened it.
        boolean absorbed = false;
        // Absorb elements until no further element is absorbed.
        while( absorbElements( pageBand, bandElements, pageSize ) > 0 ) {
            absorbed = true;
        }

        if( pageIndex % 2 == 0 ) {
            evenBand = pageBand;
        } else {
            oddBand = pageBand;
        }

        return absorbed;
    }

    /**
     * Absorbs elements into a given band if the elements intersect.
     * 
     * @param band The given band.
     * @param elements All potential page elements.
     * @param pageSize The page size.
     * @return The number of elements that were absorbed into band.
     */
    private int absorbElements( Rectangle band, List<DrawableElement> elements, Dimension pageSize )
    {
        // Skipped elements stay in the list uncounted, so later passes test them again.
        int absorbedElements = 0;
        for( Iterator<DrawableElement> iter = elements.iterator(); iter.hasNext(); ) {
            DrawableElement element = iter.next();
            Rectangle bounds = paddedBounds( element );

            // Never count (potential) background images covering the whole page. Also vertical lines that extend over the page do not count.
            if( pageSize != null && ( element.getType() == ElementType.Image || element.getType() == ElementType.LineVertical ) && (bounds.getHeight() > pageSize.height * IMAGE_HEIGHT_RATIO) ) {
                continue;
            }
            // Lines reaching past the page sides (vertical) or past its top or bottom (horizontal)
            // never grow a band.
            if( pageSize != null && element.getType() == ElementType.LineVertical && (bounds.x < 0 || bounds.getMaxX() > pageSize.width) ) {
                continue;
            }
            if( pageSize != null && element.getType() == ElementType.LineHorizontal && (bounds.y < 0 || bounds.getMaxY() > pageSize.height) ) {
                continue;
            }
            // Only elements crossing the band edge grow it. Contained and untouched elements are
            // left in place.
            if( band.contains( bounds ) || !band.intersects( bounds ) ) {
                continue;
            }

            absorbedElements++;
            iter.remove();
            // The band grows at once, so later elements in the same pass are tested against the
            // larger band.
            band.setBounds( band.union( bounds ) );
        }
        return absorbedElements;
    }

    /**
     * Pads the element's bounds by one point, making sure that it intersects with surrounding bands correctly.
     * 
     * @param element The element to pad.
     * @return A {@link Rectangle} describing the padded element.
     */
    private Rectangle paddedBounds( DrawableElement element )
    {
        // Rectangle.intersects needs overlapping interiors, so elements that merely touch a band
        // would not be absorbed without padding. E.g. bounds (10,20,30,8) become (9,19,32,10).
        Rectangle bounds = RectangleUtils.getElementBounds( element );
        // Increase element size by 1 on each side
        bounds.x--;
        bounds.y--;
        bounds.height += 2;
        bounds.width += 2;
        // Text-like elements paint below their mathematical location
        if( element.getType() == ElementType.TextWord || element.getType() == ElementType.Image ) {
            // Move upwards by a third of the element's height to compensate for natural descents and rounding issues
            int offset = Math.min( TEXT_HEIGHT_CAP, bounds.height ) - 2;
            // E.g. a padded height of 10 gives offset 8: the box grows by 2 at the top and 2 at
            // the bottom.
            bounds.y -= offset / 3;
            bounds.height += ( offset / 3 ) * 2;
        }
        return bounds;
    }

    @Override
    public void setPageCount( int pageCount )
    {
        // The page count is clamped to 1..10: from 0.5 · 0.75 = 0.375 down to about 0.028. This
        // must run before processPage, and running it again discards gathered data.
        marginFraction = HALF_RATIO * Math.pow( DECAY_FACTOR, Math.max( 1, Math.min( 10, pageCount ) ) );
        this.pageCount = pageCount;
        pageElements = Collections.synchronizedList( new ArrayList<List<DrawableElement>>( pageCount ) );
        marginPoints = new ArrayList<Point>( pageCount );
        pageSizes = new ArrayList<Dimension>( pageCount );
        candidates.setPageCount( pageCount );
    }

    @Override
    public List<DrawableElement> filterElements( int pageIndex, List<DrawableElement> elements )
    {
        if( !ready ) {
            throw new IllegalStateException( "HFDetector cannot be used before runDetector() has been called!" );
        }
        // Without both bands or a found header or footer, elements pass unchanged unless a fixed
        // margin above zero is set.
        if( (oddBand == null || evenBand == null || (!hasHeader && !hasFooter)) && (topMargin <= 0 && bottomMargin <= 0) ) {
            return elements;
        }
        List<DrawableElement> filtered = new ArrayList<DrawableElement>( elements.size() );

        Rectangle pageBand = pageIndex % 2 == 0 ? evenBand : oddBand;

        double y = 0;
        double x = 0;
        double width = Integer.MAX_VALUE;
        double height = 0;

        if( pageBand != null ) {
            y = pageBand.getY();
            x = pageBand.getX();
            width = pageBand.getWidth();
            height = pageBand.getHeight();
        } else {
            height = pageSizes.get( pageIndex ).height;
        }

        // A fixed top margin moves the top edge and keeps the bottom edge: band y 200, height 400
        // with topMargin 50 gives y 50, height 550.
        if( topMargin >= 0 ) {
            height += y - topMargin;
            y = topMargin;
        }
        // The bottom margin is a distance from the page bottom: page 842, y 50, bottomMargin 40
        // gives height 752.
        if( bottomMargin >= 0 ) {
            height = pageSizes.get( pageIndex ).height - y - bottomMargin;
        }
        // A band height of -1, set by adjustBand when there is no footer, extends the area to the
        // page bottom.
        if( height < 0 ) {
            height = pageSizes.get( pageIndex ).height - y;
        }

        for( DrawableElement element : elements ) {
            Rectangle2D bounds = element.getBounds();
            double eX = bounds.getX();
            double eY = bounds.getY();
            // Only elements fully inside are kept, using unpadded bounds, unlike detection.
            if( x <= eX && y <= eY && x + width >= eX + bounds.getWidth() && y + height >= eY + bounds.getHeight() ) {
                filtered.add( element );
            }
        }
        if( pageIndex == 0 ) {
            // No longer needed, allow the garbage-collector to take it.
            firstPageElements = null;
        }
        return filtered;
    }

    @Override
    public boolean isBottomAligned()
    {
        return bottomAligned;
    }

    @Override
    public void runDetector2()
    {
        // ready being true already means both margins are fixed. Without a band for each parity no
        // detection happens, but ready is still set so filterElements works.
        if( oddBand == null || evenBand == null || ready ) {
            ready = true;
            return;
        }

        ready = true;

        if( !canDetect() ) {
            return;
        }

        // Grow the bands page by page until no further growth is achieved.
        boolean grown = false;
        do {
            // On long documents page 0 has no entry in pageElements, so counting starts at 1 to
            // keep parity and page size lookups right.
            int pageIndex = pageCount > MIN_PAGES_FOR_SPLIT ? 1 : 0;
            grown = false;
            // Growth on one page can reach elements on earlier pages of the same parity, so passes
            // repeat. Every growth removes an element, so this ends.
            for( List<DrawableElement> current : pageElements ) {
                Rectangle pageBand = pageIndex % 2 == 0 ? evenBand : oddBand;
                grown |= expandBand( pageIndex, pageBand, current, pageSizes.get( pageIndex ) );
                pageIndex++;
            }
        } while( grown );

        Rectangle unifiedBand = evenBand.union( oddBand );

        // Integer division: a unified width of 510 allows horizontal offsets up to 4. Short
        // documents always use one band.
        boolean evenOddPositionsEqual = pageCount <= MIN_PAGES_FOR_SPLIT || Math.abs( evenBand.x - oddBand.x ) < unifiedBand.width / 100;

        if( evenOddPositionsEqual ) {
            evenBand = unifiedBand;
            oddBand = unifiedBand;
        } else {
            // Separate bands keep their own horizontal extent but share the vertical one.
            evenBand.setBounds( evenBand.x, unifiedBand.y, evenBand.width, unifiedBand.height );
            oddBand.setBounds( oddBand.x, unifiedBand.y, oddBand.width, unifiedBand.height );
        }

        // The bands changed shape, so elements are absorbed again against them.
        do {
            int pageIndex = pageCount > MIN_PAGES_FOR_SPLIT ? 1 : 0;
            grown = false;
            pageIndex = pageCount > MIN_PAGES_FOR_SPLIT ? 1 : 0;
            for( List<DrawableElement> current : pageElements ) {
                Rectangle pageBand = pageIndex % 2 == 0 ? evenBand : oddBand;
                grown |= expandBand( pageIndex, pageBand, current, pageSizes.get( pageIndex ) );
                pageIndex++;
            }
        } while( grown );

        // adjustBand depends on hasHeader and hasFooter, so they are set first and re-evaluated
        // after the edges move. The flags are only ever turned on.
        updateEdgeFlags();

        if( evenOddPositionsEqual ) {
            // Both bands identical, so they can be treated as a single one.
            adjustBand( PageParity.Both, evenBand );
        } else {
            // Adjust top/bottom boundaries separately.
            adjustBand( PageParity.Even, evenBand );
            adjustBand( PageParity.Odd, oddBand );
        }
        updateEdgeFlags();

        if( topMargin >= 0 ) {
            evenBand.height = evenBand.height - (topMargin - evenBand.y);
            evenBand.y = topMargin;
            oddBand.height = oddBand.height - (topMargin - oddBand.y);
            oddBand.y = topMargin;
            hasHeader = true;
        }
        if( bottomMargin >= 0 ) {
            evenBand.height = bottomMargin - evenBand.height;
            oddBand.height = bottomMargin - oddBand.height;
            hasFooter = true;
        }

        // Runs last, against the final bands. It works on a copy, so evenBand and oddBand keep
        // their extent.
        absorbFirstPageElements();
    }

    /**
     * Attempts to absorb the cached first page elements into the top/bottom band of the documents.
     */
    private void absorbFirstPageElements()
    {
        if( firstPageElements == null || ( !hasHeader && !hasFooter ) ) {
            topAligned = false;
            bottomAligned = false;
            return;
        }

        Rectangle unifiedBand = evenBand.union( oddBand );

        List<DrawableElement> current = new LinkedList<DrawableElement>();
        for( DrawableElement element : firstPageElements ) {
            if( unifiedBand.contains( RectangleUtils.getElementBounds( element ) ) ) {
                continue;
            }
            current.add( element );
        }

        Rectangle oldRect = new Rectangle( unifiedBand );

        absorbElements( unifiedBand, current, pageSizes.get( 0 ) );

        // The first page counts as aligned at a side only if none of its elements pushed that edge
        // outward.
        if( oldRect.y == unifiedBand.y ) {
            topAligned = hasHeader;
        }
        if( unifiedBand.getMaxY() == oldRect.getMaxY() ) {
            bottomAligned = hasFooter;
        }
    }

    /**
     * Sets the class members hasHeader/hasFooter if the band's top/bottom edge lies within the estimated margin area of any page.
     */
    private void updateEdgeFlags()
    {
        int topY = evenBand.y;
        int bottomY = evenBand.y + evenBand.height;
        // Starts at 1 on long documents, where page 0's point belongs to the skipped first page. A
        // band edge at 0 or above never counts.
        for( int i = ( pageCount > MIN_PAGES_FOR_SPLIT ? 1 : 0 ); i < marginPoints.size(); i++ ) {
            Point marginPoint = marginPoints.get( i );
            if( topY > 0 ) {
                hasHeader |= marginPoint.x >= topY;
            }
            if( bottomY > 0 ) {
                hasFooter |= marginPoint.y <= bottomY;
            }
            if( hasHeader && hasFooter ) {
                return;
            }
        }
    }

    /**
     * Attempts to adjust a band to use surrounding band marks.
     * 
     * @param parity The pages the band applies to.
     * @param pageBand The band to adjust.
     */
    private void adjustBand( PageParity parity, Rectangle pageBand )
    {
        // Without a header a missing candidate gives -1, so the top edge moves to -1 and the
        // bottom edge is kept: y 200, height 400 becomes y -1, height 601.
        int topPos = candidates.findBandPosition( parity, true, hasHeader, pageBand.y );
        if( topPos > 0 || !hasHeader ) {
            pageBand.height -= topPos - pageBand.y;
            pageBand.y = topPos;
        }
        int bottomPos = candidates.findBandPosition( parity, false, !hasFooter, pageBand.y + pageBand.height );
        // Without a footer and a candidate, height -1 marks an open bottom. getBottomMargin then
        // returns -1.
        if( bottomPos > 0 ) {
            pageBand.height = bottomPos - pageBand.y;
        } else if( !hasFooter ) {
            pageBand.height = -1;
        }
    }

    @Override
    public boolean canDetect()
    {
        if( topMargin >= 0 && bottomMargin >= 0 ) {
            return true;
        }
        return pageCount >= MIN_PAGES_FOR_SPLIT && evenBand != null;
    }

    @Override
    public void onPageStart( int pageIndex )
    {
    }

    @Override
    public int getTopMargin()
    {
        // The detected top applies only when a header was found and no fixed top margin is set.
        // Otherwise the fixed value is returned, which may be negative.
        return evenBand != null && hasHeader && topMargin < 0 ? evenBand.y : topMargin;
    }

    @Override
    public void onPageEnd( int pageIndex )
    {
    }

    @Override
    public int getBottomMargin()
    {
        // Returns the y of the band bottom, not a distance. A fixed margin is converted with page
        // 0's height, e.g. 842 − 40 = 802.
        if( evenBand != null && hasFooter && bottomMargin < 0 ) {
            if( evenBand.height >= 0 ) {
                return evenBand.y + evenBand.height;
            }
            return -1;
        }
        return bottomMargin >= 0 ? pageSizes.get( 0 ).height - bottomMargin : pageSizes.get( 0 ).height;
    }

    @Override
    public boolean isTopAligned()
    {
        return topAligned;
    }

}
