package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.headerfooter.ISingleDocumentHFDetector;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Find boundaries between header, content and footer.
 */
public class HeaderFooterDetector implements ISingleDocumentHFDetector {

    /**
     * The fixed end of the header. Negative if no fixed value is set.
     */
    private int fixedHeaderEnd;

    /**
     * The fixed start of the footer, negative if no fixed value is set.
     */
    private int fixedFooterStart;

    /**
     * The page count of the document.
     */
    private int pageCount;

    /**
     * Analyzer for the boundaries of header and footer.
     */
    private HeaderFooterAnalyzer analyzer;

    /**
     * The margins of pages with even page index (0 is even).
     */
    private MarginTracker evenMargins = new MarginTracker();

    /**
     * The margins for odd pages.
     */
    private MarginTracker oddMargins = new MarginTracker();

    /**
     * Margins built from the even (or shared) region found by runDetector(); fillPageBounds()
     * fills headerBounds from them.
     */
    private MarginTracker headerMargins = new MarginTracker();

    /**
     * Margins built from the odd (or shared) region; fillPageBounds() fills footerBounds from
     * them.
     */
    private MarginTracker footerMargins = new MarginTracker();

    private List<Rectangle2D> headerBounds = new ArrayList<>();

    private List<Rectangle2D> footerBounds = new ArrayList<>();

    /**
     * Set to true when a header was detected or a fixed header end is set.
     */
    private boolean headerDetected = false;

    /**
     * Set to true when a footer was detected or a fixed footer start is set.
     */
    private boolean footerDetected = false;

    /**
     * True after runDetector() was called.
     */
    private boolean detectionDone = false;

    /**
     * One point per page: x holds the y coordinate a quarter of the page height below the top, y the y
     * coordinate a quarter of the page height above the bottom.
     */
    private List<Point2D> edgePoints = new ArrayList<>();

    /**
     * The dimension of each page
     */
    private List<Dimension> pageSizes = new ArrayList<>();

    /**
     * The content of each page. This information is cleared when runDetector() has finished.
     */
    private List<List<DrawableElement>> pageContents = Collections.synchronizedList(new ArrayList<>());

    /**
     * The content of the first page. It it is used to determine if header and footer are shown on the
     * first page.
     */
    private List<DrawableElement> firstPageElements;

    /**
     * True if the header should be applied on page 0, false otherwise.
     */
    private boolean headerOnFirstPage;

    /**
     * True if the footer should be applied on page 0, false otherwise.
     */
    private boolean footerOnFirstPage;

    /**
     * Threshold for the number of analyzed pages, no further pages are analyzed after three times this value.
     */
    private int pageThreshold;

    /**
     * Number of pages that appear to have repeated header or footer.
     */
    private int hfPageCount = 0;

    /**
     * Its regions are combined with those of lineFinder to form the repeated regions for each
     * page.
     */
    private LineSpacingDetector elementSelector = new LineSpacingDetector();

    private HeaderRegionFinder lineFinder = new HeaderRegionFinder();

    /**
     * constructor
     *
     * @param headerEnd fixed header end, negative if not set
     * @param footerStart fixed footer start, negative if not set
     * @param pageThreshold threshold for the number of analyzed pages
     * @param comparator the element comparator
     */
    public HeaderFooterDetector( int headerEnd, int footerStart, int pageThreshold, IElementComparator comparator )
    {
        // Setting both fixed values skips the whole detection; with only one set, detection still
        // runs.
        fixedHeaderEnd = headerEnd;
        fixedFooterStart = footerStart;
        if( headerEnd >= 0 && footerStart >= 0 ) {
            detectionDone = true;
        }
        this.pageThreshold = pageThreshold;
        analyzer = new HeaderFooterAnalyzer( comparator );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyze( int pageIndex, Dimension pageSize, @Nonnull List<DrawableElement> pageElements )
    {
        // The first call for an index at or beyond the end fills every gap with its own size.
        // Later calls for lower indices do not replace those entries.
        while( pageSizes.size() <= pageIndex ) {
            pageSizes.add( pageSize );
        }
        // pageSizes is filled before this return, so later pages can still be indexed by
        // fillPageBounds() and getFooterStart().
        if( hfPageCount >= pageThreshold * 3 ) {
            return;
        }
        if( fixedHeaderEnd >= 0 && fixedFooterStart >= 0 ) {
            return;
        }

        synchronized( this ) {
            // edgePoints is appended in call order, while updateSideFlags() reads it by position.
            // The positions match page indices only when pages arrive in order.
            addEdgePoint( pageIndex, pageSize.height );
            if( pageIndex == 0 ) {
                firstPageElements = pageElements;
                // pageCount must be set through setPageCount() before page 0 arrives for this skip
                // to take effect.
                if( pageCount > 3 ) {
                    // the first page is checked later in updateFirstPageFlags()
                    hfPageCount++;
                    // Empty placeholder, so that entry i of pageContents stays page i. The loops
                    // in runDetector() start at 1 under the same pageCount > 3 condition.
                    pageContents.add( new ArrayList<>() );
                    // The returned regions are discarded; only the effect of the call on
                    // elementSelector remains.
                    elementSelector.findRepeatedRegions( pageElements );
                    return; // skip the first page for the detectors
                }
            }

            List<Rectangle2D> repeated = elementSelector.findRepeatedRegions( pageElements );
            repeated.addAll( lineFinder.findHeaderRegions( pageElements ) );
            removeDuplicates( repeated );
            // mergeClusters() scans forward and expects blocks that are lower on the page to come
            // later. The sort inside removeDuplicates() provides that order, so these two calls
            // must stay in this sequence.
            mergeClusters( repeated );
            analyzer.analyze( pageIndex, pageSize, pageElements );
            MarginTracker margins = pageIndex % 2 == 0 ? evenMargins : oddMargins;

            // find main content region and repeated elements
            Rectangle2D content = margins.getRegion( pageSize );
            // Removals happen on this new list, never on the pageElements list passed in.
            List<DrawableElement> pageElementsCopy = new LinkedList<>();
            new StructureElement( ElementType.Unknown, new Rectangle( pageSize ).getBounds2D(), pageElements, pageIndex,
                                  ElementID.DUMMY ).serialize( pageElementsCopy );
            boolean hasRepeating = false;
            ListIterator<DrawableElement> contentIter = pageElementsCopy.listIterator();
            while( contentIter.hasNext() ) {
                DrawableElement content2 = contentIter.next();
                Rectangle2D bounds = getElementBounds( content2, pageSize, pageIndex );
                if( !hasRepeating ) {
                    hasRepeating |= content.intersects( bounds );
                }
                // Elements fully inside the estimated region are dropped from the copy. Only those
                // crossing or outside it remain for extendRegion() and runDetector().
                if( content.contains( bounds ) ) {
                    contentIter.remove();
                }
            }
            if( extendRegion( pageIndex, content, pageElementsCopy, pageSize, repeated ) ) {
                hasRepeating = true;
                // pageContents was cleared at the end of the previous run, so the rerun only sees
                // pages added since then, and not this one, which is added below.
                if( detectionDone ) {
                    // the detection is finished and this page expanded the area
                    // so we have to reset the flag and run the detection again
                    detectionDone = false;
                    runDetector();
                }
            }
            if( hasRepeating ) {
                hfPageCount++;
            }
            pageContents.add( pageElementsCopy ); // used by runDetector()
            // The equality makes this fire at most once. Pages that count as repeating after the
            // 15th only trigger a run through the branch above.
            if( hfPageCount == 15 && !detectionDone ) {
                runDetector(); // call detector after enough pages are found to sort or filter the page contents
            }

            // Once detection is done, each new page gets its per-page regions appended up to its
            // index.
            if( detectionDone ) {
                fillPageBounds( headerMargins, true, pageIndex );
                fillPageBounds( footerMargins, false, pageIndex );
            }
        }
    }

    /**
     * Store the y coordinates a quarter of the page height below the top and above the bottom of the page.
     *
     * @param pageIndex the page number of the elements
     * @param pageHeight the height of the page.
     */
    private void addEdgePoint( int pageIndex, int pageHeight )
    {
        double perc = 0.5;

        // With perc 0.5 this is a quarter of the height. Example: height 800 gives the point (200,
        // 600), and both values are y coordinates.
        double top = (pageHeight - perc * pageHeight) / 2;
        Point2D.Double point = new Point2D.Double( top, pageHeight - top );
        edgePoints.add( point );
    }

    /**
     * Go through all elements and add them to the content area if the have text on the repeated lines.
     *
     * @param pageIndex page index of content.
     * @param content content rectangle that might be extended.
     * @param elements elements on the page
     * @param pageSize the size of the current
     * @param repeatedLines repeated lines on the document
     * @return true if the region was modified, false otherwise
     */
    private boolean extendRegion( int pageIndex, Rectangle2D content, List<DrawableElement> elements, Dimension pageSize,
                                  List<Rectangle2D> repeatedLines )
    {
        boolean result = false;
        // first extend to surrounding elements, to get a good estimate of the body area
        while( absorbElements( content, elements, pageSize, pageIndex ) > 0 ) {
            result = true;
        }
        // then compare if the extended region intersects with repeated text areas
        if( repeatedLines != null && repeatedLines.size() > 0 ) {
            for( Rectangle2D repeated : repeatedLines ) {
                Rectangle2D bounds = repeated.getBounds2D();
                // Repeated regions that only partly overlap the region are added to it. Those
                // fully inside, or not touching it, leave it unchanged.
                if( !LocationUtils.contains( content, repeated ) && LocationUtils.intersects( content, bounds ) ) {
                    Rectangle2D.union( content, bounds, content );
                    result = true;
                }
            }
        }
        // The margins are updated even when nothing was absorbed, so the tracker always records
        // this page's region.
        if( pageIndex % 2 == 0 ) {
            evenMargins.updateMargins( pageSize, content );
        } else {
            oddMargins.updateMargins( pageSize, content );
        }
        return result;
    }

    /**
     * Remove duplicate rectangles with nearly the same coordinates.
     *
     * @param repetitions list that will be modified.
     */
    private void removeDuplicates( List<Rectangle2D> repetitions )
    {
        // sort all rectangles by y position, then x, then maxY, then maxX
        repetitions.sort( Comparator.comparingDouble( RectangularShape::getY )
                                    .thenComparingDouble( RectangularShape::getX )
                                    .thenComparingDouble( RectangularShape::getMaxY )
                                    .thenComparingDouble( RectangularShape::getMaxX ) );
        ListIterator<Rectangle2D> iter = repetitions.listIterator();
        Rectangle2D previous = null;
        while( iter.hasNext() ) {
            Rectangle2D r = iter.next();
            // Each rectangle is compared with the last kept rectangle, not the last one visited,
            // with a tolerance of 0.1 on all four edges.
            if( previous != null && isNearlyEqual( previous, r ) ) {
                iter.remove();
            } else {
                previous = r;
            }
        }
    }

    /**
     * Merge blocks together when they overlap horizontally and there are at least three blocks that are
     * vertically below each other with a similar spacing.
     *
     * @param blocks list that will be modified
     */
    private void mergeClusters( List<Rectangle2D> blocks )
    {
        if( blocks.size() < 3 ) {
            // too few to have a cluster
            return;
        }
        List<Rectangle2D> result = new ArrayList<>();
        boolean[] remove = new boolean[blocks.size()];
        // do it index based because we are going to add and remove items at the same time
        for( int i0 = 0; i0 < blocks.size(); i0++ ) {
            if( remove[i0] ) {
                continue;
            }
            // a variable that is copied to the "result" list when the loop is finished and we find at least three blocks
            Rectangle2D valueToCheck = blocks.get( i0 ).getBounds2D();
            Rectangle2D lastValueToCheck = valueToCheck;
            double valueVerticalSpacing = -1;
            List<Integer> mergeCandidate = new ArrayList<>();
            mergeCandidate.add( i0 );
            for( int i1 = i0 + 1; i1 < blocks.size(); i1++ ) {
                if( remove[i1] ) {
                    continue;
                }
                Rectangle2D currentValueToCheck = blocks.get( i1 );
                // valueToCheck grows with every accepted block, so later blocks are tested against
                // the union built so far.
                if( !overlapsX( valueToCheck, currentValueToCheck ) ) {
                    continue;
                }
                // Blocks starting above the bottom of the last accepted block, with 0.1 of
                // tolerance, are skipped without ending the group.
                if( currentValueToCheck.getY() < lastValueToCheck.getMaxY() - 0.1 ) {
                    // we are above the current last block bottom y coordinate => skip
                    continue;
                }
                // current vertical distance between the previous and the current value to check
                double currentVerticalSpacing = currentValueToCheck.getY() - lastValueToCheck.getMaxY();
                // allowed difference between every two spacings
                double deviationAllowed = Math.max( 0.1,
                                                    Math.min( lastValueToCheck.getHeight(),
                                                              currentValueToCheck.getHeight() ) * 0.2 );
                if( valueVerticalSpacing < 0 ) {
                    // first element in this group
                    valueVerticalSpacing = currentVerticalSpacing;
                } else if( Math.abs( currentVerticalSpacing - valueVerticalSpacing ) > deviationAllowed ) {
                    // we are past the group, therefore break out of inner loop here
                    break;
                } else {
                    // we only update the spacing average if it does not deviate from what is found before
                    valueVerticalSpacing = ( valueVerticalSpacing + currentVerticalSpacing ) / 2;
                }
                mergeCandidate.add( i1 );
                Rectangle2D.union( valueToCheck, currentValueToCheck, valueToCheck );
                lastValueToCheck = currentValueToCheck;
            }
            if( mergeCandidate.size() < 3 ) {
                // not enough blocks for a cluster
                continue;
            }
            // Indices refer to the original positions, which stay valid because blocks is only
            // changed after both loops.
            for( int index : mergeCandidate ) {
                remove[index] = true;
            }
            result.add( valueToCheck );
        }
        // we do this backwards, because we are going to remove items from the list while looping
        for( int i0 = blocks.size() - 1; i0 >= 0; i0-- ) {
            if( remove[i0] ) {
                blocks.remove( i0 );
            }
        }
        // Unmerged blocks stay in the list beside the merged union. The second removeDuplicates()
        // call sorts again and drops unions that nearly equal a remaining block.
        blocks.addAll( result );
        removeDuplicates( blocks );
    }

    /**
     * Check if the rectangles x extend overlap. This can differ vertically.
     *
     * @param rectangle the expending rectangle
     * @param block a block that will be added to result
     * @return true if the horizontal ranges overlap
     */
    private boolean overlapsX( Rectangle2D rectangle, Rectangle2D block )
    {
        // Strict comparisons, so rectangles that only touch at an edge do not overlap.
        return block.getMaxX() > rectangle.getMinX() && block.getMinX() < rectangle.getMaxX();
    }

    /**
     * Check if each rectangle location is near the same on the other rectangle.
     *
     * @param rectangle1 the first rectangle
     * @param rectangle2 the second rectangle
     * @return true if each value is near the value on the other rectangle, even if this is not the same
     *         position.
     */
    private boolean isNearlyEqual( Rectangle2D rectangle1, Rectangle2D rectangle2 )
    {
        double tolerance = 0.1;
        return Math.abs( rectangle1.getX() - rectangle2.getX() ) <= tolerance
               && Math.abs( rectangle1.getY() - rectangle2.getY() ) <= tolerance
               && Math.abs( rectangle1.getMaxX() - rectangle2.getMaxX() ) <= tolerance
               && Math.abs( rectangle1.getMaxY() - rectangle2.getMaxY() ) <= tolerance;
    }

    /**
     * Enlarge the given content region to cover elements that intersect with the region. Absorbed
     * elements and elements that are never content are removed from the list. Annotations without
     * appearance streams are removed since they are never drawn.
     *
     * @param content the content region that is enlarged
     * @param contentElements elements that are added if the intersect
     * @param pageSize the size of the current page in PDF points
     * @param pageIndex the index of the current page
     * @return number of elements that lead to the change of the content region.
     */
    private int absorbElements( Rectangle2D content, List<DrawableElement> contentElements, Dimension pageSize,
                                int pageIndex )
    {
        int count = 0;
        ListIterator<DrawableElement> elIter = contentElements.listIterator();
        while( elIter.hasNext() ) {
            @Nonnull
            DrawableElement element = elIter.next();
            if( element.getType() == ElementType.Annotation && !( (AnnotationElement)element ).hasAppearance() ) {
                // annotations without appearance stream do not create any visible graphics
                elIter.remove();
                continue;
            }
            if( element.getType().isStructuralType() ) {
                List<DrawableElement> children = ( (StructureElement)element ).getChildren();
                // The recursion removes entries from the structure element's own child list.
                count += absorbElements( content, children, pageSize, pageIndex );
                continue; // we don't add structure elements to the body
            }
            Rectangle2D bounds = getElementBounds( element, pageSize, pageIndex );
            // These checks run only with a page size; the final out-of-page test still rejects
            // negative x or y without one.
            if( pageSize != null && ( element.getType() == ElementType.Image ||
                                      element.getType() == ElementType.LineVertical ) &&
                bounds.getHeight() > pageSize.height * 0.9 ) {
                // remove elements that cover or almost cover the whole page height
                elIter.remove();
                continue; // are in no case header, footer or body content
            }
            if( pageSize != null && ( element.getType() == ElementType.LineVertical &&
                                      ( bounds.getX() < 0 || bounds.getMaxX() > pageSize.width ) ) ) {
                // vertical lines outside the page are removed
                elIter.remove();
                continue;
            }
            if( pageSize != null && ( element.getType() == ElementType.LineHorizontal &&
                                      ( bounds.getY() < 0 || bounds.getMaxY() > pageSize.height ) ) ) {
                // horizontal lines outside the page are removed
                elIter.remove();
                continue;
            }
            if( bounds.getX() < 0 || ( pageSize != null && bounds.getMaxX() > pageSize.width ) ||
                bounds.getY() < 0 || ( pageSize != null && bounds.getMaxY() > pageSize.height ) ) {
                // elements outside the page are removed
                elIter.remove();
                continue;
            }
            if( element instanceof ShapeElement ) {
                ShapeElement shape = (ShapeElement)element;
                if( Color.WHITE.equals( shape.getStrokePaint() ) && shape.getStroke() != null ) {
                    // shapes with a white stroke are not treated as body content
                    elIter.remove();
                    continue;
                }
            }
            // Elements fully inside the region stay in the list, as do elements entirely outside
            // it, which a later pass may reach.
            if( !content.contains( bounds ) && content.intersects( bounds ) ) {
                count++;
                elIter.remove();
                Rectangle2D.union( content, bounds, content );
            }
        }
        return count;
    }

    private Rectangle2D getElementBounds( DrawableElement element, Dimension pageSize, int pageIndex )
    {
        Rectangle2D bounds = element.getBounds();
        Rectangle2D result = LocationUtils.getNormedBounds( bounds );
        if( result == bounds ) {
            // The normed bounds may be the element's own rectangle; the padding below must not
            // modify it.
            result = result.getBounds2D(); // since the elements getBounds() is long lived, we must not return it
        }
        // enlarge the rectangle by one point on each side
        result.setFrame( result.getX() - 1, result.getY() - 1, result.getWidth() + 2, result.getHeight() + 2 );
        if( element.getType() == ElementType.TextWord || element.getType() == ElementType.Image ) {
            // Elements with a repeating style keep only the one-point padding.
            if( analyzer.isRepeatingStyle( element, pageSize, pageIndex ) ) {
                // elements with a repeating style keep their bounds
                return result;
            }
            if( element.getType() == ElementType.TextWord && element.getLabel().length() <= 1 ) {
                // a single letter is not increased
                return result;
            }
            // increase the height by two thirds of the height (at most 12), one half of it at the top
            double maxIncrease = 12;
            // result already includes the 2 points of padding, so the increase is the original
            // height, capped at 12. Example: a word 9 high becomes 11 after padding, and its
            // increase is 9. It then moves up by 3 and grows to 17, adding 3 above and 3 below.
            double increase = Math.min( maxIncrease, result.getHeight() - 2 );
            double newY = result.getY() - increase * 0.333;
            double newHeight = result.getHeight() + increase * 0.667;
            result.setFrame( result.getX(), newY, result.getWidth(), newHeight );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageCount( int pageCount )
    {
        // The page count never decreases.
        pageCount = Math.max( pageCount, this.pageCount );
        this.pageCount = pageCount;
        analyzer.setPageCount( pageCount );
    }

    /**
     * Removes elements above and below the detected boundaries - besides a single image covering the page.
     *
     * @param pageIndex Index of the page pageElements are set to
     * @param pageElements elements of the pages that will be modified
     * @return the sorting result
     * @throws IllegalStateException if the detection has not been called earlier
     */
    @Override
    public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> pageElements )
    {
        if( !detectionDone ) {
            throw new IllegalStateException( "HFDetector cannot be used before runDetector() has been called!" );
        }
        // A fixed value of 0 does not count here, so without a detected side only a positive fixed
        // value leads to filtering.
        if( ( ( footerMargins == null || headerMargins == null ) || ( !headerDetected && !footerDetected ) ) &&
            fixedHeaderEnd <= 0 && fixedFooterStart <= 0 ) {
            return pageElements;
        }
        synchronized( this ) {

            List<DrawableElement> resultList = new ArrayList<>( pageElements.size() );
            // find the boundaries for this page
            Rectangle2D pageBounds = getPageBounds( pageIndex );

            double maxY;
            double minY;
            double maxX;
            double minX;
            if( pageBounds != null ) {
                minY = pageBounds.getY();
                minX = pageBounds.getX();
                // maxX and maxY hold the width and height of the allowed area, not its far edges;
                // every containment test below adds them to minX and minY.
                maxX = pageBounds.getWidth();
                maxY = pageBounds.getHeight();
            } else {
                // no boundaries found, use the whole page
                minY = 0;
                minX = 0;
                maxX = Integer.MAX_VALUE;
                maxY = pageSizes.get( pageIndex ).height;
            }

            // if a value is < 0 then it has not been set manually

            // the manual header end
            if( fixedHeaderEnd >= 0 ) {
                // if the header has been set manually, then the pages min y must be adjusted
                maxY = maxY + minY - fixedHeaderEnd;
                minY = fixedHeaderEnd;
            }

            // the manual footer start
            if( fixedFooterStart >= 0 ) {
                // if the footer has been set manually, then the height must be adjusted
                maxY = pageSizes.get( pageIndex ).height - minY - fixedFooterStart;
            }

            if( pageElements.size() == 1 ) {
                // check whether only an image covering the page was found on the page
                DrawableElement element = pageElements.get( 0 );
                Dimension pageSize = pageSizes.get( pageIndex );
                Rectangle2D elementBounds = LocationUtils.getBounds( element );
                // The image must exceed 90% of the page in both width and height.
                if( pageSize != null && element.getType() == ElementType.Image &&
                    elementBounds.getHeight() > pageSize.height * 0.9 &&
                    elementBounds.getWidth() > pageSize.width * 0.9 ) {
                    // the picture was found alone on the page, keep it
                    return pageElements;
                }
            }

            // A negative height reaches this point through the margins when computeRegion()
            // returned -1, so nothing on the page is kept.
            if( maxY  < 0 ) {
                // no elements expected
                return resultList;
            }

            for( DrawableElement element : pageElements ) {
                Rectangle2D elementBounds = element.getBounds();
                double elementX = elementBounds.getX();
                double elementY = elementBounds.getY();
                if( minX <= elementX && minY <= elementY && minX + maxX >= elementX + elementBounds.getWidth() &&
                    minY + maxY >= elementY + elementBounds.getHeight() ) { // the element lies completely within the boundaries
                    resultList.add( element );
                } else {
                    if( element.getType() == ElementType.LineVertical &&
                        minX <= elementX && minY <= elementY && minX + maxX >= elementX + elementBounds.getWidth() ) {
                        // a vertical line only may exceed the max height so we have to check this line
                        double bottomY = elementY + elementBounds.getHeight();
                        if( elementY > minY && elementY < minY + maxY ) {
                            // case: line starts within the boundaries
                            if( minY + maxY - elementY > bottomY - minY - maxY ) {
                                // the part within the boundaries is bigger than the part below them
                                resultList.add( element );
                                continue;
                            }
                        } else if( bottomY > minY && bottomY < minY + maxY ) {
                            // case: line ends within the boundaries
                            if( minY - elementY > bottomY - minY ) {
                                resultList.add( element );
                                continue;
                            }
                        }
                    }
                    // Structure elements crossing the boundary are clipped in place and kept only
                    // while they still have children. Other crossing elements are dropped.
                    if( element.getType().isStructuralType() ) {
                        StructureElement structureElement = (StructureElement)element;
                        clipChildren( structureElement, minX, minY, maxX, maxY );
                        // also children are checked
                        if( structureElement.getChildren().size() > 0 ) {
                            resultList.add( element );
                        }
                    }
                }
            }
            // After this, a later runDetector() finds firstPageElements null and sets both
            // first-page flags to false.
            if( pageIndex == 0 ) {
                this.firstPageElements = null;
                // free memory, the first page elements are not used later
            }
            return resultList;
        }
    }

    /**
     * Remove or modify children of an structure element that is intersection the structure border.
     *
     * @param structureElement the structure element to modify
     * @param minX borders of the boundaries
     * @param minY borders of the boundaries
     * @param maxX borders of the boundaries
     * @param maxY borders of the boundaries
     */
    private void clipChildren( StructureElement structureElement, double minX, double minY, double maxX, double maxY )
    {
        // in case of a structure element only its children may have to be put out of this element
        // perform this calculation recursively
        List<DrawableElement> resultChildren = new ArrayList<>( structureElement.getChildren().size() / 2 );
        // Children are tested against the same boundaries as the page, recursing into nested
        // structure elements.
        for( DrawableElement child : structureElement.getChildren() ) {
            Rectangle2D childBounds = child.getBounds();
            double childX = childBounds.getX();
            double childY = childBounds.getY();
            if( minX <= childX && minY <= childY && minX + maxX >= childX + childBounds.getWidth() &&
                minY + maxY >= childY + childBounds.getHeight() ) {
                // child lies completely within the boundaries
                resultChildren.add( child );
                continue;
            }
            if( child.getType().isStructuralType() ) {
                // recursively calculate the children
                StructureElement childStructureElement = (StructureElement)child;
                clipChildren( childStructureElement, minX, minY, maxX, maxY );
                // also children are checked
                if( childStructureElement.getChildren().size() > 0 ) {
                    resultChildren.add( child );
                }
            }
        }
        // put the remaining children in the structure element
        structureElement.getChildren().clear();
        structureElement.getChildren().addAll( resultChildren );
        Rectangle2D bounds = LocationUtils.getJoinedBounds( resultChildren );
        // With no joined bounds the old bounds and position are kept.
        if( bounds != null ) {
            structureElement.setBounds( bounds );
            // The position is moved only if it no longer lies within the children's bounds.
            if( !bounds.contains( structureElement.getX(), structureElement.getY() ) ) {
                // reset location to aligned to the children
                structureElement.setX( bounds.getX() );
                structureElement.setY( bounds.getY() );
            }
        }
    }

    /**
     * Returns whether the footer should be applied on the first page.
     *
     * @return true if the footer should be applied on page 0
     */
    public boolean applyFooterToFirstPage()
    {
        return footerOnFirstPage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runDetector()
    {
        // Both early exits still mark detection as done, so sortOrFilterPage() works afterwards.
        // Without detected sides it then returns pages unchanged.
        if( ( oddMargins == null || evenMargins == null ) || detectionDone ) {
            detectionDone = true;
            return;
        }

        if( !hasEnoughPages() ) {
            detectionDone = true;
            // there are not enough pages where header or footer were present to determine a common margin
            return;
        }

        synchronized( this ) {
            // Checked again under the lock because the test above runs unsynchronized. The flag is
            // set right below, before the loops.
            if( detectionDone ) {
                return;
            }
            // The first loop uses the size of the last recorded page for every page; the second
            // loop uses each page's own size.
            int pageIndex = pageSizes.size() - 1;
            detectionDone = true;
            Dimension pageSize = pageSizes.get( pageIndex );

            // Now the margins are inflated to match as much content as possible.
            boolean needNewRun;
            do {
                needNewRun = false;
                for( int i = pageCount > 3 ? 1 : 0; i < pageContents.size(); i++ ) {
                    List<DrawableElement> contentElements = pageContents.get( i );
                    MarginTracker tracker = i % 2 == 0 ? evenMargins : oddMargins;
                    Rectangle2D contentRegion = tracker.getRegion( pageSize );

                    needNewRun |= extendRegion( i, contentRegion, contentElements, pageSize, null );
                    tracker.updateMargins( pageSize, contentRegion );
                }
                // try as long as the margins can be enlarged
            } while( needNewRun );

            Rectangle2D evenRegion = evenMargins.getRegion( pageSize );
            Rectangle2D oddRegion = oddMargins.getRegion( pageSize );
            Rectangle2D hfRegion = LocationUtils.union( evenRegion, oddRegion );

            // even and odd pages use the same region unless the document has more than five pages
            // and the x positions of the even and odd regions differ by at least a hundredth of the joined width
            boolean sameFooter = pageCount <= 5 || ( Math.abs( evenRegion.getX() - oddRegion.getX() ) < hfRegion.getWidth() / 100.0 );

            if( sameFooter ) {
                evenMargins.updateMargins( pageSize, hfRegion );
                oddMargins.updateMargins( pageSize, hfRegion );
            } else {
                // different horizontal extent for even and odd pages, but the same vertical extent
                Rectangle2D newEvenRegion = new Rectangle2D.Double( evenRegion.getX(), hfRegion.getY(), evenRegion.getWidth(), hfRegion.getHeight() );
                Rectangle2D newOddRegion = new Rectangle2D.Double( oddRegion.getX(), hfRegion.getY(), oddRegion.getWidth(), hfRegion.getHeight() );
                evenMargins.updateMargins( pageSize, newEvenRegion );
                oddMargins.updateMargins( pageSize, newOddRegion );
            }

            // the margins were adjusted, so run again as long as the margins change
            do {
                needNewRun = false;
                for( int i = pageCount > 3 ? 1 : 0; i < pageContents.size(); i++ ) {
                    List<DrawableElement> contentElements = pageContents.get( i );
                    pageSize = pageSizes.get( i );
                    MarginTracker tracker = i % 2 == 0 ? evenMargins : oddMargins;
                    Rectangle2D contentRegion = tracker.getRegion( pageSize );

                    needNewRun |= extendRegion( i, contentRegion, contentElements, pageSize, null );
                    if( sameFooter ) {
                        // update the margins on both sides to have the same values
                        evenMargins.updateMargins( pageSize, contentRegion );
                        oddMargins.updateMargins( pageSize, contentRegion );
                    } else {
                        tracker.updateMargins( pageSize, contentRegion );
                    }
                }
            } while( needNewRun );

            updateSideFlags();

            Rectangle2D headerBounds2;
            Rectangle2D footerBounds2;
            if( sameFooter ) {
                headerBounds2 = computeRegion( HeaderFooterAnalyzer.PageParity.Both,
                                               evenMargins.getRegion( mostCommonSize( HeaderFooterAnalyzer.PageParity.Both ) ) );
                // Even and odd pages then get equal regions.
                footerBounds2 = headerBounds2.getBounds2D();
            } else {
                headerBounds2 = computeRegion( HeaderFooterAnalyzer.PageParity.Even,
                                               evenMargins.getRegion( mostCommonSize( HeaderFooterAnalyzer.PageParity.Even ) ) );
                footerBounds2 = computeRegion( HeaderFooterAnalyzer.PageParity.Odd,
                                               oddMargins.getRegion( mostCommonSize( HeaderFooterAnalyzer.PageParity.Odd ) ) );
            }

            updateSideFlags();

            // Fixed values override the computed regions and mark that side as detected.
            if( fixedHeaderEnd >= 0 ) {
                headerBounds2.setRect( headerBounds2.getX(), fixedHeaderEnd, headerBounds2.getWidth(),
                                       headerBounds2.getHeight() - fixedHeaderEnd - headerBounds2.getY() );
                footerBounds2.setRect( footerBounds2.getX(), fixedHeaderEnd, footerBounds2.getWidth(),
                                       footerBounds2.getHeight() - fixedHeaderEnd - footerBounds2.getY() );
                headerDetected = true;
            }
            if( fixedFooterStart >= 0 ) {
                headerBounds2.setRect( headerBounds2.getX(), headerBounds2.getY(), headerBounds2.getWidth(),
                                       headerBounds2.getHeight() - fixedFooterStart );
                footerBounds2.setRect( footerBounds2.getX(), footerBounds2.getY(), footerBounds2.getWidth(),
                                       footerBounds2.getHeight() - fixedFooterStart );
                footerDetected = true;
            }

            // Must run while firstPageElements is still set, which sortOrFilterPage() for page 0
            // ends.
            updateFirstPageFlags( 0 );

            // the page contents are not needed anymore
            pageContents.clear();

            // pageSize is the size left over from the last iteration of the loop above.
            headerMargins.updateMargins( pageSize, headerBounds2 );
            footerMargins.updateMargins( pageSize, footerBounds2 );
            fillPageBounds( headerMargins, true, pageIndex );
            fillPageBounds( footerMargins, false, pageIndex );
        }
    }

    public Dimension mostCommonSize( HeaderFooterAnalyzer.PageParity parity )
    {
        Map<Dimension, AtomicInteger> frequency = new LinkedHashMap<>();
        for( int i = 0; i < pageSizes.size(); i++ ) {
            if( parity == HeaderFooterAnalyzer.PageParity.Odd && i % 2 == 0 ||
                parity == HeaderFooterAnalyzer.PageParity.Even && i % 2 == 1 ) {
                continue;
            }
            Dimension dim = pageSizes.get( i );
            // Dimension compares by width and height, so equal sizes share one counter.
            AtomicInteger count = frequency.getOrDefault( dim, new AtomicInteger() );
            count.incrementAndGet();
            frequency.put( dim, count );
        }
        int maxFrequency = 0;
        Dimension result = null;
        // On ties the first size recorded wins, because of the insertion order and the strict
        // comparison. The result is null when no page matches the parity.
        for( Map.Entry<Dimension, AtomicInteger> entry : frequency.entrySet() ) {
            if( entry.getValue().intValue() > maxFrequency ) {
                maxFrequency = entry.getValue().intValue();
                result = entry.getKey();
            }
        }
        return result;
    }

    private void updateFirstPageFlags( int pageIndex )
    {
        if( ( firstPageElements != null && ( headerDetected || footerDetected ) ) ) {
            // get page size
            Dimension pageSize = pageSizes.get( pageIndex );
            Rectangle2D evenRegion = evenMargins.getRegion( pageSize );
            Rectangle2D oddRegion = evenMargins.getRegion( pageSize );
            // check content on page 0
            Rectangle2D hfRegion = LocationUtils.union( evenRegion, oddRegion );

            // collect all elements on the first page that are outside the region
            List<DrawableElement> outOfRevisionBounds = new LinkedList<>();
            for( DrawableElement el : firstPageElements ) {
                Rectangle2D elementBounds = LocationUtils.getBounds( el );
                if( !hfRegion.contains( elementBounds ) ) {
                    outOfRevisionBounds.add( el );
                }
            }

            Rectangle2D bounds = hfRegion.getBounds2D();
            absorbElements( hfRegion, outOfRevisionBounds, pageSizes.get( 0 ), pageIndex );

            // The header applies to page 0 only if absorbing its outside elements did not move the
            // region's top. The footer check does the same for the bottom.
            if( bounds.getY() == hfRegion.getY() ) {
                headerOnFirstPage = headerDetected;
            }
            if( hfRegion.getMaxY() == bounds.getMaxY() ) {
                footerOnFirstPage = footerDetected;
            }
        } else {
            headerOnFirstPage = false;
            footerOnFirstPage = false;
        }
    }

    /**
     * Update the flags for a detected header and footer from the edge points of the pages.
     */
    private void updateSideFlags()
    {
        double topHfStart = evenMargins.getTop();
        // Uses the even-page margins and the height of page 0 for all pages.
        double bodyEnd = pageSizes.get( 0 ).height - evenMargins.getBottomMargin();

        // Skips page 0 under the same condition that excludes it in analyze().
        for( int i = pageCount > 3 ? 1 : 0; i < edgePoints.size(); i++ ) {
            Point2D point = edgePoints.get( i );
            // A NaN margin fails both tests, so the flags stay unchanged. The flags are only ever
            // set here, never cleared.
            if( topHfStart > 0 ) {
                // the top point is over a specific height, set or keep detected flag on true
                headerDetected |= point.getX() >= topHfStart;
            }
            if( bodyEnd > 0 ) {
                // the bottom point is under a specific height, set or keep detected flag on true
                footerDetected |= point.getY() <= bodyEnd;
            }
            if( headerDetected && footerDetected ) {
                // both are already detected
                break;
            }
        }
    }

    /**
     * Calculate the body region between header and footer.
     *
     * @param pageParity the pages to use
     * @param hfBounds the content region from the margins
     * @return the region between header and footer
     */
    private Rectangle2D computeRegion( HeaderFooterAnalyzer.PageParity pageParity, Rectangle2D hfBounds )
    {

        // find the border between header content and body content
        double height = hfBounds.getHeight();
        double headerY = hfBounds.getY();
        double headerEnd = analyzer.findBoundary( pageParity, true, headerDetected, hfBounds.getY() );
        // Without a detected header the analyzer's value is taken even if it is not positive.
        if( headerEnd > 0 || !headerDetected ) {
            height = height - ( headerEnd - headerY );
            headerY = headerEnd;
        }

        // find the boundary between the body content and the footer
        double footerStart = analyzer.findBoundary( pageParity, false, true, hfBounds.getMaxY() );
        if( footerStart > 0 ) {
            // Ends one point above the footer start.
            height = footerStart - headerY - 1;
        } else if( !footerDetected ) {
            // A height of -1 makes getFooterStart() return -1 and sortOrFilterPage() keep nothing.
            height = -1;
        }
        return new Rectangle2D.Double( hfBounds.getX(), headerY, hfBounds.getWidth(), height );
    }

    private void fillPageBounds( MarginTracker tracker, boolean header, int maxIndex )
    {
        List<Rectangle2D> result = header ? headerBounds : footerBounds;
        // Only missing indices are appended, so regions stored before a rerun of runDetector() are
        // not recomputed. pageSizes must reach maxIndex.
        while( result.size() <= maxIndex ) {
            int index = result.size();
            result.add( tracker.getRegion( pageSizes.get( index ) ) );
        }
    }

    /**
     * Get the region of the given page, even pages use the first list, odd pages the second.
     *
     * @param pageIndex the page index
     * @return the region or null if none is known yet
     */
    private Rectangle2D getPageBounds( int pageIndex )
    {
        // headerBounds holds the regions for even page indices and footerBounds those for odd
        // ones. Both come from runDetector(), where the "header" region is the even (or shared)
        // one and the "footer" region is the odd one.
        List<Rectangle2D> bounds = pageIndex % 2 == 0 ? headerBounds : footerBounds;
        if( bounds.size() == 0 ) {
            return null;
        }
        // Pages past the end of the filled list reuse its last entry.
        return bounds.get( Math.min( pageIndex, bounds.size() - 1 ) );
    }

    /**
     * Detect whether enough pages with header or footer were found before a value can be applied for the
     * rest of the document.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean hasEnoughPages()
    {
        if( fixedHeaderEnd >= 0 && fixedFooterStart >= 0 ) {
            return true;
        }
        // Needs at least three pages counted as having repeated content.
        return hfPageCount >= 3 && evenMargins != null;
    }

    /**
     * Not supported
     */
    public void setHeaderEnd( int headerEnd )
    {

    }

    /**
     * Get the y boundary between header and body. A manual set boundary has precedence over the
     * automatic detected value.
     *
     * @return the y coordinate where the header ends, the manual value if no header was detected
     */
    @Override
    public int getHeaderEnd( int pageNr )
    {
        Rectangle2D bounds = getPageBounds( pageNr );
        if( bounds != null && headerDetected && fixedHeaderEnd < 0 ) {
            // Rounded up, so 71.2 becomes 72. Otherwise the fixed value is returned, which may be
            // negative.
            return (int)Math.ceil( bounds.getY() );
        }
        return fixedHeaderEnd;
    }

    /**
     * Not supported
     */
    public void setFooterStart( int footerStart )
    {

    }

    /**
     * Get the y boundary between the body and the footer. A set y boundary has precedence over the
     * automatic detected value.
     *
     * @return footer start location, -1 if there is no footer.
     */
    @Override
    public int getFooterStart( int pageNr )
    {
        Rectangle2D bounds = getPageBounds( pageNr );
        if( bounds != null && footerDetected && fixedFooterStart < 0 ) {
            // calculate footer start
            if( bounds.getHeight() > 0 ) {
                // Truncated toward zero.
                return (int)bounds.getMaxY();
            }
            return -1;
        }
        // Indices beyond the known pages fall back to the last known page.
        while( pageNr >= pageSizes.size() && pageNr > 0 ) {
            // reset to the last known page
            pageNr--;
        }
        if( fixedFooterStart >= 0 ) {
            // get pageSize to calculate the end size
            return Math.max( 0, pageSizes.get( pageNr ).height - fixedFooterStart );
        }
        // without a footer, use the height of the first page
        return pageSizes.get( 0 ).height;
    }

    /**
     * Returns whether the header should be applied on the first page.
     *
     * @return true if the header should be applied on page 0
     */
    public boolean applyHeaderToFirstPage()
    {
        return headerOnFirstPage;
    }
}
