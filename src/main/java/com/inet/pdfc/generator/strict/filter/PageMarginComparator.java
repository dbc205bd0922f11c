/*
 * Detects content that has moved between two pages by comparing their top-left margins, and
 * normalises both pages while doing so. compare computes each page's margin from its visible
 * elements and stores the pair under the first page's index. It then shifts every element of both
 * pages back by its margin, and reports a MetadataChanged group only when the margins differ by
 * more than the tolerance in x or y. restoreMargins is called later with that index to add the
 * stored margins back to the elements of the resulting diff groups. The pageMargins map is the
 * state that links the two calls.
 */
package com.inet.pdfc.generator.strict.filter;

import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.PageMarginDiff;
import com.inet.pdfc.generator.strict.compare.StrictComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.util.CollectionUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the top-left margins of two pages.
 */
public class PageMarginComparator implements StrictComparator, Serializable {

    private static final Logger LOGGER = PDFCCore.LOGGER_COMPARE;

    private ElementMarginFilter marginFilter = new ElementMarginFilter();

    /**
     * Keyed by the first page's index; a second compare for the same index overwrites the earlier
     * pair.
     */
    private Map<Integer, MarginPair> pageMargins = new HashMap<Integer, MarginPair>();

    /**
     * Inclusive limit, in page coordinate units, applied separately to the x and y difference of
     * the margins.
     */
    private int leftCornerTolerance;

    /**
     * @param profile the profile for the comparison 
     */
    public PageMarginComparator( IProfile profile ) {
        this.leftCornerTolerance = profile.getInt( PDFCProperty.TOLERANCE_PAGE_LEFTCORNER );
    }

    @Override
    public List<CompareDiffGroup> compare( Page page1, Page page2, int pageIndex1, int pageIndex2 ) {
        // The margin is taken from visible elements only, yet the shift below is applied to every
        // element in the list.
        List<DrawableElement> elements1 = page1.getElementList().getListOfVisibleElements();
        Point oldMargin = marginFilter.computeMargin( elements1 );

        List<DrawableElement> elements2 = page2.getElementList().getListOfVisibleElements();
        Point newMargin = marginFilter.computeMargin( elements2 );

        MarginPair pair = new MarginPair( oldMargin, newMargin );
        int pageIndex = page1.getPageIndex();
        pageMargins.put( Integer.valueOf( pageIndex ), pair );

        // Both pages are shifted before the tolerance check, so they are normalised even when null
        // is returned. Example: margins (30,40) and (35,40) with tolerance 10 give differences 5
        // and 0, so null is returned, but the elements still move by (30,40) and (35,40).
        marginFilter.shiftElements( page1.getElementList().getList(), oldMargin );
        marginFilter.shiftElements( page2.getElementList().getList(), newMargin );

        if( LOGGER.isDebug() && !oldMargin.equals( newMargin ) ) {
            LOGGER.debug( "Detected margin difference: " + (newMargin.x - oldMargin.x) + ", " + (newMargin.y - oldMargin.y) + " from old to new page." );
        }

        // Example with tolerance 3: old (10,20) and new (10,25) differ by 5 in y, which exceeds 3,
        // so a difference group is built.
        if( Math.abs( oldMargin.x - newMargin.x ) <= leftCornerTolerance && Math.abs( oldMargin.y - newMargin.y ) <= leftCornerTolerance ) {
            return null;
        }

        List diffs = new ArrayList<>();
        diffs.add( new PageMarginDiff( oldMargin, newMargin ) );

        // Each marker covers the area from the origin to its margin point; the old marker uses the
        // first page's index and the new one the second page's index.
        PageMarginElement alter = new PageMarginElement( new Rectangle( 0, 0, oldMargin.x, oldMargin.y ), pageIndex );
        PageMarginElement neuer = new PageMarginElement( new Rectangle( 0, 0, newMargin.x, newMargin.y ), page2.getPageIndex() );

        Modification mod = new Modification( DiffGroup.GroupType.MetadataChanged, alter, neuer, diffs );
        CompareDiffGroup changed = new CompareDiffGroup( mod, DiffGroup.GroupType.MetadataChanged );
        return CollectionUtils.toList( changed );
    }

    /**
     * Restores the margin for a page
     * 
     * @param pageIndex the page index
     * @param groups the DiffGroups
     * @see ElementMarginFilter#shiftDiffGroups(int, boolean, List, Point)
     */
    public void restoreMargins( int pageIndex, List<CompareDiffGroup> groups ) {
        // compare must have run for this page index first; otherwise pair is null and reading
        // firstMargin throws a NullPointerException.
        MarginPair pair = pageMargins.get( Integer.valueOf( pageIndex ) );
        // The first margin goes back onto the first document's elements and the second margin onto
        // the second document's, each only for elements on this page index.
        marginFilter.shiftDiffGroups( pageIndex, true, groups, pair.firstMargin );
        marginFilter.shiftDiffGroups( pageIndex, false, groups, pair.secondMargin );
    }

    /**
     * Synthetic Page-type element that stands for a margin area in the reported modification; its
     * bounds are fixed when it is constructed.
     */
    private static class PageMarginElement extends DrawableElement {

        private final int pageIndex;

        private Rectangle bounds;

        public PageMarginElement( Rectangle bounds, int pageIndex ) {
            super( pageIndex, new ElementID( pageIndex, bounds.x, bounds.y, bounds.width, bounds.height ) );
            this.bounds = bounds;
            this.pageIndex = pageIndex;
        }

        @Override
        public Rectangle2D getBounds() {
            return bounds;
        }

        @Override
        public String getLabel() {
            // The page number in the label is one-based, so index 0 shows as "1".
            return com.inet.pdfc.model.i18n.Messages.getMsg( "ElementType." + getType(), Integer.toString( pageIndex + 1 ) );
        }

        @Override
        public String toString() {
            return getLabel();
        }

        @Override
        public ElementType getType() {
            return ElementType.Page;
        }

        /**
         * Ignoring position changes keeps the marker's bounds fixed even when restoreMargins
         * shifts the elements of diff groups.
         */
        @Override
        public void setX( double paramX ) {
            // not needed or supported
        }

        @Override
        public void setY( double y ) {
            // not needed or supported
        }

        @Override
        public double getX() {
            return getBounds().getX();
        }

        @Override
        public double getY() {
            return getBounds().getY();
        }

        @Override
        public int getCompareHash() {
            return -1; // irrelevant
        }
    }

    /**
     * Holds the margins computed by compare for one page index, first document then second, until
     * restoreMargins reads them.
     */
    private static class MarginPair implements Serializable {
        private Point firstMargin, secondMargin;

        public MarginPair( Point first, Point second ) {
            this.firstMargin = first;
            this.secondMargin = second;
        }
    }
}
