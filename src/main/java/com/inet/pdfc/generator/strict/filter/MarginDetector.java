package com.inet.pdfc.generator.strict.filter;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.PageMarginDiff;
import com.inet.pdfc.generator.strict.compare.ModuleComparator;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.i18n.Msg;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is used to detect the margins of the compared pages
 * 
 */
public class MarginDetector implements ModuleComparator
{
    private static final Logger logger = Logger.getLogger( "MarginDetect" );

    private CoordinateNormalizer normalizer;

    /**
     * Margins per page index, written by compare and read by restoreMargins; a later compare for
     * the same index replaces the entry.
     */
    private Map<Integer, MarginPair> pageMargins;

    /**
     * This class represents the margins of the before and the after page
     */
    private static class MarginPair
    {
        private Point before, after;

        public MarginPair( Point before, Point after )
        {
            this.before = before;
            this.after = after;
        }
    }

    /**
     * Largest per-axis shift of the content corner that is not reported as a margin difference.
     */
    private int cornerTolerance;

    /**
     * @param configuration the configuration providing the corner tolerance
     */
    public MarginDetector( IConfiguration configuration )
    {
        normalizer = new CoordinateNormalizer();
        pageMargins = new HashMap<Integer, MarginPair>();
        cornerTolerance = configuration.getInt( PDFCProperty.TOLERANCE_PAGE_LEFTCORNER );
    }

    /**
     * Detects differences between the margins of the two given pages. Also modifies the actual content on each PDF
     * page so that the page leftcorner coordinates are normalized for later comparisons.
     * 
     * @see ModuleComparator#compare(PDFPage, PDFPage, int, int)
     */
    @Override
    public List<DiffGroupImpl> compare( PDFPage pageBefore, PDFPage pageAfter, int indexOfFirstWord, int indexOfSecondWord )
    {
        // Margins come from visible elements only, yet all attached elements are shifted below.
        Point marginBefore = normalizer.findMinCorner( pageBefore.getAttachedList().getListOfVisibleElements() );
        Point marginAfter = normalizer.findMinCorner( pageAfter.getAttachedList().getListOfVisibleElements() );
        int pageNr = pageBefore.getPageIndex();
        // Keyed by the before page index; the after page is stored under the same key.
        pageMargins.put( pageNr, new MarginPair( marginBefore, marginAfter ) );
        // The content stays shifted after this call; restoreMargins with the same page index moves
        // the diff elements back.
        normalizer.shiftElements( pageBefore.getAttachedList().getList(), marginBefore );
        normalizer.shiftElements( pageAfter.getAttachedList().getList(), marginAfter );
        if( !marginBefore.equals( marginAfter ) )
        {
            logger.debug( "Detected margin difference: " + ( marginAfter.x - marginBefore.x ) + ", "
                                + ( marginAfter.y - marginBefore.y ) + " from old to new page." );
        }
        // Diff margin moved more than the tolerance
        if( Math.abs( marginBefore.x - marginAfter.x ) > cornerTolerance
            || Math.abs( marginBefore.y - marginAfter.y ) > cornerTolerance )
        {
            List<AttributeDifference<?>> attributeDifferences = new ArrayList<AttributeDifference<?>>();
            attributeDifferences.add( new PageMarginDiff( marginBefore, marginAfter ) );
            // Each margin is shown as a rectangle from the page origin to its content corner.
            MarginElement elementBefore =
                new MarginElement( new Rectangle( 0, 0, marginBefore.x, marginBefore.y ), pageNr );
            MarginElement elementAfter =
                new MarginElement( new Rectangle( 0, 0, marginAfter.x, marginAfter.y ), pageAfter.getPageIndex() );
            Modification modification =
                new Modification( GroupType.MetadataChanged, elementBefore, elementAfter, attributeDifferences );
            return Arrays.asList( new DiffGroupImpl( modification, GroupType.MetadataChanged ) );
        }
        else
        {
            return null;
        }
    }

    /**
     * Shifts back the coordinates of any {@link DrawableElement} visible on any of the sides, and applies that change
     * onto the given groups and their bounding elements.
     * 
     * @param pageNr the index of the page whose elements are being shifted back
     * @param groups all diff groups where the diff group or diff group bounds may be part of
     */
    public void restoreMargins( int pageNr, List<DiffGroupImpl> groups )
    {
        // Requires an earlier compare for pageNr; the before margin is applied to the first
        // document's elements, the after margin to the second's.
        MarginPair mp = pageMargins.get( pageNr );
        normalizer.shiftGroupElements( pageNr, true, groups, mp.before );
        normalizer.shiftGroupElements( pageNr, false, groups, mp.after );
    }

    /**
     * This class represents the margin and its properties
     */
    private static class MarginElement extends DrawableElement
    {

        private final int pageIndex;

        private Rectangle bounds;

        /**
         * @param rect the rectangle
         * @param index the page Index
         */
        public MarginElement( Rectangle rect, int index )
        {
            super( index );
            this.bounds = rect;
            this.pageIndex = index;
        }

        @Override
        public Rectangle2D getBounds()
        {
            return bounds;
        }

        @Override
        public String getLabel()
        {
            // The page number in the label is 1-based.
            return Msg.getMsg( "ElementType." + getType(), Integer.toString( pageIndex + 1 ) );
        }

        @Override
        public String toString()
        {
            return getLabel();
        }

        @Override
        public ElementType getType()
        {
            return ElementType.Page;
        }

        /**
         * Setters ignore shifts, so normalizing never moves the margin rectangle.
         */
        @Override
        public void setX( double x )
        {
        }

        @Override
        public void setY( double y )
        {
        }

        @Override
        public double getX()
        {
            return getBounds().getX();
        }

        @Override
        public double getY()
        {
            return getBounds().getY();
        }

        @Override
        public int getCompareHash()
        {
            return -1;
        }
    }
}
