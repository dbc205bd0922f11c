package com.inet.pdfc.generator.strict.filter;

import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;

/**
 * A filter class for filtering out alterations in page elements that were caused due to shifts in the actual borders of the pages.
 * If the content layout between the identical pages compared is the same, only the coordinates are different.
 */
public class ElementMarginFilter implements Serializable {

    private static final Logger LOGGER = PDFCCore.LOGGER_COMPARE;

    /**
     * Computes the top-left margin of the PDF by looking for the minimum x and y coordinates of the elements on the page.
     * Basically, the margin is the difference between the actual coordinates and the shifting done by {@link #shiftElements(List, Point)
     * shiftElements(List)}, which aligns the elements back to the origin.
     * 
     * @param elements the elements used for computation
     * @return a point representing the top-left margin in X and Y direction
     */
    public Point computeMargin( List<DrawableElement> elements ) {
        // A null or empty list yields (0,0). shiftElements then moves nothing, and shiftDiffGroups
        // returns at once.
        if( elements == null || elements.size() == 0 ) {
            return new Point( 0, 0 );
        }

        // If every element is skipped below, both values stay at Integer.MAX_VALUE and (0,0) is
        // returned.
        int topLeftX = Integer.MAX_VALUE, topLeftY = Integer.MAX_VALUE;

        for( DrawableElement element : elements ) {
            if( element instanceof ShapeElement && ((ShapeElement)element).getIsClip() ) {
                continue; // skip clip shapes
            }
            // An element is skipped only when width and height are both zero. A line with zero
            // width but some height still counts.
            Rectangle bounds = LocationUtils.getBounds( element );
            if( bounds.width == 0 && bounds.height == 0 ) {
                continue; // skip elements without size
            }
            double x = element.getX();
            double y = element.getY();
            // The negated form also rejects NaN coordinates, because every comparison with NaN is
            // false.
            if( !(x >= 0 && y >= 0) ) {
                if( LOGGER.isDebug() ) {
                    LOGGER.debug( "found element with negative coordinates, ignoring for margin computation: " + x + ", " + y );
                }
                continue;
            }
            // The cast truncates toward zero. For example, x = 12.7 gives margin 12, so after
            // shifting that element sits at 0.7, not 0.
            topLeftX = (int)Math.min( topLeftX, x );
            topLeftY = (int)Math.min( topLeftY, y );
        }

        return topLeftX == Integer.MAX_VALUE ? new Point( 0, 0 ) : new Point( topLeftX, topLeftY );
    }

    /**
     * Applies the given shift to all the elements
     * 
     * @param elements the elements to be shifted
     * @param shift the top-left shift values calculated through the {@link #computeMargin(List) computeMargin} method
     */
    public void shiftElements( List<DrawableElement> elements, Point shift ) {
        // Subtracting the margin moves the top-left counted element to the origin. For example,
        // margin (30,40) moves an element at (35,50) to (5,10). shift must be non-null whenever
        // elements is non-null.
        if( elements != null ) {
            for( DrawableElement element : elements ) {
                element.setX( element.getX() - shift.x );
                element.setY( element.getY() - shift.y );
            }
        }
    }

    /**
     * Adds the given shift back to the elements of all the {@link DiffGroup}s. Only accounts for one page (one side of the PDF), the one given
     * <code>pageIndex</code>.
     * 
     * @param pageIndex the index of the page, used to compare with page indices of the elements
     * @param shiftFirst <code>true</code> if the shift should be applied to the elements of the first document, <code>false</code> for the second
     * @param diffs the list of CompareDiffGroups
     * @param shift the actual shift, a top-left shift values calculated through the {@link #computeMargin(List)} method
     */
    public void shiftDiffGroups( int pageIndex, boolean shiftFirst, List<CompareDiffGroup> diffs, Point shift ) {
        // Nothing to undo for a zero shift or for a null or empty group list.
        if( (shift.x == 0 && shift.y == 0) || diffs == null || diffs.size() == 0 ) {
            return;
        }

        // Neighbouring groups can share elements. One group's after-element may be the next
        // group's before-element or its first changed element. These two fields remember what was
        // already shifted, so that a shared element is not shifted twice.
        PagedElement previousElement, previousAfterElement;
        previousElement = previousAfterElement = null;
        for( DiffGroup diff : diffs ) {
            IDiffGroupBounds boundingElements = diff.getBoundingElements();
            PagedElement bboundingFirst = shiftFirst ? boundingElements.getBeforeFirst() : boundingElements.getBeforeSecond();
            // Skipped when this before-element is the last changed element of the previous group,
            // which was already shifted there.
            if( bboundingFirst != previousElement ) {
                shiftElement( bboundingFirst, shift, pageIndex );
            }

            List changed = shiftFirst ? diff.getRemovedElements() : diff.getAddedElements();
            for( PagedElement ash : (List<PagedElement>)changed ) {
                shiftElement( ash, shift, pageIndex );
            }

            // The previous group's after-element is shifted only now. It is skipped when it is
            // this group's first changed element, which was just shifted. With no changes,
            // previousElement keeps its earlier value.
            if( changed.size() > 0 ) {
                previousElement = (PagedElement)changed.get( changed.size() - 1 );
                if( previousAfterElement != changed.get( 0 ) ) {
                    shiftElement( previousAfterElement, shift, pageIndex );
                }
            } else {
                shiftElement( previousAfterElement, shift, pageIndex );
            }

            // Deferred: shifted in the next iteration or after the loop.
            previousAfterElement = shiftFirst ? boundingElements.getAfterFirst() : boundingElements.getAfterSecond();
        }

        // The last group's after-element has no following group to check against, so it is shifted
        // here.
        shiftElement( previousAfterElement, shift, pageIndex );
    }

    /**
     * Adding the shift reverses shiftElements. Null elements, elements on other pages and elements
     * that are not DrawableElements are left unchanged.
     */
    private void shiftElement( PagedElement pe, Point shift, int pageIndex ) {
        if( pe != null && pe.getPageIndex() == pageIndex ) {
            if( pe instanceof DrawableElement ) {
                DrawableElement de = (DrawableElement)pe;
                de.setX( de.getX() + shift.x );
                de.setY( de.getY() + shift.y );
            }
        }
    }
}
