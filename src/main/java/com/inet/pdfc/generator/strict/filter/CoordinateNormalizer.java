package com.inet.pdfc.generator.strict.filter;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.IDiffGroupBounds;

import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.PDFShape;
import inet.elements.PagedElement;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Normalizes the coordinates of page elements by shifting them relative to the minimum corner of the page content.
 * 
 */
public class CoordinateNormalizer
{
    private static final Logger logger = Logger.getLogger( "CoordinateNormalize" );

    /**
     * Returns the global minimum x and y coordinates found in a list of elements.
     * 
     * @param elements a list of arbitrary elements
     */
    public Point findMinCorner( List<DrawableElement> elements )
    {
        // No elements means no shift.
        if( elements == null || elements.size() == 0 )
        {
            return new Point( 0, 0 );
        }
        else
        {
            // Starting at Integer.MAX_VALUE lets the first counted element set the minimum.
            int mw = Integer.MAX_VALUE, mh = Integer.MAX_VALUE;
            for( DrawableElement element : elements )
            {
                // Don't take PDF clip shapes into account when moving objects:
                if( element instanceof PDFShape && ( (PDFShape)element ).getIsClip() )
                {
                    continue;
                }
                double x = element.getX(), y = element.getY();
                // The negated test also skips NaN coordinates, since NaN fails every comparison.
                if( !( x >= 0 && y >= 0 ) )
                {
                    logger.debug( "found element with negative coordinates, ignoring for margin computation: " + x
                                    + ", " + y );
                    continue;
                }
                // The cast truncates, e.g. x = 12.7 gives 12, so shifted content can keep an
                // offset below one unit.
                mw = (int)Math.min( mw, x );
                mh = (int)Math.min( mh, y );
            }
            return mw == Integer.MAX_VALUE ? new Point( 0, 0 ) : new Point( mw, mh );
        }
    }

    /**
     * Moves all elements within a list by some offset.
     * 
     * @param elements any list of elements
     * @param margin the offset by which every element is moved
     */
    public void shiftElements( List<DrawableElement> elements, Point margin )
    {
        if( elements == null )
        {
            return;
        }
        for( DrawableElement element : elements )
        {
            if( element instanceof IPDFClip )
            {
                // Clips are moved through their bounds instead of the setters:
                Rectangle2D bounds = element.getBounds();
                if( bounds != null )
                    bounds.setRect( bounds.getX() - margin.x, bounds.getY() - margin.y, bounds.getWidth(),
                                    bounds.getHeight() );
                continue;
            }
            // Subtracts the margin; shiftElement adds the same Point back, so the two steps undo
            // each other.
            element.setX( element.getX() - margin.x );
            element.setY( element.getY() - margin.y );
        }
    }

    /**
     * Applies the distances stored within the given margin pair to all diff groups on a given page. A page should be
     * normalized before being run through a text comparison, and the margin pair should then be used to translate
     * elements before and after the comparison again.
     * 
     * @param pageIndex the page that is being processed, modified objects from other pages being ignored
     * @param which if <code>true</code>, only elements from docA are being modified. Elements from docB are
     *            modified if <code>false</code>
     * @param groups all diff groups from all pages, from which this function picks and modifies those for the given
     *            page
     * @param margin the distances to apply onto the page's elements
     */
    public void shiftGroupElements( int pageIndex, boolean which, List<DiffGroupImpl> groups,
                                    Point margin )
    {
        // A zero margin or no groups leaves every element where it is.
        if( ( margin.x == 0 && margin.y == 0 ) || groups == null || groups.size() == 0 )
        {
            return;
        }
        // The last shifted boundary elements are remembered so an element shared by consecutive
        // groups is moved only once.
        PagedElement lastBefore = null, lastAfter = null;
        for( DiffGroup group : groups )
        {
            IDiffGroupBounds bounds = group.getBoundingElements();
            // If a group has no normally owned content, then the before and after elements can be the same:
            PagedElement before = which ? bounds.getBeforeFirst() : bounds.getBeforeSecond();
            // Skipped when this element was the last modified element of the previous group, which
            // was already shifted.
            if( before != lastBefore )
            {
                shiftElement( before, margin, pageIndex );
            }
            List<? extends PagedElement> modifiedList = which ? group.getRemovedElements() : group.getAddedElements();
            for( PagedElement element : modifiedList )
            {
                shiftElement( element, margin, pageIndex );
            }
            if( modifiedList.size() > 0 )
            {
                lastBefore = modifiedList.get( modifiedList.size() - 1 );
                // Empty groups can be following directly one another, and then we have to make sure that we don't
                // translate the element twice:
                if( lastAfter != modifiedList.get( 0 ) )
                {
                    shiftElement( lastAfter, margin, pageIndex );
                }
            }
            else
            {
                shiftElement( lastAfter, margin, pageIndex );
            }
            // The after boundary is shifted one iteration later, once the next group shows whether
            // it is that group's first modified element.
            lastAfter = which ? bounds.getAfterFirst() : bounds.getAfterSecond();
        }
        // Don't forget to translate the last elements on the page:
        shiftElement( lastAfter, margin, pageIndex );
    }

    private void shiftElement( PagedElement element, Point margin, int pageIndex )
    {
        // Null boundaries and elements from other pages stay unchanged; only drawable elements can
        // be moved.
        if( element == null || element.getPageIndex() != pageIndex )
        {
            return;
        }
        if( element instanceof DrawableElement )
        {
            DrawableElement s = (DrawableElement)element;
            s.setX( s.getX() + margin.x );
            s.setY( s.getY() + margin.y );
        }
    }
}
